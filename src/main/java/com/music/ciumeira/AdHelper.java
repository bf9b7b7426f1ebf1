// AdHelper is the plain stand-in for the ad service: there is no ad network to call here, so it
// loads no ad and leaves contentAdLayout empty.
package com.music.ciumeira;

import android.app.Activity;
import android.widget.LinearLayout;

public final class AdHelper
{
    private AdHelper()
    {
    }

    /**
     * Would load an ad into the layout (which may be null); the stand-in leaves it empty.
     */
    public static void load(Activity activity, LinearLayout adLayout)
    {
    }

    /**
     * Would reload the ad when the screen restarts; the stand-in has none.
     */
    public static void refresh()
    {
    }
}
