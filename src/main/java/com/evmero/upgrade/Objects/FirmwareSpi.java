/*
 * Carries the attributes of one Spi element from the server's XML as plain strings. PullParserXml
 * creates an instance when an element named START_TAG begins, compares each attribute name against
 * the TAG_ constants and calls the matching setter. Any attribute the element lacks leaves its
 * field null. No value is parsed or checked here, so sizes and versions stay text.
 */
package com.evmero.upgrade.Objects;

public class FirmwareSpi {
	
	private String id = null;
	private String name = null;
	private String recovery_version = null;
	private String uboot_version = null;
	private String hw_version = null;
	private String memory_size = null;
	private String board_name = null;
	private String customer_id = null;

	private String md5 = null;
	/**
	 * Kept as text, for example "2048", so a caller needing a number has to parse it.
	 */
	private String sizeInKB = null;
	private String url = null;
	private String format = null;
	
	/**
	 * Compared with the element name, not an attribute name, to decide that a new instance is
	 * needed.
	 */
	public static final String START_TAG = "Spi";
	
	/**
	 * Each TAG_ value is matched with String.equals, so case counts: an attribute written md5
	 * would not reach setMD5, and that field would stay null.
	 */
	public static final String TAG_ID = "id";
	public static final String TAG_NAME = "name";
	public static final String TAG_HW_VERSION = "verhw";
	public static final String TAG_RECOVERY_VERSION = "verrec";
	public static final String TAG_UBOOT_VERSION = "verubt";
	public static final String TAG_MEMORY_SIZE = "memsize";
	public static final String TAG_BOARD_NAME = "boardname";
	public static final String TAG_CUSTOMER_ID = "customerId";
	public static final String TAG_MD5 = "MD5";
	public static final String TAG_URL = "URL";
	public static final String TAG_SizeInKB = "SizeInKB";
	public static final String TAG_FORMAT = "format";
	
	public void setId(String id){
		this.id = id;
	}	
	public String getId(){
		return this.id;
	}
	
	public void setName(String name){
		this.name = name;
	}
	public String getName(){
		return this.name;
	}	
	
	public void setRecoveryVersion(String version){
		this.recovery_version = version;
	}
	public String getRecoveryVersion(){
		return this.recovery_version;
	}
	
	public void setUbootVersion(String version){
		this.uboot_version = version;
	}
	public String getUbootVersion(){
		return this.uboot_version;
	}
	
	public void setHwVersion(String version){
		this.hw_version = version;
	}
	public String getHwVersion(){
		return this.hw_version;
	}
	
	public void setMemorySize(String size){
		this.memory_size = size;
	}
	public String getMemorySize(){
		return this.memory_size;
	}

	public void setBoardName(String name){
		this.board_name = name;
	}
	public String getBoardName(){
		return this.board_name;
	}	
	
	public void setCustomerId(String id){
		this.customer_id = id;
	}
	public String getCustomerId(){
		return this.customer_id;
	}
	
	public void setURL(String URL){
		this.url = URL;
	}	
	public String getURL(){
		return this.url;
	}
	
	public void setMD5(String MD5){
		this.md5 = MD5;
	}	
	public String getMD5(){
		return this.md5;
	}	
	
	public void setSizeInKB(String SizeInKB){
		this.sizeInKB = SizeInKB;
	}	
	public String getSizeInKB(){
		return this.sizeInKB;
	}
	
	public void setFormat(String Format){
		this.format = Format;
	}	
	public String getFormat(){
		return this.format;
	}
	
}
