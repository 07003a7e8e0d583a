/*
 * Keeps Patch objects in insertion order and drops nulls; getPatchs returns the internal list
 * itself, not a copy.
 */
package com.evmero.upgrade.Objects;

import java.util.ArrayList;
import java.util.List;

public class Patchs {
	public static final String START_TAG = "Patchs";
	private List<Patch> patchs = new ArrayList<Patch>();
	
	public void addPatchToList(Patch patch){
		if(patch != null)
		{
			patchs.add(patch);
		}
	}
	
	public List<Patch> getPatchs(){
		return this.patchs;
	}
	

	
}
