// Stand-in for android.support.v4.view.ViewCompat (support library): the constants the app uses.
package android.support.v4.view;

import android.view.View;

public class ViewCompat {

    public static final int SCROLL_AXIS_VERTICAL = View.SCROLL_AXIS_VERTICAL;

    /** A nested scroll driven by a touch on the screen. */
    public static final int TYPE_TOUCH = 0;

    private ViewCompat() {
    }
}
