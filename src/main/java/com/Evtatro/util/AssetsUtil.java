/*
 * Copies a bundled asset file out to a directory and parses that same asset into a country list
 * and per-section frequency lists. It also builds a settings list from paired resource arrays and
 * a fixed table of 36 integers. The constructor creates all four lists, and each init method fills
 * its own list, so a list stays empty until its init method has run. initAssetsResource and
 * initCountryList each open the asset themselves, so they can run in either order. Every list
 * entry is a HashMap keyed by fixed strings that callers must read with the same keys.
 */
package com.Evtatro.util;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.TypedArray;
import android.util.Log;

import com.welvivo.usbtv.R;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;

public class AssetsUtil {
	private static final String TAG = "AssetsUtil";
	private Context mContext;
	/**
	 * The constructor always replaces this default with its dir argument.
	 */
	private String strDir = "/storage/sdcard0";
	/**
	 * Used both as the asset name to read and as the name of the copy written into strDir.
	 */
	private final String strFileName = "Genia_country_list";
	
	/**
	 * Holds maps with keys country_name (String), country_index (Integer) and country_flag
	 * (resource id).
	 */
	private ArrayList<HashMap<String, Object>> mCountryList;
	/**
	 * One map per [DVBn] section, with freq_index (Integer) and freq_list, a list of maps each
	 * holding freq_item (Integer).
	 */
	private ArrayList<HashMap<String, Object>> mFreqList;
	/**
	 * Holds maps with keys setting_icon (resource id) and setting_name (String).
	 */
	private ArrayList<HashMap<String, Object>> mSettingList;
	/**
	 * Filled by initPGList with 36 values of 1 or -1.
	 */
	private ArrayList<Integer> mPGList;
	
	public AssetsUtil(Context context, String dir) {
		this.mContext = context;
		this.strDir = dir;	
		mCountryList = new ArrayList<HashMap<String,Object>>();		
		mFreqList = new ArrayList<HashMap<String,Object>>();
		mSettingList = new ArrayList<HashMap<String,Object>>();
		mPGList = new ArrayList<Integer>();
	}
	
	/**
	 * Streams the asset into strDir/strFileName in 1 KB chunks and replaces any file already
	 * there. Errors are only logged, so the caller cannot tell whether the copy happened. If the
	 * directory does not exist, the FileOutputStream throws and nothing is written.
	 */
	public void initAssetsResource() {
		AssetManager assetManager = mContext.getAssets();
		File file = new File(strDir, strFileName);
		try (BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(file), 128 * 1024);
				BufferedInputStream bis = new BufferedInputStream(assetManager.open(strFileName, AssetManager.ACCESS_STREAMING), 128 * 1024)) {
			byte buffer[] = new byte[1024];
			int readLen = 0;
			while ((readLen = bis.read(buffer)) != -1) {
				bos.write(buffer, 0, readLen);
			}
		} catch (Exception e) {
			Log.e(TAG, "Error! Install failed.");
			Log.e(TAG, e.getMessage());
		}
	}
	
	/*
	 * [Country]
     *
     * Australia;6	: the name is compared with "country_name_array" to get the flag at the same position,
     * 				  the number is kept as the country index
     *
     * [DVB65]	  : starts a frequency section, the number in the header is its index
     * 480000;..;.. : the first field of a line with at least three fields is added as a frequency item
     */
	public void initCountryList() {
		// Clearing both lists lets a repeated call replace earlier results instead of appending to
		// them.
		if (mCountryList.size() > 0) {
			mCountryList.clear();
		}
		
		if (mFreqList.size() > 0) {
			mFreqList.clear();
		}
		
		// Names and flags are paired by position: the name at index i gets the drawable id at
		// index i. getResourceId yields 0 for an entry that is not a resource.
		String[] country_array = mContext.getResources().getStringArray(R.array.country_name_array);
		TypedArray flag_array = mContext.getResources().obtainTypedArray(R.array.country_id_array);
		int[] id_array = new int[flag_array.length()];
		
		for (int i=0; i<flag_array.length();++i) {
			id_array[i] = flag_array.getResourceId(i, 0);
		}
		// need to recycle
		flag_array.recycle();
		boolean bCountry = false;
        boolean bDVB = false;
        ArrayList<HashMap<String, Object>> list = null;
		AssetManager assetManager = mContext.getAssets();
		try (InputStream is = assetManager.open(strFileName, AssetManager.ACCESS_STREAMING);
				BufferedReader reader = new BufferedReader(new InputStreamReader(is))) {
			String line = null;			
			while ((line = reader.readLine()) != null) {
				// Lines starting with '#' or a space, and empty lines, are skipped before any
				// section logic sees them.
				if (!line.startsWith("#") && !line.equals("") && !line.startsWith(" ")) {
					// The header must match exactly, so trailing spaces would make it an ordinary
					// data line.
					if (line.equals("[Country]")) {
						bCountry = true;            
						continue;
					}
					
					// For "[DVB65]", substring(4, length-1) gives "65". A non-numeric key throws,
					// which ends parsing through the catch, and the entries read so far are kept.
					if (line.startsWith("[DVB")) {
						bCountry = false;
						bDVB = true;
						
						// The new list is registered in mFreqList before it is filled, so the data
						// lines that follow are added to this section through list.
						list = new ArrayList<HashMap<String, Object>>();
						HashMap<String, Object> map= new HashMap<String, Object>();
						String key = line.substring(4, line.length() - 1);
						Log.d(TAG, "freqList>>>" + Integer.valueOf(key));
						map.put("freq_index", Integer.valueOf(key));
						map.put("freq_list", list);
						mFreqList.add(map);
						continue;
					}

					// For "Australia;6" with "Australia" at position i of country_array, the entry
					// gets country_index 6 and flag id_array[i]. Names that are not in the array
					// are dropped without a log.
					if (bCountry) {
						for (int i=0; i<country_array.length; ++i) {
							String country = country_array[i];
							String[] strs = line.split(";");
							if (strs.length >= 2 && country.equals(strs[0])) {
								HashMap<String, Object> map = new HashMap<String, Object>();
								map.put("country_name", strs[0]);
								map.put("country_index", Integer.valueOf(strs[1]));
								map.put("country_flag", id_array[i]);
								mCountryList.add(map);
								Log.d(TAG, "countries>>" + Integer.valueOf(strs[1]));
								break;
							}
						}
						// A [Country] header after a DVB section leaves bDVB true, so this
						// continue keeps country lines out of the frequency branch.
						continue;
					}
                    if (bDVB) {
                        String[] strs = line.split(";");
                        // For "480000;8;0", freq_item is 480000. Lines with fewer than three
                        // fields are ignored.
                        if (strs.length >= 3) {
                            if (list != null) {
                                HashMap<String, Object> map = new HashMap<String, Object>();
                                map.put("freq_item", Integer.valueOf(strs[0]));
                                list.add(map);
                            }
                        }
                    }
				}
			}			
		} catch (Exception e) {
			// Any parse or IO error stops reading. Lists keep whatever was added before the error.
			Log.e(TAG, e.getMessage());
		}
	}
	
	/**
	 * An iTvSystem of 1 picks the _atsc arrays, and any other value picks the default pair. The id
	 * array needs at least as many entries as the name array, or the fill loop below goes out of
	 * bounds.
	 */
	public void initSettingList(int iTvSystem) {
		String[] setting_array;
		TypedArray flag_array;
		if (iTvSystem == 1) {
			setting_array = mContext.getResources().getStringArray(R.array.setting_name_array_atsc);
			flag_array = mContext.getResources().obtainTypedArray(R.array.setting_id_array_atsc);
		}
		else {
			setting_array = mContext.getResources().getStringArray(R.array.setting_name_array);
			flag_array = mContext.getResources().obtainTypedArray(R.array.setting_id_array);
		}
		int[] id_array = new int[flag_array.length()];
		for (int i = 0; i < flag_array.length(); ++i) {
			id_array[i] = flag_array.getResourceId(i, 0);
		}
		
		// need to recycle
		flag_array.recycle();
		
		// Cleared so that switching TV systems replaces the list rather than mixing both sets.
		mSettingList.clear();
		for (int i = 0; i < setting_array.length; ++i) {
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("setting_icon", id_array[i]);
			map.put("setting_name", setting_array[i]);
			mSettingList.add(map);
		}
	}
	
	/**
	 * The outer index i appends element i of array0 through array5 in turn, so entries 6*i to
	 * 6*i+5 form column i. For example, index 7 is array1[1] = 1. Each call appends 36 more
	 * entries.
	 */
	public void initPGList() {
		int[] array0 = {1, 1, 1, 1, 1, 1};
		int[] array1 = {-1, 1, -1, -1, -1, -1};
		int[] array2 = {-1, -1, -1, 1, 1, 1};
		int[] array3 = {-1, -1, -1, 1, 1, 1};
		int[] array4 = {-1, -1, -1, 1, 1, 1};
		int[] array5 = {-1, -1, -1, 1, 1, -1};

		for (int i=0; i<6; ++i) {
			mPGList.add(array0[i]);
			mPGList.add(array1[i]);
			mPGList.add(array2[i]);
			mPGList.add(array3[i]);
			mPGList.add(array4[i]);
			mPGList.add(array5[i]);
		}
	}
	
	/**
	 * Returns the field itself, not a copy, so callers see later re-parses and their own edits are
	 * shared.
	 */
	public ArrayList<HashMap<String, Object>> getCountryList() {
		if (mCountryList == null) {
			mCountryList = new ArrayList<HashMap<String, Object>>();
		}
		
		return mCountryList;
	}
	
	public ArrayList<HashMap<String, Object>> getFreqList() {
		if (mFreqList == null) {
			mFreqList = new ArrayList<HashMap<String, Object>>();
		}
		
		return mFreqList;
	}
	
	public ArrayList<HashMap<String, Object>> getSettingList() {
		if (mSettingList == null) {
			mSettingList = new ArrayList<HashMap<String,Object>>();
		}
		
		return mSettingList;
	}
	
	public ArrayList<Integer> getPGList() {
		if (mPGList == null) {
			mPGList = new ArrayList<Integer>();
		}
		
		return mPGList;
	}
}
