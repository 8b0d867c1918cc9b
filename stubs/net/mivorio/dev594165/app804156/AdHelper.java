package net.mivorio.dev594165.app804156;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not rebuilt here: it is the app's door to that service,
 * and with no service behind it no ad is loaded and the ad container stays empty.
 */
public final class AdHelper
{
    private AdHelper()
    {
    }

    /**
     * Would fill container (which may be null) with an ad for activity.
     */
    public static void loadAd(Activity activity, LinearLayout container)
    {
    }

    /**
     * Would resume the ad service when a screen comes back.
     */
    public static void resume()
    {
    }
}
