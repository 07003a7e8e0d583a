/*
 * Checks recording, the recordings list and sharing, mostly starting from a scanned Host.
 * Recordings live in the PADTV_HD_media folder on external storage. Tests either make recordings
 * with the record button or write files there beforehand, and then check the list's rows, the
 * activity intents caught by the application shadow, and the files themselves. The share tests
 * check the share screen intent and its image extra, and that recording goes on while the activity
 * is paused behind that screen.
 */
package com.welvivo.usbtv;

import static com.welvivo.usbtv.Screen.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.widget.ListView;
import android.widget.TextView;

import cn.sharesdk.onekeyshare.ShareFacade;
import cn.sharesdk.onekeyshare.ShareScreen;

import host.Host;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSystem;

/** Recording, the recordings list and sharing a snapshot. */
@RunWith(RobolectricTestRunner.class)
public class RecordingTest {
	/**
	 * The folder where the recorder writes and the list reads, and which these tests inspect.
	 */
	private static File media() {
		return new File(Environment.getExternalStorageDirectory(), "PADTV_HD_media");
	}

	/**
	 * Takes the next started intent that has not yet been read, so each call uses up one.
	 */
	private static Intent nextStarted() {
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	@Test
	public void recordButtonRecordsTheChannelWithATimerUntilPressedAgain() throws Exception {
		TimeZone zone = TimeZone.getDefault();
		// A half-hour offset zone: the timer shows elapsed time, not a time of day.
		TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
		try {
			Activity a = scanned().activity;
			// The expected name is the channel name, a dash and the start time to the second; it
			// is worked out before record is pressed, so it only matches if the recorder reads the
			// same second of the shadow clock.
			String name = "BBC ONE-" + new SimpleDateFormat("yyyy-MM-dd-HHmmss")
					.format(new Date(ShadowSystem.currentTimeMillis())) + ".ts";
			click(a, R.id.button_record);
			assertTrue(shown(a, R.id.layout_record));
			// Three seconds passed show as 00:03.
			Host.pass(3000);
			assertEquals("00:03", text(a, R.id.text_record));
			click(a, R.id.button_record);
			assertFalse(shown(a, R.id.layout_record));

			File file = new File(media(), name);
			long size = file.length();
			// Half a second of real time with no growth shows that the writer itself stopped, not
			// just the timer.
			Thread.sleep(500);
			assertEquals("stopped", size, file.length());
			byte[] ts = Files.readAllBytes(file.toPath());
			// The file must be a non-empty whole number of 188-byte transport stream packets, each
			// starting with the 0x47 sync byte.
			assertTrue(ts.length > 0 && ts.length % 188 == 0);
			for (int i = 0; i < ts.length; i += 188) {
				assertEquals(0x47, ts[i]);
			}
		} finally {
			TimeZone.setDefault(zone);
		}
	}

	/** The names and dates that the list's rows show. */
	private static List<String> rows(Activity a) throws Exception {
		// Waits 100 ms before reading, so rows filled in after the page opens are counted.
		Host.pass(100);
		ListView list = a.findViewById(R.id.list_media);
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < list.getChildCount(); i++) {
			rows.add(((TextView) list.getChildAt(i).findViewById(R.id.text_media_name)).getText() + " "
					+ ((TextView) list.getChildAt(i).findViewById(R.id.text_media_time)).getText());
		}
		return rows;
	}

	private static AlertDialog deleteRow(Activity a, int row) throws Exception {
		ListView list = a.findViewById(R.id.list_media);
		list.getChildAt(row).findViewById(R.id.layout_media_delete).performClick();
		Host.settle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		// The message names the file of the row; both calls in the test target row 1, the second
		// file.
		assertEquals("Delete ITV-2026-01-03-101500.ts?",
				((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
		return dialog;
	}

	@Test
	public void recordingsListOpensARecordingAndDeletesOnlyAfterYes() throws Exception {
		SimpleDateFormat date = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		media().mkdirs();
		File bbc = new File(media(), "BBC ONE-2026-01-02-203000.ts");
		File itv = new File(media(), "ITV-2026-01-03-101500.ts");
		Files.write(bbc.toPath(), new byte[188]);
		Files.write(itv.toPath(), new byte[188]);
		// Fixed modification times, which the rows must show as yyyy-MM-dd HH:mm, separate from
		// the time in the name.
		bbc.setLastModified(date.parse("2026-01-02 21:00").getTime());
		itv.setLastModified(date.parse("2026-01-03 10:45").getTime());
		Activity a = scanned().activity;
		click(a, R.id.button_media);
		assertTrue(shown(a, R.id.layout_media));
		// Each row is the file name, a space and its modification time.
		assertEquals(List.of("BBC ONE-2026-01-02-203000.ts 2026-01-02 21:00",
				"ITV-2026-01-03-101500.ts 2026-01-03 10:45"), rows(a));

		ListView list = a.findViewById(R.id.list_media);
		// Tapping a row starts a view intent for that file with the generic video type.
		list.performItemClick(list.getChildAt(1), 1, 1);
		Intent view = nextStarted();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(Uri.fromFile(itv), view.getData());
		assertEquals("video/*", view.getType());

		// The negative button keeps the file and both rows; the positive button deletes only that
		// file and its row.
		deleteRow(a, 1).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		Host.settle();
		assertTrue(itv.exists());
		assertEquals(2, rows(a).size());

		deleteRow(a, 1).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.settle();
		assertFalse(itv.exists());
		assertTrue(bbc.exists());
		assertEquals(List.of("BBC ONE-2026-01-02-203000.ts 2026-01-02 21:00"), rows(a));
	}

	@Test
	public void withoutRecordingsTheListIsEmpty() throws Exception {
		Activity a = scanned().activity;
		click(a, R.id.button_media);
		assertTrue(shown(a, R.id.layout_media));
		assertEquals(List.of(), rows(a));
	}

	@Test
	public void shareSavesASnapshotAndShowsTheShareScreenWhilePlayGoesOn() throws Exception {
		Host host = scanned();
		Activity a = host.activity;
		// Recording starts before the share, so the pause below can be checked against a file that
		// is still growing.
		click(a, R.id.button_record);
		click(a, R.id.button_share);
		Intent share = nextStarted();
		assertEquals(ShareScreen.class.getName(), share.getComponent().getClassName());
		String image = share.getStringExtra("image");
		// The image extra is the facade's save path for this activity, and a snapshot must already
		// be written there.
		assertEquals(ShareFacade.getInShareFacade().getImageSavePath(a), image);
		assertTrue(new File(image).length() > 0);

		// The share screen covers the player: the pause keeps the device open, so the
		// recording goes on.
		host.controller.pause();
		Host.settle();
		// Takes the first file listed in the folder as the recording started above.
		File recording = media().listFiles()[0];
		long size = recording.length();
		Thread.sleep(500);
		assertTrue(recording.length() > size);
	}

	@Test
	public void shareWhileNothingPlaysGoesOnWithoutSnapshot() throws Exception {
		Host host = new Host(Host.TUNER_DVB, true);
		// first_run is set to false before start, and the activity then shows the no-signal
		// layout.
		Host.context().getSharedPreferences("config", Context.MODE_PRIVATE).edit().putBoolean("first_run", false).commit();
		Activity a = host.start();
		assertTrue(shown(a, R.id.layout_no_signal));
		click(a, R.id.button_share);
		Intent share = nextStarted();
		assertEquals(ShareScreen.class.getName(), share.getComponent().getClassName());
		// With nothing playing, the share screen still opens, but with no image extra and no file
		// at the save path.
		assertNull(share.getStringExtra("image"));
		assertFalse(new File(ShareFacade.getInShareFacade().getImageSavePath(a)).exists());
	}
}
