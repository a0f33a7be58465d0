/*
 * Tracks one touch gesture on a view and drives the view's nested-scroll calls once the gesture
 * turns into a horizontal drag. The owner forwards each MotionEvent to onTouchEvent. A down
 * records the start point, a mostly sideways move past the slop starts a horizontal nested scroll,
 * and up or cancel ends it. downX, downY and isDragging carry state between these calls, and
 * onDisallowIntercept reads isDragging.
 */
package util;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import androidx.core.view.ViewCompat;
import androidx.viewpager.widget.ViewPager;

/**
 * Helper class for views that perform their own touch event processing and need to
 * detect a horizontal drag past the touch slop.
 *
 * @see TouchSlopHelper#onTouchEvent(MotionEvent)
 * @see TouchSlopHelper#onDisallowIntercept(boolean)
 */
public class TouchSlopHelper {
  private final View view;
  private final float touchSlop;

  private float downX;
  private float downY;
  private boolean isDragging;

  public TouchSlopHelper(View view) {
    this(view, getTouchSlop(view));
  }

  public TouchSlopHelper(ViewPager view) {
    this(view, getTouchSlop(view));
  }

  /**
   * Takes the slop directly instead of reading it from ViewConfiguration.
   */
  TouchSlopHelper(View view, float touchSlop) {
    this.view = view;
    // ViewCompat's nested-scroll calls do nothing useful unless nested scrolling is enabled on the
    // view, so this is switched on here.
    ViewCompat.setNestedScrollingEnabled(view, true);
    this.touchSlop = touchSlop;
  }

  private static int getTouchSlop(View v) {
    return ViewConfiguration.get(v.getContext()).getScaledTouchSlop();
  }

  public void onDisallowIntercept(boolean disallowIntercept) {
    if (isDragging && disallowIntercept) {
      // Passes dxUnconsumed of 1 and zero for the other distances, and only while a drag is
      // active.
      ViewCompat.dispatchNestedScroll(view, 0, 0, 1, 0, null);
    }
  }

  public void reset() {
    isDragging = false;
  }

  public void onTouchEvent(MotionEvent event) {
    switch (event.getAction()) {
      case MotionEvent.ACTION_DOWN:
        downX = event.getX();
        downY = event.getY();
        break;

      case MotionEvent.ACTION_MOVE:
        float dX = Math.abs(event.getX() - downX);
        float dY = Math.abs(event.getY() - downY);
        // With a slop of 8, a move 10 across and 4 down starts the drag, but 10 across and 12 down
        // does not. The isDragging check limits startNestedScroll to one call per gesture.
        if (!isDragging && dX >= touchSlop && dX > dY) {
          isDragging = true;
          ViewCompat.startNestedScroll(view, ViewCompat.SCROLL_AXIS_HORIZONTAL);
        }
        break;

      case MotionEvent.ACTION_CANCEL:
      case MotionEvent.ACTION_UP:
        // Clearing the flag lets the next gesture start a new nested scroll.
        isDragging = false;
        ViewCompat.stopNestedScroll(view);
        break;
    }
  }
}
