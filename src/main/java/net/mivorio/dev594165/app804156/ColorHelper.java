/*
 * Static helpers that read the accent colour from the theme through ThemeUtils and the app label
 * from the package manager.
 */
package net.mivorio.dev594165.app804156;

import android.content.Context;

/**
 * The app's colour and name, as the screens show and share them.
 */
public final class ColorHelper
{
    private ColorHelper()
    {
    }

    /**
     * The theme's accent colour.
     */
    public static int getDefaultColor(Context context)
    {
        return ThemeUtils.getColor(context, R.attr.colorAccent);
    }

    /**
     * The app's name, the plain text of its label; the colour does not change it.
     */
    public static String getAppName(Context context, int color)
    {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
