// Stand-in for android.support.v7.app.AppCompatActivity (support library): the platform Activity
// with the support-library names that the app calls.
package android.support.v7.app;

import android.app.Activity;
import android.app.FragmentManager;
import android.support.v7.widget.Toolbar;

public class AppCompatActivity extends Activity {

    /**
     * The platform action bar wrapped in the ActionBar stand-in, or null when the window has none.
     */
    public ActionBar getSupportActionBar() {
        android.app.ActionBar actionBar = getActionBar();
        return (actionBar != null) ? new ActionBar(actionBar) : null;
    }

    /**
     * The window theme must have no action bar of its own, as with the platform setActionBar.
     */
    public void setSupportActionBar(Toolbar toolbar) {
        setActionBar(toolbar);
    }

    public FragmentManager getSupportFragmentManager() {
        return getFragmentManager();
    }

    /**
     * The object kept across a configuration change; none by default.
     */
    public Object onRetainCustomNonConfigurationInstance() {
        return null;
    }

    @Override
    public final Object onRetainNonConfigurationInstance() {
        return onRetainCustomNonConfigurationInstance();
    }
}
