/*
 * Adapter over a list of Integer lock flags, one grid cell per flag. It reuses any cell the grid
 * hands back and sets only the image in it.
 */
package com.welvivo.usbtv;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import java.util.List;

/**
 * Cells of the parental grid: 1 shows the lock, 0 the open lock, -1 (not applicable) nothing.
 * The image goes to the view with id to[0] of each cell.
 */
public class ParentControlAdapter extends BaseAdapter {
	private List<Integer> mData;
	private int mResource;
	private int[] mTo;
	private LayoutInflater mInflater;

	public ParentControlAdapter(Context context, List<Integer> data, int resource,
			String[] from, int[] to) {
		mData = data;
		mResource = resource;
		// Only to[0] is ever read, so to needs at least one id, and that view must exist in the
		// cell layout.
		mTo = to;
		mInflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return mData.size();
	}

	@Override
	public Object getItem(int position) {
		return mData.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Positions double as ids, so an id names a slot in the list rather than a particular
		// rating value.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		if (view == null) {
			view = mInflater.inflate(mResource, parent, false);
		}
		ImageView image = (ImageView) view.findViewById(mTo[0]);
		int value = mData.get(position);
		// Every value other than 1 or 0 clears the image, which also wipes a lock picture left in
		// a recycled cell. For example, the -1 from TVDimension.getLockStatus shows an empty cell.
		if (value == 1) {
			image.setImageResource(R.drawable.image_pg_lock);
		} else if (value == 0) {
			image.setImageResource(R.drawable.image_pg_unlock);
		} else {
			image.setImageDrawable(null);
		}
		return view;
	}
}
