package com.fenroren.housemusikDJremixdangdut;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens. onCreate sets the content through setContentLayout; the colours are
 * applied in onPostCreate, after the subclass's onCreate has made its views (such as the music
 * bar inflated from a ViewStub).
 */
public abstract class AndromoActivity extends AppCompatActivity {
    /**
     * Id of the common "Preferences" options item; outside the range of generated R ids.
     */
    private static final int MENU_PREFERENCES = 1000;

    /**
     * A value worked out once and kept, such as whether ads are enabled.
     */
    static class CachedFlag {
        boolean computed;

        boolean value;
    }

    /**
     * Class names of the app's activities, relative to the package.
     */
    public abstract String[] getActivityClasses();

    protected abstract String getActivityType();

    protected abstract String getActivityTitle();

    protected abstract boolean isAdEnabled();

    /**
     * Calls setContentView with the screen's layout.
     */
    protected abstract void setContentLayout();

    /**
     * -1 for either colour leaves it to the subclass's default.
     */
    protected abstract void applyColors(int selectedBg, int selectedFg);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentLayout();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        applyColors(ThemeUtils.getAttrColor(this, R.attr.colorPrimary), -1);
    }

    /**
     * Adds the items every screen has, after the screen's own.
     */
    protected boolean createCommonOptionsMenu(MenuInflater inflater, Menu menu) {
        menu.add(Menu.NONE, MENU_PREFERENCES, Menu.CATEGORY_SECONDARY,
                R.string.options_menu_preferences);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == MENU_PREFERENCES) {
            startActivity(new Intent(this, PodcastPreferences.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onStop() {
        super.onStop();
        AdManager.onActivityStopped(this);
    }
}
