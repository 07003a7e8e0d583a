/*
 * Downloads, verifies, unpacks and launches installation of an app update package as an Android
 * started service, with notifications showing each stage. onStartCommand either starts a
 * background update check through UpdateCheck or shows a progress notification and runs
 * DownloadThread. DownloadThread resumes a partial zip by its current length, checks its MD5,
 * extracts the first entry with unzip, records the result in the "config" preferences and calls
 * install. A new-version broadcast caught by mUpdateReceiver turns into a notification that opens
 * MainActivity; progress is pushed both to the notification and as ACTION_DOWNLOAD_PROGRESS
 * broadcasts.
 */
package com.evmero.upgrade;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.widget.RemoteViews;

import com.welvivo.usbtv.MainActivity;
import com.welvivo.usbtv.R;
import com.evmero.upgrade.Utils.UpdateCheck;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class UpgradeService extends Service {

    private static final String TAG="UpgradeService";
	private UpdateCheck mUpdateCheck = null;
	public static final int TYPE_ERROR = 1;
	/**
	 * The new-version and download-failure notifications share this id, so each replaces the
	 * other; showDownloadNotification cancels it when a download starts.
	 */
	private final int NOTIFICATION_UPDATE = 1;
	private final int NOTIFICATION_DOWNLOAD = 2;

	public static final String UPDATE_VERSION_NAME = "version_name";
    public static final String UPDATE_VERSION_DESC = "version_desc";

	
	public static final String ACTION_UPDATE_NEW_VERSION = "com.evmero.update.newversion";
    public static final String ACTION_UPDATE_STATUS_CHANGED = "com.evmero.update.status.changed";

	public static final String ACTION_CHECK_UPDATE = "com.evmero.update.check";
    public static final String ACTION_DOWNLOAD_UPDATE = "com.evmero.update.download";
    /**
     * Broadcast from onProgressUpdate with an int "value" extra holding the percent, 0 to 100 when
     * the file sizes agree.
     */
    public static final String ACTION_DOWNLOAD_PROGRESS = "com.evmero.update.download.progress";

    
	/**
	 * Holds "apk_path" and "apk_ver" of the last extracted package; the old path is read and its
	 * file deleted before the new one is written.
	 */
	private SharedPreferences m_Last;
    /**
     * Created in showDownloadNotification and then changed in place by every onProgressUpdate, so
     * it must exist before any progress is published.
     */
    RemoteViews  remoteView;
	
    /**
     * The receiver registered here is unregistered in onDestroy; the two must stay paired or a
     * second unregister throws.
     */
    @Override
    public void onCreate() {
        super.onCreate();
		IntentFilter filter = new IntentFilter(ACTION_UPDATE_NEW_VERSION);
		filter.addAction(ACTION_UPDATE_STATUS_CHANGED);
        registerReceiver(mUpdateReceiver, filter);

		m_Last = getSharedPreferences("config", Context.MODE_PRIVATE);

        mUpdateCheck = new UpdateCheck(this);
    }

	
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG,"onStartCommand action="+intent.getAction());
        if (ACTION_CHECK_UPDATE.equals(intent.getAction())) {
			startManualUpdate();
        }
        else if(ACTION_DOWNLOAD_UPDATE.equals(intent.getAction())) {
            // Shown before the space check so remoteView is set before DownloadThread publishes
            // progress; when checkFreeSpece returns false the notification is withdrawn and
            // nothing is downloaded.
            showDownloadNotification();
            if(mUpdateCheck.checkFreeSpece())
                new DownloadThread().execute(0);
            else
                ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancel(NOTIFICATION_DOWNLOAD);
        }

        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(mUpdateReceiver);
    }
    
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	/**
	 * FLAG_UPDATE_CURRENT with request code 0 makes a repeated new-version broadcast overwrite the
	 * "verName" extra of the existing PendingIntent rather than keep the first one.
	 */
	private BroadcastReceiver mUpdateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
            Log.d(TAG,"mUpdateReceiver action="+intent.getAction());
            if(ACTION_UPDATE_NEW_VERSION.equals(intent.getAction())) {
                String verName = intent.getStringExtra(UPDATE_VERSION_NAME);
                Intent intent2 = new Intent(UpgradeService.this, MainActivity.class);
                intent2.putExtra("verName", verName);
                PendingIntent pendingIntent = PendingIntent.getActivity(UpgradeService.this, 0, intent2, PendingIntent.FLAG_UPDATE_CURRENT);
                showUpgradeNotification(pendingIntent);
            }
            else if(ACTION_UPDATE_STATUS_CHANGED.equals(intent.getAction())) {
            }
		}
	};

    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
        }
    };

	private void showUpgradeNotification(PendingIntent pendingIntent) {
		NotificationManager stMgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		Notification.Builder bul = new Notification.Builder(this);
		Notification stcNoti = bul
							.setContentTitle(getString(R.string.app_name))
							.setContentText(getString(R.string.download_new_version))
							.setSmallIcon(R.drawable.logo)
							.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.logo))
							.setContentIntent(pendingIntent)
                            .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE)
							.getNotification();
		stMgr.notify(NOTIFICATION_UPDATE, stcNoti);
	}
	
    /**
     * Replaces the new-version notification with an ongoing one whose custom layout starts at 0%
     * and an empty bar of maximum 100.
     */
    private void showDownloadNotification() {
        NotificationManager stMgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        stMgr.cancel(NOTIFICATION_UPDATE);
        remoteView = new RemoteViews(getPackageName(), R.layout.notification);
        remoteView.setTextViewText(R.id.text_per, "0%");
        remoteView.setProgressBar(R.id.progress_bar, 100, 0, false);

        Intent intent = new Intent(this, MainActivity.class);
        PendingIntent pi = PendingIntent.getActivity(this, 0, intent, 0);
        Notification stcNoti = new Notification.Builder(this)
                            .setSmallIcon(R.drawable.logo)
                            .setAutoCancel(false)
                      .setOngoing(true) // 设置为一个正在进行的通知
                        .setContent(remoteView)
                            .getNotification();
        stMgr.notify(NOTIFICATION_DOWNLOAD, stcNoti);
    }
    /**
     * Running byte count of the zip, written on the AsyncTask worker thread and used as the
     * numerator of every percent.
     */
    long  mCurTotalSize = 0;
	/**
	 * doInBackground returns 0 when the update reached install or total is 0, and -1 on MD5, unzip
	 * or any thrown failure; onPostExecute picks the notification from that.
	 */
	class DownloadThread extends AsyncTask<Integer, Integer, Integer> {
		protected Integer doInBackground(Integer... params) {
            int size = 0;
            try {
                //check exist apk
                String path = mUpdateCheck.getDownloadPath()
                        + "/" + mUpdateCheck.getApkName()+ ".zip";
                String url = mUpdateCheck.getDownlaodUrl();
                String md5 =  mUpdateCheck.getMD5();
                long total = mUpdateCheck.getApkSize();
                Log.d(TAG ,"path=" + path); 
                Log.d(TAG ,"url=" + url); 
                Log.d(TAG ,"md5=" + md5); 
                File file = new File(path);
                // An existing file is treated as a partial download: its length becomes size and
                // new bytes are appended after it.
                if(file.exists()) {
                    FileInputStream fis  = new FileInputStream(file);
                    size = fis.available();
                    fis.close();
                    mCurTotalSize = 0;
                }  else {
                    file.createNewFile();
                    mCurTotalSize = 0;
                }
                // Returning here keeps the later percent computations from dividing by zero.
                if(total == 0) return 0;
                // When the file already has exactly total bytes the download is skipped and only
                // the MD5 check runs.
                if(size != total) {
                    Log.d(TAG,"start download");

                    mCurTotalSize+= size;
                    // Counting already present bytes first starts the bar where the resume begins,
                    // e.g. 2,000,000 of 8,000,000 bytes gives 25%.
                    int per  = (int)(mCurTotalSize * 100 / total);
                    publishProgress(per);
                    URL url1 = new URL(url);
                    HttpURLConnection con = (HttpURLConnection)url1.openConnection();
                    con.setRequestProperty( "User-Agent","Android");
                    // Asks the server for bytes from size onward, matching the append-mode stream
                    // opened below.
                    con.setRequestProperty( "RANGE","bytes=" + size + "-");
                    con.setConnectTimeout(20 * 1000);
                    con.setReadTimeout( 20 * 1000);
                    try (InputStream from = con.getInputStream();
                            FileOutputStream to = new FileOutputStream(file, true)) {
                        byte[] buf = new byte[8192];
                        if (from != null) {
                            while (true){
                                int count = from.read(buf);
                                if (count == -1) {
                                    break;
                                }
                                to.write(buf, 0, count);
                                to.flush();
                                // Syncing every chunk keeps the on-disk length equal to what was
                                // counted, so an interrupted run resumes from the right offset.
                                to.getFD().sync();
                                mCurTotalSize += count;
                                int per1  = (int)(mCurTotalSize * 100 / total);
                                // Progress is published only when the integer percent changes;
                                // with 8192-byte chunks and an 8,000,000-byte total that is
                                // roughly every tenth chunk.
                                if(per != per1) {
                                    per = per1;
                                    publishProgress(per);
                                }
                            }
                        }
                        to.flush();
                    } finally {
                        con.disconnect();
                    }
                    Log.d(TAG,"Download success");
                    per  = (int)(mCurTotalSize * 100 / total);
                    publishProgress(per);
                }

                Log.d(TAG,"start check md5");
                // A mismatch deletes the whole file, so the next attempt downloads from byte 0
                // instead of resuming corrupt data.
                if(!mUpdateCheck.checkMD5(file.getAbsolutePath(), md5)) {
                    Log.d(TAG,"check md5 fail");
                    mCurTotalSize = 0;
                    file.delete();
                    return -1;
                }
                // An empty stored path means no earlier package was recorded, so nothing is
                // deleted.
                String lastPath = m_Last.getString("apk_path", "");
                if(lastPath == null || lastPath.isEmpty()) {
                } else {
                    File lastFile = new File(lastPath);
                    if(lastFile.isFile())
                        lastFile.delete();
                }
                Log.d(TAG,"check md5 success");
                // unzip returns the extracted entry's path, or null on any failure, in which case
                // the verified zip is kept.
                String apkPath = unzip(path, mUpdateCheck.getDownloadPath());
                if(apkPath == null)
                    return -1;
                Log.d(TAG,"unzip success");
                file.delete();
                // commit writes synchronously, so the new path and version are stored before
                // install runs.
                SharedPreferences.Editor editor = m_Last.edit();
                editor.putString("apk_path", apkPath);
                editor.putLong("apk_ver", mUpdateCheck.getApkVer());
                editor.commit();
                // Called from the worker thread; install adds FLAG_ACTIVITY_NEW_TASK because the
                // context is a service.
                install(UpgradeService.this, apkPath);
            } catch (Exception e) {
                Log.d(TAG,"Download thread exception :" + e.toString());
                return -1;
            }
			return 0;
		}
		
		@Override
		  protected void onPostExecute(Integer result) {

			  super.onPostExecute(result);
			  NotificationManager stMgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

			  if(result == -1) {
				  Intent intentSt = new Intent(UpgradeService.this, MainActivity.class);
				  PendingIntent pendingIntent = PendingIntent.getActivity(UpgradeService.this, 0, intentSt, 0);
				  Notification stcNoti = new Notification.Builder(UpgradeService.this)
									  .setContentTitle(getString(R.string.app_name))
									  .setContentText(getString(R.string.downlaod_failed))
									  .setSmallIcon(R.drawable.logo)
									  .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.logo))
									  .setContentIntent(pendingIntent)
                                      .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE)
									  .getNotification();

				  stMgr.notify(NOTIFICATION_UPDATE, stcNoti);
			  }

			  if(result == 0) {
				  stMgr.cancel(NOTIFICATION_DOWNLOAD);
			  }

		  }

		  @Override
		  protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
			NotificationManager stMgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            Log.d(TAG,"updateNotify per=" +values[0]);
            String msg = values[0].toString() + "%";
            remoteView.setTextViewText(R.id.text_per, msg);
            remoteView.setProgressBar(R.id.progress_bar, 100, values[0], false);
            Notification stcNoti = new Notification.Builder(UpgradeService.this)
                    .setSmallIcon(R.drawable.logo)
                    .setAutoCancel(false)
                    .setOngoing(true) // 设置为一个正在进行的通知
                    .setContent(remoteView)
                    .setNumber(values[0])
                    .getNotification();

			stMgr.notify(NOTIFICATION_DOWNLOAD, stcNoti);
            Intent intentProgress = new Intent(ACTION_DOWNLOAD_PROGRESS);
            intentProgress.putExtra("value", values[0].intValue());
            sendBroadcast(intentProgress);
		  
		}
	}
	
	public void startManualUpdate(){
		startManualUpdateThread();
	}
	
	/**
	 * Runs checkManualUpdate on a new plain thread so the service's main thread is not blocked;
	 * the call returns at once.
	 */
	public void startManualUpdateThread(){
		new Thread(){
			public void run(){
		    	 mUpdateCheck.checkManualUpdate();
			}
			
		}.start();
	}

    /**
     * Only the archive's first entry is extracted; its path under extractPath is returned, and any
     * exception, including the escape check, yields null.
     */
    public String unzip(String path, String extractPath)
            throws IOException {
        String originApkPath = null;

        try {
            File file = new File(extractPath);
            if (!file.isDirectory()) {
                file.mkdirs();
            }

            ZipInputStream in = new ZipInputStream(new FileInputStream(path));

            try {
                // only the first entry of the archive is extracted
                ZipEntry zipEntry = in.getNextEntry();
                if (zipEntry != null) {
                    originApkPath = extractPath + "/" + zipEntry.getName();
                    Log.d(TAG,"unzip path=" + originApkPath);
                    // The trailing separator stops a sibling such as /sdcard/dl2 from matching
                    // base /sdcard/dl; an entry "../x.apk" resolves to /sdcard/x.apk, fails the
                    // prefix test and throws.
                    String basePath = new File(extractPath + "/").getCanonicalPath();
                    if (!basePath.endsWith(File.separator)) {
                        basePath = basePath + File.separator;
                    }
                    String targetPath = new File(originApkPath).getCanonicalPath();
                    if (!targetPath.startsWith(basePath)) {
                        throw new IOException("Zip entry outside of extract path: " + zipEntry.getName());
                    }
                    // A directory entry is created and its path returned just like a file's.
                    if (zipEntry.isDirectory()) {
                        file = new File(originApkPath);
                        if (!file.isDirectory()) {
                            file.mkdirs();
                        }
                    } else {
                        byte[] buffer = new byte[1024];
                        // false truncates any existing file of the same name before writing.
                        FileOutputStream out = new FileOutputStream(originApkPath, false);

                        try {
                            int readedbytes = 0;

                            while ((readedbytes = in.read(buffer)) != -1) {
                                out.write(buffer, 0, readedbytes);
                            }
                            in.closeEntry();
                        } finally {
                            out.close();
                        }
                    }
                }
            } finally {
                in.close();
            }
        } catch (Exception e) {
            Log.e(TAG, "Unzip exception",e);
            return null;
        }

        return originApkPath;
    }
	
    public void install(Context context, String fileName){
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.parse("file://" + fileName), "application/vnd.android.package-archive");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

}
