/*
 * Static helpers that let tests act on an Activity as a user would: check and read views by id,
 * click, press back, and run a whole first-start scan. Every action ends with Host.settle, so the
 * assertions that follow see its effects.
 */
package com.welvivo.usbtv;

import android.app.Activity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import host.Host;

/** What the tests do on the screen, as a person would. */
final class Screen {
	private Screen() {
	}

	static boolean shown(Activity a, int id) {
		View v = a.findViewById(id);
		// A view hidden through any ancestor counts as not shown, because isShown checks the whole
		// parent chain.
		return v != null && v.isShown();
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	static void click(Activity a, int id) throws InterruptedException {
		a.findViewById(id).performClick();
		Host.settle();
	}

	static void back(Activity a) throws InterruptedException {
		a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		Host.settle();
	}

	/** First start with a DVB tuner: the guide's button, the scan page, a scan to the end. */
	static Host scanned() throws Exception {
		Host host = new Host(Host.TUNER_DVB, true);
		host.start();
		click(host.activity, R.id.button_guide);
		click(host.activity, R.id.button_scan);
		Host.pass(1000);
		return host;
	}
}
