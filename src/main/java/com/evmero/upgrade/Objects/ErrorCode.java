/*
 * Mutable holder for one int code, which stays 0 until setErrorCode is called.
 */
package com.evmero.upgrade.Objects;

/**
 * The result code that PullParserXml.getServerData returns for a payload it cannot use.
 */
public class ErrorCode {
	private int errorCode = 0;

	public void setErrorCode(int errorCode){
		this.errorCode = errorCode;
	}

	public int getErrorCode(){
		return this.errorCode;
	}
}
