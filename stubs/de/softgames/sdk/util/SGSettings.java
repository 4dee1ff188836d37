// Stand-in for the SDK's settings: the analytics service is not rebuilt, its start is only logged.
package de.softgames.sdk.util;

import android.content.Context;
import android.util.Log;

public class SGSettings {
    public static void initGAnalyticsTracker(Context context) {
        Log.d("SGSettings", "initGAnalyticsTracker " + context.getPackageName());
    }
}
