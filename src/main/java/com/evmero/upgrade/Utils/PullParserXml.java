/*
 * Reads an update description from an XML stream with Android's pull parser and decides what to
 * hand back. getServerData walks start-tag events in document order. App and Version tags are read
 * and passed over, while the first payload tag among Basic, Spi, Patchs, Patch, Prompts and Prompt
 * stops the walk. For each payload tag it fills a fresh model object from the tag's attributes,
 * then returns an ErrorCode holding 2000, so the model objects never leave the method. If the
 * stream is null, or the document ends with no payload tag, the result is null.
 */
package com.evmero.upgrade.Utils;

import android.util.Log;
import android.util.Xml;

import com.evmero.upgrade.Objects.ErrorCode;
import com.evmero.upgrade.Objects.Firmware;
import com.evmero.upgrade.Objects.FirmwareSpi;
import com.evmero.upgrade.Objects.Patch;
import com.evmero.upgrade.Objects.Patchs;
import com.evmero.upgrade.Objects.Prompt;
import com.evmero.upgrade.Objects.Prompts;

import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;

public class PullParserXml {
	
public static final String ERRORCODE = "ErrorCode";
	
	public static final String RESPONSE = "Response";
	
	public static final String	FWNAME	= "Main";

	/**
	 * Tag for every android.util.Log message from this class.
	 */
	private static final String TAG = "PullParserXml";

	/**
	 * Element names are compared with equals, so case must match exactly.
	 */
	public final String TAG_APP = "App";

	public final String TAG_VERSION = "Version";

	public final String TAG_BASIC = "Basic";

	public PullParserXml() {
	}

	/**
	 * Returns either an ErrorCode or null, typed as Object, so callers must check the type.
	 * Exceptions from setInput and next, such as those for malformed XML, go to the caller
	 * uncaught.
	 */
	public Object getServerData(InputStream is) throws Exception {
		
		XmlPullParser parser = null;
		int eventType = 0;
		ErrorCode errorCode = new ErrorCode();
		
		// Checked before any parser is made, so a null stream yields null without anything being
		// read.
		if(is == null){
			return null;
		}

		parser = Xml.newPullParser();
		// The encoding is fixed to UTF-8 rather than taken from the document's declaration.
		parser.setInput(is, "UTF-8");

		// Right after setInput this is START_DOCUMENT, which passes through the switch untouched
		// before next is called.
		eventType = parser.getEventType();

		// Only END_DOCUMENT ends the loop without a return; every other event type advances
		// through next at the bottom.
		while (eventType != XmlPullParser.END_DOCUMENT) { 
			
	        switch (eventType) {
	       
	        case XmlPullParser.START_TAG: 
	           
	            // Only the first attribute is read, and only when it is called name; its value
	            // goes into a new UpdataInfo object.
	            if (TAG_APP.equals(parser.getName())) { 
	            	if (parser.getAttributeName(0).equals("name")){	
	            		String attributeValue = parser.getAttributeValue(0);
		            	UpdataInfo info = new UpdataInfo();
		            	info.setAppName(attributeValue);
	            	}
	            } 
	            else if (TAG_VERSION.equals(parser.getName())) {
	            	// Same first-attribute check as for App, here for an attribute named Updated.
	            	if (parser.getAttributeName(0).equals("Updated")){
	            		String attributeValue = parser.getAttributeValue(0);
	            	}
	            }
	            else {
	            	// Every payload tag handled here ends parsing with an error code.
	            	if (TAG_BASIC.equals(parser.getName())) { 
	            		// Attribute order does not matter: each index is compared against every
	            		// known name, and unknown names are skipped.
	            		Firmware mainfw=new Firmware();
	            		int count = parser.getAttributeCount();
	            	
	            		for(int i = 0 ; i < count ; i++){
	                	
	            			if("id".equals(parser.getAttributeName(i))){
	            				mainfw.setId(parser.getAttributeValue(i));
	            			}
	            			else if("name".equals(parser.getAttributeName(i))){
	            				mainfw.setName(parser.getAttributeValue(i));
	            			}
	            			else if("version".equals(parser.getAttributeName(i))){
	            				mainfw.setVersion(parser.getAttributeValue(i));
	            			}
	            			else if("URL".equals(parser.getAttributeName(i))){
	            				mainfw.setURL(parser.getAttributeValue(i));
	            			}
	            			else if("MD5".equals(parser.getAttributeName(i))){
	            				mainfw.setMD5(parser.getAttributeValue(i));
	            			}
	            			else if("SizeInKB".equals(parser.getAttributeName(i))){
	            				mainfw.setSizeInKB(parser.getAttributeValue(i));
	            			}
	            			else if("attribute".equals(parser.getAttributeName(i))){
	            				mainfw.setAttribute(parser.getAttributeValue(i));
	            			}
	            			else if("customerId".equals(parser.getAttributeName(i))){
	            				mainfw.setCustomerId(parser.getAttributeValue(i));
	            			}
	            		}
	                
	            		// Reached for every Basic tag whatever its attributes, so the filled
	            		// Firmware is dropped and 2000 is returned.
	            		Log.e(TAG, "parser Payload error, because obj is null!");
	            		errorCode.setErrorCode(2000);
	            		return errorCode;
	            	}
	            	else if (FirmwareSpi.START_TAG.equals(parser.getName())) { 
	            		// Every TAG_ constant of FirmwareSpi has a branch below, so each of those
	            		// twelve attributes is stored. An Spi tag with no attributes still reaches
	            		// the return.
	            		FirmwareSpi spi = new FirmwareSpi();
	            		int count = parser.getAttributeCount();
	            	
	            		for(int i = 0 ; i < count ; i++){
	                	
	            			if(FirmwareSpi.TAG_ID.equals(parser.getAttributeName(i))){
	            				spi.setId(parser.getAttributeValue(i));
	            			}
	            			else if(FirmwareSpi.TAG_NAME.equals(parser.getAttributeName(i))){
	            				spi.setName(parser.getAttributeValue(i));
	            			}
	            			else if(FirmwareSpi.TAG_URL.equals(parser.getAttributeName(i))){
	            				spi.setURL(parser.getAttributeValue(i));
	            			}
	            			else if(FirmwareSpi.TAG_MD5.equals(parser.getAttributeName(i))){
	            				spi.setMD5(parser.getAttributeValue(i));
	            			}
	            			else if(FirmwareSpi.TAG_SizeInKB.equals(parser.getAttributeName(i))){
	            				spi.setSizeInKB(parser.getAttributeValue(i));
	            			}
	            			else if(FirmwareSpi.TAG_BOARD_NAME.equals(parser.getAttributeName(i))){
	            				spi.setBoardName(parser.getAttributeValue(i));
	            			}
	            			else if(FirmwareSpi.TAG_HW_VERSION.equals(parser.getAttributeName(i))){
	            				spi.setHwVersion(parser.getAttributeValue(i));
	            			}
	            			else if(FirmwareSpi.TAG_MEMORY_SIZE.equals(parser.getAttributeName(i))){
	            				spi.setMemorySize(parser.getAttributeValue(i));
	            			}
	            			else if(FirmwareSpi.TAG_RECOVERY_VERSION.equals(parser.getAttributeName(i))){
	            				spi.setRecoveryVersion(parser.getAttributeValue(i));
	            			}
	            			else if(FirmwareSpi.TAG_UBOOT_VERSION.equals(parser.getAttributeName(i))){
	            				spi.setUbootVersion(parser.getAttributeValue(i));
	            			}
	            			else if(FirmwareSpi.TAG_CUSTOMER_ID.equals(parser.getAttributeName(i))){
	            				spi.setCustomerId(parser.getAttributeValue(i));
	            			}
	            			else if(FirmwareSpi.TAG_FORMAT.equals(parser.getAttributeName(i))){
	            				spi.setFormat(parser.getAttributeValue(i));
	            			}
	            		}
	                
	            		Log.e(TAG, "parser Payload error, because obj is null!");
	            		errorCode.setErrorCode(2000);
	            		return errorCode;
	            	}
	            	else if (Patchs.START_TAG.equals(parser.getName())) { 
	            		// The container tag alone triggers the return, so Patch tags nested inside
	            		// it are never reached.
	            		Patchs userlist = new Patchs();
	            		Log.e(TAG, "parser Payload error, because obj is null!");
	            		errorCode.setErrorCode(2000);
	            		return errorCode;
	            	}
	            	else if ("Patch".equals(parser.getName())) { 
	            		// Seven attribute names are matched here. Any other attribute, such as
	            		// customerId, leaves the Patch unchanged.
	            		Patch patch = new Patch();
	            	
	            		int count = parser.getAttributeCount();
	            	
	            		for(int i = 0 ; i < count ; i++){
	                	
	            			if("id".equals(parser.getAttributeName(i))){
	            				patch.setId(parser.getAttributeValue(i));
	            			}
	            			else if("name".equals(parser.getAttributeName(i))){
	            				patch.setName(parser.getAttributeValue(i));
	            			}
	            			else if("version".equals(parser.getAttributeName(i))){
	            				patch.setVersion(parser.getAttributeValue(i));
	            			}
	            			else if("URL".equals(parser.getAttributeName(i))){
	            				patch.setURL(parser.getAttributeValue(i));
	            			}
	            			else if("MD5".equals(parser.getAttributeName(i))){
	            				patch.setMD5(parser.getAttributeValue(i));
	            			}
	            			else if("SizeInKB".equals(parser.getAttributeName(i))){
	            				patch.setSizeInKB(parser.getAttributeValue(i));
	            			}
	            			else if("attribute".equals(parser.getAttributeName(i))){
	            				patch.setAttribute(parser.getAttributeValue(i));
	            			}
	            		}
	                
	            		Log.e(TAG, "parser Payload error, because obj is null!");
	            		errorCode.setErrorCode(2000);
	            		return errorCode;
	            	}	           
	            	else if ("Prompts".equals(parser.getName())) { 
	            		// As with Patchs, returning on the container means a nested Prompt tag is
	            		// never parsed.
	            		Prompts userlist = new Prompts();
	            		Log.e(TAG, "parser Payload error, because obj is null!");
	            		errorCode.setErrorCode(2000);
	            		return errorCode;
	            	}
	            	else if (Prompt.START_TAG.equals(parser.getName())) { 
	            		Prompt prompt = new Prompt();
	            	
	            		int count = parser.getAttributeCount();
	            
	            		for(int i = 0 ; i < count ; i++){
	                	
	            			// A msg attribute adds one line through setMsg. Well-formed XML allows
	            			// an attribute name only once per tag, so at most one message comes
	            			// from a single tag.
	            			if(Prompt.TAG_LANGUAGE.equals(parser.getAttributeName(i))){
	            				prompt.setLanguage(parser.getAttributeValue(i));
	            			}
	            			else if(Prompt.TAG_TITLE.equals(parser.getAttributeName(i))){
	            				// setTitle appends a newline, so the stored title ends with one.
	            				prompt.setTitle(parser.getAttributeValue(i));
	            			}
	            			else if(Prompt.TAG_MSG.equals(parser.getAttributeName(i))){
	            				prompt.setMsg(parser.getAttributeValue(i));
	            			}
	            		}
	                
	            		Log.e(TAG, "parser Payload error, because obj is null!");
	            		errorCode.setErrorCode(2000);
	            		return errorCode;
	            	}
	            }
	            
	            // Leaves only the switch. Any unlisted tag is passed over and the loop carries on.
	            break;
	       
	        }
	        // Advances to the next event; reached after text, end tags, unlisted start tags and
	        // the App and Version tags alike.
	        eventType = parser.next();
		}
		
		// Reached only when the document ends without any payload tag, for example one holding
		// just App and Version.
		return null;
	}
	
}
