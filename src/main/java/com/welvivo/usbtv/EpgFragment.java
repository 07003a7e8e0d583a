/*
 * Shows a seven-day program guide for the current channel, using the time and channel data that
 * MainActivity exposes through its mDVBClient. showEpgFragment labels the day buttons with weekday
 * names counted from the broadcast clock and checks the first one. Each check change calls
 * parseEPG, which starts an asynchronous query on the event table for one day. The query result
 * rebuilds mArrayEPG, the list shared with EPGAdapter, and a message on mUpdateUIHandler then
 * refreshes the list view. onCreateView must run before the other methods, because it creates
 * every view, the list and the adapter they use.
 */
package com.welvivo.usbtv;

import android.app.Fragment;
import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.Evtatro.tvservice.DVBClient;

import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

public class EpgFragment extends Fragment {
	private final static String TAG = "EpgFragment";
	
	private LinearLayout mLayoutEPG = null;
	private TextView mTextEPGName = null;
	private TextView mTextEPGDate = null;
	private ListView mListEPG = null;
	private RadioButton mBtnDay1 = null, mBtnDay2 = null, mBtnDay3 = null,
			mBtnDay4 = null, mBtnDay5 = null, mBtnDay6 = null,
			mBtnDay7 = null;
	private RadioGroup mRadioGroup = null;

	// epg
	private ArrayList<HashMap<String, Object>> mArrayEPG = null;
	/**
	 * Built in onCreateView over mArrayEPG, so the adapter shows that list's contents as they
	 * change.
	 */
	private EPGAdapter mAdapterEPG = null;
	private final int TOKEN_FULL_EPG = 1;
	private final int MSG_EPG_UPDATED = 9;

	/**
	 * Marks the tapped row as selected in the adapter and invalidates the list so every row is
	 * drawn again with the new selection.
	 */
	private AdapterView.OnItemClickListener mEPGClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view,
				int position, long id) {
			mAdapterEPG.setSelected(position);
			mAdapterEPG.notifyDataSetInvalidated();
		}

	};

	/**
	 * Converts the checked button into a day offset: button 1 is offset 0 (today) and button 7 is
	 * offset 6. The id -1 sent by clearCheck matches no button, so hiding the guide starts no
	 * query.
	 */
	RadioGroup.OnCheckedChangeListener mCheckedListener = new RadioGroup.OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {

			if (checkedId == mBtnDay1.getId())
				parseEPG(0);
			else if (checkedId == mBtnDay2.getId())
				parseEPG(1);
			else if (checkedId == mBtnDay3.getId())
				parseEPG(2);
			else if (checkedId == mBtnDay4.getId())
				parseEPG(3);
			else if (checkedId == mBtnDay5.getId())
				parseEPG(4);
			else if (checkedId == mBtnDay6.getId())
				parseEPG(5);
			else if (checkedId == mBtnDay7.getId())
				parseEPG(6);

		}

	};
	
	/**
	 * Refreshes the list only after onQueryComplete has finished changing mArrayEPG.
	 */
	Handler mUpdateUIHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {
			case MSG_EPG_UPDATED:
				mAdapterEPG.notifyDataSetChanged();
				break;
			}
		}

	};
	
	private EPGQueryHandler mEPGQueryHandler = null;
	
	private class EPGQueryHandler extends AsyncQueryHandler {

		public EPGQueryHandler(ContentResolver cr) {
			super(cr);
		}

		@Override
		protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
			super.onQueryComplete(token, cookie, cursor);

			if (token == TOKEN_FULL_EPG) {
				mArrayEPG.clear();

				if (null == cursor) {
					mUpdateUIHandler.sendEmptyMessage(MSG_EPG_UPDATED);
					return;
				}

				if (cursor.getCount() == 0) {
					Log.d(TAG, "EPG getCount() == 0 ");
				} else {
					if (cursor.moveToFirst()) {

						do {
							int start = cursor.getInt(cursor
									.getColumnIndex("start"));
							int end = cursor.getInt(cursor
									.getColumnIndex("end"));
							String content = cursor
									.getString(cursor
											.getColumnIndex("name"));
							String desp = cursor
									.getString(cursor
											.getColumnIndex("ext_descr"));
							// Rows with no name are skipped, so the list can have fewer entries
							// than the cursor has rows.
							if (content != null) {
								HashMap<String, Object> item = new HashMap<String, Object>();
								item.put("epg_time",
										refresh_event_time(start, end));
								item.put("epg_content", content);
								if (desp != null)
									item.put("epg_description", desp);
								mArrayEPG.add(item);
								SystemClock.sleep(10);
							}
						} while (cursor.moveToNext());
					}
				}

				cursor.close();
				mUpdateUIHandler.sendEmptyMessage(MSG_EPG_UPDATED);
			}
		}
	}

	public EpgFragment() {
		mEPGQueryHandler = null;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.epg, container, false);

		mLayoutEPG = (LinearLayout) view.findViewById(R.id.layout_epg);
		mTextEPGName = (TextView) view.findViewById(R.id.text_ch_name);
		mTextEPGDate = (TextView) view.findViewById(R.id.text_date);

		mListEPG = (ListView) view.findViewById(R.id.list_epg);

		mBtnDay1 = (RadioButton) view.findViewById(R.id.button_day1);
		mBtnDay2 = (RadioButton) view.findViewById(R.id.button_day2);
		mBtnDay3 = (RadioButton) view.findViewById(R.id.button_day3);
		mBtnDay4 = (RadioButton) view.findViewById(R.id.button_day4);
		mBtnDay5 = (RadioButton) view.findViewById(R.id.button_day5);
		mBtnDay6 = (RadioButton) view.findViewById(R.id.button_day6);
		mBtnDay7 = (RadioButton) view.findViewById(R.id.button_day7);

		mRadioGroup = (RadioGroup) view.findViewById(R.id.group_date);
		mRadioGroup.setOnCheckedChangeListener(mCheckedListener);

		mListEPG = (ListView) view.findViewById(R.id.list_epg);
		mListEPG.setOnItemClickListener(mEPGClickListener);
		mArrayEPG = new ArrayList<HashMap<String, Object>>();

		mAdapterEPG = new EPGAdapter(
				getActivity(),
				mArrayEPG,
				R.layout.epg_item,
				new String[] { "epg_time", "epg_content", "epg_description" },
				new int[] { R.id.text_epg_time, R.id.text_epg_name,
						R.id.text_epg_desc });
		mListEPG.setAdapter(mAdapterEPG);

		mLayoutEPG.setVisibility(View.GONE);

		return view;
	}
	
	/**
	 * Every label is taken from epg_get_utc_time, which returns epoch seconds from the tuner, and
	 * not from the device clock. The seven buttons get the weekday names for today and the six
	 * days after it.
	 */
	public void showEpgFragment() {
		Date date = formate_event_time(((MainActivity) getActivity()).mDVBClient
				.epg_get_utc_time());
		SimpleDateFormat formate = new SimpleDateFormat("yyyy-MM-dd-EE");
		String strDate = formate.format(date);
		Log.d(TAG, "date=" + strDate);

		formate = new SimpleDateFormat("yyyy-MM-dd");
		strDate = formate.format(date);
		mTextEPGDate.setText(strDate);

		Calendar now = Calendar.getInstance();
		now.setTime(date);

		formate = new SimpleDateFormat("EE");
		strDate = formate.format(now.getTime());
		Log.d(TAG, "strDate=" + strDate);
		mBtnDay1.setText(strDate.toUpperCase());

		// Calendar is lenient by default, so a day past the end of the month carries into the next
		// month. For example, the 31st plus one becomes the 1st of the next month.
		now.set(Calendar.DAY_OF_MONTH, now.get(Calendar.DAY_OF_MONTH) + 1);
		strDate = formate.format(now.getTime());
		mBtnDay2.setText(strDate.toUpperCase());

		now.set(Calendar.DAY_OF_MONTH, now.get(Calendar.DAY_OF_MONTH) + 1);
		strDate = formate.format(now.getTime());
		mBtnDay3.setText(strDate.toUpperCase());

		now.set(Calendar.DAY_OF_MONTH, now.get(Calendar.DAY_OF_MONTH) + 1);
		strDate = formate.format(now.getTime());
		mBtnDay4.setText(strDate.toUpperCase());

		now.set(Calendar.DAY_OF_MONTH, now.get(Calendar.DAY_OF_MONTH) + 1);
		strDate = formate.format(now.getTime());
		mBtnDay5.setText(strDate.toUpperCase());

		now.set(Calendar.DAY_OF_MONTH, now.get(Calendar.DAY_OF_MONTH) + 1);
		strDate = formate.format(now.getTime());
		mBtnDay6.setText(strDate.toUpperCase());

		now.set(Calendar.DAY_OF_MONTH, now.get(Calendar.DAY_OF_MONTH) + 1);
		strDate = formate.format(now.getTime());
		mBtnDay7.setText(strDate.toUpperCase());

		// This check fires mCheckedListener, which loads today's events. It only fires if the
		// button was not already checked, which is why hideEpgFragment clears the group.
		mBtnDay1.setChecked(true);

		mTextEPGName.setText(((MainActivity) getActivity()).mDVBClient
				.getChannelName(((MainActivity) getActivity()).mDVBClient
						.getCurrentChannelIndex()));

		mLayoutEPG.setVisibility(View.VISIBLE);
		mLayoutEPG.startAnimation(AnimationUtils.loadAnimation(
				getActivity(), R.anim.left_in));
	}
	
	public void hideEpgFragment() {
		mLayoutEPG.startAnimation(AnimationUtils.loadAnimation(
				getActivity(), R.anim.left_out));
		mLayoutEPG.setVisibility(View.GONE);
		// Leaves no button checked, so the next showEpgFragment call registers a change and
		// queries again.
		mRadioGroup.clearCheck();
	}
	
	/**
	 * Builds a time window in epoch seconds and queries events on the current channel's service
	 * and transport stream that overlap that window. Example: with day 2, the window runs from
	 * midnight two days ahead to midnight three days ahead. With day 0, it runs from the current
	 * broadcast time to the next midnight. The method returns without querying when the client
	 * reports no channels.
	 */
	private void parseEPG(int day) {

		if (((MainActivity) getActivity()).mDVBClient.getChannelSize() <= 0)
			return;

		int chindex = ((MainActivity) getActivity()).mDVBClient.getCurrentChannelIndex();

		Bundle channel_info = ((MainActivity) getActivity()).mDVBClient.get_channel_info(chindex);
		int ServiceId = channel_info.getInt("ServiceId");
		int ts_id = channel_info.getInt("ts_id");

		int time1 = ((MainActivity) getActivity()).mDVBClient.epg_get_utc_time();

		Log.d(TAG, "time1=" + time1);

		Calendar now = Calendar.getInstance();

		// The 1000L literal makes the multiplication use long arithmetic. Seconds near the present
		// day times 1000 would overflow an int.
		now.setTimeInMillis(time1 * 1000L);

		// Today starts now; other days start at midnight
		if (day != 0) {
			now.set(Calendar.DAY_OF_MONTH,
					now.get(Calendar.DAY_OF_MONTH) + day);
			now.set(Calendar.HOUR_OF_DAY, 0);
			now.set(Calendar.MINUTE, 0);
			now.set(Calendar.SECOND, 0);
		}

		time1 = (int) (now.getTime().getTime() / 1000);

		// The end of the window is one calendar day after the start. For today the time is then
		// cut back to midnight, so the window ends at the start of tomorrow instead of 24 hours
		// from now.
		now.set(Calendar.DAY_OF_MONTH, now.get(Calendar.DAY_OF_MONTH) + 1);

		if (day == 0) {
			now.set(Calendar.HOUR_OF_DAY, 0);
			now.set(Calendar.MINUTE, 0);
			now.set(Calendar.SECOND, 0);
		}
		int time2 = (int) (now.getTime().getTime() / 1000);

		// The handler is created on the first query and reused for later ones, so results come
		// back through the same onQueryComplete.
		if (null == mEPGQueryHandler)
			mEPGQueryHandler = new EPGQueryHandler(getActivity()
					.getContentResolver());

		// Any event that ends at or after the window start and begins at or before the window end
		// is included. A program that spans midnight therefore appears on both days. Results are
		// sorted by start time.
		mEPGQueryHandler.startQuery(TOKEN_FULL_EPG, null,
				DVBClient.TABLE_EVENT, null, "db_srv_id=" + ServiceId
						+ " and db_ts_id=" + ts_id + " and end>=" + time1
						+ " and start<=" + time2, null, "start ASC");

	}
	
	/**
	 * Converts epoch seconds to a Date. The value is cast to long before multiplying so the
	 * product does not overflow.
	 */
	private Date formate_event_time(int time) {

		return new Date((long) time * 1000);

	}

	/**
	 * Formats a start and end in epoch seconds as hours and minutes in the device time zone, for
	 * example "20:00--21:30".
	 */
	private String refresh_event_time(int start, int end) {
		Date start_time = formate_event_time(start);
		Date end_time = formate_event_time(end);

		SimpleDateFormat formate = new SimpleDateFormat("HH:mm");
		String desc = formate.format(start_time);
		desc += "--" + formate.format(end_time);

		return desc;
	}
}
