// Stand-in for android.support.v4.view.NestedScrollingChildHelper (support library): the members the
// app calls. It talks to the parent through the platform ViewParent
// nested-scrolling callbacks.
package android.support.v4.view;

import android.view.View;
import android.view.ViewParent;

public class NestedScrollingChildHelper {

    private final View view;
    /**
     * The parent that accepted the current nested scroll, null when none is running. The scroll
     * type is accepted for the callers' sake; all types share this one parent.
     */
    private ViewParent nestedParent;
    private int[] tempConsumed;

    private boolean mIsNestedScrollingEnabled;

    public NestedScrollingChildHelper(View view) {
        this.view = view;
    }

    public boolean hasNestedScrollingParent(int type) {
        return nestedParent != null;
    }

    public boolean isNestedScrollingEnabled() {
        return mIsNestedScrollingEnabled;
    }

    /**
     * Turning it off stops a nested scroll in progress.
     */
    public void setNestedScrollingEnabled(boolean enabled) {
        if (mIsNestedScrollingEnabled) {
            stopNestedScroll(ViewCompat.TYPE_TOUCH);
        }
        mIsNestedScrollingEnabled = enabled;
    }

    /**
     * Walks up the parents until one accepts the scroll, and tells that one it was accepted.
     */
    public boolean startNestedScroll(int axes, int type) {
        if (hasNestedScrollingParent(type)) {
            return true;
        }
        if (mIsNestedScrollingEnabled) {
            ViewParent parent = view.getParent();
            View child = view;
            while (parent != null) {
                if (parent.onStartNestedScroll(child, view, axes)) {
                    nestedParent = parent;
                    parent.onNestedScrollAccepted(child, view, axes);
                    return true;
                }
                if (parent instanceof View) {
                    child = (View) parent;
                }
                parent = parent.getParent();
            }
        }
        return false;
    }

    public void stopNestedScroll(int type) {
        if (nestedParent != null) {
            nestedParent.onStopNestedScroll(view);
            nestedParent = null;
        }
    }

    /**
     * The parent takes what it wants of (dx, dy) into consumed; offsetInWindow gets how far the
     * view moved in its window meanwhile. True when the parent took any of it.
     */
    public boolean dispatchNestedPreScroll(int dx, int dy, int[] consumed, int[] offsetInWindow) {
        if (mIsNestedScrollingEnabled && nestedParent != null) {
            if (dx != 0 || dy != 0) {
                int startX = 0;
                int startY = 0;
                if (offsetInWindow != null) {
                    view.getLocationInWindow(offsetInWindow);
                    startX = offsetInWindow[0];
                    startY = offsetInWindow[1];
                }
                if (consumed == null) {
                    if (tempConsumed == null) {
                        tempConsumed = new int[2];
                    }
                    consumed = tempConsumed;
                }
                consumed[0] = 0;
                consumed[1] = 0;
                nestedParent.onNestedPreScroll(view, dx, dy, consumed);
                if (offsetInWindow != null) {
                    view.getLocationInWindow(offsetInWindow);
                    offsetInWindow[0] -= startX;
                    offsetInWindow[1] -= startY;
                }
                return consumed[0] != 0 || consumed[1] != 0;
            } else if (offsetInWindow != null) {
                offsetInWindow[0] = 0;
                offsetInWindow[1] = 0;
            }
        }
        return false;
    }

    /**
     * Reports what the view scrolled and what it left over; offsetInWindow gets how far the view
     * moved in its window meanwhile. True when it was reported to a parent.
     */
    public boolean dispatchNestedScroll(int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed,
            int[] offsetInWindow) {
        if (mIsNestedScrollingEnabled && nestedParent != null) {
            if (dxConsumed != 0 || dyConsumed != 0 || dxUnconsumed != 0 || dyUnconsumed != 0) {
                int startX = 0;
                int startY = 0;
                if (offsetInWindow != null) {
                    view.getLocationInWindow(offsetInWindow);
                    startX = offsetInWindow[0];
                    startY = offsetInWindow[1];
                }
                nestedParent.onNestedScroll(view, dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed);
                if (offsetInWindow != null) {
                    view.getLocationInWindow(offsetInWindow);
                    offsetInWindow[0] -= startX;
                    offsetInWindow[1] -= startY;
                }
                return true;
            } else if (offsetInWindow != null) {
                offsetInWindow[0] = 0;
                offsetInWindow[1] = 0;
            }
        }
        return false;
    }

    public boolean dispatchNestedFling(float velocityX, float velocityY, boolean consumed) {
        if (mIsNestedScrollingEnabled && nestedParent != null) {
            return nestedParent.onNestedFling(view, velocityX, velocityY, consumed);
        }
        return false;
    }

    public boolean dispatchNestedPreFling(float velocityX, float velocityY) {
        if (mIsNestedScrollingEnabled && nestedParent != null) {
            return nestedParent.onNestedPreFling(view, velocityX, velocityY);
        }
        return false;
    }
}
