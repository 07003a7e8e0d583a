/*
 * A list adapter for media entries that ignores the layout and mapping passed to the constructor
 * and always inflates R.layout.media_item. Each row shows an icon, name, date and duration from
 * its map. The row's delete area broadcasts MainActivity.ACTION_MEDIA_DELETE with the entry's
 * name, so deletion is handled by whoever receives that broadcast. setSelected and getSelected
 * only store and return an index, which starts at -1.
 */
package com.welvivo.usbtv;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

public class MediaAdapter extends SimpleAdapter {
	
	private static final String TAG = "MeidaAdapter";
	
	public static final String ITEM_MEDIA_ICON = "media_icon";
	public static final String ITEM_MEDIA_NAME = "media_name";
	public static final String ITEM_MEDIA_PATH = "media_path";
	public static final String ITEM_MEDIA_DATE = "media_date";
	public static final String ITEM_MEDIA_DURATION = "media_duration";
	
	/**
	 * Needed to send the delete broadcast from the click listener.
	 */
	private Context mContext;
	
	private int[] mTo;
    private String[] mFrom;
    private ViewBinder mViewBinder;
    
    private List<? extends Map<String, ?>> mData;
    
    private int mResource;
    private LayoutInflater mInflater;
    private int mSelected = -1;
    
	public MediaAdapter(Context context,
			List<? extends Map<String, ?>> data, int resource, String[] from,
			int[] to) {
		super(context, data, resource, from, to);
		
		mContext = context;
		mData = data;
		mResource = resource;
        mFrom = from;
        mTo = to;
        
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	public void setSelected(int position) {
		mSelected = position;
	}
	
	public int getSelected() {
		return mSelected;
	}

	/**
	 * Every row map must hold non-null values under the name, date and duration keys, because
	 * toString is called on them directly. The icon value must be a Bitmap or null.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.media_item, null);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		// The view lookups run on every call, including for recycled rows. The holder is only
		// refilled here, not reused to skip the lookups.
		holder.layoutItem = (RelativeLayout) convertView.findViewById(R.id.layout_media_item);
		holder.imageIcon = (ImageView) convertView.findViewById(R.id.image_media);
		holder.textName = (TextView) convertView.findViewById(R.id.text_media_name);
		holder.textDuration = (TextView) convertView.findViewById(R.id.text_media_duration);
		holder.textDate = (TextView) convertView.findViewById(R.id.text_media_time);
		
		holder.imagePlay = (ImageView) convertView.findViewById(R.id.image_media_play);
		
		holder.layoutDelete = (RelativeLayout) convertView.findViewById(R.id.layout_media_delete);
		holder.imageDelete = (ImageView) convertView.findViewById(R.id.image_media_delete);
		
		Bitmap icon = (Bitmap) mData.get(position).get(ITEM_MEDIA_ICON);
		// Entries without a bitmap show the default media image.
		if (icon == null) {
			holder.imageIcon.setImageResource(R.drawable.media_image_default);
		} else {
			holder.imageIcon.setImageBitmap(icon);
		}
		holder.textName.setText(mData.get(position).get(ITEM_MEDIA_NAME).toString());
		holder.textDate.setText(mData.get(position).get(ITEM_MEDIA_DATE).toString());
		holder.textDuration.setText(mData.get(position).get(ITEM_MEDIA_DURATION).toString());
		
		// The name is stored on the delete view so the listener reads the name for the row's
		// current position. A recycled row therefore reports its new entry, not the old one.
		holder.layoutDelete.setTag(mData.get(position).get(ITEM_MEDIA_NAME).toString());
		holder.layoutDelete.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				Log.d(TAG, "layoutDelete onClick tag=" + view.getTag());
				Intent intent = new Intent(MainActivity.ACTION_MEDIA_DELETE);
				// The receiver gets the name under the extra key "media_name", not the file path.
				intent.putExtra("media_name", view.getTag().toString());
				mContext.sendBroadcast(intent);
			}
			
		});
		
		return convertView;
	}
	
	/**
	 * Holds a row's subviews; one instance is attached as the tag of each inflated row.
	 */
	public class ViewHolder {
		
		public RelativeLayout layoutItem;
		public ImageView imageIcon;
		public TextView textName;
		public TextView textDate;
		public TextView textDuration;
		public ImageView imagePlay; 
		public RelativeLayout layoutDelete;
		public ImageView imageDelete;
	}
}
