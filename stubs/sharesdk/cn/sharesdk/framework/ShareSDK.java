/*
 * Stand-in for ShareSDK, the outside share service (not served by any registry here): the app
 * only initialises it; sharing itself goes through the OnekeyShare stand-in.
 */
package cn.sharesdk.framework;

import android.content.Context;

public class ShareSDK {
	private static Context sContext;

	public static void initSDK(Context context) {
		sContext = context.getApplicationContext();
	}
}
