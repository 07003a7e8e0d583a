/*
 * Runs an Android bound service that gives clients a DVB TV player through an Itvservice binder,
 * and most binder calls go straight to a PadTVJni instance built in onCreate. The player's
 * callbacks are packed into DVBEvent objects (a type code, an int value and a text msg), and
 * sendEvent delivers them to every ItvserviceCallback registered through the binder. EIT events
 * reported by the player are written to the evt_table content provider, and events whose ids are
 * already stored are skipped. onCreate opens the DVBDataProvider database and onDestroy closes it.
 * open_device depends on that database being open, because it hands the database's native handle
 * to the player. syncTable copies evt_table rows into the filedb schema when a client asks for it.
 */
package com.Evtatro.tvservice;

import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.util.Log;

import com.Evtatro.util.UsbDRV;

public class tvservice extends Service {
	private String TAG = "DVBService";
	public Context mcontext;

	/**
	 * Created once in onCreate. The binder methods dereference it without a null check, which
	 * works because Android runs onCreate before onBind.
	 */
	private PadTVJni player = null;
	/**
	 * Static, and replaced by a new UsbDRV on each open_device call.
	 */
	private static UsbDRV mUsbdrv;
	/**
	 * Read only by syncTable, which matches a table name against its path "/evt_table" and uses
	 * its last segment "evt_table".
	 */
	public final static Uri TABLE_EVENT = Uri
			.parse("content://com.amlogic.dvb.DVBDataProvider/evt_table");
	
	/**
	 * Values for DVBEvent.type. The callbacks below also send the literal codes 5, 6, 16 and 17.
	 */
	public static final int MSG_SCAN_PROGRESS = 2;
	public static final int MSG_FOUND_CHANNEL = 3;
	public static final int MSG_FOUND_SIGNAL = 4;
	public final int AOT_CI_READY = 0x1;
	public final int AOT_APPLICATION_INFO_ENQ = 0x9f8020;
	public final int AOT_APPLICATION_INFO = 0x9f8021;
	public final int AOT_MENU_LAST = 0x9f8809;
	public final int AOT_CA_INFO = 0x9f8031;
    
    /**
     * Holds the remote clients registered through the binder. RemoteCallbackList drops a client
     * once its process dies.
     */
    final RemoteCallbackList<ItvserviceCallback> mCallbacks = new RemoteCallbackList<ItvserviceCallback>();

	@Override
	public void onCreate() {
		super.onCreate();
		mcontext = this;
		if(player==null)
		player = new PadTVJni() {
			// msg joins str and count with ';', and value carries type. For example, str
			// "Scanning" with count 12 gives msg "Scanning;12".
			public void UpdateScanProgress(int type, int count, String str) {
				Log.d(TAG,"updateprogress"+str);
				DVBEvent evt = new DVBEvent();
				evt.type = MSG_SCAN_PROGRESS;
				evt.value = type;
				evt.msg = str + ";" + count;
				sendEvent(evt);
			}

			public void onCountryMessage(String msg,int msgType){
			}			
			public void onFoundDVBEit(int event_type, int tsid, int cid,
					int sid, int eid, int utc_base, int duratoin, String name,
					String text, String exp_text) {
				// The sort order "start limit 1" becomes the query's ORDER BY clause with a LIMIT,
				// so the query returns at most one row.
				Uri uri = Uri
						.parse("content://com.Evtatro.tvservice.DVBDataProvider/evt_table");
				// skip events that are already stored
				Cursor c = mcontext.getContentResolver().query(uri, null,
						"db_ts_id=" + tsid + " and network_id=" + cid
								+ " and db_srv_id=" + sid + " and event_id="
								+ eid, null, "start limit 1");
				// A null cursor counts as "not stored", so the insert below still runs.
				if (c != null) {
					if (c.getCount() > 0) {
						c.close();
						return;
					}
					c.close();
				}
				// Type 0x0a stores text and exp_text as descr and ext_descr. Type 0x0c stores text
				// as rrt_ratings. Any other event type is dropped without being written.
				if (event_type == 0x0a) {
					ContentValues cts = new ContentValues();
					cts.put("db_ts_id", tsid);
					cts.put("network_id", cid);
					cts.put("db_srv_id", sid);
					cts.put("event_id", eid);
					cts.put("name", name);
					cts.put("start", utc_base);
					// The duration argument is written unchanged into the "end" column.
					cts.put("end", duratoin);
					cts.put("descr", text);
					cts.put("ext_descr", exp_text);
					mcontext.getContentResolver().insert(uri, cts);
				} else if (event_type == 0x0c) {
					ContentValues cts = new ContentValues();
					cts.put("db_ts_id", tsid);
					cts.put("network_id", cid);
					cts.put("db_srv_id", sid);
					cts.put("event_id", eid);
					cts.put("name", name);
					cts.put("start", utc_base);
					cts.put("end", duratoin);
					cts.put("rrt_ratings", text);
					mcontext.getContentResolver().insert(uri, cts);
				}
			}

			public void onFoundChannel(int type, String chName) {
				Log.d(TAG,"onFoundChannel"+chName);
				DVBEvent evt = new DVBEvent();
				// value carries the player's type argument and msg carries the channel name.
				evt.type = MSG_FOUND_CHANNEL;
				evt.value = type;
				evt.msg = chName;
				sendEvent(evt);
			}
			public void onFoundSignal(int srrength) {
				Log.d(TAG,"onFoundSignal "+srrength);
				DVBEvent evt = new DVBEvent();
				evt.type = MSG_FOUND_SIGNAL;
				// Only value is set, so msg stays at whatever DVBEvent gives it by default.
				evt.value = srrength;
				sendEvent(evt);
			}
			
	        public void onTimeShiftingReady() {
	        	Log.d(TAG,"onTimeShiftingReady");
	        	DVBEvent evt = new DVBEvent();
				// Code 6 sends no value or msg.
				evt.type = 6;
				sendEvent(evt);
	        }
	        public void onUpdateTimeShiftingTime(int hour, int minute){
	        	Log.d(TAG,"onUpdateTimeShiftingTime: "+hour+";"+minute);
	        	DVBEvent evt = new DVBEvent();
				evt.type = 5;
				evt.value = hour;
				// The hour goes in value and the minute as a decimal string in msg. For example,
				// 1:05 gives value 1 and msg "5".
				evt.msg = Integer.toString(minute);
				sendEvent(evt);
	        }
			
			public void Get_Transponder_List(int type, int frequency,int param1,int param2){
				DVBEvent evt = new DVBEvent();
				evt.type = 16;
				evt.value = type;
				// The three numbers are joined with ';'. For example, frequency 11778, param1
				// 27500 and param2 0 give "11778;27500;0".
				evt.msg = frequency+";"+param1+";"+param2;
				sendEvent(evt);
			}
			
			public void OnLanguageCallBack(int num, int index, String lang,String lang_2){
				DVBEvent evt = new DVBEvent();
				evt.type = 17;
				evt.value = num;
				// index is not forwarded. The two language strings are joined with '-', so "eng"
				// and "fra" give "eng-fra".
				evt.msg = lang+"-"+lang_2;
				sendEvent(evt);
				
			}
		};
		// Opens the database that onFoundDVBEit, syncTable and open_device all use. onDestroy
		// closes it.
		DVBDataProvider.openDatabase(this);
	}

    @Override
    public void onDestroy() {
    	Log.d(TAG, "onDestroy");
    	DVBDataProvider.closeDatabase();
    }    
    
    private void sendEvent(DVBEvent evt) {
    	// beginBroadcast takes a snapshot of the registered clients. Each beginBroadcast must be
    	// matched by finishBroadcast before another broadcast can start.
    	final int N = mCallbacks.beginBroadcast();
    	Log.d(TAG, "Broadcast to clients:"+N);
        for (int i=0; i<N; i++) {
            try {
                mCallbacks.getBroadcastItem(i).onEvt(evt);
            } catch (RemoteException e) {
            }
        }
        mCallbacks.finishBroadcast();
    }

	@Override
	public IBinder onBind(Intent intent) {
		// Every client gets the same stub, so they all share one player and one callback list.
		return mBinder;
	}
	
	public void onReBind(Intent intent){
		Log.d(TAG, "onReBind");
	}
	
	public boolean onUnBind(Intent intent){
		Log.d(TAG, "onUnBind");
		return false;
	}
	
	public void onStart(Intent intent, int startid) {
		Log.d(TAG, "onStart");
	}

	/**
	 * Does nothing unless tab equals "/evt_table". Each branch deletes the target rows in filedb
	 * before inserting fresh copies, so rows are not duplicated. A negative db_id replaces every
	 * filedb row with main rows where sub_flag != 0. Any other id replaces only that id's rows;
	 * for example, db_id 7 deletes and recopies the rows where db_id=7.
	 */
	private void syncTable(String tab, int db_id) {
		Log.d(TAG, "sync table "+tab+", db_id "+db_id);
		if (tab.equals(TABLE_EVENT.getPath())) {
			if (db_id < 0) {
				DVBDataProvider.getDatabase().getWritableDatabase().execSQL("delete from filedb."+ TABLE_EVENT.getLastPathSegment());
				DVBDataProvider.getDatabase().getWritableDatabase().execSQL("insert into filedb.evt_table select * from evt_table where sub_flag!=0");
			} else {
				DVBDataProvider.getDatabase().getWritableDatabase().execSQL("delete from filedb.evt_table where db_id="+db_id);
				DVBDataProvider.getDatabase().getWritableDatabase().execSQL("insert into filedb.evt_table select * from evt_table where db_id="+db_id);
			}
			Log.d(TAG, "Sync table done!");
		}
	}

    /**
     * Binder methods run on binder threads, and most of them return the player's result unchanged.
     */
    private final Itvservice.Stub mBinder = new Itvservice.Stub() {
        public void registerCallback(ItvserviceCallback cb) {
            // Null callbacks are ignored instead of being registered.
            if (cb != null) mCallbacks.register(cb);
        }
        public void unregisterCallback(ItvserviceCallback cb) {
            if (cb != null) mCallbacks.unregister(cb);
        }
        
        public int open_device(){
        	// A new UsbDRV is built on each call. The player also receives the app's private files
        	// directory and the native handle of the open database.
        	mUsbdrv = new UsbDRV(tvservice.this);
        	String str = getFilesDir().getAbsolutePath();
        	Log.d(TAG,"open_device path="+str);
    		int dbh = DVBDataProvider.getDatabase().getNativeHandle();
        	return player.open_device(str,dbh,mUsbdrv);
        }
        
        public int setProbe(int para){
            return player.setProbe(para);
        }
        
        public int close_device(){
        	return player.close_device();
        }
        
        public int createPipe(int pid){
        	return player.CreatePipe(pid);
        }
        public int getCountrylist(){
        	return player.getCountrylist();
        }
        public int startPlay(int pno){
        	return player.startPlay(pno);
        }
        public int stopPlay(){
        	return player.stopPlay();
        }
        public int startRecord(String str){
        	return player.startRecord(str);
        }
        public int stopRecord(){
        	return player.stopRecord();
        }
        public int setchannelUp(){
        	return player.setchannelUp();
        }
        public int setchannelDown(){
        	return player.setchannelDown();
        }
        public int setCountryIndex(int pno){
        	return player.setCountryIndex(pno);
        }
        public int getCountryIndex(){
        	return player.getCountryIndex();
        }
        public int getQuality(){
        	return player.getQuality();
        }
        public int getStrength(){
        	return player.getStrength();
        }
        public void setCurrentChannelIndex(int num){
        	player.setCurrentChannelIndex(num);
        }
        public int getCurrentChannelIndex(){
        	return player.getCurrentChannelIndex();
        }
        public String getChannelName(int num){
        	return player.getChannelName(num);
        }
        public int getChannelSize(){
        	return player.getChannelSize();
        }
        public int getChannelfavor(int num){
        	return player.getChannelfavor(num);
        }
        public int setChannelfavor(int num,int f){
        	return player.setChannelfavor(num,f);
        }
        public int setBackChannel(){
        	return player.setBackChannel();
        }
        public int getTransponderlist(int type){
        	return player.getTransponderlist(type);
        }
        public int getdvbInfo(){
        	return player.getdvbInfo();
        }
        public int startSearchChannel(){
        	return player.startSearchChannel();
        }
        // This binder method name is spelled the same way as the player method it calls.
        public int stopSeachChannel(){
        	return player.stopSeachChannel();
        }
        public int addTransponder(int freq,int symrate,int lnb){
        	return player.addTransponder(freq,symrate,lnb);
        }
        public int setTransponder(int index,int freq,int symrate,int lnb){
        	return player.setTransponder(index,freq,symrate,lnb);
        }
        public int removeTransponder(int index){
        	return player.removeTransponder(index);
        }
        public int setAspectRatio(int mode){
        	return player.setAspectRatio(mode);
        }
        public int getAspectRatio(){
        	return player.getAspectRatio();
        }    
        // Passes the channel number and the string argument straight to the player.
        public int startTimeShifting(int pno,String str){
        	return player.startTimeShifting(pno,str);
        }
        
        public int stopTimeShifting(){
        	return player.stopTimeShifting();
        }    
            
        public int playTimeshift(){
        	return player.playTimeshift();
        }
        
        public int pauseTimeshift(){
        	return player.pauseTimeshift();
        }
        
        public int resumeTimeshift(){
        	return player.resumeTimeshift();
        }
            
        public int fastForwardTimeshift(int position){
        	return player.fastForwardTimeshift(position);
        }
        
        public int fastBackwardTimeshift(int position){
        	return player.fastBackwardTimeshift(position);
        }
        
        public int seekTimeshift(int h,int m){
        	return player.seekTimeshift(h,m);
        }
        
        // The binder name differs from the player's get_utc_time; the value is passed through
        // unchanged.
        public int epg_get_utc_time(){
        	return player.get_utc_time();
        }
        public int get_quality(){
        	return player.get_quality();
        }
        
        public int getPmtPid(int sid){
        	return player.getPmtPid(sid);
        }
        public int getDev_no(){
        	return player.getDev_no();
        }
        
        public int set_scan_mode(int value){
        	return player.set_scan_mode(value);
        }
        
        public int get_scan_mode(){
        	return player.get_scan_mode();
        }
        public int scan_transponder(int startFreq,int endFreq,int qam,int symrate){
        	return player.scan_transponder(startFreq,endFreq,qam,symrate);
        }
        public int get_channel_audiolist(int index){
        	return player.get_channel_audiolist(index);
        }
        public int set_channel_audiolist(int index){
        	return player.set_channel_audiolist(index);
        }
        public int get_channel_subtitlelist(int index){
        	return player.get_channel_subtitlelist(index);
        }
        public int set_channel_subtitlelist(int index){
        	return player.set_channel_subtitlelist(index);
        }
        public int get_channel_serviceId(int index){
        	return player.get_channel_serviceId(index);
        }
        
        public int SetDVBMode(int mode,int channelType){
        	return player.SetDVBMode(mode,channelType);
        }
        
        public int SetChannelScreenMode(int channelIndex,int channelType,int mode){
        	return player.SetChannelScreenMode(channelIndex,channelType,mode);
        }
        public void syncDatabase(String table, int db_id) {
        	// Runs on the calling binder thread, so the SQL in syncTable blocks the client until
        	// it finishes.
        	syncTable(table, db_id);
        }

		@Override
		public Bundle get_channel_info(int channel_index) {
			// If the player returns no ChannelInfo for the index, the Bundle comes back empty, so
			// clients should check containsKey before reading values.
			Bundle bundle = new Bundle();
			ChannelInfo chi = player.genia_get_channel_info(channel_index);
			if (chi != null) {
				bundle.putInt("ts_id", chi.ts_id);
				bundle.putInt("lcn", chi.lcn);
				bundle.putInt("network_id", chi.network_id);
				bundle.putInt("PmtId", chi.PmtId);
				bundle.putInt("ServiceId", chi.ServiceId);
				bundle.putInt("Video_pid", chi.Video_pid);
				bundle.putInt("Audio_pid", chi.Audio_pid);
				bundle.putInt("Video_Type", chi.Video_Type);
				bundle.putInt("Audio_Type", chi.Audio_Type);
				bundle.putInt("sub_pid", chi.sub_pid);
				bundle.putInt("composition_page_id", chi.composition_page_id);
				bundle.putInt("ancillary_page_id", chi.ancillary_page_id);
				// The three audio arrays are put into the Bundle as they come from ChannelInfo,
				// and a null array stays null.
				bundle.putIntArray("aud_pidArray", chi.aud_pidArray);
				bundle.putIntArray("aud_typeArray", chi.aud_typeArray);
				bundle.putStringArray("aud_langArray", chi.aud_langArray);
			}
			return bundle;
		}

		@Override
		public int EpgQueryLock() {
			return 0;
		}

		@Override
		public int EpgQueryUnLock() {
			return 0;
		}
    };
}
