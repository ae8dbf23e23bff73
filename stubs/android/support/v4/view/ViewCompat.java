// Stand-in for android.support.v4.view.ViewCompat (support library): the constant the app uses.
package android.support.v4.view;

import android.view.View;

public class ViewCompat {

    public static final int SCROLL_AXIS_VERTICAL = View.SCROLL_AXIS_VERTICAL;

    private ViewCompat() {
    }
}
