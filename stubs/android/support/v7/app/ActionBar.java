// Stand-in for android.support.v7.app.ActionBar (support library), with the obfuscated member
// names the app calls, over the platform android.app.ActionBar.
package android.support.v7.app;

public class ActionBar {

    private final android.app.ActionBar actionBar;

    ActionBar(android.app.ActionBar actionBar) {
        this.actionBar = actionBar;
    }

    /** setTitle(resId). */
    public void a(int resId) {
        actionBar.setTitle(resId);
    }

    /** setDisplayHomeAsUpEnabled. */
    public void a(boolean enabled) {
        actionBar.setDisplayHomeAsUpEnabled(enabled);
    }

    /** setDisplayShowHomeEnabled. */
    public void b(boolean enabled) {
        actionBar.setDisplayShowHomeEnabled(enabled);
    }

    /** show. */
    public void a() {
        actionBar.show();
    }

    /** setDisplayShowTitleEnabled(true). */
    public void b() {
        actionBar.setDisplayShowTitleEnabled(true);
    }

    /** setHomeButtonEnabled(true). */
    public void c() {
        actionBar.setHomeButtonEnabled(true);
    }
}
