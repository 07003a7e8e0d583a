/*
 * Adapts a list of per-channel maps into channel_item rows for a list view. getView reads each
 * row's name, icon resource ID and favourite flag under the ITEM_CHANNEL_* keys and gives the
 * position stored by setSelected a highlight background. createViewFromResource and bindView form
 * a separate generic path. It caches the target views in an array tag and binds each from-key to
 * its to-view by view type.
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
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

public class ChannelAdapter extends SimpleAdapter {
    /**
     * -1 matches no position, since positions start at 0, so no row is highlighted.
     */
    private int mSelected = -1;

    /**
     * Only stores the position; rows take the new highlight the next time getView runs for them.
     */
    public void setSelected(int item) {

        mSelected = item;

    }

    public int getSelected() {
        return mSelected;
    }

    public class ViewHolder {
        public RelativeLayout layoutItem;
        public ImageView imageIcon;
        public ImageView imageHD;
        public TextView textName;
        public ImageView imageFav;
    }

    public static final String ITEM_CHANNEL_ICON = "channel_icon";
    public static final String ITEM_CHANNEL_NO = "channel_no";
    public static final String ITEM_CHANNEL_NAME = "channel_name";
    public static final String ITEM_CHANNEL_HD = "channel_hd";
    public static final String ITEM_CHANNEL_FAV = "channel_fav";
    private static final String TAG = "ChannelAdapter";
    public static final String ITEM_CHANNEL_INDEX = "channel_index";

    private ViewBinder mViewBinder;
    /**
     * Kept here as well as in the superclass because getView and bindView read the data, keys and
     * view IDs directly.
     */
    private List<? extends Map<String, ?>> mData;
    private int mResource;
    private int[] mTo;
    private String[] mFrom;
    private LayoutInflater mInflater;

    public ChannelAdapter(Context context,
            List<? extends Map<String, ?>> data, int resource, String[] from,
            int[] to) {
        super(context, data, resource, from, to);
        mData = data;
        mResource = resource;
        mFrom = from;
        mTo = to;

        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        // A new row gets a holder as its tag; a recycled row reuses the holder it already carries.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = mInflater.inflate(R.layout.channel_item, null);
            convertView.setTag(holder);

        } else {
            holder = (ViewHolder) convertView.getTag();

        }
        // The views are looked up again on every call, even for recycled rows.
        holder.layoutItem = (RelativeLayout) convertView.findViewById(R.id.layout_channel_item);
        holder.imageIcon = (ImageView) convertView.findViewById(R.id.image_channelImage);
        holder.textName = (TextView) convertView.findViewById(R.id.text_channelname);
        holder.imageFav = (ImageView) convertView.findViewById(R.id.image_favorite);

        // Both branches set a background, so a recycled row does not keep the highlight of the
        // position it last showed.
        if (position == mSelected)
            holder.layoutItem.setBackgroundResource(R.drawable.channel_item_selected);
        else
            holder.layoutItem
                    .setBackgroundResource(R.drawable.channel_item_default);
        // Each map must hold a name, an Integer icon resource ID and an Integer favourite flag; a
        // missing key throws NullPointerException here or on unboxing.
        holder.textName.setText(mData.get(position).get(ITEM_CHANNEL_NAME).toString());
        holder.imageIcon.setBackgroundResource((Integer) (mData.get(position).get(ITEM_CHANNEL_ICON)));
        // A flag of 0 hides the star with INVISIBLE, which keeps its space in the row; any other
        // value shows it.
        if ((Integer) (mData.get(position).get(ITEM_CHANNEL_FAV)) == 0)
            holder.imageFav.setVisibility(View.INVISIBLE);
        else
            holder.imageFav.setVisibility(View.VISIBLE);

        return convertView;
    }

    /**
     * The tag here is an array of views that runs parallel to mTo, so bindView can reach holder[i]
     * for key mFrom[i].
     */
    private View createViewFromResource(int position, View convertView,
            ViewGroup parent, int resource) {
        View v;
        if (convertView == null) {
            v = mInflater.inflate(resource, parent, false);

            final int[] to = mTo;
            final int count = to.length;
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
        // A null map at this position leaves the row exactly as it was.
        final Map dataSet = mData.get(position);
        if (dataSet == null) {
            return;
        }

        final ViewBinder binder = mViewBinder;
        final View[] holder = (View[]) view.getTag();
        final String[] from = mFrom;
        final int[] to = mTo;
        final int count = to.length;
        // Only the selected position gets a background here.
        if (mSelected == position)
            view.setBackgroundResource(R.drawable.channel_item_selected);
        for (int i = 0; i < count; i++) {
            final View v = holder[i];
            if (v != null) {
                final Object data = dataSet.get(from[i]);
                // Null data binds as the empty string.
                String text = data == null ? "" : data.toString();
                if (text == null) {
                    text = "";
                }

                boolean bound = false;
                // A ViewBinder that returns true has handled the view itself, and the default
                // binding below is skipped.
                if (binder != null) {
                    bound = binder.setViewValue(v, data, text);

                }

                if (!bound) {
                    // LinearLayout targets are only made transparent, TextViews get text, and
                    // ImageViews take an Integer as a resource ID or a Bitmap. Any other view type
                    // throws.
                    if (v instanceof LinearLayout) {
                        ((LinearLayout) v).setBackgroundColor(Color.TRANSPARENT);
                    } else if (v instanceof TextView) {
                        setViewText((TextView) v, text);
                    } else if (v instanceof ImageView) {
                        if (data instanceof Integer) {
                            setViewImage((ImageView) v,
                                    (Integer) data);
                        } else if (data instanceof Bitmap) {
                            setViewImage((ImageView) v, (Bitmap) data);
                        }
                    } else {
                        throw new IllegalStateException(v.getClass().getName()
                                + " is not a "
                                + " view that can be bounds by this SimpleAdapter");
                    }
                }
            }
        }
    }

    /**
     * Sets the image content with setImageResource, while getView sets channel icons as the
     * background.
     */
    @Override
    public void setViewImage(ImageView v, int value) {
        v.setImageResource(value);
    }

    /**
     * Overload used when the bound data is a Bitmap.
     */
    public void setViewImage(ImageView v, Bitmap bmp) {
        v.setImageBitmap(bmp);
    }

}
