// Stand-in for android.support.v4.view.MenuItemCompat (support library), with the obfuscated
// member names the app calls, over the platform MenuItem.
package android.support.v4.view;

import android.view.MenuItem;

public class MenuItemCompat {

    private MenuItemCompat() {
    }

    /**
     * expandActionView: shows the item's action view (the refresh progress).
     */
    public static boolean b(MenuItem item) {
        return item.expandActionView();
    }

    /**
     * collapseActionView: hides the item's action view again.
     */
    public static boolean a(MenuItem item) {
        return item.collapseActionView();
    }
}
