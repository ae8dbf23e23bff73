/*
 * WebView that takes part in nested scrolling as a vertical child through a
 * NestedScrollingChildHelper. Every NestedScrollingChild method forwards to the helper.
 * onTouchEvent turns each move into a pre-scroll offer to the parent, a local scroll clamped at
 * the top, and a hand-off of any leftover distance. Touch coordinates are corrected for how far
 * the parent has moved this view in the window, tracked in nestedOffset across one gesture.
 */
package com.fenroren.housemusikDJremixdangdut;

import android.content.Context;
import android.support.v4.view.NestedScrollingChild;
import android.support.v4.view.NestedScrollingChildHelper;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.webkit.WebView;

public class NestedScrollWebView extends WebView implements NestedScrollingChild {

    public static final String TAG = NestedScrollWebView.class.getSimpleName();
    /**
     * Reused output arrays filled by the helper: scrollConsumed[1] is the parent's pre-scroll
     * share, and scrollOffset[1] is this view's shift in the window.
     */
    private final int[] scrollConsumed = new int[2];
    private final int[] scrollOffset = new int[2];
    private int lastMotionY;
    private NestedScrollingChildHelper childHelper;
    /**
     * Total window shift of this view since the last ACTION_DOWN, added back to each event's y.
     */
    private int nestedOffset;

    public NestedScrollWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initHelper();
    }

    public NestedScrollWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initHelper();
    }

    private void initHelper() {
        childHelper = new NestedScrollingChildHelper(this);
        setNestedScrollingEnabled(true);
    }

    // Nested Scroll implements

    @Override
    public boolean dispatchNestedFling(float velocityX, float velocityY, boolean consumed) {
        return this.childHelper.dispatchNestedFling(velocityX, velocityY, consumed);
    }


    @Override
    public boolean dispatchNestedPreFling(float velocityX, float velocityY) {
        return this.childHelper.dispatchNestedPreFling(velocityX, velocityY);
    }

    @Override
    public boolean dispatchNestedPreScroll(int dx, int dy, int[] consumed, int[] offsetInWindow) {
        return childHelper.dispatchNestedPreScroll(dx, dy, consumed, offsetInWindow);
    }

    @Override
    public boolean dispatchNestedScroll(int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed,
            int[] offsetInWindow) {
        return childHelper.dispatchNestedScroll(dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed, offsetInWindow);
    }

    @Override
    public boolean hasNestedScrollingParent() {
        return childHelper.hasNestedScrollingParent(ViewCompat.TYPE_TOUCH);
    }

    @Override
    public boolean isNestedScrollingEnabled() {
        return childHelper.isNestedScrollingEnabled();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        boolean returnValue = false;

        // The copy is taken before the nestedOffset shift, and only ACTION_MOVE passes it to
        // WebView, adjusted by this move's offsets.
        final MotionEvent vtev = MotionEvent.obtain(event);

        final int actionMasked = event.getActionMasked();

        if (actionMasked == MotionEvent.ACTION_DOWN) {
            nestedOffset = 0;
        }

        final int y = (int) event.getY();

        event.offsetLocation(0, nestedOffset);

        switch (actionMasked) {
            case MotionEvent.ACTION_DOWN:
                lastMotionY = y;
                startNestedScroll(ViewCompat.SCROLL_AXIS_VERTICAL);
                returnValue = super.onTouchEvent(event);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_POINTER_DOWN:
            case MotionEvent.ACTION_POINTER_UP:
                stopNestedScroll();
                returnValue = super.onTouchEvent(event);
                break;
            case MotionEvent.ACTION_MOVE:
                // Positive deltaY is an upward finger movement (content scrolls down). Example:
                // lastMotionY 500, y 480 gives 20.
                int deltaY = lastMotionY - y;

                // The parent consumes first. If it takes 8 of 20, deltaY becomes 12 and the event
                // is shifted by the parent's movement of this view.
                if (dispatchNestedPreScroll(0, deltaY, scrollConsumed, scrollOffset)) {
                    deltaY -= scrollConsumed[1];
                    vtev.offsetLocation(0, scrollOffset[1]);
                    nestedOffset += scrollOffset[1];
                }

                final int oldY = getScrollY();

                lastMotionY = y - scrollOffset[1];

                // The scroll is clamped at the top edge only. Example: oldY 0 and deltaY -40 give
                // newScrollY 0, dyConsumed 0 and dyUnconsumed -40, which goes to the parent below.
                final int newScrollY = Math.max(0, oldY + deltaY);

                final int dyConsumed = newScrollY - oldY;
                final int dyUnconsumed = deltaY - dyConsumed;

                // The parent handles the leftover distance, and any further window shift is folded
                // into lastMotionY and nestedOffset so the next move's delta is not inflated.
                if (dispatchNestedScroll(0, dyConsumed, 0, dyUnconsumed, scrollOffset)) {
                    lastMotionY -= scrollOffset[1];
                    vtev.offsetLocation(0, scrollOffset[1]);
                    nestedOffset += scrollOffset[1];
                }

                returnValue = super.onTouchEvent(vtev);

                break;
        }

        // The obtained copy must be recycled on every path to return it to the MotionEvent pool.
        vtev.recycle();

        return returnValue;
    }

    @Override
    public void setNestedScrollingEnabled(boolean enabled) {
        childHelper.setNestedScrollingEnabled(enabled);
    }

    @Override
    public boolean startNestedScroll(int axes) {
        return childHelper.startNestedScroll(axes, ViewCompat.TYPE_TOUCH);
    }

    @Override
    public void stopNestedScroll() {
        childHelper.stopNestedScroll(ViewCompat.TYPE_TOUCH);
    }

}
