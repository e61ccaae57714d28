// Stand-in for the Unity engine's activity: the engine is not rebuilt here, so this is a plain
// Activity that the game's MainActivity can extend.
package com.unity3d.player;

import android.app.Activity;

/**
 * No engine player view is created, unlike Unity's activity, which builds one.
 */
public class UnityPlayerActivity extends Activity {
}
