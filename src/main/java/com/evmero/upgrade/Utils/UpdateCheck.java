/*
 * Checks a published update record against the installed build and reports progress through status
 * broadcasts. checkManualUpdate tests connectivity, then fetches the JSON record through
 * getUpdataInfo and getContent and keeps it in mInfo. It compares that record's verCode with the
 * package versionCode. If a newer build was already saved, as recorded by apk_ver and apk_path in
 * the "config" preferences, it opens the installer on that file; otherwise it broadcasts a
 * new-version intent. The space check and the getters read mInfo, so they need a successful
 * checkManualUpdate first.
 */
package com.evmero.upgrade.Utils;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;

import com.welvivo.usbtv.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONArray;
import org.json.JSONObject;

public class UpdateCheck {
	public static final String TAG="PadTVUpdateCheck";
	private Context mContext;
	private SharedPreferences m_Last;
	public final String UPDATE_URL="http://update-server.example/down-eng/upgrade/padtv/update.txt";
	public final String APP_NAME="padtv";
	public final String UPDATE_APPNAME = "appname";
	public final String UPDATE_APKNAME = "apkname";
	public final String UPDATE_VERNAME = "verName";
	public final String UPDATE_VERCODE = "verCode";
	public final String UPDATE_SIZE = "size";
	public final String UPDATE_DOWNLOAD = "downloadUrl";
	public final String UPDATE_MD5 = "md5";
	public final String UPDATE_DESC= "desc";
	/**
	 * Set only by checkManualUpdate, and reset to null when the fetch or parse fails.
	 */
	private UpdataInfo mInfo=null;
	
	public UpdateCheck(Context context) {
		mContext=context;
		// This class only reads the apk_ver and apk_path entries here; it never writes them.
		m_Last = mContext.getSharedPreferences("config", Context.MODE_PRIVATE);
	}

	/**
	 * Returns true as soon as any network reports CONNECTED; a null array or no connected entry
	 * gives false.
	 */
	boolean checkNetwordConnected() {
		ConnectivityManager manager = (ConnectivityManager) mContext
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo[] info = manager.getAllNetworkInfo();
		if (info != null) {
			for (int i = 0; i < info.length; i++) {
				if (info[i].getState() == NetworkInfo.State.CONNECTED) {
					return true;
				}
			}
		}
		return false;
	}

	public boolean checkManualUpdate() {

		if (!checkNetwordConnected()) {
			sendBroadcast(1,
					mContext.getString(R.string.no_network));
			return false;
		}
		
		sendBroadcast(1,
				mContext.getString(R.string.connecting_service));
		try {
			// getUpdataInfo catches its own errors and returns null, so network and parse failures
			// take the branch below rather than the catch blocks.
			mInfo= getUpdataInfo(UPDATE_URL);
			if(mInfo==null){
				sendBroadcast(1,
						mContext.getString(R.string.connect_service_fail));
				
				return false;
			}

			// A non-numeric verCode throws here; the generic catch then returns false without any
			// status broadcast.
			int verCode= Integer.parseInt(mInfo.getVerCode());
			Log.d(TAG,"verCode="+verCode);
			if(verCode>getAppVersionCode(mContext)){
				long oldApkver=m_Last.getLong("apk_ver", 0);
				Log.d(TAG,"oldApkver="+oldApkver);
				
				// Example: server verCode 12, installed 10, stored apk_ver 12 and the stored file
				// exists, so that file is installed directly. If the file is missing, control
				// falls through to the new-version announcement.
				if(verCode==oldApkver){
				String strOldApk=m_Last.getString("apk_path", "");
				Log.d(TAG,"strOldApk="+strOldApk);
				if(new File(strOldApk).exists()){
					Log.d(TAG,"Install ....  "+strOldApk);
					install(mContext,strOldApk);
					
					return true;
				}
				}
				sendBroadcast(1,
						mContext.getString(R.string.new_version));
				// Listeners get the version name and description; no download starts here.
				Intent service = new Intent("com.evmero.update.newversion");
				service.putExtra("version_name", mInfo.getVerName());
				service.putExtra("version_desc", mInfo.getDescription());
				mContext.sendBroadcast(service);
				
				return true;
			}else{
				// An equal or lower server code counts as up to date.
				sendBroadcast(1,
						mContext.getString(R.string.old_version));
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}catch(IOException e){
			e.printStackTrace();
		}catch(Exception e){
			e.printStackTrace();
		}
		return false;
	}
	public  UpdataInfo getUpdataInfo(String urlstring) throws Exception {
		UpdataInfo info = new UpdataInfo();
		try {
			JSONObject jObject=getContent(urlstring);
			if(jObject==null)
				return null;
			// A missing key makes getString or getLong throw, and the catch turns that into null,
			// so partial records are rejected.
			if(jObject.getString(UPDATE_APPNAME).equals(APP_NAME)){
				info.setVerCode(jObject.getString(UPDATE_VERCODE));
				info.setVerName(jObject.getString(UPDATE_VERNAME));
				info.setSize(jObject.getLong(UPDATE_SIZE));
				info.setApkName(jObject.getString(UPDATE_APKNAME));
				info.setDownloadUrl(jObject.getString(UPDATE_DOWNLOAD));
				info.setMd5(jObject.getString(UPDATE_MD5));
				info.setDescription(jObject.getString(UPDATE_DESC));
			}else{
				return null;
			}
		} catch (Exception e) {
			Log.d(TAG,"getUpdataInfo exception="+e.toString());
			return null;
		}
		return info;
	}

	// Each line of the response is a JSON array; returns the first entry for this app
	public JSONObject getContent(String url) throws Exception{
		HttpClient httpclient = new DefaultHttpClient();
		try {
			HttpParams httpParameters = httpclient.getParams();
			// The connect timeout is 3 s and the read timeout is 5 s; a timeout throws out of
			// execute and ends in getUpdataInfo's catch.
			HttpConnectionParams.setConnectionTimeout(httpParameters, 3000);
			HttpConnectionParams.setSoTimeout(httpParameters, 5000);
			HttpGet httpget = new HttpGet(url);
			
			HttpResponse response = httpclient.execute(httpget); 
			HttpEntity entity = response.getEntity(); 
			if (entity != null) {  
				Log.d(TAG,"getContent");
				BufferedReader reader = new BufferedReader(new InputStreamReader(entity.getContent(),"UTF-8"),8192); 
				String line = null; 
				while ((line = reader.readLine()) != null) { 
		    		// Each line must parse as a JSON array; any other line throws out of this
		    		// method.
		    		JSONArray jArray=new JSONArray(line);
		    		for(int i=0;i<jArray.length();i++){
		    			JSONObject jObject=jArray.getJSONObject(i);
		    			// An entry without appname makes getString throw, which stops the scan of
		    			// later lines.
		    			if(jObject!=null&&jObject.getString(UPDATE_APPNAME).equals(APP_NAME)){
			    			reader.close(); 
		    				return jObject;
		    			}
		    		}
				} 
				reader.close(); 
			}
			return null;
		} finally {
			// closes the connection, and with it the response stream, on every path
			httpclient.getConnectionManager().shutdown();
		}
	}	
	/**
	 * Get app version code
	 */
	
	public int getAppVersionCode(Context context) {
		int versionCode = 0;
		try {

			PackageManager packageManager = context.getPackageManager();

			PackageInfo packInfo = packageManager.getPackageInfo(context.getPackageName(), 0);

			versionCode = packInfo.versionCode;

			// Non-positive codes are reported as 0, and an exception also leaves 0, so any
			// positive server verCode then looks newer.
			if (versionCode <= 0) {
				return 0;
			}
		} catch (Exception e) {
			Log.e("VersionInfo", "Exception", e);
		}
		Log.d(TAG,"getAppVersionCode >>"+versionCode);
		return versionCode;
	}	
	
	/**
	 * Sends the no-space status itself; the caller only sees false.
	 */
	public boolean checkFreeSpece() {
		if (!checkMemory()) {
			sendBroadcast(1,
					mContext.getString(R.string.no_free_space_msg));
			return false;
		}
		return true;
	}

	public boolean checkMemory(){
		File path = Environment.getExternalStorageDirectory();
		Log.d(TAG,"path="+path.getPath());
		StatFs stat = new StatFs(path.getPath());
		long blockSize = stat.getBlockSize();
		long availableBlocks = stat.getAvailableBlocks();
		// Free bytes are available blocks times block size; for example, 1000 blocks of 4096 bytes
		// give 4,096,000 bytes.
		long freeSize = availableBlocks * blockSize;
		Log.d(TAG,"checkMemory free="+freeSize+",size="+mInfo.getSize());
		// The test is strict, so a package exactly as large as the free space fails. It
		// dereferences mInfo, which is set only by checkManualUpdate.
		return (freeSize > mInfo.getSize());
	}
	public boolean checkMD5(String strFile,String strUrlMd5) {
		// A null hash means the file could not be hashed, and that counts as a mismatch.
		String strFileMd5 = new MD5().md5sum(strFile);
		if(strFileMd5 == null) {
			Log.e(TAG, "get download file md5 string error!");
			return false;
		}else{
			Log.d(TAG,"file md5:"+strFileMd5+" and url md5:"+strUrlMd5);
			// The comparison ignores case, so uppercase or lowercase hex from the server both
			// match.
			if(strFileMd5.equalsIgnoreCase(strUrlMd5))
				return true;
		}
		Log.e(TAG, "the download file md5 string is not equal string from network!");
		return false;
	}
	public String getApkName() {
		return mInfo.getApkName();
	}

	public String getDownloadPath() {
		return Environment.getExternalStorageDirectory().getPath();
	}

	public String getDownlaodUrl() {
		return mInfo.getDownloadUrl();
	}

	public String getMD5() {
		return mInfo.getMd5();
	}

	public long getApkSize() {
		return mInfo.getSize();
	}
	public long getApkVer() {
		// The string is parsed again on every call and widened to long, which matches the long
		// apk_ver preference that checkManualUpdate compares.
		return Integer.parseInt(mInfo.getVerCode());
	}

	/**
	 * Every caller in this class passes type 1; msg is a localized status string.
	 */
	private void sendBroadcast(int type, String msg) {
		Intent service = new Intent("com.evmero.update.status.changed");
		service.putExtra("type", type);
		service.putExtra("msg", msg);
		mContext.sendBroadcast(service);
	}

	public  void install(Context context,String strFilePath){
		Intent i = new Intent(Intent.ACTION_VIEW);
		// The raw path becomes a file URI with the package-archive MIME type, which routes the
		// intent to the installer.
		i.setDataAndType(Uri.parse("file://"+strFilePath),"application/vnd.android.package-archive");
		// Needed because the context may not be an Activity, and starting an activity from such a
		// context requires a new task.
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(i);
        
	}
}
