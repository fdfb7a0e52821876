/*
 * Forwards touches that begin inside a fixed rectangle to a target view, moving each forwarded
 * event to the target's centre so the target sees it as landing on itself. The pressed flag
 * carries across events: DOWN inside the rectangle sets it, and later MOVE, UP and CANCEL events
 * are forwarded only while it holds.
 */
package com.bytedance.sdk.openadsdk.widget;

import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.TouchDelegate;
import android.view.View;
import android.view.ViewConfiguration;

public class ExpandedTouchDelegate extends TouchDelegate {

  private Rect hitRect;          //实际命中区域
  private Rect expandedRect;     //扩展后的命中区域
  private View targetView;       //响应事件的view
  private boolean pressed;       //控制tap down事件
  private int touchSlop;         //手指特征

  public ExpandedTouchDelegate(Rect bounds, View delegateView) {
    super(bounds, delegateView);
    this.hitRect = bounds;

    this.touchSlop = ViewConfiguration.get(delegateView.getContext()).getScaledTouchSlop();
    expandedRect = new Rect(bounds);
    // Negative insets grow the rect by the touch slop on every side, e.g. bounds (100,100,200,200)
    // with slop 16 give (84,84,216,216); only the plain rect can start a press, while the grown
    // one keeps it going.
    expandedRect.inset(-touchSlop, -touchSlop);
    this.targetView = delegateView;
  }

  @Override
  public boolean onTouchEvent(MotionEvent motionEvent) {
    int x = (int) motionEvent.getX();
    int y = (int) motionEvent.getY();
    boolean handled = false;
    boolean withinBounds = true;

    switch (motionEvent.getAction()) {
      case MotionEvent.ACTION_DOWN:
        if (hitRect.contains(x, y)) {
          handled = true;
          pressed = true;
        } else {
          pressed = false;
        }
        break;
      case MotionEvent.ACTION_CANCEL:
        handled |= pressed;
        pressed = false;
        break;
      case MotionEvent.ACTION_UP:
      case MotionEvent.ACTION_MOVE:
        handled |= pressed;
        if (pressed && !expandedRect.contains(x, y)) {
          withinBounds = false;
        }
        break;
    }

    if (handled) {
      if (withinBounds) {
        float dx = targetView.getWidth() / 2;
        float dy = targetView.getHeight() / 2;
        motionEvent.setLocation(dx, dy);
      } else {
        // A pressed pointer that leaves the grown rect is placed outside the target, so the target
        // treats the gesture as having left it.
        motionEvent.setLocation(-(touchSlop * 2), -(touchSlop * 2));
      }

      // A target that is not visible consumes nothing.
      return targetView.getVisibility() == View.VISIBLE
              && targetView.dispatchTouchEvent(motionEvent);
    }
    return false;
  }
}
