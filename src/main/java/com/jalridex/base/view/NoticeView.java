/*
 * Shows a two-button notice dialog whose title, body, button labels, button colours and click
 * listener are set through setters before show() builds it. show() fills any unset label or colour
 * with a default and writes that default back into the field, so later calls reuse it. Button
 * clicks only forward to the listener and do not close the dialog, so the caller closes it with
 * dismiss().
 */
package com.jalridex.base.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.jalridex.R;

public class NoticeView {

    /**
     * Assigned only in show(), so dismiss() must not be called before show().
     */
    private AlertDialog dialog;
    private String title;
    private String content;
    private String leftBtnText;
    private String rightBtnText;
    /**
     * Colour fields hold colour resource ids passed to context.getColor(); 0 means unset and
     * becomes R.color.btn_blue in show().
     */
    private int leftBtnColor;
    private int rightBtnColor;
    private OnNoticeViewClickListener listener;

    public NoticeView() {

    }

    public void show(Context context) {
        // A second show() while the dialog is up does nothing, so there is never more than one
        // window per instance.
        if (dialog != null && dialog.isShowing()) {
            return;
        }
        //参数错误直接返回
        if (context instanceof Activity && ((Activity) context).isFinishing()) return;

        dialog = new AlertDialog.Builder(context, R.style.yn_dialog).create();
        dialog.setCanceledOnTouchOutside(false);
        // The dialog is shown before setContentView so the inflated layout replaces the
        // AlertDialog's default content.
        dialog.show();
        View view = LayoutInflater.from(context).inflate(R.layout.alter_dialog, null);
        TextView tv_title = view.findViewById(R.id.tv_title);
        TextView tv_content = view.findViewById(R.id.tv_content);
        TextView tv_left = view.findViewById(R.id.tv_left);
        TextView tv_right = view.findViewById(R.id.tv_right);
        // Defaults are written into the fields rather than locals, so a later setTitle("") falls
        // back to the notice string again, but an unset colour stays btn_blue.
        if (TextUtils.isEmpty(title)) {
            title = context.getString(R.string.notice);
        }

        if (TextUtils.isEmpty(leftBtnText)) {
            leftBtnText = context.getString(R.string.cancel);
        }

        if (TextUtils.isEmpty(rightBtnText)) {
            rightBtnText = context.getString(R.string.ok);
        }

        if (leftBtnColor == 0) {
            leftBtnColor = R.color.btn_blue;
        }

        if (rightBtnColor == 0) {
            rightBtnColor = R.color.btn_blue;
        }


        tv_title.setText(title);
        tv_content.setText(content);
        tv_left.setText(leftBtnText);
        tv_left.setTextColor(context.getColor(leftBtnColor));
        tv_left.setOnClickListener(v -> {
            if (listener != null) listener.onLeftClick();
        });
        tv_right.setText(rightBtnText);
        tv_right.setTextColor(context.getColor(rightBtnColor));
        tv_right.setOnClickListener(v -> {
            if (listener != null) listener.onRightClick();
        });
        dialog.setContentView(view);
        // Returning false leaves every key, including back, to the dialog's default handling.
        dialog.setOnKeyListener((dialog, keyCode, event) -> {
            return false;
        });
    }

    public void dismiss() {
        dialog.dismiss();
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setLeftBtnText(String leftBtnText) {
        this.leftBtnText = leftBtnText;
    }

    public void setRightBtnText(String rightBtnText) {
        this.rightBtnText = rightBtnText;
    }

    public void setLeftBtnColor(int leftBtnColor) {
        this.leftBtnColor = leftBtnColor;
    }

    public void setRightBtnColor(int rightBtnColor) {
        this.rightBtnColor = rightBtnColor;
    }


    public void setListener(OnNoticeViewClickListener listener) {
        this.listener = listener;
    }

    public interface OnNoticeViewClickListener {
        void onRightClick();
        void onLeftClick();
    }

}
