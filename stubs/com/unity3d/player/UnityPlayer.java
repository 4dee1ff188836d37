// Stand-in for the Unity engine's player: the engine is not rebuilt, a message to the game is only logged.
package com.unity3d.player;

import android.util.Log;

public class UnityPlayer {
    public static void UnitySendMessage(String object, String method, String arg) {
        Log.d("Unity", "UnitySendMessage " + object + "." + method + "(" + arg + ")");
    }
}
