/*
 * Full-screen dialog that shows a permission title and explanation given at construction. The
 * strings are kept in fields and bound to the layout's text views in onCreate. Back presses are
 * passed to the listener set by setListener instead of closing the dialog.
 */
package com.jalridex.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalridex.R;

/**
 * 获取权限顶部提醒提示框
 */
public class PermissionsTopTipDialog extends Dialog
  implements View.OnClickListener, View.OnTouchListener{

  /**
   * May stay null; every use checks it first.
   */
  private onListener mListener;
  private String mPermissionsTipTitle;
  private String mPermissionsTipContent;

  public interface onListener{
    void onCancel();
    void onConfirm();
  }

  public PermissionsTopTipDialog(Context context, String permissionsTipTitle,
                                 String permissionsTipContent) {
    super(context,R.style.dialog_permissions_tip_style);
    mPermissionsTipTitle = permissionsTipTitle;
    mPermissionsTipContent = permissionsTipContent;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    this.setContentView(R.layout.dialog_permissions_top_tip);
    // Set after setContentView so the dialog window fills the whole screen.
    getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT);
    TextView textViewPermissionTitle = findViewById(R.id.text_tip_title);
    TextView textViewPermissionContent = findViewById(R.id.text_tip_content);
    textViewPermissionTitle.setText(mPermissionsTipTitle);
    textViewPermissionContent.setText(mPermissionsTipContent);
  }

  public void setListener(onListener listener){
    mListener = listener;
  }

  @Override
  public void onClick(View v) {

  }

  @Override
  public boolean onTouch(View v, MotionEvent event) {
    //消费触摸事件，直接返回true
    // Always consumes the touch, so nothing under the dialog receives it.
    return true;
  }

  @Override
  public void onBackPressed() {
    // super is not called, so Back never closes the dialog itself; with no listener it does
    // nothing.
    if (mListener != null) {
      mListener.onCancel();
    }
  }
}
