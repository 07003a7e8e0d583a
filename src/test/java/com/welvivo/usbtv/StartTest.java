/*
 * Robolectric tests of which screen appears at launch, chosen by whether a tuner is present, the
 * first_run flag in the config preferences, and whether a scan has stored channels.
 */
package com.welvivo.usbtv;

import static com.welvivo.usbtv.Screen.*;
import static org.junit.Assert.*;

import android.app.Activity;
import android.content.Context;

import host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The start and the first-run guide. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
	@Test
	public void withoutTunerShowsNoDevice() throws Exception {
		// A null tuner type makes the host start with no device, so neither the guide nor the bar
		// appears.
		Activity a = new Host(null, true).start();
		assertTrue(shown(a, R.id.layout_no_device));
		assertFalse(shown(a, R.id.layout_guide));
		assertFalse(shown(a, R.id.control_bar));
	}

	@Test
	public void firstStartShowsGuideWhoseButtonOpensScanPage() throws Exception {
		Activity a = new Host(Host.TUNER_DVB, true).start();
		assertTrue(shown(a, R.id.layout_guide));
		assertFalse(shown(a, R.id.layout_no_device));
		click(a, R.id.button_guide);
		assertFalse(shown(a, R.id.layout_guide));
		assertTrue(shown(a, R.id.layout_setting));
		assertTrue(shown(a, R.id.button_scan));
	}

	@Test
	public void laterStartWithoutChannelsShowsNoSignal() throws Exception {
		Host host = new Host(Host.TUNER_DVB, true);
		// Writing first_run as false before start makes this a later start, and since no scan has
		// run it has no channels.
		Host.context().getSharedPreferences("config", Context.MODE_PRIVATE).edit()
				.putBoolean("first_run", false).commit();
		Activity a = host.start();
		assertTrue(shown(a, R.id.layout_no_signal));
		assertFalse(shown(a, R.id.layout_guide));
	}

	@Test
	public void laterStartPlaysTheCurrentChannelWithTheBar() throws Exception {
		Host host = scanned();
		// The same Host is started again after its activity is torn down, so the channels from the
		// scan are still there and the first one plays.
		host.controller.pause().stop().destroy();
		Activity a = host.start();
		assertFalse(shown(a, R.id.layout_guide));
		assertTrue(shown(a, R.id.control_bar));
		assertEquals("BBC ONE", text(a, R.id.text_channelname));
	}
}
