/*
 * Adds no behaviour of its own: the constructor only forwards its arguments to FreqAdapter, which
 * does all the binding and highlighting.
 */
package com.welvivo.usbtv;

import android.content.Context;

import java.util.List;
import java.util.Map;

/**
 * Binds the rows of the EPG list like FreqAdapter and highlights the selected one.
 */
public class EPGAdapter extends FreqAdapter {
	public EPGAdapter(Context context, List<? extends Map<String, ?>> data, int resource,
			String[] from, int[] to) {
		super(context, data, resource, from, to);
	}
}
