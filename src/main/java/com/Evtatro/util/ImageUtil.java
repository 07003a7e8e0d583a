/*
 * Decodes an image file at a reduced sample size, scales and crops it to a target size, and writes
 * it as a JPEG to a cache path. startZoom does the cheap decode. getOrCreateFile prepares the
 * output file and its directories before the compress step writes to it.
 */
package com.Evtatro.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class ImageUtil {
	/**
	 * A max of 0 or less on one side is derived from the other side through the aspect ratio. Both
	 * sides are clamped to the decoded size, so the image is never enlarged. Exceptions are
	 * printed and rethrown.
	 */
	public static void imageScaleZoom(String newUrl, String cacheImgUrl, int maxWith, int maxHeight, int quality, Context context) throws Exception {
		Bitmap resultBitmap = startZoom(newUrl, maxWith, maxHeight);
		if (resultBitmap == null) {
			throw new IOException("Cannot decode " + newUrl);
		}
		
		int pWidth = resultBitmap.getWidth();
		int pHeight = resultBitmap.getHeight();
		// Example: a decoded size of 800x600 with max 1024x0 gives maxWith 800, then maxHeight =
		// 800 / 1.333 = 600.
		if (maxWith > pWidth) {
			maxWith = pWidth;
		}
		if (maxHeight > pHeight) {
			maxHeight = pHeight;
		}
		float aspectRatio = (float)pWidth / pHeight;
		if (maxHeight <= 0) {
			maxHeight = (int) (maxWith / aspectRatio);
		}
		try {
			if (maxWith <= 0) {
				maxWith = (int) (maxHeight * aspectRatio);
			}
			// Scales and center-crops to exactly maxWith x maxHeight. The recycle flag frees the
			// decoded input bitmap.
			resultBitmap = ThumbnailUtils.extractThumbnail(resultBitmap, maxWith, maxHeight, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);  
			File file = getOrCreateFile(cacheImgUrl, context);
			
			try (FileOutputStream bos = new FileOutputStream(file)) {
				boolean result = resultBitmap.compress(Bitmap.CompressFormat.JPEG, quality, bos);
				if (result) {
					bos.flush();
				} else {
					throw new IOException("Cannot write " + cacheImgUrl);
				}
			}
			
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
	}
	
	/**
	 * The first pass reads only the bounds. The sample size is width/maxWith, or height/maxHeight
	 * when maxWith is 0 or less, with a minimum of 1. Example: 4000 wide with a max of 1000 gives
	 * 4.
	 */
	protected static Bitmap startZoom(String newUrl, int maxWith, int maxHeight) throws Exception {
		Bitmap bitmap = null;
		try {
			BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inJustDecodeBounds = true;
			try (FileInputStream in = new FileInputStream(newUrl)) {
				// In bounds-only mode decodeStream returns null, so the catch below returns null,
				// which imageScaleZoom turns into an IOException.
				bitmap = BitmapFactory.decodeStream(in, null, opts);
			}
			opts.inJustDecodeBounds = false;
			int w = opts.outWidth;
			int h = opts.outHeight;

			int size = 1;
			if (maxWith > 0) {
				size = w / maxWith;
			} else {
				size = h / maxHeight;
			}
			if (size < 1) {
				size = 1;
			}
			opts.inSampleSize = size;

			try (FileInputStream in = new FileInputStream(newUrl)) {
				return BitmapFactory.decodeStream(in, null, opts);
			}
		} catch (Throwable e) {
			return bitmap;
		}
	}
	
	/**
	 * The parent directory is the text before the last '/'. A path with no '/' makes substring
	 * throw, and any exception returns null.
	 */
	public static File getOrCreateFile(String url, Context context) {

		try {
			String dirName = url.substring(0, url.lastIndexOf("/"));
			File f = new File(url);		
			File dir = new File(dirName);
			if (!dir.exists()) {
				dir.mkdirs();
			}
			if (!f.exists()) {
				f.createNewFile();
			} 
			return f;
		} catch (Exception e) {
			return null;
		}
	}
}
