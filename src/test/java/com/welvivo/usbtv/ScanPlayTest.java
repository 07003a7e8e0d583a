/*
 * Runs scan and playback against an air file that each test writes to a temporary file named by
 * the air system property. The file has one line per delivery system, transponder, service and
 * event, and event times are in minutes from now. Helpers open the scan page with a chosen country
 * and start frequency, poll that page while a scan runs, read or tap list rows, build touches,
 * long presses and flings, and query stored EIT events through the content resolver. Tests then
 * check the scan texts, the control bar and how it hides itself, channel changes by list and by
 * fling, favourites, the seven-day EPG and the event table.
 */
package com.welvivo.usbtv;

import static com.welvivo.usbtv.Screen.*;
import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.database.Cursor;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.Evtatro.tvservice.DVBClient;

import host.Host;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystem;

/**
 * Channel scan, live playback and its bar, channel change by fling, the channel list,
 * the EPG page and EIT storage, run from the start on this test's own air: BBC ONE (16:9) and the
 * radio BBC Radio 4 on 474000, ITV on 498000, Film4 (4:3) on 522000, News 24 on 530000 without
 * signal; events now and next, and on the second and fourth day of the EPG.
 */
@RunWith(RobolectricTestRunner.class)
public class ScanPlayTest {
	/**
	 * Created in setAir and deleted in clearAir, so no test sees another test's air.
	 */
	private File air;

	@Before
	public void setAir() throws Exception {
		air = File.createTempFile("air", ".txt");
		System.setProperty("air", air.getPath());
		// Level 80 on the first transponder is the level at which the bar test expects the full
		// signal icon.
		writeAir(80);
	}

	@After
	public void clearAir() {
		System.clearProperty("air");
		air.delete();
	}

	/** The air, with the signal level of 474000 (BBC ONE and the radio) given. */
	private void writeAir(int level) throws Exception {
		// A tp line gives frequency in kHz, level and bandwidth; an svc line starts with name,
		// service id and stream id, which come back as db_srv_id and db_ts_id; an ev line gives
		// start and end in minutes from now, then name, description and extended text. The
		// transponder at level 0 yields no channel in the scans below.
		write("system|2\ntp|474000|" + level + "|8000\nsvc|BBC ONE|4164|4100|9018|256|257|1920x1080|eng|\n"
				+ "ev|-30|30|BBC News|Headlines.|From London.\nev|30|90|EastEnders|Drama.|\n"
				+ "ev|" + at(1, 8) + "|" + (at(1, 8) + 60) + "|Breakfast|Morning news.|\n"
				+ "ev|" + at(3, 20) + "|" + (at(3, 20) + 90) + "|Film Night|A film.|\n"
				+ "svc|BBC Radio 4|4170|4100|9018|512|0|-|eng|\nev|-15|45|The Archers|Country folk.|\n"
				+ "tp|498000|65|8000\nsvc|ITV|8261|8200|9018|768|769|720x576|eng|\nev|-20|40|Coronation Street||\n"
				+ "tp|522000|40|8000\nsvc|Film4|8325|8300|9018|1024|1025|640x480|eng|\nev|-45|60|Casablanca||\n"
				+ "tp|530000|0|8000\nsvc|News 24|4352|4200|9018|1280|1281|1920x1080|eng|\n");
	}

	/** Writes the air; a newer time stamp makes the tuner read it again at the next play. */
	private void write(String text) throws Exception {
		long before = air.lastModified();
		Files.write(air.toPath(), text.getBytes(StandardCharsets.UTF_8));
		// The stamp moves at least two seconds past the previous one, so a rewrite within the file
		// system's time resolution still counts as newer.
		air.setLastModified(Math.max(System.currentTimeMillis(), before + 2000));
	}

	/** Minutes from now to the given hour of the day that many days ahead. */
	private static long at(int days, int hour) {
		// For example, days 1 and hour 8 is tomorrow at 08:00, returned as minutes from now, so
		// the event falls on the EPG's second day whatever the current hour.
		Calendar c = Calendar.getInstance();
		long now = c.getTimeInMillis();
		c.add(Calendar.DAY_OF_MONTH, days);
		c.set(Calendar.HOUR_OF_DAY, hour);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		// Integer division drops partial minutes, which does no harm because these events start on
		// the hour.
		return (c.getTimeInMillis() - now) / 60000;
	}

	/** First start: the guide's button opens the scan page; picks a country and a start frequency. */
	private static Activity scanPage(int[] tuner, String country, String freq) throws Exception {
		Activity a = new Host(tuner, true).start();
		click(a, R.id.button_guide);
		// A null country keeps the default; the frequency list is opened in every case.
		if (country != null) {
			click(a, R.id.layout_country);
			tap(a, R.id.list_country, R.id.text_country, country);
		}
		click(a, R.id.button_freq);
		tap(a, R.id.list_freq, R.id.text_freq, freq);
		return a;
	}

	/** Presses the scan button and watches the page: frequency text, progress and count as they change. */
	private static List<List<String>> scan(Activity a, String until) throws Exception {
		a.findViewById(R.id.button_scan).performClick();
		// Three histories, one each for the frequency text, the progress value and the channel
		// count.
		List<List<String>> seen = asList(new ArrayList<>(), new ArrayList<>(), new ArrayList<>());
		// Polls for up to five seconds of real time, draining the main looper each round so that
		// updates posted from the scan reach the views.
		for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end;) {
			shadowOf(Looper.getMainLooper()).idle();
			String[] now = { text(a, R.id.text_scan_freq),
					"" + ((ProgressBar) a.findViewById(R.id.progress_scan)).getProgress(),
					text(a, R.id.text_scan_number) };
			for (int i = 0; i < 3; i++) {
				List<String> s = seen.get(i);
				// A value is added only when it differs from the last one recorded, so a progress
				// of 0, 33, 66, 100 shows up once per step.
				if (s.isEmpty() || !s.get(s.size() - 1).equals(now[i])) s.add(now[i]);
			}
			// Stops when either the state text or the count text equals until, so callers can wait
			// for "Scan finished" or for a given channel count.
			if (text(a, R.id.text_scan_state).equals(until) || now[2].equals(until)) break;
			Thread.sleep(5);
		}
		return seen;
	}

	/** The texts of a list's rows on the screen. */
	private static List<String> rows(Activity a, int list, int textId) {
		ListView l = (ListView) a.findViewById(list);
		List<String> out = new ArrayList<>();
		// A hidden list gives an empty result; only rows laid out on screen are read.
		for (int i = 0; l.isShown() && i < l.getChildCount(); i++)
			out.add(((TextView) l.getChildAt(i).findViewById(textId)).getText().toString());
		return out;
	}

	private static View row(Activity a, int list, int textId, String text) {
		// A text that is not on screen gives index -1, and getChildAt then returns null.
		return ((ListView) a.findViewById(list)).getChildAt(rows(a, list, textId).indexOf(text));
	}

	/** Taps the row with the text, scrolling the list down to it as a finger would. */
	private static void tap(Activity a, int list, int textId, String text) throws Exception {
		ListView l = (ListView) a.findViewById(list);
		// Scrolls half a list height at a time, at most 20 times, until the row is laid out.
		for (int i = 0; i < 20 && !rows(a, list, textId).contains(text); i++) l.scrollListBy(l.getHeight() / 2);
		View row = row(a, list, textId, text);
		// Turns the on-screen child into its adapter position, which differs from the child index
		// once the list has scrolled.
		l.performItemClick(row, l.getPositionForView(row), 0);
		Host.settle();
	}

	/** A finger down on the view's point (x, y), held for hold ms, moved to toX and lifted. */
	private static void touch(View v, float x, float y, long hold, float toX) throws Exception {
		// All events share down time t; the moves are spaced 10 ms apart on the event clock.
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		// The shadow clock runs for hold ms while the finger stays down, so a hold of 1000 acts as
		// a long press.
		Host.pass(hold);
		// Five equal steps to toX, or none when x equals toX, which gives a tap or a long press in
		// place.
		for (int i = 1; i <= 5 && x != toX; i++)
			v.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE, x + (toX - x) * i / 5, y, 0));
		// The up event comes at least 60 ms after down, or later if the clock moved during the
		// hold.
		v.dispatchTouchEvent(MotionEvent.obtain(t, Math.max(t + 60, SystemClock.uptimeMillis()), MotionEvent.ACTION_UP, toX, y, 0));
		Host.settle();
	}

	private static void longPress(Activity a, String channel) throws Exception {
		View row = row(a, R.id.list_channel, R.id.text_channelname, channel);
		// Presses at x 50, on the vertical middle of the row within the list.
		touch(a.findViewById(R.id.list_channel), 50, row.getTop() + row.getHeight() / 2f, 1000, 50);
	}

	/** A horizontal fling across the middle of the screen, as a finger on the picture. */
	private static void fling(Activity a, float fromX, float toX) throws Exception {
		// At y 240; going from 600 to 200 is a 400 px right-to-left fling.
		touch(a.getWindow().getDecorView(), fromX, 240, 0, toX);
	}

	private static int image(Activity a, int id) {
		return shadowOf(a.findViewById(id).getBackground()).getCreatedFromResId();
	}

	private static List<String> stored(String where, String column) {
		// Sorted by start, so events come back in air order.
		Cursor c = Host.context().getContentResolver().query(DVBClient.TABLE_EVENT, null, where, null, "start");
		List<String> out = new ArrayList<>();
		while (c.moveToNext()) out.add(c.getString(c.getColumnIndex(column)));
		c.close();
		return out;
	}

	@Test
	public void scanOfChosenCountryAndFrequencyCountsChannelsAndPlaysTheFirst() throws Exception {
		// Starting at 498000 skips 474000; the three transponders left give progress 33, 66 and
		// 100 (100 / 3 rounded down, then 66, then complete), and 530000, at level 0, adds no
		// channel, so the count stops at 2.
		Activity a = scanPage(Host.TUNER_DVB, "United Kingdom", "498000");
		assertEquals("United Kingdom", text(a, R.id.text_country_name));
		assertEquals("498000", text(a, R.id.button_freq));
		List<List<String>> seen = scan(a, "Scan finished");
		assertEquals(asList("", "Scanning 498000 kHz", "Scanning 522000 kHz", "Scanning 530000 kHz"), seen.get(0));
		assertEquals(asList("0", "33", "66", "100"), seen.get(1));
		assertEquals(asList("", "Channels found: 1", "Channels found: 2"), seen.get(2));
		// Once the scan has finished, the button, the count and both pickers are usable again.
		Host.settle();
		assertEquals("Start scan", text(a, R.id.button_scan));
		assertTrue(shown(a, R.id.text_scan_number));
		assertTrue(a.findViewById(R.id.layout_country).isClickable());
		assertTrue(a.findViewById(R.id.button_freq).isClickable());
		back(a);
		assertTrue(shown(a, R.id.control_bar));
		// Back leaves the scan page, and the first channel the scan found is playing.
		assertEquals("ITV", text(a, R.id.text_channelname));
	}

	@Test
	public void rangeWithoutTransponderEndsWithNoChannel() throws Exception {
		// 538000 is above every transponder in this air, so the scan finds nothing and the count
		// text stays empty.
		Activity a = scanPage(Host.TUNER_DVB, "United Kingdom", "538000");
		scan(a, "Scan finished");
		Host.settle();
		assertEquals("Scan finished", text(a, R.id.text_scan_state));
		assertEquals("", text(a, R.id.text_scan_number));
		assertFalse(shown(a, R.id.image_radio));
		assertFalse(shown(a, R.id.image_loading));
	}

	@Test
	public void scanButtonAndBackStopARunningScan() throws Exception {
		// With the default country and a start at 177500, the test waits for two channels, then
		// stops the scan once with the button and once with back; each time the page returns to
		// "Start scan" and no channel plays.
		Activity a = scanPage(Host.TUNER_DVB, null, "177500");
		scan(a, "Channels found: 2");
		click(a, R.id.button_scan);
		Host.pass(1000);
		assertEquals("Start scan", text(a, R.id.button_scan));
		assertFalse(shown(a, R.id.text_scan_state));
		assertEquals("", text(a, R.id.text_channelname));
		scan(a, "Channels found: 2");
		back(a);
		Host.pass(1000);
		assertTrue(shown(a, R.id.button_scan));
		assertEquals("Start scan", text(a, R.id.button_scan));
		assertFalse(shown(a, R.id.text_scan_state));
		assertEquals("", text(a, R.id.text_channelname));
	}

	@Test
	public void barShowsChannelLogoEpgClockAndSignalThenHidesItself() throws Exception {
		Activity a = scanned().activity;
		back(a);
		assertTrue(shown(a, R.id.control_bar));
		assertEquals("BBC ONE", text(a, R.id.text_channelname));
		assertEquals(R.drawable.logo_bbcone, image(a, R.id.image_channelImage));
		assertFalse(shown(a, R.id.image_favorite));
		assertFalse(shown(a, R.id.image_radio));
		// The clock shows the shadow time as HH:mm; each EPG line shows start--end and the name,
		// first for the event now and then for the next one.
		assertEquals(new SimpleDateFormat("HH:mm").format(ShadowSystem.currentTimeMillis()), text(a, R.id.text_time));
		assertTrue(text(a, R.id.text_firstepg).matches("\\d\\d:\\d\\d--\\d\\d:\\d\\d BBC News"));
		assertTrue(text(a, R.id.text_secondepg).matches("\\d\\d:\\d\\d--\\d\\d:\\d\\d EastEnders"));
		assertEquals(R.drawable.signal_04, image(a, R.id.image_signal));
		// At 2500 ms the bar is still up; by 3200 ms it has hidden.
		Host.pass(2500);
		assertTrue(shown(a, R.id.control_bar));
		Host.pass(700);
		assertFalse(shown(a, R.id.control_bar));
	}

	@Test
	public void radioShowsItsImageAndSignalEventsShowAndHideNoSignal() throws Exception {
		Activity a = scanned().activity;
		back(a);
		click(a, R.id.button_channellist);
		tap(a, R.id.list_channel, R.id.text_channelname, "BBC Radio 4");
		assertTrue(shown(a, R.id.image_radio));
		assertEquals(R.drawable.image_channel, image(a, R.id.image_channelImage));
		assertFalse(shown(a, R.id.layout_no_signal));
		// Level 0 takes the signal away from the first transponder, and replaying the radio shows
		// the no-signal layout; writing 80 again brings the radio image back.
		writeAir(0);
		tap(a, R.id.list_channel, R.id.text_channelname, "BBC Radio 4");
		assertTrue(shown(a, R.id.layout_no_signal));
		assertFalse(shown(a, R.id.image_radio));
		writeAir(80);
		tap(a, R.id.list_channel, R.id.text_channelname, "BBC Radio 4");
		assertFalse(shown(a, R.id.layout_no_signal));
		assertTrue(shown(a, R.id.image_radio));
		tap(a, R.id.list_channel, R.id.text_channelname, "ITV");
		assertFalse(shown(a, R.id.image_radio));
		assertEquals(R.drawable.logo_itv, image(a, R.id.image_channelImage));
	}

	@Test
	public void horizontalFlingChangesChannelWrappingAtBothEnds() throws Exception {
		Activity a = scanned().activity;
		back(a);
		// Waits for the bar to hide first, so that its return can only come from the fling.
		Host.pass(3500);
		// Right to left from the first channel wraps around to the last one in list order.
		fling(a, 600, 200);
		assertTrue(shown(a, R.id.control_bar));
		assertEquals("Film4", text(a, R.id.text_channelname));
		Host.pass(3500);
		// The tuner's thread is still busy (a slow stop, as on a device) while the bar comes up.
		CountDownLatch busy = new CountDownLatch(1);
		((MainActivity) a).mThreadHandler.post(() -> {
			try {
				busy.await();
			} catch (InterruptedException e) {
				// go on
			}
		});
		// Left to right from the last channel wraps around to the first one.
		fling(a, 200, 600);
		// Released only after the fling returns, so the fling's screen update must not wait on the
		// tuner's thread; settle then runs what was queued.
		busy.countDown();
		Host.settle();
		assertTrue(shown(a, R.id.control_bar));
		assertEquals("BBC ONE", text(a, R.id.text_channelname));
		assertTrue(text(a, R.id.text_firstepg), text(a, R.id.text_firstepg).endsWith(" BBC News"));
		Host.pass(3500);
		// Another left-to-right fling moves on to the second channel, the radio.
		fling(a, 200, 600);
		assertEquals("BBC Radio 4", text(a, R.id.text_channelname));
	}

	@Test
	public void channelListPlaysSetsFavouritesAndOpensTheEpg() throws Exception {
		Activity a = scanned().activity;
		back(a);
		click(a, R.id.button_channellist);
		// Channels appear in scan order, with the radio listed among the TV channels; the channel
		// at level 0 is absent.
		assertEquals(asList("BBC ONE", "BBC Radio 4", "ITV", "Film4"), rows(a, R.id.list_channel, R.id.text_channelname));
		// A long press marks the channel as a favourite; the favourites button then limits the
		// list to that channel.
		longPress(a, "ITV");
		assertTrue(row(a, R.id.list_channel, R.id.text_channelname, "ITV").findViewById(R.id.image_favorite).isShown());
		assertFalse(row(a, R.id.list_channel, R.id.text_channelname, "Film4").findViewById(R.id.image_favorite).isShown());
		click(a, R.id.button_channel_fav);
		assertEquals(asList("ITV"), rows(a, R.id.list_channel, R.id.text_channelname));
		tap(a, R.id.list_channel, R.id.text_channelname, "ITV");
		// A tap on the picture away from the list closes the list and brings up the bar showing
		// the favourite mark.
		touch(a.getWindow().getDecorView(), 700, 240, 0, 700);
		assertFalse(shown(a, R.id.layout_channel));
		assertTrue(shown(a, R.id.control_bar));
		assertEquals("ITV", text(a, R.id.text_channelname));
		assertTrue(shown(a, R.id.image_favorite));
		click(a, R.id.button_channellist);
		click(a, R.id.button_channel_epg);
		assertFalse(shown(a, R.id.layout_channel));
		assertTrue(shown(a, R.id.layout_epg));
		assertEquals("ITV", text(a, R.id.text_ch_name));
	}

	@Test
	public void epgPageShowsSevenDaysAndTheChannelsEventsOfEach() throws Exception {
		Activity a = scanned().activity;
		back(a);
		click(a, R.id.button_epg);
		assertTrue(shown(a, R.id.layout_epg));
		assertEquals("BBC ONE", text(a, R.id.text_ch_name));
		int[] days = { R.id.button_day1, R.id.button_day2, R.id.button_day3, R.id.button_day4,
				R.id.button_day5, R.id.button_day6, R.id.button_day7 };
		// The day buttons show short weekday names in upper case, starting from today.
		Calendar c = Calendar.getInstance();
		for (int day : days) {
			assertEquals(new SimpleDateFormat("EE").format(c.getTime()).toUpperCase(), text(a, day));
			c.add(Calendar.DAY_OF_MONTH, 1);
		}
		List<String> today = rows(a, R.id.list_epg, R.id.text_epg_name);
		assertEquals("BBC News", today.get(0));
		// Tomorrow's event is on day two and the one three days on is on day four; day seven has
		// no events.
		assertFalse(today.contains("Breakfast"));
		click(a, R.id.button_day2);
		assertTrue(rows(a, R.id.list_epg, R.id.text_epg_name).contains("Breakfast"));
		assertFalse(rows(a, R.id.list_epg, R.id.text_epg_name).contains("Film Night"));
		click(a, R.id.button_day4);
		assertEquals(asList("Film Night"), rows(a, R.id.list_epg, R.id.text_epg_name));
		click(a, R.id.button_day7);
		assertEquals(asList(), rows(a, R.id.list_epg, R.id.text_epg_name));
	}

	@Test
	public void eachEitEventIsStoredOnceWithItsTexts() throws Exception {
		Host host = scanned();
		String bbcOne = "db_srv_id=4164 and db_ts_id=4100";
		assertEquals(asList("BBC News", "EastEnders", "Breakfast", "Film Night"), stored(bbcOne, "name"));
		assertEquals(asList("Headlines.", "Drama.", "Morning news.", "A film."), stored(bbcOne, "descr"));
		assertEquals("From London.", stored(bbcOne, "ext_descr").get(0));
		// Stopping and starting again must not store the events a second time: the first channel
		// still has four.
		host.controller.pause().stop().destroy();
		host.start();
		assertEquals("BBC ONE", text(host.activity, R.id.text_channelname));
		assertEquals(4, stored(bbcOne, "name").size());
		// The radio's event does not appear in the table.
		assertEquals(asList(), stored("db_srv_id=4170", "name"));
	}

	@Test
	public void atscEventsAreStoredWithTheirRatings() throws Exception {
		// ATSC air: system 1, a 6000 bandwidth, and events whose fourth field holds rating
		// numbers, which are stored in rrt_ratings while descr stays null.
		write("system|1\ntp|177500|70|6000\nsvc|KABC HD|3|2049|0|48|49|1920x1080|eng|\n"
				+ "ev|-30|30|Late Movie|1 3 4|\nev|30|90|Cartoon Time|1 0 2|\n");
		Activity a = scanPage(Host.TUNER_ATSC, null, "177500");
		scan(a, "Scan finished");
		Host.settle();
		assertEquals(asList("Late Movie", "Cartoon Time"), stored("db_srv_id=3", "name"));
		assertEquals(asList("1 3 4", "1 0 2"), stored("db_srv_id=3", "rrt_ratings"));
		assertEquals(asList(null, null), stored("db_srv_id=3", "descr"));
	}
}
