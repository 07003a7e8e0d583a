/*
 * Stand-in for the DVBCodec renderer behind VideoGLSurfaceView's natives, for running the app
 * under Robolectric. ChangeChannel opens and closes decoder pipes (ids 1, 2, ...); the tuner
 * stand-in hands a channel's picture size to a pipe with deliverVideoSize, which reaches the
 * view's onVideoSize (and so its OnSizeEventListener on the UI thread).
 */
package host.codec;

import com.evmero.dvbcodec.ui.VideoGLSurfaceView;

import java.util.HashMap;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowGLSurfaceView;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(VideoGLSurfaceView.class)
public class DVBCodec extends ShadowGLSurfaceView {
	private static final Map<Integer, VideoGLSurfaceView> pipes = new HashMap<>();
	private static int nextPipe = 1;
	private static int pictureSize;

	@Implementation
	protected static int ChangeChannel(int open, VideoGLSurfaceView view, int param) {
		synchronized (pipes) {
			pipes.values().removeIf(v -> v == view);
			if (open != 1) return 0;
			pipes.put(nextPipe, view);
			return nextPipe++;
		}
	}

	@Implementation
	protected static void TestPictureSize(int mode) {
		pictureSize = mode;
	}

	/** The mode last given to TestPictureSize. */
	public static int getPictureSize() {
		return pictureSize;
	}

	/** Whether a pipe is open, i.e. a picture is being decoded. */
	public static boolean isDecoding() {
		synchronized (pipes) {
			return !pipes.isEmpty();
		}
	}

	/** The decoder reports the picture size on a pipe; a closed or unknown pipe gets nothing. */
	public static void deliverVideoSize(int pipeId, int width, int height) {
		VideoGLSurfaceView view;
		synchronized (pipes) {
			view = pipes.get(pipeId);
		}
		if (view == null) return;
		ReflectionHelpers.callInstanceMethod(view, "onVideoSize",
				ClassParameter.from(int.class, width), ClassParameter.from(int.class, height),
				ClassParameter.from(int.class, width), ClassParameter.from(int.class, height));
	}

	/** Closes every pipe and starts the ids at 1 again; for tests between runs. */
	public static void resetPipes() {
		synchronized (pipes) {
			pipes.clear();
			nextPipe = 1;
			pictureSize = 0;
		}
	}
}
