/*
 * Thin pass-through to android.util.Log.d; the tag and message go through unchanged.
 */
package com.Evtatro.util;

import android.util.Log;

/**
 * The app's shared log tag.
 */
public class LogUtils {
	public static final String TAG = "PadTV";

	public static void d(String tag, String msg) {
		Log.d(tag, msg);
	}
}
