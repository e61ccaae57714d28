// Stand-in for the Unity engine's player: the engine is not rebuilt here, so each message sent to
// a game object is logged under the tag "Unity" as object.method(message).
package com.unity3d.player;

import android.util.Log;

public class UnityPlayer {
    public static void UnitySendMessage(String gameObject, String method, String message) {
        // No game object receives the call, unlike Unity, which delivers it to that object's
        // method.
        Log.i("Unity", gameObject + "." + method + "(" + message + ")");
    }
}
