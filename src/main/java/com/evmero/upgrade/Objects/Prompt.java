/*
 * Holds one Prompt element's language, title and messages, and getMsg joins them into a numbered
 * block of text for display.
 */
package com.evmero.upgrade.Objects;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class Prompt {
	
	private String language;
	private String title;
	private List<String> msgs;
	
	public static final String START_TAG = "Prompt";
	
	public static final String TAG_LANGUAGE = "language";
	public static final String TAG_MSG = "msg";
	public static final String TAG_TITLE = "title";
	
	public Prompt(){
		this.language = null;
		this.title = null;
		this.msgs = new ArrayList<String>();
	}
	
	public void setLanguage(String language){
		this.language = language;
	}	
	public String getLanguage(){
		return this.language;
	}
	
	public void setTitle(String title){
		// The newline added here ends the title line in getMsg's output, so the first numbered
		// message starts on a line of its own.
		this.title = title + "\n";
	}	
	public String getTitle(){
		return this.title;
	}	
	
	public void setMsg(String msg){
		if(msg != null && !msg.isEmpty())
		{
			this.msgs.add(msg + "\n");
		}
	}	
	/**
	 * For example, title Update and messages A then B give two newlines, Update, then a tab with
	 * 1. A and a tab with 2. B, each on its own line. With no messages, only the title follows the
	 * blank lines.
	 */
	public String getMsg(){
		String text = "\n\n" + this.title;
		Iterator<String> itr = msgs.iterator();
		int i =1;
		while(itr.hasNext()) {  
			String element = itr.next();  
			text = text + "\t" + Integer.toString(i) + ". " + element;
			i++;
		}
		return text;
	}
	
	
}
