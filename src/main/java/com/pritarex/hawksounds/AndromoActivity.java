package com.pritarex.hawksounds;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: sets the subclass's content view, makes the layout's toolbar the
 * action bar, shows Up when the parent screen lists this one, and adds the shared Preferences and
 * About items to the options menu.
 */
public abstract class AndromoActivity extends AppCompatActivity {
    private static final int MENU_PREFERENCES = Menu.FIRST + 100;
    private static final int MENU_ABOUT = Menu.FIRST + 101;

    protected Toolbar toolbar;

    /**
     * A screen is reachable from its parent when the parent's list names its class.
     */
    static class ParentChecker {
        boolean isReachable(AndromoActivity activity, String style) {
            String prefix = activity.getPackageName() + ".";
            for (String name : activity.getParentClassNamesArray()) {
                if (activity.getClass().getName().equals(prefix + name)) {
                    return true;
                }
            }
            return false;
        }
    }

    protected abstract void setContentView();

    public abstract String[] getParentClassNamesArray();

    protected boolean isParentReachable() {
        return false;
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected String getActivityTypeForAnalytics() {
        return "";
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Called once the screen is built, with the toolbar's colour (-1 when it has none) and a text
     * colour readable on it.
     */
    protected void onToolbarSwatchReady(int swatchColor, int titleTextColor) {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        if (isToolbarEnabled()) {
            toolbar = (Toolbar) findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
            }
        }
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(getTitle());
            actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        int swatchColor = -1;
        Drawable background = toolbar != null ? toolbar.getBackground() : null;
        if (background instanceof ColorDrawable) {
            swatchColor = ((ColorDrawable) background).getColor();
        }
        onToolbarSwatchReady(swatchColor, swatchColor != -1 ? ThemeHelper.getTextColor(swatchColor) : -1);
    }

    protected void setToolbarTitle(int resId) {
        setTitle(resId);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(resId);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return onCreateOptionsMenu(getMenuInflater(), menu, true);
    }

    /**
     * Adds the shared items, as actions when there is room if showAsAction is set, else in the
     * overflow.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean showAsAction) {
        int show = showAsAction ? MenuItem.SHOW_AS_ACTION_IF_ROOM : MenuItem.SHOW_AS_ACTION_NEVER;
        menu.add(Menu.NONE, MENU_PREFERENCES, 100, R.string.options_menu_preferences).setShowAsAction(show);
        menu.add(Menu.NONE, MENU_ABOUT, 101, R.string.options_menu_about).setShowAsAction(show);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home && isParentReachable()) {
            Intent upIntent = NavUtils.getParentActivityIntent(this);
            upIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(upIntent);
            finish();
            return true;
        } else if (id == MENU_PREFERENCES) {
            startActivity(new Intent(this, PodcastPreferences.class));
            return true;
        } else if (id == MENU_ABOUT) {
            startActivity(new Intent(this, AndromoAboutActivity.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
