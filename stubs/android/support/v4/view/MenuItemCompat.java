// Stand-in for android.support.v4.view.MenuItemCompat (support library): the members the app calls,
// over the platform MenuItem.
package android.support.v4.view;

import android.view.MenuItem;

public class MenuItemCompat {

    private MenuItemCompat() {
    }

    /**
     * Shows the item's action view (the refresh progress).
     */
    public static boolean expandActionView(MenuItem item) {
        return item.expandActionView();
    }

    /**
     * Hides the item's action view again.
     */
    public static boolean collapseActionView(MenuItem item) {
        return item.collapseActionView();
    }
}
