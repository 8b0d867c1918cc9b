/*
 * Turns theme attributes into colours and resource ids. Each method gets a TypedArray from the
 * context's theme, reads one index with 0 or a fallback as the default, and recycles the array.
 * getStyledAttributes is the exception: it leaves recycling to the getter its result is passed to.
 */
package net.mivorio.dev594165.app804156;

import android.content.Context;
import android.content.res.TypedArray;

/**
 * Reads colours and resources from theme attributes.
 */
public final class ThemeUtils
{
    // The attributes getStyledAttributes reads: the active colour, then the inactive one
    private static final int[] TEXT_COLORS = { android.R.attr.textColorPrimary, android.R.attr.textColorSecondary };

    private ThemeUtils()
    {
    }

    /**
     * The colour the context's theme gives attrRes; 0 when it gives none.
     */
    public static int getColor(Context context, int attrRes)
    {
        TypedArray a = context.obtainStyledAttributes(new int[] { attrRes });
        int color = a.getColor(0, 0);
        // Recycled before returning, so the array goes back to the pool and is never read again.
        a.recycle();
        return color;
    }

    /**
     * The resource attrRes points to in the context's theme, such as a style; 0 when none.
     */
    public static int getResourceId(Context context, int attrRes)
    {
        TypedArray a = context.obtainStyledAttributes(new int[] { attrRes });
        int resId = a.getResourceId(0, 0);
        a.recycle();
        return resId;
    }

    /**
     * The text colours of the style themeRes, read over the context's theme. The array is
     * recycled by the getter it is passed to.
     */
    public static TypedArray getStyledAttributes(Context context, int themeRes)
    {
        // Pass the result to only one of the two getters. Both recycle it, so using it a second
        // time reads a recycled array.
        return context.obtainStyledAttributes(themeRes, TEXT_COLORS);
    }

    /**
     * The primary text colour.
     */
    public static int getActiveColor(TypedArray a)
    {
        // Index 0 is textColorPrimary, the first entry of TEXT_COLORS.
        int color = a.getColor(0, 0);
        a.recycle();
        return color;
    }

    /**
     * The secondary text colour, or fallback when there is none.
     */
    public static int getInactiveColor(TypedArray a, int fallback)
    {
        // Index 1 is textColorSecondary.
        int color = a.getColor(1, fallback);
        a.recycle();
        return color;
    }
}
