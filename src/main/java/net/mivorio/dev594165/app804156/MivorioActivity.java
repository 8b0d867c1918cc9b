/*
 * Gives every screen one creation sequence. The subclass's layout hook runs straight after the
 * framework's onCreate, and the toolbar is wired afterwards because it must be looked up in that
 * layout. Once creation is complete, the primary theme colour is handed back through
 * onToolbarSwatchReady. Up navigation is resolved when it is used, from the class names each
 * screen lists. The abstract members are the switches and names each screen must supply.
 */
package net.mivorio.dev594165.app804156;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the app's screens. onCreate lets the screen set its layout through the setContentView()
 * hook, then makes the layout's R.id.toolbar the action bar when isToolbarEnabled(), with an up
 * arrow when isParentReachable(). Once the screen has built its views, the toolbar's colour is
 * reported through onToolbarSwatchReady.
 */
public abstract class MivorioActivity extends AppCompatActivity
{
    /**
     * Tells whether a screen's parent can be reached in a theme family: up navigation belongs to
     * an app theme whose name holds the key, case ignored.
     */
    public static class ThemeChecker
    {
        public boolean isReachable(Activity activity, String key)
        {
            int theme = activity.getApplicationInfo().theme;
            // A theme of 0 means the application declares none and is ruled out before any
            // resource lookup; otherwise the entry name is lowercased and searched, so a theme
            // named MainTheme gives maintheme, which holds the key main.
            return (theme != 0) && activity.getResources().getResourceEntryName(theme).toLowerCase().contains(key);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Must come before the toolbar lookup below, or findViewById(R.id.toolbar) finds no
        // toolbar.
        setContentView();

        if (isToolbarEnabled())
        {
            setSupportActionBar((Toolbar)findViewById(R.id.toolbar));
            // A screen that enables the toolbar must have a view with id toolbar in its layout, so
            // that an action bar exists here.
            getSupportActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState)
    {
        super.onPostCreate(savedInstanceState);

        // The screen's views exist now. The swatch is the toolbar's colour, and -1 leaves the
        // text colour to the toolbar theme.
        if (isToolbarEnabled())
            onToolbarSwatchReady(ThemeUtils.getColor(this, R.attr.colorPrimary), -1);
    }

    /**
     * Up leads to the first of getParentClassNamesArray() that the app holds; null without one.
     */
    @Override
    public Intent getSupportParentActivityIntent()
    {
        for (String className : getParentClassNamesArray())
        {
            Intent intent = new Intent().setClassName(this, className);
            // resolveActivity gives null for a class name the package does not declare, so such
            // names are skipped and the next one in the array is tried.
            if (intent.resolveActivity(getPackageManager()) != null)
                return intent;
        }
        return null;
    }

    protected void setToolbarTitle(int stringRes)
    {
        setTitle(stringRes);
    }

    /**
     * Ends the screen's onCreateOptionsMenu(Menu) once it has inflated its own menu, and shows
     * it. The base adds no items; the screens pass false as flag.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean flag)
    {
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Called by the ad service when it is ready only after onCreate; the screens load their ads
     * again then. The base has none of its own.
     */
    public void onDelayedAdLoad()
    {
    }

    protected abstract String getActivityTypeForAnalytics();

    protected abstract String getActivityTitleForAnalytics();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract boolean isParentReachable();

    /**
     * Sets the screen's layout; called first in onCreate.
     */
    protected abstract void setContentView();

    /**
     * -1 in either argument means no colour.
     */
    protected abstract void onToolbarSwatchReady(int titleTextColor, int linkTextColor);
}
