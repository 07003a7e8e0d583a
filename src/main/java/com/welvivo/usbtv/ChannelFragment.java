/*
 * Keeps one list of row maps that the adapter displays. refresh rebuilds it from the DVBClient on
 * every open, tab switch and favourite change. Each row stores the service's channel index,
 * because on the favourites tab the row position and the channel index differ. Taps and long
 * presses translate a position through that stored index before calling the activity or the
 * client. The host activity must be a MainActivity that also implements ChannelListListener, since
 * both casts are unchecked.
 */
package com.welvivo.usbtv;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.Evtatro.tvservice.DVBClient;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The channel list page: all channels or the favourites. A tap plays the channel, a long press
 * sets or clears its favourite flag, and the EPG button opens the EPG page.
 */
public class ChannelFragment extends Fragment {
	public interface ChannelListListener {
		void onChannelSelected(int index);

		void onShowEPG();
	}

	private LinearLayout mLayoutChannel;
	private ListView mListChannel;
	private Button mBtnAll;
	private Button mBtnFav;
	private Button mBtnEPG;
	/**
	 * Shared with the adapter, so refresh clears and refills this same list rather than replacing
	 * it.
	 */
	private ArrayList<HashMap<String, Object>> mArrayChannel = new ArrayList<HashMap<String, Object>>();
	private ChannelAdapter mAdapterChannel;
	private boolean mShowFav = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.channel_list, container, false);
		mLayoutChannel = (LinearLayout) view.findViewById(R.id.layout_channel);
		mListChannel = (ListView) view.findViewById(R.id.list_channel);
		mBtnAll = (Button) view.findViewById(R.id.button_channel_all);
		mBtnFav = (Button) view.findViewById(R.id.button_channel_fav);
		mBtnEPG = (Button) view.findViewById(R.id.button_channel_epg);
		mBtnAll.setOnClickListener(mClickListener);
		mBtnFav.setOnClickListener(mClickListener);
		mBtnEPG.setOnClickListener(mClickListener);

		mAdapterChannel = new ChannelAdapter(getActivity(), mArrayChannel,
				R.layout.channel_item, new String[] {
						ChannelAdapter.ITEM_CHANNEL_ICON,
						ChannelAdapter.ITEM_CHANNEL_NAME },
				new int[] { R.id.image_channelImage, R.id.text_channelname });
		mListChannel.setAdapter(mAdapterChannel);
		mListChannel.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				// Only the local highlight moves here; the next refresh recomputes it from the
				// client's current channel.
				mAdapterChannel.setSelected(position);
				mAdapterChannel.notifyDataSetChanged();
				((ChannelListListener) getActivity()).onChannelSelected(channelIndex(position));
			}
		});
		mListChannel.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id) {
				int index = channelIndex(position);
				// Uses the flag read at the last refresh: 0 becomes 1 and any other value becomes
				// 0. refresh then reads the new state back, so on the favourites tab a cleared
				// channel drops out of the list at once.
				int fav = (Integer) mArrayChannel.get(position).get(ChannelAdapter.ITEM_CHANNEL_FAV);
				client().setChannelfavor(index, fav == 0 ? 1 : 0);
				refresh();
				return true;
			}
		});
		return view;
	}

	private View.OnClickListener mClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (v.getId() == mBtnAll.getId()) {
				mShowFav = false;
				refresh();
			} else if (v.getId() == mBtnFav.getId()) {
				mShowFav = true;
				refresh();
			} else if (v.getId() == mBtnEPG.getId()) {
				// The list is hidden before the activity is asked for the EPG, so the two pages do
				// not show together.
				hideChannelFragment();
				((ChannelListListener) getActivity()).onShowEPG();
			}
		}
	};

	private DVBClient client() {
		return ((MainActivity) getActivity()).mDVBClient;
	}

	/**
	 * The position is a row in the current list, not a channel number. With favourites 2 and 5,
	 * for example, the second row gives 5.
	 */
	private int channelIndex(int position) {
		return (Integer) mArrayChannel.get(position).get(ChannelAdapter.ITEM_CHANNEL_INDEX);
	}

	/**
	 * Rebuilds the rows from the service's channels, keeping only favourites on that tab, and
	 * selects the channel being played.
	 */
	private void refresh() {
		DVBClient client = client();
		// Read once before the loop. The playing channel stays selected only if its row survives
		// the favourites filter; otherwise the selection remains -1.
		int current = client.getCurrentChannelIndex();
		mArrayChannel.clear();
		mAdapterChannel.setSelected(-1);
		for (int i = 0; i < client.getChannelSize(); i++) {
			int fav = client.getChannelfavor(i);
			if (mShowFav && fav == 0) {
				continue;
			}
			if (i == current) {
				// The new row's index is the list size before it is added. For example, on the
				// favourites tab with favourites 1 and 3 and channel 3 playing, the selection
				// becomes 1.
				mAdapterChannel.setSelected(mArrayChannel.size());
			}
			HashMap<String, Object> item = new HashMap<String, Object>();
			item.put(ChannelAdapter.ITEM_CHANNEL_INDEX, i);
			item.put(ChannelAdapter.ITEM_CHANNEL_NAME, client.getChannelName(i));
			item.put(ChannelAdapter.ITEM_CHANNEL_ICON, R.drawable.image_channel);
			item.put(ChannelAdapter.ITEM_CHANNEL_FAV, fav);
			mArrayChannel.add(item);
		}
		mAdapterChannel.notifyDataSetChanged();
	}

	/**
	 * Always opens on the all-channels tab, and the list is rebuilt before the slide-in animation
	 * starts.
	 */
	public void showChannelFragment() {
		mShowFav = false;
		refresh();
		mLayoutChannel.setVisibility(View.VISIBLE);
		mLayoutChannel.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.left_in));
	}

	/**
	 * The rows are left as they are; showChannelFragment rebuilds them on the next open.
	 */
	public void hideChannelFragment() {
		mLayoutChannel.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.left_out));
		mLayoutChannel.setVisibility(View.GONE);
	}
}
