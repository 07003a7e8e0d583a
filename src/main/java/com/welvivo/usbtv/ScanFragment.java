/*
 * Drives a channel-scan settings screen: the user picks a country and a start frequency from lists
 * shown in place, then starts or stops a scan on the host activity's DVB client. A single page id,
 * mPageID, tracks which view is open: the country list, the frequency list, a running scan, or
 * none. Each hide method acts only when its own page is current, so callers can invoke them
 * without checking first. Choices are saved to a private preferences file and restored when the
 * view is created. Frequency lists are looked up per country and cached, and public methods accept
 * scan progress, channel count and completion.
 */
package com.welvivo.usbtv;

import android.app.Activity;
import android.app.Fragment;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

public class ScanFragment extends Fragment{
    private static String TAG = "ScanFragment";
    //children list
	private final int PAGE_SCAN_COUNTRIES = 3;
	private final int PAGE_SCAN_FREQS = 4;
	private final int PAGE_SCAN_START = 5;
	private final int PAGE_NULL = 255;
	//for scan
	private final String SHARE_FILE = "config";
	private final String SHARE_COUNTRY = "share_country";
	private final String SHARE_FREQ = "share_freq";
	private int mPageID = PAGE_NULL;
	/**
	 * Holds the "country_index" value whose frequency list is cached in mFreqList; -1 means
	 * nothing is cached yet.
	 */
	private int mFreqIndex = -1;
	
    private Button mBtnFreq;
    private TextView mTextCountry;
    private ImageView mImageCountry;
    private Button mBtnScan;
    private LinearLayout mLayoutCountry;
    /**
     * Cache filled by getFreqList; it keeps the previous list if no entry matches the new country.
     */
    private ArrayList<HashMap<String, Object>> mFreqList;
    private ArrayList<HashMap<String, Object>> mArrayCountry;
    private ArrayList<HashMap<String, Object>> mArrayFreq;
    private ListView mListCountry;
    private CountryAdapter mAdapterCountry;
    private ListView mListFreq;
    private FreqAdapter mAdapterFreq;
    
    private TextView mTextScanFreq;
    private TextView mTextScanState;
    private TextView mTextChNum;
    private ProgressBar mProgressBar;
    private View mView;
	
    private AdapterView.OnItemClickListener mCountryClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View itemView, int position,
				long id) {
			// Must run while mPageID is still PAGE_SCAN_COUNTRIES; it resets the page to
			// PAGE_NULL.
			hideCountryList();
			mImageCountry.setBackgroundResource((Integer) mArrayCountry.get(position).get("country_flag"));
			mTextCountry.setText(mArrayCountry.get(position).get("country_name").toString());
			((MainActivity) getActivity()).mDVBClient.setCountryIndex(position);
			mBtnFreq.setText(getFreqList().get(0).get("freq_item").toString());
			SharedPreferences prefs = getActivity().getSharedPreferences(SHARE_FILE, Activity.MODE_PRIVATE);
			SharedPreferences.Editor prefsEditor = prefs.edit();
			// A new country resets the saved frequency to index 0, matching the label just set,
			// because the old index may not exist in the new list.
			prefsEditor.putInt(SHARE_FREQ, 0);
			prefsEditor.putInt(SHARE_COUNTRY, position);
			prefsEditor.commit();
		}
    };
    
    private AdapterView.OnItemClickListener mFreqClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View itemView, int position,
				long id) {
			hideFreqList();
			mBtnFreq.setText(mArrayFreq.get(position).get("freq_item").toString());
			SharedPreferences prefs = getActivity().getSharedPreferences(SHARE_FILE, Activity.MODE_PRIVATE);
			SharedPreferences.Editor prefsEditor = prefs.edit();
			prefsEditor.putInt(SHARE_FREQ, position);
			prefsEditor.commit();
		}
    };
    
    /**
     * Shared by the country row, the frequency button and the scan button, which are told apart by
     * view id.
     */
    private View.OnClickListener mClickListener = new View.OnClickListener() {  
		@Override
		public void onClick(View v) {
			if (mLayoutCountry != null && v.getId() == mLayoutCountry.getId()) {
				// An open frequency list is closed first, so only one list is visible at a time.
				if (mPageID == PAGE_SCAN_FREQS) {
					hideFreqList();
				}
				initCountryList(mView);
			} else if (mBtnFreq != null && v.getId() == mBtnFreq.getId()) {
				if (mPageID == PAGE_SCAN_COUNTRIES) {
					hideCountryList();
				}
				initFreqList(mView);
			} else if (mBtnScan != null && v.getId() == mBtnScan.getId()) {
				if (mPageID == PAGE_SCAN_COUNTRIES || mPageID == PAGE_SCAN_FREQS) {
					hideCountryList();
					hideFreqList();
				}
				// The scan button toggles: with no scan running it starts one, otherwise it stops
				// the current one.
				if (mPageID != PAGE_SCAN_START) {
					initStartFreq(mView);
					((MainActivity) getActivity()).stopPlay();
					//start scan
					SharedPreferences prefs = getActivity().getSharedPreferences(SHARE_FILE, Activity.MODE_PRIVATE);
					// The range runs from the saved frequency to the last entry of the country's
					// list. For example, saved index 2 in a 10-entry list scans from entry 2 to
					// entry 9. Both trailing arguments are passed as zero.
					int freqIndex = prefs.getInt(SHARE_FREQ, 0);
					ArrayList<HashMap<String, Object>> freqList = getFreqList();
					int startFreq = (Integer) freqList.get(freqIndex).get("freq_item");
					int size = freqList.size();
					int endFreq = (Integer) freqList.get(size - 1).get("freq_item");
					((MainActivity) getActivity()).mDVBClient.scan_transponder(startFreq, endFreq, 0, 0);
				} else {
					// hideStartFreq already resets mPageID when a scan page is current, and the
					// assignment below also covers the other case.
					hideStartFreq();
					((MainActivity) getActivity()).mDVBClient.stopSeachChannel();
					mPageID = PAGE_NULL;
				}
			}
		}
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent, so layout params are set by hand to fill the container.
        mView = inflater.inflate(R.layout.setting_scan, null);
        mView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        mLayoutCountry = (LinearLayout) mView.findViewById(R.id.layout_country);
        mLayoutCountry.setOnClickListener(mClickListener);
        mImageCountry = (ImageView) mView.findViewById(R.id.image_flag);
		mTextCountry = (TextView) mView.findViewById(R.id.text_country_name);

        mBtnFreq = (Button) mView.findViewById(R.id.button_freq);
        mBtnFreq.setOnClickListener(mClickListener);
        
        mBtnScan = (Button) mView.findViewById(R.id.button_scan);
        mBtnScan.setOnClickListener(mClickListener);
        mBtnScan.setText(R.string.scan_start);
        
        // Restores the saved country and frequency, defaulting to index 0 for each. The country
        // goes to the client before getFreqList runs, because that method depends on it.
        SharedPreferences prefs = getActivity().getSharedPreferences(SHARE_FILE, Activity.MODE_PRIVATE);
        int countryIndex = prefs.getInt(SHARE_COUNTRY, 0);
        ((MainActivity) getActivity()).mDVBClient.setCountryIndex(countryIndex);
        int freqIndex = prefs.getInt(SHARE_FREQ, 0);
        HashMap<String, Object> countryItem = ((MainActivity) getActivity()).mAssetsUtil.getCountryList().get(countryIndex);
        mImageCountry.setBackgroundResource((Integer) countryItem.get("country_flag"));
        mTextCountry.setText(countryItem.get("country_name").toString());
        HashMap<String, Object> freqItem = getFreqList().get(freqIndex);
        mBtnFreq.setText(freqItem.get("freq_item").toString());
        
        return mView;
    }
    
    @Override
    public void onDestroyView() {
    	Log.d(TAG, "onDestroyView");
    	// A running scan is stopped when the view is torn down, so the client does not keep
    	// searching.
    	if (mPageID == PAGE_SCAN_START) {
    		hideStartFreq();
			((MainActivity) getActivity()).mDVBClient.stopSeachChannel();
    	}
        super.onDestroyView();
    }

    /**
     * Replaces the country row with the list, highlights the saved country and sends that index to
     * the client again.
     */
    private void initCountryList(View view) {
    	mPageID = PAGE_SCAN_COUNTRIES;
    	mListCountry = (ListView) view.findViewById(R.id.list_country);
    	mLayoutCountry.setVisibility(View.INVISIBLE);
    	mListCountry.setVisibility(View.VISIBLE);
    	mListCountry.setOnItemClickListener(mCountryClickListener);
    	
		String[] from = { "country_flag", "country_name" };
        int[] to = { R.id.image_country, R.id.text_country };
        mArrayCountry = ((MainActivity) getActivity()).mAssetsUtil.getCountryList();
        mAdapterCountry = new CountryAdapter(getActivity(), mArrayCountry, R.layout.country_item, from, to);
        mListCountry.setAdapter(mAdapterCountry);
        
        //init selected item
        SharedPreferences prefs = getActivity().getSharedPreferences(SHARE_FILE, Activity.MODE_PRIVATE);
        int countryIndex = prefs.getInt(SHARE_COUNTRY, 0);
        ((MainActivity) getActivity()).mDVBClient.setCountryIndex(countryIndex);
        mAdapterCountry.setSelected(countryIndex);
        mAdapterCountry.notifyDataSetChanged();
    }
    
    /**
     * Does nothing unless the country list is the current page; otherwise it clears the page and
     * swaps the row back in.
     */
    public void hideCountryList() {
    	if (mPageID != PAGE_SCAN_COUNTRIES) {
    		return;
    	} else {
    		mPageID = PAGE_NULL;
    	}
    	mListCountry.setVisibility(View.GONE);
    	mLayoutCountry.setVisibility(View.VISIBLE);
    }
    
    /**
     * Works like initCountryList: the frequency list replaces the button, and the saved index is
     * highlighted.
     */
    private void initFreqList(View view) {
    	mPageID = PAGE_SCAN_FREQS;
    	mListFreq = (ListView) view.findViewById(R.id.list_freq);
    	mListFreq.setVisibility(View.VISIBLE);
    	mBtnFreq.setVisibility(View.INVISIBLE);
    	mListFreq.setOnItemClickListener(mFreqClickListener);
    	
        String[] from = { "freq_item" };
        int[] to = { R.id.text_freq };
        mArrayFreq = getFreqList();
        mAdapterFreq = new FreqAdapter(getActivity(), mArrayFreq, R.layout.freq_item, from, to);
        mListFreq.setAdapter(mAdapterFreq);
        
        //init selected item
        SharedPreferences prefs = getActivity().getSharedPreferences(SHARE_FILE, Activity.MODE_PRIVATE);
        int freqIndex = prefs.getInt(SHARE_FREQ, 0);
        mAdapterFreq.setSelected(freqIndex);
        mAdapterFreq.notifyDataSetChanged();
    }
    
    public void hideFreqList() {
    	if (mPageID != PAGE_SCAN_FREQS) {
    		return;
    	} else {
    		mPageID = PAGE_NULL;
    	}
    	mListFreq.setVisibility(View.GONE);
    	mBtnFreq.setVisibility(View.VISIBLE);
    }
    
    /**
     * Enters the scanning page. It resets and shows the progress widgets and closes any list that
     * was created. It then disables the country and frequency controls so the range cannot change
     * during a scan.
     */
    private void initStartFreq(View view) {
    	mPageID = PAGE_SCAN_START;
    	mBtnScan.setText(R.string.scan_stop);
    	mTextChNum = (TextView) view.findViewById(R.id.text_scan_number);
    	mTextChNum.setText("");
    	mTextScanState = (TextView) view.findViewById(R.id.text_scan_state);
    	mTextScanState.setText(R.string.scan_state_start);
    	mTextScanFreq = (TextView) view.findViewById(R.id.text_scan_freq);
    	mTextScanFreq.setText("");
    	mProgressBar = (ProgressBar) view.findViewById(R.id.progress_scan);
    	mProgressBar.setMax(100);
    	mProgressBar.setProgress(0);
    	mTextChNum.setVisibility(View.VISIBLE);
    	mTextScanState.setVisibility(View.VISIBLE);
    	mTextScanFreq.setVisibility(View.VISIBLE);
    	mProgressBar.setVisibility(View.VISIBLE);
    	if (mListCountry != null) {
    		mListCountry.setVisibility(View.GONE);
    		mLayoutCountry.setVisibility(View.VISIBLE);
    	}
    	if (mListFreq != null) {
    		mListFreq.setVisibility(View.GONE);
    		mBtnFreq.setVisibility(View.VISIBLE);
    	}
    	mLayoutCountry.setClickable(false);
    	mBtnFreq.setClickable(false);
    }
    
    /**
     * Undoes initStartFreq only when the scan page is current, and re-enables the country and
     * frequency controls.
     */
    public void hideStartFreq() {
    	if (mPageID != PAGE_SCAN_START) {
    		return;
    	} else {
    		mPageID = PAGE_NULL;
    	}
    	mTextChNum.setVisibility(View.INVISIBLE);
    	mTextScanState.setVisibility(View.INVISIBLE);
    	mTextScanFreq.setVisibility(View.INVISIBLE);
    	mProgressBar.setVisibility(View.INVISIBLE);
    	mBtnScan.setText(R.string.scan_start);
    	mLayoutCountry.setClickable(true);
    	mBtnFreq.setClickable(true);
    }
    
    public boolean isStartScan() {
    	if (mPageID == PAGE_SCAN_START) {
    		return true;
    	}
    	return false;
    }
    
    public void UpdateScanProgress(int progress, String num) {
    	// Values above 100 are dropped. Nothing happens until initStartFreq has looked up the
    	// progress bar. num is shown as the current frequency text.
    	if (mProgressBar == null || progress > 100) {
    		return;
    	}
	    mProgressBar.setProgress(progress);
	    if (mTextScanFreq != null) {
	    	mTextScanFreq.setText(num);
	    }
    }
    
    public void UpdateScanChannelNum(int num) {
    	// Fills the scan_channel format string with the count; mTextChNum is set only by
    	// initStartFreq.
    	String strNum = String.format(getResources().getString(R.string.scan_channel), num);
    	mTextChNum.setText(strNum);
    }
    
    public void ScanFinished() {
    	// Unlike hideStartFreq, this leaves the channel count, state and progress visible, shows
    	// the finished state, and resets the page without checking it.
    	mTextScanFreq.setVisibility(View.INVISIBLE);
		mTextScanState.setText(R.string.scan_state_finish);
		mBtnScan.setText(R.string.scan_start);
		((MainActivity) getActivity()).mDVBClient.stopSeachChannel();
		mLayoutCountry.setClickable(true);
		mBtnFreq.setClickable(true);
		mPageID = PAGE_NULL;
    }
    
    //cache memory
    private ArrayList<HashMap<String, Object>> getFreqList() {
    	// Maps the client's country index to that country's "country_index" value. For example,
    	// country 3 with country_index 7 reuses the cache when mFreqIndex is 7; otherwise the
    	// asset frequency list is searched for freq_index 7.
    	int countryIndex = ((MainActivity) getActivity()).mDVBClient.getCountryIndex();
    	int index = (Integer)((MainActivity) getActivity()).mAssetsUtil.getCountryList().get(countryIndex).get("country_index");
    	Log.d(TAG, "countryIndex=" + countryIndex + ",index=" + index + ",mFreqIndex=" + mFreqIndex);
    	if (index == mFreqIndex) {
    		return mFreqList;
    	}
    	ArrayList<HashMap<String, Object>> arrayList = ((MainActivity) getActivity()).mAssetsUtil.getFreqList();
    	// The loop never breaks, so the last matching entry wins. If none matches, both the cache
    	// and mFreqIndex keep their old values.
    	for (HashMap<String, Object> item: arrayList) {
    		int freqIndex = (Integer) item.get("freq_index");
    		if (index == freqIndex) {
    			mFreqIndex = index;
    			mFreqList = (ArrayList<HashMap<String, Object>>) item.get("freq_list");
    		}
    	}
    	return mFreqList;
    }
}
