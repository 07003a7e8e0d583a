/*
 * Holds build and script settings as static fields, so one copy is shared by all code in the
 * process. Init puts the flags and strings back to their starting values. The BUILD_ constants are
 * Android system property keys for looking the build values up.
 */
package com.evmero.upgrade.Objects;

public class BuildData {
	public static int MaxBuildValues = 5;
	public static int MaxScriptValues = 2;
	public static boolean BuildEnable;
	public static String Id;
	public static String Version;
	public static String Customer_Id;
	public static String Device;
	public static String Product;
	public static String Script_Device;
	public static String Script_Product;
	public static String Uboot;
	public static String Recovery;
	
	public static boolean ScriptEnable;
	public static boolean SpiEnable;
	public static String WipeDataEnable;
	public static String WipeMediaEnable;
	
	public static final String BUILD_ID = "ro.build.id";
	public static final String BUILD_VERSION = "ro.build.version.incremental";
	public static final String BUILD_DEVICE = "ro.product.device";
	public static final String BUILD_CUSTOMER_ID = "ro.product.customer";
	public static final String BUILD_PRODUCT = "ro.build.product";
	
	/**
	 * Leaves MaxBuildValues and MaxScriptValues untouched, and resets the two wipe settings to the
	 * text Disable rather than to null.
	 */
	public static void Init()
	{
		BuildEnable = false;
		ScriptEnable = false;
		SpiEnable = false;
		
		WipeDataEnable = "Disable";
		WipeMediaEnable = "Disable";
		
		Id = null;
		Version = null;
		Device = null;
		Product = null;
		
		Customer_Id = null;
		Script_Device = null;
		Script_Product = null;
		
		Uboot = null;
		Recovery = null;
	}
}
