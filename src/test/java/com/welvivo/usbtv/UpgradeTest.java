/*
 * Robolectric tests of the upgrade page's check and download flows against a local UpdateServer
 * that serves a zip holding a fixed apk. Each test builds the zip with serve, opens the page with
 * upgradePage, and then presses check and download. It polls through until, then inspects the
 * status text, notifications by id, files in external storage and any install intent that was
 * started. The @After method stops a server left running, so no test inherits one.
 */
package com.welvivo.usbtv;

import static com.welvivo.usbtv.Screen.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import host.Host;
import host.update.UpdateServer;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Random;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;

/** The upgrade check and the download, against the update server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class UpgradeTest {
	/**
	 * A fixed seed gives the same apk bytes on every run, so the extracted file can be compared
	 * byte for byte.
	 */
	private static final byte[] APK = new byte[50000];
	static {
		new Random(1).nextBytes(APK);
	}

	private UpdateServer server;
	private File zip;

	@After
	public void stopServer() {
		if (server != null) {
			server.stop();
		}
	}

	/** Serves version verCode as "usbtv.zip" holding usbtv-2.0.apk. */
	private void serve(int verCode) throws Exception {
		// A new temporary directory for each call keeps tests from sharing a zip; the zip field
		// lets a test change the served file afterwards.
		zip = new File(Files.createTempDirectory("update").toFile(), "usbtv.zip");
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
			out.putNextEntry(new ZipEntry("usbtv-2.0.apk"));
			out.write(APK);
		}
		// The version name is the code with ".0" added, so serve(1) matches the shown 1.0 and
		// serve(2) advertises 2.0.
		server = new UpdateServer(verCode, verCode + ".0", zip);
	}

	/** Starts the app and opens settings, then the Upgrade item. */
	private static Activity upgradePage() throws Exception {
		Host host = new Host(Host.TUNER_DVB, true);
		// Setting first_run to false skips the guide, so the settings button is reachable at once.
		Host.context().getSharedPreferences("config", Context.MODE_PRIVATE).edit().putBoolean("first_run", false).commit();
		Activity a = host.start();
		click(a, R.id.button_setting);
		ListView list = a.findViewById(R.id.list_setting);
		// Unlike clickSetting this does not fail on a missing row; the version assertion below is
		// what confirms the page opened.
		for (int i = 0; i < list.getChildCount(); i++) {
			if (((TextView) list.getChildAt(i).findViewById(R.id.text_setting)).getText().equals("Upgrade")) {
				list.performItemClick(list.getChildAt(i), i, i);
			}
		}
		Host.settle();
		assertEquals("Current version: 1.0", text(a, R.id.text_upgrade_version));
		return a;
	}

	private static void until(BooleanSupplier done) throws InterruptedException {
		// At most 40 settle rounds. If the condition never holds the loop just ends, and the
		// caller's assertion reports what happened.
		for (int i = 0; i < 40 && !done.getAsBoolean(); i++) {
			Host.settle();
		}
	}

	/** Presses the check button and waits for the check's outcome. */
	private static String check(Activity a) throws Exception {
		click(a, R.id.button_upgrade_check);
		// The status counts as pending while it is empty or starts with Connecting; matches needs
		// the whole string to fit "|Connecting.*".
		until(() -> !text(a, R.id.text_upgrade_status).matches("|Connecting.*"));
		return text(a, R.id.text_upgrade_status);
	}

	/** Presses the download button and waits until the download notification is gone. */
	private static void download(Activity a) throws Exception {
		click(a, R.id.button_upgrade_download);
		// Polling stops once notification 2 is absent or notification 1 is present.
		until(() -> notification(2) == null || notification(1) != null);
	}

	private static String notification(int id) {
		Notification n = shadowOf((NotificationManager) Host.context()
				.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
		// Returns null when no notification with that id is posted, otherwise its text extra as a
		// string.
		return n == null ? null : String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT));
	}

	/** The install intent that was started, if any. */
	private static Intent installed() {
		Intent started;
		// This drains the queue of started activities, so intents it skips are used up and a later
		// call sees only activities started after it.
		while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
			if (Intent.ACTION_VIEW.equals(started.getAction())) {
				return started;
			}
		}
		return null;
	}

	private static File storage(String name) {
		return new File(Environment.getExternalStorageDirectory(), name);
	}

	@Test
	public void checkWithoutNetworkSaysSo() throws Exception {
		Activity a = upgradePage();
		shadowOf((ConnectivityManager) Host.context().getSystemService(Context.CONNECTIVITY_SERVICE))
				.setDefaultNetworkActive(false);
		// The check must report the missing network itself and not wait on a server.
		assertEquals("No network connection", check(a));
	}

	@Test
	public void checkWithoutServerSaysConnectFailed() throws Exception {
		// Without serve nothing is listening, so the check cannot connect.
		assertEquals("Cannot connect to the update server", check(upgradePage()));
	}

	@Test
	public void checkAgainstSameVersionSaysLatest() throws Exception {
		serve(1);
		Activity a = upgradePage();
		assertEquals("This is the latest version", check(a));
		// With an equal version there is no download button and no notification 1.
		assertFalse(shown(a, R.id.button_upgrade_download));
		assertNull(notification(1));
	}

	@Test
	public void checkAgainstNewerVersionShowsItAndNotifies() throws Exception {
		serve(2);
		Activity a = upgradePage();
		assertEquals("A new version is available", check(a));
		assertEquals("2.0\nVersion 2.0", text(a, R.id.text_upgrade_new));
		assertTrue(shown(a, R.id.button_upgrade_download));
		assertEquals("A new version is available. Tap to open USB TV and download it.", notification(1));
	}

	@Test
	public void downloadUnzipsTheApkAndInstallsIt() throws Exception {
		serve(2);
		Activity a = upgradePage();
		check(a);
		download(a);
		assertTrue(shown(a, R.id.progress_upgrade));
		assertEquals(100, ((ProgressBar) a.findViewById(R.id.progress_upgrade)).getProgress());
		File apk = storage("usbtv-2.0.apk");
		assertArrayEquals(APK, Files.readAllBytes(apk.toPath()));
		// After extraction the zip is deleted and the apk sits in external storage under its entry
		// name.
		assertFalse(storage("usbtv.zip").exists());
		Intent install = installed();
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertEquals(Uri.fromFile(apk), install.getData());
		assertNull(notification(2));

		// The next check offers the downloaded apk for install at once.
		click(a, R.id.button_upgrade_check);
		// A one-element array lets the lambda keep the intent it found, because captured locals
		// must be effectively final.
		Intent[] again = new Intent[1];
		until(() -> (again[0] = installed()) != null);
		assertEquals(Uri.fromFile(apk), again[0].getData());
	}

	@Test
	public void downloadWhoseMd5DoesNotMatchIsDeletedAndNotInstalled() throws Exception {
		serve(2);
		Activity a = upgradePage();
		check(a);
		// Zero-filled bytes of the same length overwrite the served zip after the check, so only
		// its content differs from what the check saw.
		byte[] other = new byte[(int) zip.length()];
		Files.write(zip.toPath(), other);
		download(a);
		assertFalse(storage("usbtv.zip").exists());
		assertFalse(storage("usbtv-2.0.apk").exists());
		assertNull(installed());
		assertEquals("Download failed", notification(1));
	}

	@Test
	public void downloadThatIsNoArchiveIsNotInstalled() throws Exception {
		serve(2);
		// Writing the raw apk bytes in place of the archive before the check makes extraction
		// impossible, and apk_path must then stay unset in the config preferences.
		Files.write(zip.toPath(), APK);
		Activity a = upgradePage();
		check(a);
		download(a);
		assertEquals("Download failed", notification(1));
		assertNull(installed());
		assertNull(Host.context().getSharedPreferences("config", Context.MODE_PRIVATE).getString("apk_path", null));
	}

	@Test
	public void failedDownloadNotifies() throws Exception {
		serve(2);
		Activity a = upgradePage();
		check(a);
		// Stopping the server between check and download, and nulling the field so @After does not
		// stop it a second time.
		server.stop();
		server = null;
		download(a);
		assertEquals("Download failed", notification(1));
		assertNull(installed());
	}

	@Test
	public void downloadWithoutFreeSpaceSaysSo() throws Exception {
		serve(2);
		Activity a = upgradePage();
		check(a);
		// External storage gets 100 blocks with none free or available, so the download is refused
		// before any zip is written; the status is read right after the click without polling.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100, 0, 0);
		click(a, R.id.button_upgrade_download);
		assertEquals("Not enough free space to download the update", text(a, R.id.text_upgrade_status));
		assertFalse(storage("usbtv.zip").exists());
	}
}
