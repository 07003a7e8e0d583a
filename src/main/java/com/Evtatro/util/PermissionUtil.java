/*
 * Wraps Android runtime-permission checks. Below API 23, every check reports granted and no
 * request is made. A request's outcome arrives asynchronously in the activity's permission-result
 * callback, tagged with the request code. The callback can then pass the grant array to
 * hasBeGranted.
 */
package com.Evtatro.util;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.ArrayList;
import java.util.List;

public class PermissionUtil {

	public final static String[] permissions = { Manifest.permission.WRITE_EXTERNAL_STORAGE,
			Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION };
	                                       
	public final static String[] location_permissions = { Manifest.permission.ACCESS_FINE_LOCATION,
			Manifest.permission.ACCESS_COARSE_LOCATION };
	public final static String[] file_permissions = { Manifest.permission.WRITE_EXTERNAL_STORAGE };

	// ask for single permission
	public static final int REQUEST_SINGLE_CODE = 0;
	// ask for multiple permission
	public static final int REQUEST_MULTIPLE_CODE = 1;
	/**
	 * Request codes let the result callback tell the location and file requests made through
	 * requestPermission apart.
	 */
	public static final int REQUEST_LOCATION_CODE = 2;
	public static final int REQUEST_FILE_READ_WRITE_CODE = 3;

	/**
	 * Prompts only when the permission is missing and returns nothing, so the caller learns the
	 * outcome only through the callback.
	 */
	public static void checkIfHasPermission(Activity activity, String permission) {
		LogUtils.d(LogUtils.TAG, "PermissionUtil--checkIfHasPermission Build.VERSION.SDK_INT=" + Build.VERSION.SDK_INT);
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			return;
		}
		if (activity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
			activity.requestPermissions(new String[] { permission }, REQUEST_SINGLE_CODE);
		}
	}

	/**
	 * Returns true only when every listed permission is already held, and true for an empty array.
	 * Otherwise it requests just the missing subset under REQUEST_MULTIPLE_CODE and returns false,
	 * meaning the caller should wait for the callback.
	 */
	public static boolean checkIfHasPermissions(Activity activity, String[] permission) {
		LogUtils.d(LogUtils.TAG, "PermissionUtil--checkIfHasPermissions Build.VERSION.SDK_INT=" + Build.VERSION.SDK_INT);
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			return true;
		}
		List<String> permissionList = new ArrayList<String>();
		for (String s : permission) {
			if (activity.checkSelfPermission(s) != PackageManager.PERMISSION_GRANTED) {
				permissionList.add(s);
			}
		}

		int size = permissionList.size();
		LogUtils.d(LogUtils.TAG, "PermissionUtil--checkIfHasPermissions size=" + size);
		if (size > 0) {
			String[] ss = permissionList.toArray(new String[size]);
			activity.requestPermissions(ss, REQUEST_MULTIPLE_CODE);
			return false;
		}
		return true;
	}

	/**
	 * Same check as checkIfHasPermissions, but it never prompts the user.
	 */
	public static boolean checkPermissionOnly(Activity context, String[] permission) {
		LogUtils.d(LogUtils.TAG, "PermissionUtil--checkPermissionOnly Build.VERSION.SDK_INT=" + Build.VERSION.SDK_INT);
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			return true;
		}
		List<String> permissionList = new ArrayList<String>();
		for (String s : permission) {
			if (context.checkSelfPermission(s) != PackageManager.PERMISSION_GRANTED) {
				permissionList.add(s);
			}
		}

		int size = permissionList.size();
		LogUtils.d(LogUtils.TAG, "PermissionUtil--checkPermissionOnly size=" + size);
		if (size > 0) {
			return false;
		}
		return true;
	}

	/**
	 * Requests every given permission, including ones already granted.
	 */
	public static void requestPermission(Activity context, String[] permission, int requestCode) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			return;
		}
		context.requestPermissions(permission, requestCode);
	}

	/**
	 * An empty result array counts as not granted. A single denied entry makes the whole result
	 * false.
	 */
	public static boolean hasBeGranted(int[] grantResults) {
		int length = grantResults.length;
		LogUtils.d(LogUtils.TAG, "PermissionUtil--hasBeGranted length=" + length);
		if (length <= 0) {
			return false;
		} else {
			for (int i : grantResults) {
				LogUtils.d(LogUtils.TAG, "PermissionUtil--hasBeGranted i=" + i);
				if (i != PackageManager.PERMISSION_GRANTED) {
					return false;
				}
			}
		}
		return true;
	}

}
