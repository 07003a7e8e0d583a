/*
 * Covers the parental control page and the rating block on an ATSC tuner: the password gate, the
 * password change form, the on and off switch, and the six-by-six lock grid, whose cells write
 * lock flags into the provider's dimension table. The grid helper turns the GridView's images into
 * a text picture that is compared with START and its variants, while lock and setLock read and
 * write the same table through the content resolver. Tests can therefore check both what the
 * screen shows and what is stored. The last two tests put a rated programme on the air, and call
 * TVDimension.isBlocked directly, to show when playback is blocked.
 */
package com.welvivo.usbtv;

import static com.welvivo.usbtv.Screen.*;
import static com.welvivo.usbtv.SettingsTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.Evtatro.util.TVDimension;

import host.Host;
import host.codec.DVBCodec;


import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The parental control page and the rating block. */
@RunWith(RobolectricTestRunner.class)
public class ParentalTest {
	/**
	 * Table with one row per rating dimension, looked up by name; each row holds numbered abbrev
	 * and lock columns.
	 */
	private static final Uri DIMENSIONS = Uri.parse("content://com.Evtatro.tvservice.DVBDataProvider/dimension_table");
	/** The grid as dimension_table holds it at first: rows TV-Y..TV-MA, columns All FV V S L D. */
	private static final String START = "o..... oo.... o..... o.oooo o.oooo o.ooo.";

	@After
	public void air() {
		// One test points the air property at a file; clearing it after every test keeps later
		// tests off that file.
		System.clearProperty("air");
	}

	/**
	 * Set by gate and replaced by restart, which first tears down the controller this field still
	 * holds.
	 */
	private Host host;

	/** First start with the ATSC tuner: the guide's button, then the parental page's gate. */
	private Activity gate() throws Exception {
		host = new Host(Host.TUNER_ATSC, true);
		Activity a = host.start();
		click(a, R.id.button_guide);
		clickSetting(a, "Parental control");
		return a;
	}

	private static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	/** Past the gate with the default password, parental control switched on. */
	private Activity grid() throws Exception {
		Activity a = gate();
		// 0000 is the default password, the same value the first test finds as the field's hint.
		type(a, R.id.edit_pwd, "0000");
		click(a, R.id.btn_pg_pwd_ok);
		click(a, R.id.button_pg_switch);
		return a;
	}

	/** The grid's images: L lock, o open lock, . none; a row per rating. */
	private static String grid(Activity a) {
		// All 36 cells must be laid out at once; position i is row i / 6 and column i % 6, so for
		// example 20 is row 3 (TV-PG), column 2 (V).
		GridView g = (GridView) a.findViewById(R.id.grid_parentcontrol);
		assertEquals(36, g.getChildCount());
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < 36; i++) {
			ImageView cell = (ImageView) g.getChildAt(i);
			// A space goes before each new row of six, giving 41 characters in the same form as
			// START.
			s.append(i > 0 && i % 6 == 0 ? " " : "");
			// No drawable gives '.', the lock drawable gives 'L' and any other drawable gives 'o'.
			s.append(cell.getDrawable() == null ? '.' : shadowOf(cell.getDrawable()).getCreatedFromResId() == R.drawable.image_pg_lock ? 'L' : 'o');
		}
		return s.toString();
	}

	private static void cell(Activity a, int position) throws InterruptedException {
		GridView g = (GridView) a.findViewById(R.id.grid_parentcontrol);
		// Passes the position as both position and id, so the grid's item listener receives it as
		// it would a tap.
		g.performItemClick(g.getChildAt(position), position, position);
		Host.settle();
	}

	/**
	 * Searches abbrev0 to abbrev15 for the abbreviation and returns the column with the same
	 * number under the other prefix, so tests name a cell by rating rather than by index; an
	 * unknown abbreviation fails the test.
	 */
	private static int column(Cursor c, String abbrev, String prefix) {
		for (int k = 0; k < 16; k++) {
			if (abbrev.equals(c.getString(c.getColumnIndexOrThrow("abbrev" + k)))) {
				return c.getColumnIndexOrThrow(prefix + k);
			}
		}
		throw new AssertionError(abbrev);
	}

	/** The stored lock of a dimension's value. */
	private static int lock(String dimension, String abbrev) {
		// Exactly one row is expected per dimension name; if it is missing, the assertion fails
		// with that name.
		Cursor c = Host.context().getContentResolver().query(DIMENSIONS, null, "name=?", new String[] { dimension }, null);
		assertTrue(dimension, c.moveToFirst());
		int lock = c.getInt(column(c, abbrev, "lock"));
		c.close();
		return lock;
	}

	private static void setLock(String dimension, String abbrev, int lock) {
		Cursor c = Host.context().getContentResolver().query(DIMENSIONS, null, "name=?", new String[] { dimension }, null);
		assertTrue(dimension, c.moveToFirst());
		ContentValues v = new ContentValues();
		// The column name is read before the cursor closes, and only that one lock column is
		// updated, so the row's other columns stay as they were.
		v.put(c.getColumnName(column(c, abbrev, "lock")), lock);
		c.close();
		Host.context().getContentResolver().update(DIMENSIONS, v, "name=?", new String[] { dimension });
	}

	/** The decoder has a pipe open for the picture: a channel plays. */
	private static boolean playing() {
		return DVBCodec.isDecoding();
	}

	@Test
	public void pageAsksThePasswordThenKeepsSwitchAndGridAcrossARestart() throws Exception {
		Activity a = gate();
		assertEquals("0000", ((EditText) a.findViewById(R.id.edit_pwd)).getHint().toString());
		// A wrong password gives the field the error background, shows the description and keeps
		// the switch hidden.
		type(a, R.id.edit_pwd, "1234");
		click(a, R.id.btn_pg_pwd_ok);
		assertTrue(shown(a, R.id.text_pwd_desc));
		assertEquals(R.drawable.edit_pg_bg_error, background(a, R.id.edit_pwd));
		assertTrue(shown(a, R.id.layout_pg_pwd));
		assertFalse(shown(a, R.id.button_pg_switch));
		type(a, R.id.edit_pwd, "0000");
		click(a, R.id.btn_pg_pwd_ok);
		assertFalse(shown(a, R.id.layout_pg_pwd));
		assertFalse(shown(a, R.id.text_pwd_desc));
		assertEquals(R.drawable.btn_pg_off, background(a, R.id.button_pg_switch));
		assertFalse(shown(a, R.id.grid_parentcontrol));
		// Switching on stores parent_control in the config preferences and shows the grid in its
		// stored starting state.
		click(a, R.id.button_pg_switch);
		assertEquals(R.drawable.btn_pg_on, background(a, R.id.button_pg_switch));
		assertTrue(a.getSharedPreferences("config", Context.MODE_PRIVATE).getBoolean("parent_control", false));
		assertEquals(START, grid(a));
		// Cell 20 is Violence at TV-PG; locking it also locks Violence in the rows below, TV-14
		// and TV-MA, as the stored flags confirm.
		cell(a, 20);
		String locked = "o..... oo.... o..... o.Looo o.Looo o.Loo.";
		assertEquals(locked, grid(a));
		assertEquals(1, lock("Violence", "TV-PG"));
		assertEquals(1, lock("Violence", "TV-MA"));

		// After a full restart, both the switch and the locked cells come back from storage.
		a = restart();
		assertEquals(R.drawable.btn_pg_on, background(a, R.id.button_pg_switch));
		assertEquals(locked, grid(a));
	}

	/** Stops the app, starts it again, and opens the parental page from the bar. */
	private Activity restart() throws Exception {
		// The old activity is torn down completely before the new Host is built, so the second
		// start sees only what was saved.
		host.controller.pause().stop().destroy();
		host = new Host(Host.TUNER_ATSC, true);
		Activity a = host.start();
		// A drag that starts and ends on the same point acts as a tap on the picture and brings up
		// the bar, whose settings button reopens the page.
		drag(a, 400, 300, 400, 300);
		click(a, R.id.button_setting);
		clickSetting(a, "Parental control");
		type(a, R.id.edit_pwd, "0000");
		click(a, R.id.btn_pg_pwd_ok);
		return a;
	}

	@Test
	public void passwordChangeNeedsTheOldOneAndTheNewOneTwice() throws Exception {
		Activity a = gate();
		// The change form replaces the gate form.
		click(a, R.id.btn_pg_change_pwd);
		assertTrue(shown(a, R.id.layout_pg_new_pwd));
		assertFalse(shown(a, R.id.layout_pg_pwd));
		// A wrong old password puts the error background on the old field only, not on the new
		// one.
		type(a, R.id.edit_old_pwd, "1111");
		type(a, R.id.edit_new_pwd, "1234");
		type(a, R.id.edit_retype_pwd, "1234");
		click(a, R.id.btn_pg_change_ok);
		assertTrue(shown(a, R.id.text_pwd_desc));
		assertEquals(R.drawable.edit_pg_bg_error, background(a, R.id.edit_old_pwd));
		assertEquals(R.drawable.edit_pg_bg, background(a, R.id.edit_new_pwd));
		type(a, R.id.edit_old_pwd, "0000");
		// The old password is right but the retype does not match: the form stays open, the retype
		// field shows the error and no password is saved.
		type(a, R.id.edit_retype_pwd, "4321");
		click(a, R.id.btn_pg_change_ok);
		assertTrue(shown(a, R.id.layout_pg_new_pwd));
		assertEquals(R.drawable.edit_pg_bg_error, background(a, R.id.edit_retype_pwd));
		assertFalse(a.getSharedPreferences("config", Context.MODE_PRIVATE).contains("parent_control_pwd"));
		// Matching entries save the new password and return to the gate, which then refuses the
		// default 0000 and accepts 1234.
		type(a, R.id.edit_retype_pwd, "1234");
		click(a, R.id.btn_pg_change_ok);
		assertFalse(shown(a, R.id.layout_pg_new_pwd));
		assertTrue(shown(a, R.id.layout_pg_pwd));
		type(a, R.id.edit_pwd, "0000");
		click(a, R.id.btn_pg_pwd_ok);
		assertFalse(shown(a, R.id.button_pg_switch));
		type(a, R.id.edit_pwd, "1234");
		click(a, R.id.btn_pg_pwd_ok);
		assertTrue(shown(a, R.id.button_pg_switch));
	}

	@Test
	public void allColumnLocksItsRowsAndUnlocksBack() throws Exception {
		Activity a = grid();
		// Cell 1 is a blank cell (FV at TV-Y) and changes nothing.
		cell(a, 1);
		assertEquals(START, grid(a));
		// All at TV-Y locks the cells of TV-Y and TV-Y7 but leaves TV-G and the rows below open.
		cell(a, 0);
		assertEquals("L..... LL.... o..... o.oooo o.oooo o.ooo.", grid(a));
		// Unlocking All at TV-Y7 also unlocks TV-Y above it: locks spread down the rows and
		// unlocks spread up.
		cell(a, 6);
		assertEquals(START, grid(a));
		// All at TV-PG locks every open cell of TV-PG, TV-14 and TV-MA; unlocking All at TV-14
		// then clears TV-PG and TV-14 but leaves TV-MA locked, as the stored flags below confirm.
		cell(a, 18);
		assertEquals("o..... oo.... o..... L.LLLL L.LLLL L.LLL.", grid(a));
		cell(a, 24);
		assertEquals("o..... oo.... o..... o.oooo o.oooo L.LLL.", grid(a));
		assertEquals(1, lock("All", "TV-MA"));
		assertEquals(0, lock("All", "TV-14"));
		assertEquals(0, lock("Dialogue", "TV-14"));
		assertEquals(1, lock("Language", "TV-MA"));
	}

	@Test
	public void dimensionColumnsLockDownAndUnlockUpWithAll() throws Exception {
		Activity a = grid();
		// Cell 27 is Sex at TV-14; a dimension lock also spreads down, here to TV-MA.
		cell(a, 27);
		assertEquals("o..... oo.... o..... o.oooo o.oLoo o.oLo.", grid(a));
		cell(a, 18);
		// Cell 26 unlocks Violence at TV-14; the unlock spreads up to TV-PG and also clears All in
		// both rows, while Sex, Language and Dialogue stay locked.
		cell(a, 26);
		assertEquals("o..... oo.... o..... o.oLLL o.oLLL L.LLL.", grid(a));
		cell(a, 0);
		// With All locked at TV-Y, the first click on FV at TV-Y7 clears the All lock in both top
		// rows; the second click then locks FV there on its own.
		cell(a, 7);
		assertEquals("o..... oo.... o..... o.oLLL o.oLLL L.LLL.", grid(a));
		cell(a, 7);
		assertEquals("o..... oL.... o..... o.oLLL o.oLLL L.LLL.", grid(a));
		assertEquals(1, lock("Fantasy violence", "TV-Y7"));
		assertEquals(0, lock("Violence", "TV-14"));
		assertEquals(1, lock("Sex", "TV-14"));
	}

	@Test
	public void lockedRatingOnAirStopsPlayUntilThePassword() throws Exception {
		// Uses a prepared ATSC air for this scan; the After method clears the property again.
		System.setProperty("air", "stubs/air-atsc.txt");
		Activity a = new Host(Host.TUNER_ATSC, true).start();
		click(a, R.id.button_guide);
		click(a, R.id.layout_country);
		ListView countries = (ListView) a.findViewById(R.id.list_country);
		// Taps the USA row among the rows already on screen, without scrolling.
		for (int i = 0; i < countries.getChildCount(); i++) {
			TextView name = (TextView) countries.getChildAt(i).findViewById(R.id.text_country);
			if (name.getText().toString().equals("USA")) {
				countries.performItemClick(countries.getChildAt(i), i, i);
			}
		}
		click(a, R.id.button_scan);
		Host.pass(1000);
		assertEquals("KABC HD", text(a, R.id.text_channelname));
		clickSetting(a, "Parental control");
		type(a, R.id.edit_pwd, "0000");
		click(a, R.id.btn_pg_pwd_ok);
		click(a, R.id.button_pg_switch);
		// After cell 20, Violence at TV-PG, play goes on with no dialog; after cell 27, Sex at
		// TV-14, play stops and the rating dialog appears.
		cell(a, 20);
		Host.pass(2000);
		assertTrue(playing());
		assertNull(ShadowDialog.getLatestDialog());
		cell(a, 27);
		Host.pass(2000);
		assertFalse(playing());
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		EditText pwd = (EditText) dialog.findViewById(R.id.edit_pwd);
		pwd.setText("1111");
		// A wrong password empties the field and keeps both the dialog and the stop; the right one
		// closes the dialog and play resumes.
		press(dialog, R.id.btn_rating_ok);
		assertEquals("", pwd.getText().toString());
		assertTrue(dialog.isShowing());
		assertFalse(playing());
		pwd.setText("0000");
		press(dialog, R.id.btn_rating_ok);
		assertFalse(dialog.isShowing());
		assertTrue(playing());
	}

	private static void press(Dialog d, int id) throws InterruptedException {
		d.findViewById(id).performClick();
		Host.settle();
	}

	@Test
	public void blockNeedsControlOnAndTheValueLockedInItsDimensionOrInAll() throws Exception {
		new Host(Host.TUNER_ATSC, true).start();
		Context c = Host.context();
		TVDimension dm = new TVDimension();
		// An inner-class instance bound to dm; with (1, 3, 4) the Sex lock at TV-14 applies, while
		// (1, 3, 5), which differs only in the last value, is not blocked.
		TVDimension.VChipRating sex14 = dm.new VChipRating(1, 3, 4);
		// A locked value on its own does not block; the parent_control preference must also be on.
		setLock("Sex", "TV-14", 1);
		assertFalse(dm.isBlocked(c, sex14));
		c.getSharedPreferences("config", Context.MODE_PRIVATE).edit().putBoolean("parent_control", true).commit();
		assertTrue(dm.isBlocked(c, sex14));
		assertFalse(dm.isBlocked(c, dm.new VChipRating(1, 3, 5)));
		// A null rating is not blocked.
		assertFalse(dm.isBlocked(c, null));
		setLock("Sex", "TV-14", 0);
		setLock("All", "TV-Y7", 1);
		// Fantasy violence keeps TV-Y7 at another index than All: All is matched by abbreviation.
		assertFalse(dm.isBlocked(c, sex14));
		// With the Sex lock cleared, sex14 is no longer blocked, but (1, 6, 2) is blocked through
		// the All lock at TV-Y7.
		assertTrue(dm.isBlocked(c, dm.new VChipRating(1, 6, 2)));
	}
}
