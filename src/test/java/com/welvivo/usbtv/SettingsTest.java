/*
 * Robolectric tests that drive the settings list, touch gestures over the video surface and the
 * control-bar buttons, then check visible views, drawable resource ids, audio volume, codec state
 * and saved preferences. Most tests reach playback through playing(), which scans on a first start
 * and then restarts. The host field always holds the live Host, so restart can tear down the old
 * activity before creating the next. The list helpers find a row by its label text, and drag
 * builds one down, move and up sequence on the picture.
 */
package com.welvivo.usbtv;

import static com.welvivo.usbtv.Screen.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import host.Host;
import host.codec.DVBCodec;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The settings menu, volume, screen mode, picture size, audio track and the about page.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	/**
	 * Set by playing() through scanned() and replaced by restart(), which needs it to be non-null.
	 */
	private Host host;

	/** A scan on the first start, then a later start: BBC ONE plays with the bar. */
	private Activity playing() throws Exception {
		host = scanned();
		return restart();
	}

	private Activity restart() throws Exception {
		// Takes the old activity through pause, stop and destroy in lifecycle order before a new
		// Host is created and started.
		host.controller.pause().stop().destroy();
		host = new Host(Host.TUNER_DVB, true);
		return host.start();
	}

	static List<String> settingItems(Activity a) {
		ListView list = (ListView) a.findViewById(R.id.list_setting);
		List<String> items = new ArrayList<>();
		// Only the rows currently laid out are counted, so index i is both the child index and the
		// position passed to the click below.
		for (int i = 0; i < list.getChildCount(); i++) {
			items.add(((TextView) list.getChildAt(i).findViewById(R.id.text_setting)).getText().toString());
		}
		return items;
	}

	static void clickSetting(Activity a, String item) throws InterruptedException {
		ListView list = (ListView) a.findViewById(R.id.list_setting);
		int i = settingItems(a).indexOf(item);
		// Uses the label as the failure message, so a missing or renamed row names the text that
		// was searched for.
		assertTrue(item, i >= 0);
		// Passes i as both position and id, so the click handler sees the same value whichever one
		// it reads.
		list.performItemClick(list.getChildAt(i), i, i);
		Host.settle();
	}

	static int image(Activity a, int id) {
		// Robolectric's shadow records the resource id a drawable was created from, so tests
		// compare R.drawable constants instead of pixels.
		return shadowOf(((ImageView) a.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	static int background(Activity a, int id) {
		return shadowOf(a.findViewById(id).getBackground()).getCreatedFromResId();
	}

	/** A finger drawn over the picture from one point to another. */
	static void drag(Activity a, float x0, float y0, float x1, float y1) throws InterruptedException {
		View v = a.findViewById(R.id.videoGLSurfaceViewID);
		// All three events share the down time t; the move and the up follow 20 ms and 30 ms
		// later, jumping straight from the start point to the end point in one move.
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, x1, y1, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, x1, y1, 0));
		Host.settle();
	}

	@Test
	public void settingsMenuOpensEachPageAndExitBringsTheBarBack() throws Exception {
		Activity a = playing();
		click(a, R.id.button_setting);
		assertTrue(shown(a, R.id.layout_setting));
		assertFalse(shown(a, R.id.control_bar));
		// A DVB tuner gets four items; the ATSC test below expects Parental control as an extra
		// entry.
		assertEquals(Arrays.asList("Channel scan", "Upgrade", "About", "Exit"), settingItems(a));
		// Each page replaces the one before it: opening Upgrade hides the scan button, and opening
		// About hides the upgrade check button.
		clickSetting(a, "Channel scan");
		assertTrue(shown(a, R.id.button_scan));
		clickSetting(a, "Upgrade");
		assertTrue(shown(a, R.id.button_upgrade_check));
		assertFalse(shown(a, R.id.button_scan));
		clickSetting(a, "About");
		assertTrue(shown(a, R.id.text_about_version));
		assertFalse(shown(a, R.id.button_upgrade_check));
		clickSetting(a, "Exit");
		assertFalse(shown(a, R.id.layout_setting));
		assertTrue(shown(a, R.id.control_bar));
	}

	@Test
	public void atscTunerGetsTheListWithParentalControl() throws Exception {
		// No scan happens here: the guide button alone opens the settings list.
		Activity a = new Host(Host.TUNER_ATSC, true).start();
		click(a, R.id.button_guide);
		assertEquals(Arrays.asList("Channel scan", "Parental control", "Upgrade", "About", "Exit"),
				settingItems(a));
		clickSetting(a, "Parental control");
		assertTrue(shown(a, R.id.edit_pwd));
		assertFalse(shown(a, R.id.button_scan));
	}

	@Test
	public void aboutPageShowsTheVersionName() throws Exception {
		Activity a = new Host(Host.TUNER_DVB, true).start();
		click(a, R.id.button_guide);
		clickSetting(a, "About");
		assertEquals("1.0", text(a, R.id.text_about_version));
	}

	@Test
	public void verticalScrollOverThePictureChangesTheVolumeWithItsOverlay() throws Exception {
		Activity a = playing();
		AudioManager audio = (AudioManager) a.getSystemService(Context.AUDIO_SERVICE);
		// Volume goes from 3 of 15 up one step to 4, and the overlay shows 26% because 4 * 100 /
		// 15 is 26 in integer arithmetic.
		assertEquals(15, audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);
		// An upward drag of 40 pixels at a fixed x counts as one volume step.
		drag(a, 400, 300, 400, 260);
		assertEquals(4, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		assertTrue(shown(a, R.id.layout_volume));
		assertEquals(R.drawable.image_volume_1, background(a, R.id.image_volume));
		assertEquals("26%", text(a, R.id.text_volume));
		// After Host.pass(3500) the overlay must have gone again.
		Host.pass(3500);
		assertFalse(shown(a, R.id.layout_volume));
	}

	@Test
	public void screenModeCyclesAndIsRestoredForTheChannel() throws Exception {
		Activity a = playing();
		// The button cycles 16:9, 16:10, full, 4:3; the last choice survives restart and sizes the
		// picture at 640 by 480.
		assertEquals(R.drawable.btn_screen_16_9, image(a, R.id.button_screenmode));
		click(a, R.id.button_screenmode);
		assertEquals(R.drawable.btn_screen_16_10, image(a, R.id.button_screenmode));
		click(a, R.id.button_screenmode);
		assertEquals(R.drawable.btn_screen_full, image(a, R.id.button_screenmode));
		click(a, R.id.button_screenmode);
		assertEquals(R.drawable.btn_screen_4_3, image(a, R.id.button_screenmode));
		a = restart();
		assertEquals(R.drawable.btn_screen_4_3, image(a, R.id.button_screenmode));
		View picture = a.findViewById(R.id.videoGLSurfaceViewID);
		assertEquals(640, picture.getLayoutParams().width);
		assertEquals(480, picture.getLayoutParams().height);
	}

	@Test
	public void withNoSavedModeThePictureShapeChoosesIt() throws Exception {
		Activity a = playing();
		// A leftward drag of 200 pixels moves to the next channel. With no mode stored for it, the
		// button follows the picture's shape: 4:3 for the first switch, full for the second, which
		// then fills 800 pixels of width.
		drag(a, 600, 240, 400, 240);
		assertEquals("Film4", text(a, R.id.text_channelname));
		assertEquals(R.drawable.btn_screen_4_3, image(a, R.id.button_screenmode));
		drag(a, 600, 240, 400, 240);
		assertEquals("ITV", text(a, R.id.text_channelname));
		assertEquals(R.drawable.btn_screen_full, image(a, R.id.button_screenmode));
		assertEquals(800, a.findViewById(R.id.videoGLSurfaceViewID).getLayoutParams().width);
	}

	@Test
	public void pictureSizeToggleIsKeptAndAppliedAtTheNextStart() throws Exception {
		Activity a = playing();
		// One toggle sets the codec's picture size to 1 and shows the small drawable, and that
		// state comes back after restart.
		click(a, R.id.button_adjust_picture);
		assertEquals(R.drawable.btn_adjust_picture_small, background(a, R.id.button_adjust_picture));
		assertEquals(1, DVBCodec.getPictureSize());
		a = restart();
		assertEquals(1, DVBCodec.getPictureSize());
		assertEquals(R.drawable.btn_adjust_picture_small, background(a, R.id.button_adjust_picture));
		click(a, R.id.button_adjust_picture);
		assertEquals(R.drawable.btn_adjust_picture, background(a, R.id.button_adjust_picture));
		assertEquals(0, DVBCodec.getPictureSize());
		// The default of true means this passes only if false was really written under
		// picture_size.
		assertFalse(a.getSharedPreferences("config", Context.MODE_PRIVATE).getBoolean("picture_size", true));
	}

	@Test
	public void audioButtonListsTheChannelsLanguagesAndAChoiceSwitchesTrack() throws Exception {
		Activity a = playing();
		// The track buttons show language codes. With two tracks the third button stays hidden,
		// and choosing the second one closes the layout, brings back the bar and records index 1
		// for channel 0.
		click(a, R.id.button_audio);
		assertTrue(shown(a, R.id.layout_audio));
		assertEquals("eng", text(a, R.id.button_audio_track0));
		assertEquals("fra", text(a, R.id.button_audio_track1));
		assertTrue(shown(a, R.id.button_audio_track1));
		assertFalse(shown(a, R.id.button_audio_track2));
		click(a, R.id.button_audio_track1);
		assertFalse(shown(a, R.id.layout_audio));
		assertTrue(shown(a, R.id.control_bar));
		assertEquals(1, ((MainActivity) a).mDVBClient.get_channel_audiolist(0));
	}
}
