/*
 * Stand-in for ShareSDK's OnekeyShare (the share service, not served by any registry here): it
 * shares nothing, it opens ShareScreen, which shows what would be shared.
 */
package cn.sharesdk.onekeyshare;

import android.content.Context;
import android.content.Intent;

public class OnekeyShare {
	public static boolean debug = false;

	private String platform;
	private boolean silent;
	private String text;
	private String imagePath;

	public void setPlatform(String platform) {
		this.platform = platform;
	}

	public void setSilent(boolean silent) {
		this.silent = silent;
	}

	public void setText(String text) {
		this.text = text;
	}

	public void setImagePath(String imagePath) {
		this.imagePath = imagePath;
	}

	public void show(Context context) {
		Intent intent = new Intent(context, ShareScreen.class);
		intent.putExtra("platform", platform);
		// Silent is never read, so the screen always opens; OnekeyShare skips its editor when
		// silent.
		intent.putExtra("silent", silent);
		intent.putExtra("text", text);
		intent.putExtra("image", imagePath);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}
}
