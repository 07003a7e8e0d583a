/*
 * Carries one service notification across process boundaries as a Parcelable: type holds one of
 * the EVENT_ codes, and msg, value, service_id and event_id form its payload. writeToParcel and
 * readFromParcel must keep the same field order, since the parcel stores no field names.
 */
package com.Evtatro.tvservice;

import android.os.Parcel;
import android.os.Parcelable;

public class DVBEvent implements Parcelable {
	// constant
	public static final int
		// Event from main tuner
		EVENT_NO_SERVICE = 0,
		EVENT_NO_SIGNAL = 1,
		EVENT_SUBSCRIBE = 2, 
		EVENT_RECORD = 3, 
		EVENT_LOCKED_SERVICE = 4,

		EVENT_SCAN_PROGRESS = 5,
		EVENT_SCAN_SERVICE = 6,
		EVENT_SCAN_OK = 7,
		EVENT_SCAN_ERROR = 8,
		EVENT_SCAN_SIGNAL_INFO = 9,

		EVENT_SIGNAL_OK = 10,
		EVENT_NEW_EIT = 11,

		// time shift
		EVENT_TSHIFT_UPDATE_TIME = 20,
		EVENT_TSHIFT_STATUS_CHANGED = 21,
		EVENT_TSHIFT_READY = 22,
		EVENT_TSHIFT_ERROR = 23,
		
		// pvr record 
		EVENT_RECORDING_NOTIFY = 30,
		EVENT_RECORDING_START = 31,
		EVENT_RECORDING_END = 32,
		EVENT_RECORDING_ERROR = 33,
		EVENT_IS_RECORDING = 34,

		EVENT_AVDATA_MISSING = 60, 
		EVENT_AVDATA_RESUME = 61, 
		
		//PVR PLayBack
		EVENT_PVRPLAY_UPDATE_TIME = 50,
		EVENT_PVRPLAY_STATUS_CHANGED = 51,
		EVENT_PVRPLAY_READY = 52,
		EVENT_PVRPLAY_ERROR = 53,
		
		//subscribe play
		EVENT_SUBSCRIBEPLAY_NOTIFY = 70,
		EVENT_SUBSCRIBEPLAY_START = 71,
		EVENT_SUBSCRIBEPLAY_END = 72,
		EVENT_SUBSCRIBEPLAY_ERROR = 73,
		//teletext update
		EVENT_TELETEXT_UPDATE = 74,
		EVENT_TELETEXT_ERRORPAGE = 75,//teletext error page
		
		EVENT_BLOCKED = 76,
		EVENT_UNBLOCKED = 77,
		EVENT_ERROR = 40
	;
	
	public static final int
		EVENT_VALUE_REC_ERR_CANNOT_OPEN_FILE = 0x14000007,
		EVENT_VALUE_REC_ERR_CANNOT_WRITE_FILE = 0x14000008
	;
	
	
	
	// attributes
	public int type;
	public String msg;
	public int value;
	public int service_id;
	public int event_id;

	public DVBEvent() {
	}

	public DVBEvent(Parcel source) {
		readFromParcel(source);
	}

	/**
	 * Fields are read back in write order: type, msg, value, service_id, event_id. A parcel
	 * written in any other order would shift every value.
	 */
	public void readFromParcel(Parcel source) {

		type = source.readInt();
		msg = source.readString();
		value = source.readInt();
		service_id = source.readInt();
		event_id = source.readInt();
	}

	public void writeToParcel(Parcel dest, int flag) {
		dest.writeInt(type);
		dest.writeString(msg);
		dest.writeInt(value);
		dest.writeInt(service_id);
		dest.writeInt(event_id);
	}

	/**
	 * 0 because the object holds no file descriptors.
	 */
	public int describeContents() {
		return 0;
	}

	/**
	 * Used by the framework to rebuild events through the Parcel constructor, and returned by
	 * getCreator.
	 */
	public static final Parcelable.Creator<DVBEvent> CREATOR = new Parcelable.Creator<DVBEvent>() {
		public DVBEvent createFromParcel(Parcel source) {
			return new DVBEvent(source);
		}

		public DVBEvent[] newArray(int size) {
			return new DVBEvent[size];
		}
	};

	public static Parcelable.Creator<DVBEvent> getCreator() {
		return CREATOR;
	}
}
