// Stand-in for the game engine's player, which loads the plugin: it keeps the current activity
// and shows each message sent to the engine in the log, under the tag "UnityPlayer".
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {
	public static Activity currentActivity;

	public static void UnitySendMessage(String gameObject, String method, String message) {
		// This only logs; Unity's player delivers the message to the named GameObject's method.
		Log.i("UnityPlayer", gameObject + "." + method + ": " + message);
	}
}
