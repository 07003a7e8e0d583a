/*
 * Declares the Java side of the tuner library. JNI binds each native method to a library symbol by
 * class, name and signature, so renaming a method, moving the class or changing a parameter type
 * fails only when the call is made, not at compile time. The class is abstract so that a subclass
 * supplies the callbacks through which the library reports scans, EPG events, time shifting and
 * languages. Calls go down through the natives and come back both as return codes and as those
 * callbacks.
 */
package com.Evtatro.tvservice;

import com.Evtatro.util.UsbDRV;

/**
 * JNI front of the tuner library. The natives drive the tuner through the UsbDRV handed to
 * open_device; the library reports back through the abstract callbacks, which tvservice
 * implements. open_device returns 100 when no tuner is attached.
 */
public abstract class PadTVJni {
	/**
	 * The UsbDRV given here is the one the other natives drive the tuner through, so this comes
	 * before any other native call.
	 */
	public native int open_device(String path, int dbHandle, UsbDRV usbDrv);
	public native int setProbe(int para);
	public native int close_device();
	public native int CreatePipe(int pid);
	public native int getCountrylist();
	public native int startPlay(int pno);
	public native int stopPlay();
	public native int startRecord(String path);
	public native int stopRecord();
	public native int setchannelUp();
	public native int setchannelDown();
	public native int setCountryIndex(int pno);
	public native int getCountryIndex();
	public native int getQuality();
	public native int getStrength();
	public native void setCurrentChannelIndex(int num);
	public native int getCurrentChannelIndex();
	public native String getChannelName(int num);
	public native int getChannelSize();
	public native int getChannelfavor(int num);
	public native int setChannelfavor(int num, int f);
	public native int setBackChannel();
	public native int getTransponderlist(int type);
	public native int getdvbInfo();
	public native int startSearchChannel();
	public native int stopSeachChannel();
	public native int addTransponder(int freq, int symrate, int lnb);
	public native int setTransponder(int index, int freq, int symrate, int lnb);
	public native int removeTransponder(int index);
	public native int setAspectRatio(int mode);
	public native int getAspectRatio();
	public native int startTimeShifting(int pno, String path);
	public native int stopTimeShifting();
	public native int playTimeshift();
	public native int pauseTimeshift();
	public native int resumeTimeshift();
	public native int fastForwardTimeshift(int speed);
	public native int fastBackwardTimeshift(int speed);
	public native int seekTimeshift(int hour, int minute);
	public native int get_utc_time();
	public native int get_quality();
	public native int getPmtPid(int sid);
	public native int getDev_no();
	public native int set_scan_mode(int value);
	public native int get_scan_mode();
	public native int scan_transponder(int startFreq, int endFreq, int qam, int symrate);
	public native int get_channel_audiolist(int index);
	public native int set_channel_audiolist(int index);
	public native int get_channel_subtitlelist(int index);
	public native int set_channel_subtitlelist(int index);
	public native int get_channel_serviceId(int index);
	public native int SetDVBMode(int mode, int channelType);
	public native int SetChannelScreenMode(int channelIndex, int channelType, int mode);
	/**
	 * Returns an object that native code builds and fills field by field. See ChannelInfo for why
	 * those field names must stay fixed.
	 */
	public native ChannelInfo genia_get_channel_info(int index);

	/**
	 * The library looks these callbacks up by name and signature. Renaming one or changing its
	 * parameters stops its events from arriving, and nothing fails at compile time.
	 */
	public abstract void UpdateScanProgress(int type, int count, String str);
	public abstract void onCountryMessage(String msg, int msgType);
	public abstract void onFoundDVBEit(int event_type, int tsid, int cid, int sid, int eid,
			int utc_base, int duratoin, String name, String text, String exp_text);
	public abstract void onFoundChannel(int type, String chName);
	public abstract void onFoundSignal(int srrength);
	public abstract void onTimeShiftingReady();
	public abstract void onUpdateTimeShiftingTime(int hour, int minute);
	public abstract void Get_Transponder_List(int type, int frequency, int param1, int param2);
	public abstract void OnLanguageCallBack(int num, int index, String lang, String lang_2);
}
