/*
 * Write-only holder. The setters store attribute strings exactly as given, with no parsing or
 * checks, and this class declares no getters.
 */
package com.evmero.upgrade.Objects;

/**
 * Plain holder for the attributes of one Patch element; each value is the raw attribute string, null when absent.
 */
public class Patch {
	private String id = null;
	private String name = null;
	private String version = null;
	private String url = null;
	private String md5 = null;
	private String sizeInKB = null;
	private String attribute = null;

	public void setId(String id){
		this.id = id;
	}

	public void setName(String name){
		this.name = name;
	}

	public void setVersion(String version){
		this.version = version;
	}

	/**
	 * setURL and setMD5 write the url and md5 fields despite the different capitalisation of their
	 * names.
	 */
	public void setURL(String url){
		this.url = url;
	}

	public void setMD5(String md5){
		this.md5 = md5;
	}

	public void setSizeInKB(String sizeInKB){
		this.sizeInKB = sizeInKB;
	}

	public void setAttribute(String attribute){
		this.attribute = attribute;
	}
}
