package com.music.ciumeira;

import android.content.Context;

/**
 * The fallback name for share text when no track can be described: the application's name.
 */
public final class AppDefaults
{
    private AppDefaults()
    {
    }

    /**
     * @return the string resource of the application's label
     */
    public static int getAppNameResId(Context context)
    {
        return context.getApplicationInfo().labelRes;
    }

    public static String getAppName(Context context, int resId)
    {
        return context.getString(resId);
    }
}
