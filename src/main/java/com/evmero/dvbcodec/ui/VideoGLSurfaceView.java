/*
 * Loads the native decoder library once, when the class is first used, and lets that library
 * report picture sizes through onVideoSize. Each report is posted to the main looper, so the
 * listener always runs on the UI thread, in arrival order. The listener is read when each posted
 * task runs, so clearing it also drops reports that are already queued.
 */
package com.evmero.dvbcodec.ui;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;

/**
 * The picture of the DVBCodec library. ChangeChannel(1, view, x) opens a decoder pipe for the
 * view and returns its id, ChangeChannel(0, view, x) closes it. The library reports the size of
 * the decoded picture through onVideoSize, which hands it to the listener on the UI thread.
 */
public class VideoGLSurfaceView extends GLSurfaceView {
	static {
		// Runs before any native method below can be bound. If the library is missing, class
		// initialisation fails with UnsatisfiedLinkError.
		System.loadLibrary("DVBCodec");
	}

	public interface OnSizeEventListener {
		void onSize(int nVideoResolutionWidth, int nVideoResolutionHeight, int nVideoWidth,
				int nVideoHeight);
	}

	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private OnSizeEventListener mSizeListener;

	public VideoGLSurfaceView(Context context) {
		super(context);
	}

	public VideoGLSurfaceView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setEventListener(OnSizeEventListener listener) {
		mSizeListener = listener;
	}

	public static native int ChangeChannel(int open, VideoGLSurfaceView view, int param);

	/** Mode 0 draws the picture at full size, 1 at the smaller size. */
	public static native void TestPictureSize(int mode);

	/** Called by the library with the decoded resolution and the picture's aspect ratio. */
	protected void onVideoSize(final int width, final int height, final int num, final int den) {
		// The parameters are final so the Runnable can capture them. The Handler is bound to the
		// main looper, so this is safe to call from any thread.
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (mSizeListener != null) {
					mSizeListener.onSize(width, height, num, den);
				}
			}
		});
	}
}
