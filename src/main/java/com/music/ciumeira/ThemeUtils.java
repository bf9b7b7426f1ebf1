package com.music.ciumeira;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Theme look-ups for the screens: the toolbar theme (R.attr.toolbar_theme) and the colours of
 * text and icons drawn on it.
 */
public final class ThemeUtils
{
    private ThemeUtils()
    {
    }

    /**
     * @return the resource id the theme gives the attribute, or 0 when it gives none
     */
    public static int resolveThemeRes(Context context, int attr)
    {
        TypedValue value = new TypedValue();
        if(context.getTheme().resolveAttribute(attr, value, true))
        {
            return value.resourceId;
        }
        return 0;
    }

    /**
     * @return a context whose theme is the given style laid over the context's own theme
     */
    public static Context themeStyle(Context context, int themeResId)
    {
        return new ContextThemeWrapper(context, themeResId);
    }

    /**
     * @return the primary text colour of the themed context: the colour of active icons and text
     */
    public static int primaryOf(Context themed)
    {
        return getColor(themed, android.R.attr.textColorPrimary, Color.BLACK);
    }

    /**
     * @return the secondary text colour of the themed context (inactive indicators), or primary
     *         when the theme has none
     */
    public static int secondaryOf(Context themed, int primary)
    {
        return getColor(themed, android.R.attr.textColorSecondary, primary);
    }

    /**
     * @return the colour the context's theme gives a colour attribute, or 0 when it gives none
     */
    public static int resolveColor(Context context, int attr)
    {
        return getColor(context, attr, 0);
    }

    private static int getColor(Context context, int attr, int defaultColor)
    {
        TypedArray array = context.obtainStyledAttributes(new int[] { attr });
        try
        {
            return array.getColor(0, defaultColor);
        }
        finally
        {
            array.recycle();
        }
    }
}
