// Stand-in for the SDK's more-games button: a plain button with its words.
package de.softgames.sdk.ui;

import android.content.Context;
import android.widget.Button;

public class MoreGamesButton extends Button {
    public MoreGamesButton(Context context) {
        super(context);
        setText("More games");
    }
}
