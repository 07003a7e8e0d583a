/*
 * Wraps a remote tv service behind plain method calls. connect() binds to the service. The
 * ServiceConnection then stores the binder interface in mService, registers mCallback and tells
 * the listener through onConnected. Nearly every other method forwards to mService when it is set,
 * catching RemoteException and returning a fallback (0, an empty string or null) both before
 * connection and after a remote failure. Events pushed by the service arrive through mCallback and
 * go to the listener if one is set, else to onEvent. Favorite flags and the subtitle-visibility
 * setting live in local SharedPreferences instead of the service.
 */
package com.Evtatro.tvservice;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

public class DVBClient 
{
	/**
	 * Preferences file holding favorite flags, one int per channel name, used by getChannelfavor
	 * and setChannelfavor.
	 */
	private static final String SHARE_FAVOR_PREFERENCE = "FavoriteChannel";
	public static final String TAG = "DVBClient";
	private Context mCtx = null;
	/**
	 * Null until onServiceConnected runs and again after onServiceDisconnected, which is why each
	 * forwarding method checks it before calling.
	 */
	private Itvservice mService = null;
	/**
	 * True from a successful bindService until disconnect, so unbindService is only called for a
	 * binding that was made.
	 */
	private boolean mIsBound = false;
	
	
	private static DVBClient client = null;
	/**
	 * Content URIs whose paths can be handed to syncDatabase, which sends only the path part to
	 * the service.
	 */
	public static final Uri TABLE_EVENT = Uri.parse("content://com.Evtatro.tvservice.DVBDataProvider/evt_table");
	public static final Uri TABLE_CHANNEL = Uri.parse("content://com.Evtatro.tvservice.DVBDataProvider/srv_table");

	
	private ServiceConnection mConnection = new ServiceConnection()
	{
		public void  onServiceConnected(ComponentName className,IBinder service)
		{
			// Turns the raw binder into the typed remote interface, or a local object when the
			// service runs in the same process.
			mService =Itvservice.Stub.asInterface(service);
			try
			{
				// The callback is registered before onConnected fires, so a listener reacting to
				// onConnected already gets events; if registration throws, the exception is
				// swallowed and onConnected still fires.
				mService.registerCallback(mCallback);
				Log.d(TAG, "register : " + mCallback);
			}
			catch (RemoteException e)
			{

			}
			if (mOnEventListener != null)
			{
				mOnEventListener.onConnected(DVBClient.this);
			}
		}
		public void onServiceDisconnected(ComponentName className){
			// Only mService is cleared; mIsBound stays true, so a later disconnect still unbinds
			// and forwarding calls return fallbacks until the service reconnects.
			mService = null;
		}
	};
	
	/**
	 * Binder stub the service calls back into, so onEvt runs on a binder thread rather than the
	 * main thread.
	 */
	private ItvserviceCallback mCallback = new ItvserviceCallback.Stub() 
	{

		public void onEvt(DVBEvent dvbevent) throws RemoteException 
		{
			// Copied to a local once, so a listener cleared by another thread between the check
			// and the call cannot cause a null dereference.
			OnEventListener listener = mOnEventListener;
			if ( listener != null)
				listener.onEvent(DVBClient.this, dvbevent);
			else 
				onEvent(dvbevent);
		}

	};
	
	/**
	 * Receives both pushed events and the connection notice; when it is null, events fall through
	 * to onEvent.
	 */
	protected OnEventListener mOnEventListener;
	
	public interface OnEventListener
	{
		public void onEvent(DVBClient client,DVBEvent dvbevent);
		public void onConnected(DVBClient client);
	
	}
	
	/**
	 * Set it before connect if onConnected is wanted, since that notice is only sent once, when
	 * the binding completes.
	 */
	public void setEventListener(OnEventListener listener)
	{
		mOnEventListener = listener;
		Log.d(TAG, "setEventListener:" + listener);
	}
	
	public DVBClient(Context ctx)
	{
		mCtx =  ctx;
		mIsBound = false;
	}
	
	/**
	 * Fallback handler used when no listener is set; it only logs, and a subclass can override it.
	 */
	public void onEvent(DVBEvent event)
	{
		Log.d(TAG, "onEvent");
	}
	
	/**
	 * Returns 0 if bindService accepted the request and -1 otherwise. The binding completes later,
	 * so mService stays null, and every forwarding call returns its fallback, until
	 * onServiceConnected runs.
	 */
	public int connect()
	{
		boolean result;
		Log.d(TAG, "#DVBClient connect");
		Intent it = new Intent();
		it.setComponent(new ComponentName("com.welvivo.usbtv","com.Evtatro.tvservice.tvservice"));
		// BIND_AUTO_CREATE starts the service if it is not already running.
		result = mCtx.bindService(it, mConnection, Context.BIND_AUTO_CREATE);
		if (result)
		{
			mIsBound = true;
		}
		return (result ? 0:-1);
	}
	
	public int disconnect()
	{
		// A second call does nothing, because mIsBound is already false; the method returns 0
		// either way.
		if (mIsBound)
		{
			Log.d(TAG, "disconnect");
			try
			{
				// The callback is unregistered before unbinding, since the remote interface cannot
				// be used once the binding is gone.
				if (mService != null) mService.unregisterCallback(mCallback);
			}
			catch (RemoteException e)
			{
			}
			mCtx.unbindService(mConnection);
			mIsBound = false;
		}
		return 0;
	}
	
	/******** basic setting item **********************/
	public int open_device()
	{
		// Pattern shared by the forwarding methods: the result of the remote call is returned when
		// connected, and 0 otherwise, or when the call throws. A 0 can therefore be either a
		// service result or the fallback.
		if(mService!=null)
		{
			try{
				return mService.open_device();
			}
			catch(RemoteException e){}
		}
		return 0;
	}

	public int close_device()
	{
		if(mService!=null)
		{
			try{
				return mService.close_device();
			}
			
			catch(RemoteException e){}
		}
		return 0;
	}
	public int createPipe(int surface)
	{
		if(mService!=null)
		{
			try{
				return mService.createPipe(surface);
			}
			
			catch(RemoteException e){}
		}
		return 0;
	}
	public int getCountrylist()
	{
		if(mService!=null)
		{
			try{
				return mService.getCountrylist();
			}
			catch(RemoteException e){}
		}
		return 0;
	}
	
	public int startPlay(int channelIndex)
	{
		if(mService!=null)
		{
			try{
				return mService.startPlay(channelIndex);
			}
			
			catch(RemoteException e){}
		}
		return 0;
	}
	public int stopPlay()
	{
		if(mService!=null)
		{
			try{
				return mService.stopPlay();
			}
			catch(RemoteException e){}
		}
		return 0;
	}

	public int startRecord(String path)
	{
		if(mService!=null)
		{
			try{
				return mService.startRecord(path);
			}
			catch(RemoteException e){}
		}
		return 0;
	}
	public int stopRecord()
	{
		if(mService!=null)
		{
			try{
				return mService.stopRecord();
			}
			catch(RemoteException e){}
		}
		return 0;
	}

	public int setchannelUp()
	{
		if(mService!=null)
		{
			try{
				return mService.setchannelUp();
			}
			catch(RemoteException e){}
		}
		return 0;
	}
	public int setchannelDown()
	{
		if(mService!=null)
		{
			try{
				return mService.setchannelDown();
			}
			catch(RemoteException e){}
		}
		return 0;
	}
	public int setCountryIndex(int index)
	{
		if(mService!=null)
		{
			try{
				return mService.setCountryIndex(index);
			}
			catch(RemoteException e){}
		}
		return 0;
	}
	public int getCountryIndex()
	{
		if(mService!=null)
		{
			try{
				return mService.getCountryIndex();
			}
			catch(RemoteException e){}
		}
		return 0;
	}
	public int getQuality()
	{
		if(mService!=null)
		{
			try{
				return mService.getQuality();
			}
			catch(RemoteException e){}
		}
		return 0;
	}

	public int getStrength()
	{
		if(mService!=null)
		{
			try{
				return mService.getStrength();
			}
			catch(RemoteException e){}
		}
		return 0;
	}
	/**
	 * Returns nothing, so a call made while disconnected, or one that fails remotely, is dropped
	 * without any signal.
	 */
	public void setCurrentChannelIndex(int channelIndex)
	{
		if(mService!=null)
		{
			try{
				 mService.setCurrentChannelIndex(channelIndex);
			}
			catch(RemoteException e){}
		}
	}
	public int getCurrentChannelIndex()
	{
		if(mService!=null)
		{
			try{
				return mService.getCurrentChannelIndex();
			}
			catch(RemoteException e){}
		}
		return 0;
	}
	public String getChannelName(int channelindex){
		if(mService!=null)
		{
			try
			{
				return mService.getChannelName(channelindex);
			}
			catch(RemoteException e){}
		}
		// The empty-string fallback also feeds the favorite lookups, which key on this name.
		return "";
	}

	public int getChannelSize (){
		if(mService!=null)
		{
			try
			{
				return mService.getChannelSize();
			}
			catch(RemoteException e){}
		}
		return 0;
	}
	// Favorite flags are stored locally, keyed by channel name.
	public int getChannelfavor(int position)
	{
		// Maps position to name through the service, then name to a stored int that defaults to 0.
		// The key is only meaningful while connected, and channels with the same name share one
		// flag.
		SharedPreferences shareChannelSetting = mCtx.getSharedPreferences(SHARE_FAVOR_PREFERENCE, Context.MODE_PRIVATE);
		String name = getChannelName(position);
		return shareChannelSetting.getInt(name,0);
	}
	
	public int setChannelfavor(int position,int val)
	{
		SharedPreferences shareChannelSetting = mCtx.getSharedPreferences(SHARE_FAVOR_PREFERENCE, Context.MODE_PRIVATE);
		String name = getChannelName(position);
		// apply() writes in the background; the method returns 0 whatever the outcome.
		shareChannelSetting.edit().putInt(name, val).apply();
		return 0;
	}
	public int setBackChannel()
	{
		if(mService!=null)
		{
			try{
				return mService.setBackChannel();
			}
			catch(RemoteException e){}
		}
		return 0;
	}
	public int getTransponderlist(int type)
	{
		if(mService!=null)
		{
			try{
				return mService.getTransponderlist(type);
			}
			catch(RemoteException e){}
		}
		return 0;
	}
	public int getdvbInfo()
	{
		if(mService!=null)
		{
			try{
				return mService.getdvbInfo();
			}
			catch(RemoteException e){}
		}
		return 0;
	}
	/********************search channel************************/
	public int startSearchChannel()
	{
		// The search result is reported only by the return value; any progress would come through
		// the event callback.
		if(mService!=null)
		{
			try{
				return mService.startSearchChannel();
			}
			catch(RemoteException e){}
		}
		return 0;
	}
	public int stopSeachChannel()
	{
		if(mService!=null)
		{
			try{
				return mService.stopSeachChannel();
			}
			catch(RemoteException e){}
		}
		return 0;
	}
	public int addTransponder(int freq,int symrate,int lnb)
	{
		if(mService!=null)
		{
			try{
				return mService.addTransponder(freq, symrate, lnb);
			}
			catch(RemoteException e){}
		}
		return 0;
	}	
	public int setTransponder(int index,int freq,int symrate,int lnb)
	{
		if(mService!=null)
		{
			try{
				return mService.setTransponder(index, freq, symrate, lnb);
			}
			catch(RemoteException e){}
		}
		return 0;
	}
	public int removeTransponder(int index)
	{
		if(mService!=null)
		{
			try{
				return mService.removeTransponder(index);
			}
			catch(RemoteException e){}
		}
		return 0;
	}	
	/********************aspect ratio and timeshifting************************/
	public int setAspectRatio(int mode)
	{
		if(mService!=null)
		{
			try{
				return mService.setAspectRatio(mode);
			}
			catch(RemoteException e){}
		}
		return 0;
	}
	public int getAspectRatio()
	{
		if(mService!=null)
		{
			try{
				return mService.getAspectRatio();
			}
			catch(RemoteException e){}
		}
		return 0;
	}
	public int startTimeShifting(int duration,String path)
	{
		if(mService!=null)
		{
			try{
				return mService.startTimeShifting(duration,path);
			}
			catch(RemoteException e){}
		}
		return 0;
	}
	public int stopTimeShifting()
	{
		if(mService!=null)
		{
			try{
				return mService.stopTimeShifting();
			}
			catch(RemoteException e){}
		}
		return 0;
	}
	public int playTimeshift()
	{
		if(mService!=null)
		{
			try{
				return mService.playTimeshift();
			}
			catch(RemoteException e){}
		}
		return 0;
	}
	
	public int pauseTimeshift()
	{
		if(mService!=null)
		{
			try{
				return mService.pauseTimeshift();
			}
			catch(RemoteException e){}
		}
		return 0;
	}
	public int resumeTimeshift()
	{
		if(mService!=null)
		{
			try{
				return mService.resumeTimeshift();
			}
			catch(RemoteException e){}
		}
		return 0;
	}
	public int fastForwardTimeshift(int speed)
	{
		if(mService!=null)
		{
			try{
				return mService.fastForwardTimeshift(speed);
			}
			catch(RemoteException e){}
		}
		return 0;
	}
	public int fastBackwardTimeshift(int speed)
	{
		if(mService!=null)
		{
			try{
				return mService.fastBackwardTimeshift(speed);
			}
			catch(RemoteException e){}
		}
		return 0;
	}
	public int seekTimeshift(int msc,int time)
	{
		if(mService!=null)
		{
			try{
				return mService.seekTimeshift(msc,time);
			}
			catch(RemoteException e){}
		}
		return 0;
	}
	public int getPmtPid(int channelIndex)
	{
		if(mService!=null)
		{
			try{
				return mService.getPmtPid(channelIndex);
			}
			catch(RemoteException e){}
		}
		return 0;
	}
	
	
	
	public int getDev_no()
	{
		if(mService!=null)
		{
			try{
				return mService.getDev_no();
			}
			catch(RemoteException e){}
		}
		return 0;
	}
	public int set_scan_mode(int mode)
	{
		if(mService!=null)
		{
			try{
				return mService.set_scan_mode(mode);
			}
			catch(RemoteException e){}
		}
		return 0;
	}
	public int get_scan_mode()
	{
		if(mService!=null)
		{
			try{
				return mService.get_scan_mode();
			}
			catch(RemoteException e){}
		}
		return 0;
	}
	
	public int scan_transponder(int startFreq,int endFreq,int qam,int symrate )
	{
		if(mService!=null)
		{
			try{
				return mService.scan_transponder(startFreq,endFreq,qam,symrate);
			}
			catch(RemoteException e){}
		}
		return 0;
	}
	
	public int get_channel_audiolist(int index )
	{
		if(mService!=null)
		{
			try{
				return mService.get_channel_audiolist(index);
			}
			catch(RemoteException e){}
		}
		return 0;
	}
	public int set_channel_audiolist(int index )
	{
		if(mService!=null)
		{
			try{
				return mService.set_channel_audiolist(index);
			}
			catch(RemoteException e){}
		}
		return 0;
	}
	
	public int get_channel_subtitlelist(int index )
	{
		if(mService!=null)
		{
			try{
				return mService.get_channel_subtitlelist(index);
			}
			catch(RemoteException e){}
		}
		return 0;
	}
	
	
	
	public int set_channel_subtitlelist(int index )
	{
		if(mService!=null)
		{
			try{
				return mService.set_channel_subtitlelist(index);
			}
			catch(RemoteException e){}
		}
		return 0;
	}
	

	public int get_channel_serviceId(int index )
	{
		if(mService!=null)
		{
			try{
				return mService.get_channel_serviceId(index);
			}
			catch(RemoteException e){}
		}
		return 0;
	}
	

	
	public int epg_get_utc_time( )
	{
		if(mService!=null)
		{
			try{
				return mService.epg_get_utc_time();
			}
			catch(RemoteException e){}
		}
		return 0;
	}
	
	
	
	/**
	 * A separate remote method from getQuality; the two are forwarded independently.
	 */
	public int get_quality( )
	{
		if(mService!=null)
		{
			try{
				return mService.get_quality();
			}
			catch(RemoteException e){}
		}
		return 0;
	}
	
	
	public void syncDatabase( Uri uri , int updateId)
	{
		// The uri must be non-null, since getPath is called here before the service check. For
		// example, TABLE_CHANNEL sends "/srv_table" along with updateId.
		Log.d(TAG, "syncDatabase, URI:" + uri.getPath() + ", db_id=" + updateId);
		if (mService != null) 
		{
			try{
				 mService.syncDatabase(uri.getPath(), updateId);
			}
			catch(RemoteException e){}
		}
	}
	
	public int EpgQueryLock()
	{
		return 0;
	}
	public int EpgQueryUnLock()
	{
		return 0;
	}

	public void setsubShow(boolean show)
	{
		// Uses its own "config" file, apart from the favorites file. commit() writes
		// synchronously, unlike the apply() in setChannelfavor.
		SharedPreferences mysettings = mCtx.getSharedPreferences("config",Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = mysettings.edit();
		editor.putBoolean("subShow", show);
		editor.commit();
	}
	
	public boolean getsubShow()
	{
		SharedPreferences mysettings = mCtx.getSharedPreferences("config",Context.MODE_PRIVATE);
		// Defaults to false when the setting was never written.
		return mysettings.getBoolean("subShow", false);
	}
	public Bundle get_channel_info(int index) 
	{
		if(mService!=null)
		{
			try{
				return mService.get_channel_info(index);
			}
			catch(RemoteException e){}
		}
		// Unlike the int methods, the fallback here is null, so callers must check the result
		// before reading the Bundle.
		return null;
	}
	public  int SetDVBMode(int mode , int channel)
	{
		if(mService!=null)
		{
			try{
				return mService.SetDVBMode( mode , channel);
			}
			catch(RemoteException e){}
		}
		return 0;
	}
	public  int SetChannelScreenMode(int channelIndex, int channelType , int mode)
	{
		if(mService!=null)
		{
			try{
				// The three ints pass through unchanged; their meaning is defined by the service.
				return mService.SetChannelScreenMode( channelIndex , channelType, mode);
			}
			catch(RemoteException e){}
		}
		return 0;
	}
	public  int setProbe(int test)
	{
		if(mService!=null)
		{
			try{
				// Same forwarding pattern: the test value goes straight to the service, with 0
				// returned when disconnected or on a remote failure.
				return mService.setProbe(test);
			}
			catch(RemoteException e){}
		}
		return 0;
	}
}
