/*
 * Adds no behaviour of its own: binding and highlighting come entirely from FreqAdapter, and the
 * constructor only forwards its arguments.
 */
package com.welvivo.usbtv;

import android.content.Context;

import java.util.List;
import java.util.Map;

/**
 * Binds the rows of the country list like FreqAdapter and highlights the selected one.
 */
public class CountryAdapter extends FreqAdapter {
	public CountryAdapter(Context context, List<? extends Map<String, ?>> data, int resource,
			String[] from, int[] to) {
		super(context, data, resource, from, to);
	}
}
