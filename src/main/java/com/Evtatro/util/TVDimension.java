/*
 * Loads one row of dimension_table through the content provider into two 16-slot arrays indexed by
 * rating value: abbreviations and lock flags. select is the only reader; selectByName and
 * isBlocked choose the row by name or by index_j. getLockStatus and setLockStatus map
 * abbreviations to slots, and setLockStatus writes the changed slots back by db_id. isBlocked
 * reads fresh rows on every call, so its answer does not depend on the instance it is called on.
 */
package com.Evtatro.util;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;

/**
 * One rating dimension of dimension_table (ATSC parental block): its values' abbreviations and
 * lock flags, where 1 is locked, 0 open and -1 a value that cannot be locked.
 */
public class TVDimension {
	private static final Uri TABLE_DIMENSION = Uri
			.parse("content://com.Evtatro.tvservice.DVBDataProvider/dimension_table");
	/**
	 * Matches the abbrev0..abbrev15 and lock0..lock15 column pairs that select reads, so the table
	 * is expected to have all sixteen pairs.
	 */
	private static final int MAX_VALUES = 16;

	/**
	 * Set only by select and kept so that setLockStatus can reach the content resolver later.
	 */
	private Context mContext;
	private int mDbId;
	private String[] mAbbrevs = new String[MAX_VALUES];
	private int[] mLocks = new int[MAX_VALUES];

	/**
	 * A rating as the event carries it: region, dimension (the index_j of dimension_table) and
	 * value (the index of the abbreviation in that dimension).
	 */
	public class VChipRating {
		private int region;
		private int dimension;
		private int value;

		public VChipRating(int region, int dimension, int value) {
			this.region = region;
			this.dimension = dimension;
			this.value = value;
		}
	}

	/**
	 * Reads the dimension of the given region and name, or null when there is none.
	 */
	public static TVDimension selectByName(Context context, int region, String name) {
		return select(context, "rating_region=? and name=?",
				new String[] { String.valueOf(region), name });
	}

	/**
	 * Only the first matching row is used. A null cursor or an empty result gives null, and the
	 * cursor is closed in both the found and not-found cases.
	 */
	private static TVDimension select(Context context, String selection, String[] args) {
		Cursor cur = context.getContentResolver().query(TABLE_DIMENSION, null, selection,
				args, null);
		if (cur == null) {
			return null;
		}
		TVDimension dm = null;
		if (cur.moveToFirst()) {
			dm = new TVDimension();
			dm.mContext = context;
			dm.mDbId = cur.getInt(cur.getColumnIndex("db_id"));
			for (int i = 0; i < MAX_VALUES; i++) {
				dm.mAbbrevs[i] = cur.getString(cur.getColumnIndex("abbrev" + i));
				dm.mLocks[i] = cur.getInt(cur.getColumnIndex("lock" + i));
			}
		}
		cur.close();
		return dm;
	}

	/**
	 * Returns the first slot whose abbreviation equals the argument, or -1. The argument must not
	 * be null; empty slots hold null and never match.
	 */
	private int indexOf(String abbrev) {
		for (int i = 0; i < MAX_VALUES; i++) {
			if (abbrev.equals(mAbbrevs[i])) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * The lock flag of each abbreviation, -1 where this dimension has no such value.
	 */
	public int[] getLockStatus(String[] abbrevs) {
		int[] status = new int[abbrevs.length];
		for (int i = 0; i < abbrevs.length; i++) {
			int k = indexOf(abbrevs[i]);
			// For example, if TV-Y and TV-G sit in slots locked 1 and 0, asking for {TV-G, TV-MA}
			// gives {0, -1}.
			status[i] = (k < 0) ? -1 : mLocks[k];
		}
		return status;
	}

	/**
	 * Sets the lock flag of each abbreviation this dimension has and writes them back.
	 */
	public void setLockStatus(String[] abbrevs, int[] locks) {
		ContentValues values = new ContentValues();
		for (int i = 0; i < abbrevs.length; i++) {
			int k = indexOf(abbrevs[i]);
			// Unknown abbreviations are skipped, so only matching slots change, both in memory and
			// in the row. locks is indexed in step with abbrevs and must be at least as long.
			if (k >= 0) {
				mLocks[k] = locks[i];
				values.put("lock" + k, locks[i]);
			}
		}
		mContext.getContentResolver().update(TABLE_DIMENSION, values, "db_id=?",
				new String[] { String.valueOf(mDbId) });
	}

	/**
	 * A rating is blocked while parental control is on and its value is locked, either in its
	 * own dimension or, by its abbreviation, in the region's "All" dimension.
	 */
	public boolean isBlocked(Context context, VChipRating rating) {
		SharedPreferences p = context.getSharedPreferences("config", Context.MODE_PRIVATE);
		// The preference is checked first, so with parental control off no database query is made
		// at all.
		if (rating == null || !p.getBoolean("parent_control", false)) {
			return false;
		}
		TVDimension dm = select(context, "rating_region=? and index_j=?", new String[] {
				String.valueOf(rating.region), String.valueOf(rating.dimension) });
		// A missing dimension or an out-of-range value counts as not blocked, so the arrays are
		// never indexed past their 16 slots.
		if (dm == null || rating.value < 0 || rating.value >= MAX_VALUES) {
			return false;
		}
		if (dm.mLocks[rating.value] == 1) {
			return true;
		}
		// The All dimension is matched by abbreviation rather than by slot number, so a value
		// locked there blocks it here even when the slot positions differ.
		TVDimension all = selectByName(context, rating.region, "All");
		String abbrev = dm.mAbbrevs[rating.value];
		return all != null && abbrev != null && all.getLockStatus(new String[] { abbrev })[0] == 1;
	}
}
