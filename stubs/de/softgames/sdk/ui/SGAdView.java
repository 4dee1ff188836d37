// Stand-in for the SDK's ad banner: no ad service, a solid placeholder with the word "Ad" that calls the listener when tapped.
package de.softgames.sdk.ui;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

public class SGAdView extends TextView {
    public SGAdView(Context context, View.OnClickListener listener) {
        super(context);
        setText("Ad");
        setGravity(Gravity.CENTER);
        setTextColor(Color.WHITE);
        setBackgroundColor(Color.rgb(0, 90, 160));
        setOnClickListener(listener);
    }
}
