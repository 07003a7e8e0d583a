/*
 * Drives the main activity through device events: battery broadcasts, USB detach and attach with
 * and without permission, the USB permission reply, the back key across page levels and the exit
 * dialog, and storage that is unmounted or refused at start. Each test starts from a Host built
 * with a tuner type and a permission flag, or from a scanned Host. It then sends broadcasts,
 * clicks or back presses, lets work run with Host.settle or Host.pass, and reads which layouts the
 * static Screen helpers report as shown.
 */
package com.welvivo.usbtv;

import static com.welvivo.usbtv.Screen.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbManager;
import android.os.Environment;

import host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

/** Battery, USB hot-plug and permission, back key and exit, storage permission. */
@RunWith(RobolectricTestRunner.class)
public class DeviceTest {
	/**
	 * Reads the resource id that the energy view's background was created from, so icons are
	 * compared by id rather than by pixels.
	 */
	private static int energyIcon(Activity a) {
		return shadowOf(a.findViewById(R.id.image_energy).getBackground()).getCreatedFromResId();
	}

	@Test
	public void batteryLevelPicksTheEnergyIcon() throws Exception {
		Activity a = new Host(Host.TUNER_DVB, true).start();
		// Level 45 on scale 50 is 90 percent and must show energy_85; the next broadcast carries
		// level 3 with no scale and must show energy_00.
		a.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 45).putExtra("scale", 50));
		Host.settle();
		assertEquals(R.drawable.energy_85, energyIcon(a));
		a.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 3));
		Host.settle();
		assertEquals(R.drawable.energy_00, energyIcon(a));
	}

	@Test
	public void detachShowsNoDeviceAndAttachBringsTheBarBack() throws Exception {
		Host host = scanned();
		Activity a = host.activity;
		back(a);
		assertTrue(shown(a, R.id.control_bar));
		// The device is removed from the shadow manager before the detach broadcast, so the
		// manager's device list already matches the event when the activity handles it.
		shadowOf(Host.usbManager()).removeUsbDevice(host.tuner);
		a.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED));
		Host.settle();
		assertTrue(shown(a, R.id.layout_no_device));
		assertFalse(shown(a, R.id.control_bar));

		// Re-adding the device without permission leaves the no-device layout in place; only the
		// second attach, after permission is granted, brings the bar back.
		shadowOf(Host.usbManager()).addOrUpdateUsbDevice(host.tuner, false);
		a.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, host.tuner));
		Host.settle();
		assertTrue("no permission: stays", shown(a, R.id.layout_no_device));

		shadowOf(Host.usbManager()).addOrUpdateUsbDevice(host.tuner, true);
		a.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, host.tuner));
		Host.settle();
		assertFalse(shown(a, R.id.layout_no_device));
		assertTrue(shown(a, R.id.control_bar));
	}

	@Test
	public void grantedUsbPermissionConnects() throws Exception {
		// Started without USB permission, so the guide stays hidden; a denied reply also leaves it
		// hidden.
		Activity a = new Host(Host.TUNER_DVB, false).start();
		assertFalse("waits for the user", shown(a, R.id.layout_guide));
		a.sendBroadcast(new Intent("com.android.example.USB_PERMISSION")
				.putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false));
		Host.settle();
		assertFalse(shown(a, R.id.layout_guide));
		// Permission is granted on the shadow manager's first device before the granted reply is
		// sent, and only then does the guide appear.
		shadowOf(Host.usbManager()).addOrUpdateUsbDevice(Host.usbManager().getDeviceList().values().iterator().next(), true);
		a.sendBroadcast(new Intent("com.android.example.USB_PERMISSION")
				.putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
		Host.settle();
		assertTrue(shown(a, R.id.layout_guide));
	}

	@Test
	public void backGoesOneLevelUpThenAsksToExit() throws Exception {
		Host host = scanned();
		Activity a = host.activity;
		// A scanned Host opens on the settings page; each back press goes up one level: first the
		// page closes, then the bar hides, then the exit dialog appears.
		assertTrue(shown(a, R.id.layout_setting));
		back(a);
		assertFalse("page closes", shown(a, R.id.layout_setting));
		assertTrue("bar comes back", shown(a, R.id.control_bar));
		back(a);
		assertFalse("bar hides", shown(a, R.id.control_bar));
		back(a);
		AlertDialog exit = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(a.getString(R.string.dialog_text), shadowOf(exit).getMessage());
		// The negative button keeps the activity running; a further back press shows a new dialog
		// whose positive button finishes it.
		exit.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		Host.settle();
		assertFalse(a.isFinishing());
		back(a);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.settle();
		assertTrue(a.isFinishing());
	}

	@Test
	public void backDuringAScanStopsIt() throws Exception {
		Activity a = new Host(Host.TUNER_DVB, true).start();
		// The scan button is clicked directly, with no settle, so the back press arrives while the
		// scan is still running.
		click(a, R.id.button_guide);
		a.findViewById(R.id.button_scan).performClick();
		back(a);
		assertTrue("stays on the scan page", shown(a, R.id.layout_setting));
		assertEquals(a.getString(R.string.scan_start), text(a, R.id.button_scan));
		assertFalse(shown(a, R.id.progress_scan));
		// Even after a second has passed, the state text must not read as finished, so the stopped
		// scan did not carry on.
		Host.pass(1000);
		assertNotEquals(a.getString(R.string.scan_state_finish), text(a, R.id.text_scan_state));
	}

	@Test
	public void startWithoutMountedStorageEnds() throws Exception {
		// The Host is built only for its setup; the activity is then built directly, so the
		// unmounted state is in place before onCreate runs.
		new Host(Host.TUNER_DVB, true);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		// As on a device, an activity that finishes in onCreate goes on to onDestroy alone.
		ActivityController<MainActivity> start = Robolectric.buildActivity(MainActivity.class).create();
		assertTrue(start.get().isFinishing());
		start.destroy();
	}

	@Test
	public void refusedStoragePermissionShowsWhatIsMissing() throws Exception {
		Activity a = new Host(Host.TUNER_DVB, true).start();
		// Request code 3 with a denied write-storage result must bring up a showing
		// NoPermissionDialog with the no-permission text.
		a.onRequestPermissionsResult(3, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" },
				new int[] { PackageManager.PERMISSION_DENIED });
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog instanceof NoPermissionDialog);
		assertTrue(dialog.isShowing());
		assertEquals(a.getString(R.string.no_permission_text),
				((android.widget.TextView) dialog.findViewById(R.id.text_no_permission)).getText().toString());
	}
}
