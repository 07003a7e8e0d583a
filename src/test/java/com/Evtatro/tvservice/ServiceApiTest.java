/*
 * Drives DVBClient against a Host created with the DVB tuner type and checks return codes as well
 * as the exact order of events. Every event, plus the connected callback, is recorded as a string
 * in one shared list. connect must return 0 and be settled before open_device is called. Tests
 * clear the list after their setup steps, so only the events of the calls under test are compared.
 */
package com.Evtatro.tvservice;

import static org.junit.Assert.*;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** The TV service's API as any client uses it through DVBClient, and the provider. */
@RunWith(RobolectricTestRunner.class)
public class ServiceApiTest {
	/**
	 * Filled by the listener and compared whole in the assertions. Each event is stored as
	 * type:value:msg, so a null message appears as the text null.
	 */
	private final List<String> events = new ArrayList<>();

	private DVBClient connect() throws Exception {
		new Host(Host.TUNER_DVB, true);
		DVBClient client = new DVBClient(Host.context());
		client.setEventListener(new DVBClient.OnEventListener() {
			public void onEvent(DVBClient c, DVBEvent e) {
				events.add(e.type + ":" + e.value + ":" + e.msg);
			}

			public void onConnected(DVBClient c) {
				events.add("connected");
			}
		});
		assertEquals(0, client.connect());
		Host.settle();
		assertEquals(0, client.open_device());
		return client;
	}

	@Test
	public void timeshiftAnswersWithEvents6And5() throws Exception {
		DVBClient client = connect();
		// Playing before any time shift has started must answer -1.
		assertEquals(-1, client.playTimeshift());
		assertEquals(0, client.startTimeShifting(0, "/tmp"));
		client.fastForwardTimeshift(75);
		client.fastBackwardTimeshift(10);
		client.seekTimeshift(2, 5);
		client.pauseTimeshift();
		assertEquals(0, client.stopTimeShifting());
		// After the 6 comes one 5 per reported position, in hours and minutes. Forward 75 from
		// 0:00 gives 1:15, back 10 gives 1:05, the seek gives 2:05, and pause reports 2:05 again.
		assertEquals(List.of("connected", "6:0:null", "5:1:15", "5:1:5", "5:2:5", "5:2:5"), events);
	}

	@Test
	public void transponderListEditsAnswerWithEvent16() throws Exception {
		DVBClient client = connect();
		client.addTransponder(600000, 8000, 0);
		client.setTransponder(0, 474000, 7000, 1);
		client.removeTransponder(1);
		// Cleared after the edits, so only the events of the read-back are compared.
		events.clear();
		// The return value is the number of transponders. Each one arrives as an event 16 whose
		// value, 2, matches the type passed, with a message of freq;symrate;lnb.
		assertEquals(3, client.getTransponderlist(2));
		assertEquals(List.of("16:2:474000;7000;1", "16:2:546000;8000;0", "16:2:600000;8000;0"), events);
	}

	@Test
	public void languagesSettingsAndLocalFlags() throws Exception {
		DVBClient client = connect();
		client.scan_transponder(474000, 474000, 0, 0);
		// The sleep gives the scan time to produce channel 0 before play starts; the scan's events
		// are then discarded.
		Thread.sleep(500);
		events.clear();
		client.startPlay(0);
		assertEquals(0, client.set_channel_audiolist(1));
		events.clear();
		assertEquals(1, client.get_channel_audiolist(0));
		client.get_channel_subtitlelist(0);
		// Each language arrives as one event 17 whose message joins the two language strings with
		// a dash. get_channel_audiolist returns 1, the index set just before.
		assertEquals(List.of("17:2:eng-eng", "17:2:fra-fra", "17:1:eng-eng"), events);

		client.setAspectRatio(2);
		client.set_scan_mode(1);
		client.SetDVBMode(1, 0);
		assertEquals(2, client.getAspectRatio());
		assertEquals(1, client.get_scan_mode());
		assertEquals(1, client.getdvbInfo());

		assertEquals(0, client.getChannelfavor(0));
		client.setChannelfavor(0, 1);
		assertEquals(1, client.getChannelfavor(0));
		assertEquals(0, client.getChannelfavor(1));
		assertFalse(client.getsubShow());
		client.setsubShow(true);
		// A brand-new client sees the flag, so setsubShow is stored outside the client instance.
		assertTrue(new DVBClient(Host.context()).getsubShow());
		assertEquals(0, client.EpgQueryLock());
		assertEquals(0, client.EpgQueryUnLock());
	}

	@Test
	public void providerReadsAndWritesItsTables() throws Exception {
		// Created with no tuner type; only the content provider is used in this test.
		new Host(null, true);
		ContentResolver cr = Host.context().getContentResolver();
		ContentValues v = new ContentValues();
		v.put("db_srv_id", 7);
		v.put("name", "News");
		cr.insert(DVBClient.TABLE_EVENT, v);
		v.put("name", "Film");
		cr.insert(DVBClient.TABLE_EVENT, v);
		ContentValues n = new ContentValues();
		n.put("name", "Sport");
		// update and delete each return the number of rows affected, 1 here, which leaves a single
		// event named Sport.
		assertEquals(1, cr.update(DVBClient.TABLE_EVENT, n, "name=?", new String[] { "Film" }));
		assertEquals(1, cr.delete(DVBClient.TABLE_EVENT, "name=?", new String[] { "News" }));
		// On WR_URL and exec_sql the selection runs as a raw SQL statement; on RD_URL it runs as a
		// query whose rows come back in the cursor.
		cr.query(DVBDataProvider.WR_URL, null, "insert into srv_table(name) values('ch1')", null, null);
		Uri exec = Uri.parse("content://com.Evtatro.tvservice.DVBDataProvider/exec_sql");
		cr.query(exec, null, "update srv_table set freq=474000", null, null);
		Cursor c = cr.query(DVBDataProvider.RD_URL, null,
				"select e.name, s.freq from evt_table e, srv_table s", null, null);
		assertTrue(c.moveToFirst());
		assertEquals("Sport", c.getString(0));
		assertEquals(474000, c.getInt(1));
		// The join has no condition, so one event row times one service row gives exactly one row.
		assertEquals(1, c.getCount());
		c.close();
		assertEquals(0, cr.query(DVBClient.TABLE_CHANNEL, null, "freq=1", null, null).getCount());
		try {
			// A table the provider does not know, and an insert on the read URL, must each throw
			// IllegalArgumentException; fail() catches the case where no exception is thrown.
			cr.query(Uri.parse("content://com.Evtatro.tvservice.DVBDataProvider/net_table"), null, null, null, null);
			fail();
		} catch (IllegalArgumentException expected) {
		}
		try {
			cr.insert(DVBDataProvider.RD_URL, v);
			fail();
		} catch (IllegalArgumentException expected) {
		}
	}
}
