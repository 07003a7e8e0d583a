/*
 * The host's part, in place of an Android device: Robolectric runs the app, and this class does
 * what the device and the system would. It mounts external storage, sets the clock to the real
 * time, attaches a USB tuner of UsbDRV's list (with or without the user's permission), creates
 * tvservice and hands its binder to bindService, starts the launcher activity from the
 * manifest's launcher intent, lets it settle, and reports or pictures the screen.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;


import com.Evtatro.tvservice.DVBDataProvider;
import com.Evtatro.tvservice.tvservice;

import host.codec.DVBCodec;
import host.tuner.TunerLibrary;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

public class Host {
	/** A DVB-T tuner of UsbDRV's list. */
	public static final int[] TUNER_DVB = { 1165, 36870 };
	/** The ATSC tuner (product id 0xA681). */
	public static final int[] TUNER_ATSC = { 8013, 0xA681 };

	public ActivityController<? extends Activity> controller;
	public Activity activity;
	public tvservice service;
	public UsbDevice tuner;

	/**
	 * Prepares the device: storage, clock, the tuner (null for none) with or without
	 * permission, and tvservice behind bindService.
	 */
	public Host(int[] tunerIds, boolean permission) {
		resetStatics();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1 << 20, 1 << 19, 1 << 19);
		SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
		if (tunerIds != null) {
			tuner = usbDevice(tunerIds[0], tunerIds[1]);
			shadowOf(usbManager()).addOrUpdateUsbDevice(tuner, permission);
		}
		service = Robolectric.buildService(tvservice.class).create().get();
		Intent bind = new Intent();
		ComponentName name = new ComponentName("com.welvivo.usbtv", "com.Evtatro.tvservice.tvservice");
		bind.setComponent(name);
		shadowOf((Application) context()).setComponentNameAndServiceForBindService(name,
				service.onBind(bind));
	}

	/** Starts the launcher activity as the home screen would, and lets it settle. */
	public Activity start() throws Exception {
		Intent launch = context().getPackageManager()
				.getLaunchIntentForPackage(context().getPackageName());
		Class<? extends Activity> cls = Class.forName(launch.getComponent().getClassName())
				.asSubclass(Activity.class);
		controller = Robolectric.buildActivity(cls, launch).setup();
		activity = controller.get();
		settle();
		return activity;
	}

	public static Context context() {
		return RuntimeEnvironment.getApplication();
	}

	public static UsbManager usbManager() {
		return (UsbManager) context().getSystemService(Context.USB_SERVICE);
	}

	public static UsbDevice usbDevice(int vendorId, int productId) {
		UsbDevice device = ReflectionHelpers.callConstructor(UsbDevice.class);
		ReflectionHelpers.setField(device, "mName", "/dev/bus/usb/001/002");
		ReflectionHelpers.setField(device, "mVendorId", vendorId);
		ReflectionHelpers.setField(device, "mProductId", productId);
		return device;
	}

	/**
	 * Runs what is due on the UI thread while the app's worker threads catch up, and starts the
	 * services that the app asked for, as the system would.
	 */
	public static void settle() throws InterruptedException {
		for (int i = 0; i < 20; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Intent started;
			while ((started = shadowOf((Application) context()).getNextStartedService()) != null) {
				startService(started);
			}
			Thread.sleep(25);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static final Map<String, ServiceController<? extends Service>> services = new HashMap<>();

	private static void startService(Intent intent) {
		String name = intent.getComponent().getClassName();
		ServiceController<? extends Service> service = services.get(name);
		if (service == null) {
			try {
				service = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
			} catch (ClassNotFoundException e) {
				throw new IllegalStateException(e);
			}
			services.put(name, service);
		}
		service.withIntent(intent).startCommand(0, 1);
	}

	/** Lets the given time pass on the UI thread's clock, settling as it goes. */
	public static void pass(long millis) throws InterruptedException {
		for (long t = 0; t < millis; t += 500) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(500, millis - t)));
			settle();
		}
	}

	/** The app's data provider keeps its database in statics; each start begins afresh. */
	private static void resetStatics() {
		services.clear();
		TunerLibrary.reset();
		DVBCodec.resetPipes();
		if (DVBDataProvider.getDatabase() != null) {
			DVBDataProvider.getDatabase().close();
		}
		ReflectionHelpers.setStaticField(DVBDataProvider.class, "openCount", 0);
		ReflectionHelpers.setStaticField(DVBDataProvider.class, "isAttached", false);
		ReflectionHelpers.setStaticField(DVBDataProvider.class, "mDB", null);
	}

	/** What a person sees: the shown views' ids and texts, one a line, in screen order. */
	public String screen() {
		StringBuilder out = new StringBuilder();
		describe(activity.getWindow().getDecorView(), out);
		return out.toString();
	}

	private void describe(View view, StringBuilder out) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		String id = view.getId() > 0 && view.getId() >>> 24 == 0x7f
				? view.getResources().getResourceEntryName(view.getId()) : null;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			out.append(id == null ? "text" : id).append(": ").append(((TextView) view).getText()).append('\n');
		} else if (id != null && !(view instanceof ViewGroup && ((ViewGroup) view).getChildCount() > 0)) {
			out.append(id).append('\n');
		} else if (id != null && id.startsWith("layout_")) {
			out.append(id).append('\n');
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				describe(group.getChildAt(i), out);
			}
		}
	}

	/** Writes the screen as a PNG picture. */
	public void picture(File file) throws Exception {
		View root = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
	}
}
