/*
 * Mutable bean for the newest version's details. Every field starts as null or 0 and is set one at
 * a time, so fields that were never read keep those defaults.
 */
package com.evmero.upgrade.Utils;

/**
 * What the update server says of the newest version: read from update.txt by UpdateCheck.
 */
public class UpdataInfo {
	private String appName;
	/**
	 * The version code is held as text, so any numeric comparison with the installed version must
	 * parse it first.
	 */
	private String verCode;
	private String verName;
	/**
	 * The only numeric field; a long, so values beyond the int range still fit.
	 */
	private long size;
	private String apkName;
	private String downloadUrl;
	private String md5;
	private String description;

	public void setAppName(String appName) { this.appName = appName; }
	public void setVerCode(String verCode) { this.verCode = verCode; }
	public String getVerCode() { return verCode; }
	public void setVerName(String verName) { this.verName = verName; }
	public String getVerName() { return verName; }
	public void setSize(long size) { this.size = size; }
	public long getSize() { return size; }
	public void setApkName(String apkName) { this.apkName = apkName; }
	public String getApkName() { return apkName; }
	public void setDownloadUrl(String downloadUrl) { this.downloadUrl = downloadUrl; }
	public String getDownloadUrl() { return downloadUrl; }
	public void setMd5(String md5) { this.md5 = md5; }
	public String getMd5() { return md5; }
	public void setDescription(String description) { this.description = description; }
	public String getDescription() { return description; }
}
