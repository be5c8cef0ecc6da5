/*
 * Extends a grid of image cells with drag selection, and requires its adapter to be an
 * AlbumImportListAdapter. dispatchTouchEvent records where a gesture starts and, once the finger
 * moves more than 50px, classifies it a single time as a horizontal drag or a vertical scroll.
 * onTouchEvent then either applies range selection, lets the grid scroll, or treats a short touch
 * as a tap, and resets the shared gesture fields on up or cancel. Cells are located from the touch
 * point plus an estimated scroll offset, using a cell width from onMeasure and a fixed cell
 * height.
 */
package com.jalridex.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;

import com.jalridex.camera.AlbumImportListAdapter;
import com.jalridex.util.SystemUtil;

/**
 * 可实现触摸滑动选择块和多选功能
 */
public class EasyChooseGridView extends GridView {
  private static final String TAG = "EasyChooseGridView";
  /**
   * -1 means no gesture has started; the down handler fills it only in that state and up or cancel
   * resets it.
   */
  private float startX = -1;
  private float startY = -1;
  private int startBlockPosition = -1;
  private boolean startSelected = false;
  /**
   * A gesture stays UNKNOWN until its first move beyond 50px, then becomes ENABLED or DISABLED for
   * the rest of the gesture.
   */
  private static final int TOUCH_MOVE_SELECTION_UNKNOWN = -1;
  private static final int TOUCH_MOVE_SELECTION_DISABLED = 0;
  private static final int TOUCH_MOVE_SELECTION_ENABLED = 1;

  //如果滑动选择中断则不需要处理
  private boolean interruptSelection = false;
  //滑动选择属性
  private int touchMoveSelection = TOUCH_MOVE_SELECTION_UNKNOWN;

  //设置图片的宽高，用于计算选择的区域
  private int screenWidth = 0;
  /**
   * Stays 0 until onMeasure has a screen width, and drag selection is switched off while it is 0.
   */
  private float imageWidth = 0;
  private float imageHeight = 0;
  private float dividerSpace = 0;

  public EasyChooseGridView(Context context) {
    super(context);
    dividerSpace = SystemUtil.dip2px(context, 3);
    // Row height counts one divider: 110dp + 3dp, about 339px at 3x density.
    imageHeight = SystemUtil.dip2px(context, 110) + dividerSpace;
  }

  public EasyChooseGridView(Context context, AttributeSet attrs) {
    super(context, attrs);
    dividerSpace = SystemUtil.dip2px(context, 3);
    imageHeight = SystemUtil.dip2px(context, 110) + dividerSpace;
  }

  public EasyChooseGridView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    dividerSpace = SystemUtil.dip2px(context, 3);
    imageHeight = SystemUtil.dip2px(context, 110) + dividerSpace;
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    if (screenWidth <= 0) {
      screenWidth = SystemUtil.getPhoneScreenWH(this.getContext())[0];
      Log.d(TAG, "screenWidth = " + screenWidth);
    }
    if (screenWidth > 0) {
      // Two dividers are taken off before dividing by the columns: a 1080px screen, 9px divider
      // and 3 columns give (1080 - 18) / 3 = 354px.
      imageWidth = (screenWidth - dividerSpace * 2) / getNumColumns();
    }
  }

  @Override
  public boolean dispatchTouchEvent(MotionEvent event) {
    int action = event.getAction();
    Log.d(TAG, "dispatchTouchEvent = " + action);
    float currentX = event.getX();
    float currentY = event.getY();
    // Any other adapter type throws ClassCastException here.
    AlbumImportListAdapter adapter = (AlbumImportListAdapter) getAdapter();
    if (adapter == null) {
      return super.dispatchTouchEvent(event);
    }
    switch (action) {
      case MotionEvent.ACTION_DOWN:
        if (startX == -1) {
          startX = currentX;
          startY = currentY;
          startBlockPosition = decideXYInPosition(currentX, currentY + getMyScrollY());
          startSelected = adapter.isSelected(startBlockPosition);
          Log.d(TAG, "startBlockPosition = " + startBlockPosition);
          Log.d(TAG, "startSelected = " + startSelected);
        }
        break;
      case MotionEvent.ACTION_MOVE:
        // Horizontal wins when both axes pass 50px, so dx = 60, dy = 80 enables selection.
        if (touchMoveSelection == TOUCH_MOVE_SELECTION_UNKNOWN
            && ((Math.abs(currentX - startX) > 50) || (Math.abs(currentY - startY) > 50))) {
          if (Math.abs(currentX - startX) > 50) {
            //水平滑动，处理触摸滑动选择相关的操作
            touchMoveSelection = TOUCH_MOVE_SELECTION_ENABLED;

            // Fallback in case no start cell was recorded on the down event.
            if (startBlockPosition == -1) {
              startBlockPosition = decideXYInPosition(currentX, currentY + getMyScrollY());
              startSelected = adapter.isSelected(startBlockPosition);
            }
          } else {
            //垂直滑动，不触发滑动选择，继续进行滑动操作
            touchMoveSelection = TOUCH_MOVE_SELECTION_DISABLED;
          }
        }
        break;
    }
    // The event always reaches the grid, so normal scrolling and clicks still work.
    return super.dispatchTouchEvent(event);
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    int action = event.getAction();
    float currentX = event.getX();
    float currentY = event.getY();
    Log.d(TAG, "onTouchEvent = " + action);
    AlbumImportListAdapter adapter = (AlbumImportListAdapter) getAdapter();
    if (adapter == null) {
      return super.onTouchEvent(event);
    }
    switch (action) {
      case MotionEvent.ACTION_MOVE:
        if (touchMoveSelection == TOUCH_MOVE_SELECTION_ENABLED) {
          if (imageWidth == 0) {
            touchMoveSelection = TOUCH_MOVE_SELECTION_DISABLED;
            return super.onTouchEvent(event);
          }
          //处理水平滑动选择
          int currentBlockPosition = decideXYInPosition(currentX, currentY + getMyScrollY());
          // The range runs either way from the start cell, so start 2 and current 7 cover cells 2
          // to 7.
          int min = Math.min(startBlockPosition, currentBlockPosition);
          int max = Math.max(startBlockPosition, currentBlockPosition);

          if (min >= 0) {
            // Cells take the opposite of the start cell's state, so dragging from a selected cell
            // deselects; a false result stops selection for the rest of the gesture.
            boolean result = adapter.touchMoveSelectImage(min, max, !startSelected);
            if (!result) {
              interruptSelection = true;
              touchMoveSelection = TOUCH_MOVE_SELECTION_DISABLED;
            }
          } else {
            Log.e(TAG, "min = " + min);
          }
          // Returning true without calling super keeps the grid from scrolling while dragging.
          return true;
        }
        break;
      case MotionEvent.ACTION_UP:
      case MotionEvent.ACTION_CANCEL:
        Log.w(TAG, "touchMoveSelection = " + touchMoveSelection);
        if (touchMoveSelection == TOUCH_MOVE_SELECTION_ENABLED) {
          adapter.onTouchMoveSelectionEnd(!startSelected);
        } else if (touchMoveSelection == TOUCH_MOVE_SELECTION_UNKNOWN
            || touchMoveSelection == TOUCH_MOVE_SELECTION_DISABLED) {
          // Movement over 50px without drag selection counts as a scroll, so no tap toggle is
          // applied; nor is it after a cancel, which is no tap.
          if ((Math.abs(currentX - startX) > 50
              || Math.abs(currentY - startY) > 50)
              && startX != -1) {
            // A selection stopped by the adapter still gets its end callback.
            if (interruptSelection) {
              adapter.onTouchMoveSelectionEnd(!startSelected);
            }
          } else if (action == MotionEvent.ACTION_UP) {
            //单击操作
            adapter.touchMoveSelectImage(startBlockPosition, startBlockPosition, !startSelected);
            adapter.onTouchMoveSelectionEnd(!startSelected);
          }
        }

        // Resets all gesture fields so the next down event records a fresh start.
        startX = -1;
        startY = -1;
        startBlockPosition = -1;
        startSelected = false;
        interruptSelection = false;
        touchMoveSelection = TOUCH_MOVE_SELECTION_UNKNOWN;
        break;
    }
    return super.onTouchEvent(event);
  }

  //计算列表当前的纵向滚动距离
  private int getMyScrollY() {
    // The offset is the rows above the first visible item times the row height, plus how far the
    // top child is scrolled off: first visible 6, 3 columns, child height 330, divider 9 and top
    // -100 give 100 + 2 × 339 = 778.
    View topChild = getChildAt(0);
    if (topChild == null) {
      return 0;
    } else {
      //当前第一个可见item位置
      int firstVisiblePos = getFirstVisiblePosition();
      //第一个可见item不在行首，直接返回0
      if (firstVisiblePos % getNumColumns() != 0) {
        return 0;
      } else {
        Log.d(TAG, "firstVisiblePosition:" + firstVisiblePos);
        //返回滚动的距离
        return -topChild.getTop() + firstVisiblePos / getNumColumns() * (topChild.getHeight() + SystemUtil.dip2px(getContext(), 3));
      }
    }
  }

  //得到当前按下坐标应落在的图片索引
  private int decideXYInPosition(float x, float y) {
    // Column is x divided by the cell width plus divider, row is y divided by imageHeight: with
    // 363px and 339px, x = 400 and y = 828 give column 1, row 2, so cell 1 + 2 × 3 = 7.
    int column = getNumColumns();
    return (int) Math.floor(x / (imageWidth + dividerSpace)) + ((int) Math.floor(y / imageHeight)) * column;
  }
}
