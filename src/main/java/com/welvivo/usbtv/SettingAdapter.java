/*
 * Extends SimpleAdapter for list rows and keeps its own references to the data and bindings so it
 * can add per-row state. That state is one highlighted row, one row whose image is replaced by a
 * decode on/off icon, and a mode that hides the text views. A row view is inflated only when no
 * view is offered for reuse, and the target views found in it are cached in its tag. Every getView
 * call then rebinds the row from its data map. The setters only store values, which take effect
 * the next time rows are bound.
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

public class SettingAdapter extends SimpleAdapter {
    private static final String TAG = "SettingAdapter";
    public static final String ITEM_SETTING_ICON = "setting_icon";
    public static final String ITEM_SETTING_NAME = "setting_name";

    private List<? extends Map<String, ?>> mData;
    private LayoutInflater mInflater;
    private int mResource;
    private String[] mFrom;
    private int[] mTo;
    
    /**
     * Row drawn with the blue background; -1 highlights none.
     */
    private int mSelected = -1;
    private boolean mIsDecode = false;
    /**
     * Row whose images are replaced by the decode icon; -1 marks no row.
     */
    private int mDecodeIndex = -1;
    private int mMode = 0;//0: text views shown, otherwise hidden
    
    private SimpleAdapter.ViewBinder mViewBinder;

    public SettingAdapter(Context context, List<? extends Map<String, ?>> data, int resource,
            String[] from, int[] to) {
        super(context, data, resource, from, to);
        mData = data;
        mResource = resource;
        mFrom = from;
        mTo = to;
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }
    
    public void setSelected(int index) {
        mSelected = index;
    }
    
    public void setDecode(int index, Boolean isDecode) {
        mDecodeIndex = index;
        mIsDecode = isDecode;
    }
    
    public void setMode(int mode) {
        mMode = mode;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return createViewFromResource(position, convertView, parent, mResource);
    }

    private View createViewFromResource(int position, View convertView, ViewGroup parent,
            int resource) {
        View view;
        // New rows cache one child per id in mTo, in the same order as mFrom, so bindView can
        // index both arrays together. Reused rows keep this tag.
        if (convertView == null) {
            view = mInflater.inflate(resource, parent, false);
            int[] to = mTo;
            int count = to.length;
            View[] holder = new View[count];
            for (int i = 0; i < count; i++) {
                holder[i] = view.findViewById(to[i]);
            }
            view.setTag(holder);
        } else {
            view = convertView;
        }
        
        bindView(position, view);
        return view;
    }

    private void bindView(int position, View view) {
        final Map dataSet = mData.get(position);
        if (dataSet == null) {
            return;
        }
        final SimpleAdapter.ViewBinder binder = getViewBinder();
        final View[] holder = (View[]) view.getTag();
        final String[] from = mFrom;
        final int[] to = mTo;
        final int count = to.length;
        // The background is set on every bind because recycled views still carry the previous
        // row's background.
        if (mSelected == position) {
            view.setBackgroundResource(R.color.blue);
        } else {
            view.setBackgroundResource(R.color.transparent);
        }
        for (int i = 0; i < count; i++) {
            final View v = holder[i];
            if (v != null) {
                final Object data = dataSet.get(from[i]);
                // Null data is shown as empty text.
                String text = data == null ? "" : data.toString();
                if (text == null) {
                    text = "";
                }
                boolean bound = false;
                // A binder set through setViewBinder takes priority; when it returns true, the
                // default handling below is skipped.
                if (binder != null) {
                    bound = binder.setViewValue(v, data, text);
                }
                if (!bound) {
	                // A LinearLayout is checked first: its mapped data is ignored, and it only
	                // gets a transparent background.
	                if (v instanceof LinearLayout) {
	                    ((LinearLayout) v).setBackgroundColor(Color.TRANSPARENT);
	                } else if (v instanceof TextView) {
	                    setViewText((TextView) v, text);
	                    if (mMode == 0) {
	                        v.setVisibility(View.VISIBLE);
	                    } else {
	                        v.setVisibility(View.GONE);
	                    }
	                } else if (v instanceof ImageView) {
	                    if (data instanceof Integer) {
	                        setViewImage((ImageView) v, (Integer) data);
	                    } else if (data instanceof Bitmap) {
	                        setViewImage((ImageView) v, (Bitmap) data);
	                    }
	                    // Set after the data image so the decode icon overrides it on that row.
	                    if (mDecodeIndex == position) {
	                        if (mIsDecode) {
	                            setViewImage((ImageView) v, R.drawable.setting_decode_on);
	                        } else {
	                            setViewImage((ImageView) v, R.drawable.setting_decode_off);
	                        }
	                    }
	                } else {
	                    // Any other view type, such as a plain View, fails the bind.
	                    throw new IllegalStateException(v.getClass().getName() +
	                            " is not a " +
	                            " view that can be bounds by this SimpleAdapter");
	                }
                }
            }
        }
    }

    @Override
    public void setViewImage(ImageView v, int value) {
        v.setImageResource(value);
    }

    public void setViewImage(ImageView v, Bitmap bitmap) {
        v.setImageBitmap(bitmap);
    }
}
