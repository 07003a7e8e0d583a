/*
 * Stand-in for ShareSDK's share screen: shows the text and the picture that would be shared,
 * and the platform when one was named. Back closes it.
 */
package cn.sharesdk.onekeyshare;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class ShareScreen extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		TextView text = new TextView(this);
		String platform = getIntent().getStringExtra("platform");
		text.setText("Share" + (platform == null ? "" : " on " + platform) + ": "
				+ getIntent().getStringExtra("text"));
		layout.addView(text);
		String image = getIntent().getStringExtra("image");
		if (image != null) {
			ImageView picture = new ImageView(this);
			picture.setImageBitmap(BitmapFactory.decodeFile(image));
			layout.addView(picture);
		}
		setContentView(layout);
	}
}
