/*
 * A SimpleAdapter whose rows are built from the adapter's own copies of the data, layout and
 * key-to-view mapping. One row, chosen through setSelected, is drawn with a focus background and
 * all other rows with the default background. getView inflates a row when no recycled view is
 * given and keeps the target views in an array stored as the row's tag. bindView then reads that
 * array to fill each target from the row's map.
 */
package com.welvivo.usbtv;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

public class FreqAdapter extends SimpleAdapter {
	
	private static final String TAG = "FreqAdapter";
	
	public static final String ITEM_FREQ_ITEM = "freq_item";
	public static final String ITEM_FREQ_LIST = "freq_list";
	public static final String ITEM_FREQ_SELECTION = "freq_selection";
	public static final String ITEM_FREQ_INDEX = "freq_index";
	
	private int[] mTo;
    private String[] mFrom;
    private ViewBinder mViewBinder;
    
    private List<? extends Map<String, ?>> mData;
    
    private int mResource;
    private LayoutInflater mInflater;
    /**
     * -1 means no row is highlighted until setSelected is called.
     */
    private int mSelected = -1;
    
	public FreqAdapter(Context context,
			List<? extends Map<String, ?>> data, int resource, String[] from,
			int[] to) {
		super(context, data, resource, from, to);
		
		mData = data;
		mResource = resource;
        mFrom = from;
        mTo = to;
        
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	public void setSelected(int position) {
		mSelected = position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return createViewFromResource(position, convertView, parent, mResource);
	}

	/**
	 * A recycled convertView must have been built by this method, because bindView casts its tag
	 * to a View array in the same order as mTo.
	 */
	private View createViewFromResource(int position, View convertView,
            ViewGroup parent, int resource) {
        View v;
        if (convertView == null) {
            v = mInflater.inflate(resource, parent, false);

            final int[] to = mTo;
            final int count = to.length;
            // holder[i] is the view for the key mFrom[i]. A lookup that finds nothing leaves a
            // null entry, and bindView skips it.
            final View[] holder = new View[count];

            for (int i = 0; i < count; i++) {
                holder[i] = v.findViewById(to[i]);
            }

            v.setTag(holder);
        } else {
            v = convertView;
        }

        bindView(position, v);

        return v;
    }
	
	private void bindView(int position, View view) {
        // Rows whose map entry is null are left exactly as the recycled view had them.
        final Map dataSet = mData.get(position);
        if (dataSet == null) {
            return;
        }

        final ViewBinder binder = mViewBinder;
        final View[] holder = (View[]) view.getTag();
        final String[] from = mFrom;
        final int[] to = mTo;
        final int count = to.length;
        
        // The background is set for every row, so a recycled view does not keep the highlight from
        // an earlier position.
        if (mSelected == position)
        	view.setBackgroundResource(R.drawable.freq_item_focus);
        else
        	view.setBackgroundResource(R.drawable.freq_item_default);

        for (int i = 0; i < count; i++) {
            final View v = holder[i];
            if (v != null) {
                final Object data = dataSet.get(from[i]);
                // A missing key binds as an empty string instead of failing.
                String text = data == null ? "" : data.toString();
                if (text == null) {
                    text = "";
                }

                boolean bound = false;
                if (binder != null) {
                    bound = binder.setViewValue(v, data, text);
                }

                if (!bound) {
                	// A LinearLayout target gets no data; its background is set to transparent.
                	if (v instanceof LinearLayout) {
                		((LinearLayout) v).setBackgroundColor(Color.TRANSPARENT);
                	} else if (v instanceof TextView) {
                		setViewText((TextView) v, text);  
                    } else {
                		
                        // Any view that is not a LinearLayout, TextView or ImageView causes an
                        // exception. An ImageView whose value is neither an Integer nor a Bitmap
                        // is left unchanged.
                        if (!(v instanceof ImageView)) {
                            throw new IllegalStateException(v.getClass().getName() +
                                    " is not a " +
                                    " view that can be bounds by this SimpleAdapter");
                        }
                        
                        if (data instanceof Integer) {
                            setViewImage((ImageView) v, (Integer) data);
                        } else if (data instanceof Bitmap) {
                            setViewImage((ImageView) v, (Bitmap) data);
                        }
                    }
                }
            }
        }
    }
	
	@Override
	public void setViewImage(ImageView v, int value) {
        v.setImageResource(value);
    }

	public void setViewImage(ImageView v, Bitmap value) {
        v.setImageBitmap(value);
    }
}
