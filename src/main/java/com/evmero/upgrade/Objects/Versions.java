/*
 * Keeps Version objects in insertion order and drops nulls. getVersions returns the internal list
 * itself, not a copy, so edits made through it show up here.
 */
package com.evmero.upgrade.Objects;

import java.util.ArrayList;
import java.util.List;

public class Versions {
	public static final String START_TAG = "Versions";
	private List<Version> versions = new ArrayList<Version>();
	
	public void addVersionToList(Version version){
		if(version != null)
		{
			versions.add(version);
		}
	}
	
	public List<Version> getVersions(){
		return this.versions;
	}
	

	
}
