/*
 * Hosts the Unity player as a shared base activity. After creation it keeps itself as the context,
 * offers a connectivity check, and sends the first back key press to the Unity object AndroidPort
 * instead of the default back handling.
 */
package code.softgames.war;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

public class BaseActivity extends UnityPlayerActivity {
    public static final String TAG = "Unity";

    /**
     * Set in onCreate. Before that, InternetAvailable hits the null inside its try block, logs the
     * error and returns false.
     */
    protected Context mContext;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        mContext = this;
    }

    /**
     *
     * @return connect status
     */
    public boolean InternetAvailable() {
        boolean status = false;
        try {
            ConnectivityManager connManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
            if(connManager != null) {
                NetworkInfo networkInfo = connManager.getActiveNetworkInfo();
                // True only when an active network exists and reports both connected and the
                // CONNECTED state. Any exception leaves the false default.
                if (networkInfo != null && networkInfo.isConnected() && networkInfo.getState() == NetworkInfo.State.CONNECTED)
                    status = true;
            }
        }catch (Exception e){
            Log.e(TAG, "Error on check internet state: " + e.getMessage());
        }

        return status;
    }

    @Override
    public boolean onKeyDown (int keyCode, KeyEvent event) {
        boolean back = false;
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // Only the initial press (repeat count 0) is forwarded, so holding the key does
                // not resend the message. Repeats fall through to the default handling.
                if (event.getRepeatCount() == 0) {
                    UnityPlayer.UnitySendMessage("AndroidPort", "OnBackSpaceDeal", null);
                    back = true;
                }
                break;
        }

        if (back)
            return true;
        else
            return super.onKeyDown(keyCode, event);
    }
}
