/*
 * Each call builds a fresh OnekeyShare from the platform, the silent flag and the app name as
 * text, then shows it. A JPEG of the playing view is attached only when it could be drawn and
 * written. The single instance from getInShareFacade keeps no state, so one share never affects
 * the next.
 */
package cn.sharesdk.onekeyshare;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.view.View;

import com.Evtatro.util.ImageUtil;
import com.welvivo.usbtv.R;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The app's share helper: saves a snapshot of the picture being played and hands it, with the
 * app's text, to OnekeyShare.
 */
public class ShareFacade {
	/**
	 * Created lazily under the class lock by getInShareFacade, so concurrent first calls still
	 * share one instance.
	 */
	private static ShareFacade sInstance;

	public static synchronized ShareFacade getInShareFacade() {
		if (sInstance == null) {
			sInstance = new ShareFacade();
		}
		return sInstance;
	}

	/**
	 * Always the same file under external storage, whatever context is passed, so every share
	 * replaces the previous snapshot.
	 */
	public String getImageSavePath(Context context) {
		return Environment.getExternalStorageDirectory() + File.separator + "PADTV_HD_share"
				+ File.separator + "snapshot.jpg";
	}

	/**
	 * Shares on the given platform (null lets the user choose). The snapshot is taken only while
	 * something plays; otherwise the share goes on without a picture.
	 */
	public void showShare(Context context, String platform, boolean silent, String imagePath,
			View picture, boolean isPlaying) {
		OnekeyShare oks = new OnekeyShare();
		oks.setPlatform(platform);
		oks.setSilent(silent);
		oks.setText(context.getString(R.string.app_name));
		// The && short-circuits, so no bitmap is drawn while nothing plays. A failed save leaves
		// the share without an image rather than pointing it at an old or missing file.
		if (isPlaying && saveSnapshot(context, picture, imagePath)) {
			oks.setImagePath(imagePath);
		}
		oks.show(context);
	}

	private boolean saveSnapshot(Context context, View picture, String imagePath) {
		// A view that has not been laid out yet has zero size, and Bitmap.createBitmap throws on
		// that, so this case reports no snapshot instead.
		if (picture.getWidth() <= 0 || picture.getHeight() <= 0) {
			return false;
		}
		Bitmap bitmap = Bitmap.createBitmap(picture.getWidth(), picture.getHeight(),
				Bitmap.Config.ARGB_8888);
		picture.draw(new Canvas(bitmap));
		File file = ImageUtil.getOrCreateFile(imagePath, context);
		try {
			FileOutputStream out = new FileOutputStream(file);
			// Quality 90 of 100. Any exception while opening, writing or closing returns false,
			// which showShare treats as sharing without a picture.
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
			out.close();
			return true;
		} catch (Exception e) {
			return false;
		}
	}
}
