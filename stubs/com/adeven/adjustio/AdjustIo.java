// Stand-in for the Adjust tracker: the tracking service is not rebuilt, what it gets is only logged.
package com.adeven.adjustio;

import android.util.Log;

public class AdjustIo {
    public static void trackEvent(String eventToken) {
        Log.d("AdjustIo", "trackEvent " + eventToken);
    }

    public static void trackRevenue(double amountInCents, String eventToken) {
        Log.d("AdjustIo", "trackRevenue " + amountInCents + " " + eventToken);
    }
}
