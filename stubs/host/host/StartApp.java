/*
 * Starts the app under Robolectric, its host, as a device would: `mvn -q test -Dtest=StartApp`.
 * Options (system properties): -Dtuner=dvb|atsc|none (the USB tuner attached, default dvb),
 * -Dpermission=false (the user has not yet allowed the tuner), -Dair=FILE (what the tuner
 * receives, default stubs/air.txt), -Dtap=a,b,... (after the start: click the views with these
 * ids in turn, "back" presses the back key, "wait" lets a second pass). It prints what the
 * screen shows and writes it to target/screen.png.
 */
package host;

import android.view.KeyEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
	@Test
	public void start() throws Exception {
		String tuner = System.getProperty("tuner", "dvb");
		int[] ids = tuner.equals("none") ? null
				: tuner.equals("atsc") ? Host.TUNER_ATSC : Host.TUNER_DVB;
		Host host = new Host(ids, !"false".equals(System.getProperty("permission")));
		host.start();
		String taps = System.getProperty("tap", "");
		for (String tap : taps.split(",")) {
			if (tap.isEmpty()) {
				continue;
			}
			if (tap.equals("back")) {
				host.activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			} else if (tap.equals("wait")) {
				Host.pass(1000);
			} else {
				int id = host.activity.getResources().getIdentifier(tap, "id", host.activity.getPackageName());
				View view = host.activity.findViewById(id);
				System.out.println("> tap " + tap + (view == null ? " (not on screen)" : ""));
				if (view != null) {
					view.performClick();
				}
			}
			Host.settle();
		}
		System.out.println("---- screen ----");
		System.out.print(host.screen());
		File png = new File("target/screen.png");
		host.picture(png);
		System.out.println("---- picture: " + png.getPath());
	}
}
