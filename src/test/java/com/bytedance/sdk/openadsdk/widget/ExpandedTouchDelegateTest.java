/*
 * Robolectric tests for ExpandedTouchDelegate. A 20×20 button sits in a FrameLayout whose touch
 * delegate covers 0..60 on both axes. Touches sent to the parent must click the button inside that
 * area, but not outside it, not after the finger leaves the slop area, and not when the button is
 * invisible.
 */
package com.bytedance.sdk.openadsdk.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Rect;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Button;
import android.widget.FrameLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ExpandedTouchDelegateTest {
    private FrameLayout parent;
    private Button child;
    private ExpandedTouchDelegate delegate;
    private int clicks;

    @Before
    public void layOut() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        parent = new FrameLayout(activity);
        child = new Button(activity);
        child.setOnClickListener(v -> clicks++);
        parent.addView(child, new FrameLayout.LayoutParams(20, 20));
        activity.setContentView(parent);
        // Runs pending main-looper work so the layout pass has given the child its bounds before
        // the delegate is built.
        shadowOf(Looper.getMainLooper()).idle();
        delegate = new ExpandedTouchDelegate(new Rect(0, 0, 60, 60), child);
        parent.setTouchDelegate(delegate);
    }

    private void touch(int action, float x, float y) {
        MotionEvent event = MotionEvent.obtain(0, 0, action, x, y, 0);
        parent.dispatchTouchEvent(event);
        event.recycle();
        // The click is posted rather than run inside the up event, so the looper is drained before
        // clicks is read.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void tapInsideTheHitRectClicksTheChildOnlyThere() {
        // (50,50) is outside the 20×20 child but inside the 60×60 rect, so only the delegate can
        // turn it into a click; (100,100) is outside both.
        touch(MotionEvent.ACTION_DOWN, 50, 50);
        touch(MotionEvent.ACTION_UP, 50, 50);
        assertEquals(1, clicks);

        touch(MotionEvent.ACTION_DOWN, 100, 100);
        touch(MotionEvent.ACTION_UP, 100, 100);
        assertEquals(1, clicks);
    }

    @Test
    public void leavingTheSlopAreaCancelsTheClick() {
        // Twice the scaled touch slop past the rect's edge puts the finger beyond any slop margin
        // around it.
        float outside = 60 + 2 * ViewConfiguration.get(child.getContext()).getScaledTouchSlop();
        touch(MotionEvent.ACTION_DOWN, 50, 50);
        touch(MotionEvent.ACTION_MOVE, outside, outside);
        touch(MotionEvent.ACTION_UP, outside, outside);
        assertEquals(0, clicks);
    }

    @Test
    public void invisibleChildLeavesTheTouchUnhandled() {
        child.setVisibility(View.INVISIBLE);
        MotionEvent down = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 50, 50, 0);
        // The delegate is called directly, so its own return value is checked rather than the
        // parent's.
        assertFalse(delegate.onTouchEvent(down));
        assertEquals(0, clicks);
    }
}
