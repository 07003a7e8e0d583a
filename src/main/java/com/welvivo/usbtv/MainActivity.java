/*
 * Runs a USB TV tuner player. onResume registers a broadcast receiver, asks for USB permission if
 * needed and connects a DVBClient. The client's onConnected callback opens the device and starts
 * the current channel on a GL surface view. Client events, battery broadcasts and timers become
 * messages on mUpdateUIHandler, which updates views on the main thread. Channel start and stop run
 * on a separate looper thread through mThreadHandler once that exists. mPageID records which
 * overlay is showing, each hide method acts only when mPageID names its page, and onPause removes
 * the receiver and, unless sharing is under way, stops playback and disconnects.
 */
package com.welvivo.usbtv;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.graphics.drawable.AnimationDrawable;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.onekeyshare.OnekeyShare;
import cn.sharesdk.onekeyshare.ShareFacade;

import com.Evtatro.tvservice.DVBClient;
import com.Evtatro.tvservice.DVBEvent;
import com.Evtatro.tvservice.tvservice;
import com.Evtatro.util.AssetsUtil;
import com.Evtatro.util.LogUtils;
import com.Evtatro.util.PermissionUtil;
import com.Evtatro.util.TVDimension;
import com.Evtatro.util.UsbDRV;
import com.evmero.dvbcodec.ui.VideoGLSurfaceView;

import java.io.File;
import java.io.IOException;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.TimeZone;

/**
 * Besides the activity lifecycle, this class answers RatingDialog through onRatingPwdInput and
 * ChannelFragment through onChannelSelected and onShowEPG. Both the list fragment and the dialog
 * call back into the playback methods below.
 */
public class MainActivity extends Activity implements
		RatingDialog.RatingDialogListener,
		ChannelFragment.ChannelListListener {
	/**
	 * The receiver handles this action by passing the "media_name" extra to
	 * MediaFragment.showDialog with type 0. The action is registered in onResume together with the
	 * USB and battery actions.
	 */
	public static final String ACTION_MEDIA_DELETE = "com.evmero.padtv.media.delete";
	private static String TAG = "MainActivity";
	private Context mContext;

	private AnimationDrawable mAnimationLoading;
	private ImageView mImageLoading;
	private boolean m_bIsPlaying = false;
	/**
	 * mIsRecord is toggled by the record button. mRecordTime holds the start time in milliseconds,
	 * which MSG_UPDATE_RECORD subtracts from the clock to show elapsed time, and it is reset to 0
	 * when recording stops.
	 */
	private boolean mIsRecord = false;
	private long mRecordTime = 0;

	private LinearLayout mLayoutLeftbar;
	private LinearLayout mLayoutRightbar;
	private RelativeLayout mLayoutControlbar;
	private LinearLayout mLayoutNoDevice;
	private LinearLayout mLayoutNoSignal;
	private GestureDetector mGestureDetector;
	VideoGLSurfaceView mVideoGLSurfaceView;
	private ImageView mBtnSetting;
	private ImageView mBtnChannelList;
	private ImageView mBtnEPG;
	private Button mBtnAdjustPicture;
	private Button mBtnRecord;
	private ImageView mBtnAudio;
	private ImageView mBtnMedia;
	private ImageView mBtnScreenMode;
	private ImageView mBtnShare;
	private ImageView mImageChannelLogo;
	private ImageView mImageFav;
	private ImageView mImageEnergy;
	private ImageView mImageSignal;
	private ImageView mImageLoad;
	private ImageView mImageFM;
	private TextView mTextChannelName;
	private TextView mTextFirstEPG;
	private TextView mTextSecondEPG;
	private TextView mTextTime;
	private RelativeLayout mLayoutGuide;
	private Button mBtnGuide;
	SharedPreferences m_Last;
	private LinearLayout mLayoutRecord;
	private ImageView mImageRecord;
	private TextView mTextRecord;
	private LinearLayout mLayoutAudio;
	private Button mBtnAudioTrack0;
	private Button mBtnAudioTrack1;
	private Button mBtnAudioTrack2;
	private Button mBtnAudioTrack3;
	private ImageView mImageAudioDiv1;
	private ImageView mImageAudioDiv2;
	private ImageView mImageAudioDiv3;
	private LayoutInflater mLayoutInflater = null;
	private LinearLayout mLayoutSetting;
	private RelativeLayout mLayoutSettingContent;
	private RelativeLayout mLayoutSettingList;
	private ListView mListSetting;
	/**
	 * The setting rows come from mAssetsUtil.getSettingList(), so their content depends on which
	 * initSettingList call ran last (DVB-T or ATSC).
	 */
	private ArrayList<HashMap<String, Object>> mArraySetting;
	private SettingAdapter mAdapterSetting;
	public AssetsUtil mAssetsUtil;
	private ScanFragment mScanFregment;
	private UpgradeFragment mUpgradeFregment;
	private AboutFragment mAboutFragment;
	private ParentControlFragment mPGFregment;
	private RelativeLayout mLayoutVolume;
	private ImageView mImageVolume;
	private TextView mTextVolume;

	/**
	 * Only read inside the row loop of checkProgramBlock, where true stops reading after the first
	 * row.
	 */
	private boolean isDayChanged = false;
	/**
	 * Starts true, so the first muteVolume call flips it to false and unmutes STREAM_MUSIC; the
	 * second call mutes it.
	 */
	private boolean isMute = true;

	/**
	 * Page ids stored in mPageID. PAGE_NULL means nothing is shown and the back key asks to exit.
	 * PAGE_BAR means only the control bar is up. Every other value names the overlay that its hide
	 * method is allowed to close.
	 */
	private final int PAGE_SETTING = 1;
	private final int PAGE_SCAN = 2;
	private final int PAGE_SCAN_COUNTRIES = 3;
	private final int PAGE_SCAN_FREQS = 4;
	private final int PAGE_SCAN_START = 5;
	private final int PAGE_CHANNEL_LIST = 6;
	private final int PAGE_EPG = 7;
	private final int PAGE_BAR = 8;
	private final int PAGE_FAV_LIST = 9;
	private final int PAGE_MEDIA_LIST = 10;
	private final int PAGE_UPGRADE = 11;
	private final int PAGE_AUDIO_LIST = 12;
	private final int PAGE_ABOUT = 13;
	private final int PAGE_GUIDE = 14;
	private final int PAGE_PARENT_CONTROL = 15;
	private final int PAGE_NULL = 255;

	/**
	 * what codes for mUpdateUIHandler. MSG_EPG_UPDATED and MSG_NEW_VERSION are accepted but do
	 * nothing in handleMessage.
	 */
	private final int MSG_UPDATE_ENERGY = 1;
	private final int MSG_HIDE_BAR = 2;
	private final int MSG_NEW_VERSION = 4;
	private final int MSG_UPDATE_ERROR = 5;
	private final int MSG_UPDATE_SCAN = 6;
	private final int MSG_NEW_CHANNEL = 7;
	private final int MSG_SCAN_FINISHED = 8;
	private final int MSG_EPG_UPDATED = 9;
	private final int MSG_SIGNAL_QUALITY = 10;
	private final int MSG_UPDATE_RECORD = 11;
	private final int MSG_NO_SIGNAL = 12;
	private final int MSG_UPDATE_MEDIA_LIST = 13;
	private final int MSG_HIDE_VOLUME = 14;

	private final int TOKEN_FULL_EPG = 1;
	private final int TOKEN_NOW_EPG = 2;
	private final int TOKEN_NEXT_EPG = 3;

	/**
	 * The screen mode button cycles 4:3, 16:9, 16:10, full screen and back. onSize also sets the
	 * mode from the stream. The value is passed as the third argument of SetChannelScreenMode.
	 */
	private final int SCREEN_MODE_4_3 = 1;
	private final int SCREEN_MODE_16_9 = 2;
	private final int SCREEN_MODE_16_10 = 3;
	private final int SCREEN_MODE_FULL_SCREEN = 4;
	private int mScreenMode = SCREEN_MODE_4_3;

	/**
	 * Keys in the private "config" preferences file. This class reads and writes SHARE_FIRST_RUN
	 * (guide shown once) and SHARE_PICTURE_SIZE (picture-size toggle).
	 */
	private final String SHARE_FILE = "config";
	private final String SHARE_COUNTRY = "share_country";
	private final String SHARE_FREQ = "share_freq";
	private final String SHARE_HARD_DECODE = "share_hard_decode";
	private final String SHARE_FIRST_RUN = "first_run";
	private final String SHARE_PARENT_CONTROL = "parent_control";
	private final String SHARE_PICTURE_SIZE = "picture_size";

	/**
	 * Current overlay, one of the PAGE_ values. It is set by each init method and by
	 * showBar/hideBar, and read by the back key, touch and gesture handlers.
	 */
	private int mPageID = PAGE_NULL;

	/**
	 * Delay in milliseconds before the control bar and the volume overlay hide themselves.
	 */
	private int TIMEOUT = 3000;

	/**
	 * Created in onCreate after the storage check. The onResume connect then leads to onConnected
	 * in mEventListener.
	 */
	public DVBClient mDVBClient = null;
	/**
	 * Set to true only after open_device succeeds, either in onConnected or on USB attach, and
	 * cleared on detach. MSG_NO_SIGNAL updates are dropped while it is false.
	 */
	private boolean mIsConnected = false;

	/**
	 * Delivery-system codes. DVB_DVBT and DVB_ATSC select the setting list, and DVB_ATSC is
	 * compared with getdvbInfo() to turn on rating checks.
	 */
	private final int DVB_DVBS = 0;
	private final int DVB_ATSC = 1;
	private final int DVB_DVBT = 2;
	private final int DVB_DVBC = 3;
	private final int DVB_CLEAR_QAM = 4;

	/**
	 * True when the current channel's Video_pid is 0. It lets the signal-restored message bring
	 * back the radio icon.
	 */
	private boolean mIsRaido = false;

	/**
	 * Set by the share button so that the next onPause keeps playback and the device open. onPause
	 * clears it again, so it covers only one pause.
	 */
	private boolean isPIP = false;
	/**
	 * Folder name under external storage where recordings are written.
	 */
	private final String PATH_MEDIA = "PADTV_HD_media";
	/**
	 * True while a USB permission request is pending. onResume does not connect during that time,
	 * and the ACTION_USB_PERMISSION broadcast clears the flag and connects if the user granted
	 * access.
	 */
	private boolean mIsShowPermission = false;
	/**
	 * Logcat process started in onCreate and destroyed in onDestroy.
	 */
	private Process mLogcatProcess;
	static {
		// Loads the native "DVBCodec" library once, when the class is initialised, before any
		// instance's onCreate runs.
		System.loadLibrary("DVBCodec");
	}


	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The thread assigns mThreadHandler on its own looper at some later moment. Until then
		// startPlay and stopPlay see null and call the client and codec directly on the UI thread.
		mBlockHandleThread.start();
		// Deletes any old logcat.txt, clears the log buffer and then starts a logcat process that
		// writes to that file. If exec fails, only a toast is shown and the activity carries on.
		String path = Environment.getExternalStorageDirectory() + "/logcat.txt";
		try {
			File file = new File(path);
			if (file.exists())
				file.delete();
			Runtime.getRuntime().exec(new String[] { "logcat", "-c" });
			mLogcatProcess = Runtime.getRuntime().exec(new String[] { "logcat", "-f", path });
		} catch (IOException e) {
			Toast.makeText(this, "!!Cannot write log", Toast.LENGTH_SHORT)
					.show();
		}
		super.onCreate(savedInstanceState);
		mContext = this;

		Log.d(TAG, "onCreate");

		setContentView(R.layout.activity_main);

		// Asks for file read/write access if it is missing. A refusal is reported through
		// onRequestPermissionsResult.
		if (!PermissionUtil.checkPermissionOnly(this,
				PermissionUtil.file_permissions)) {
			PermissionUtil.requestPermission(this,
					PermissionUtil.file_permissions, PermissionUtil.REQUEST_FILE_READ_WRITE_CODE);
		}
		// Keeps the display on while the activity window is showing.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		mImageLoading = (ImageView) findViewById(R.id.image_loading);
		mVideoGLSurfaceView = (VideoGLSurfaceView) findViewById(R.id.videoGLSurfaceViewID);
		mVideoGLSurfaceView.setOnTouchListener(mTouchListener);
		mVideoGLSurfaceView.setOnClickListener(mClickListener);
		mVideoGLSurfaceView.setEventListener(mOnEventListener);
		mVideoGLSurfaceView.setLongClickable(true);
		mLayoutControlbar = (RelativeLayout) findViewById(R.id.control_bar);
		mLayoutLeftbar = (LinearLayout) findViewById(R.id.left_bar);
		mLayoutRightbar = (LinearLayout) findViewById(R.id.right_bar);
		mLayoutNoDevice = (LinearLayout) findViewById(R.id.layout_no_device);
		mLayoutNoSignal = (LinearLayout) findViewById(R.id.layout_no_signal);
		mImageLoad = (ImageView) findViewById(R.id.image_load);
		mImageFM = (ImageView) findViewById(R.id.image_radio);
		mTextChannelName = (TextView) findViewById(R.id.text_channelname);
		mTextFirstEPG = (TextView) findViewById(R.id.text_firstepg);
		mTextSecondEPG = (TextView) findViewById(R.id.text_secondepg);
		mTextTime = (TextView) findViewById(R.id.text_time);
		mImageChannelLogo = (ImageView) findViewById(R.id.image_channelImage);
		mImageFav = (ImageView) findViewById(R.id.image_favorite);
		mImageEnergy = (ImageView) findViewById(R.id.image_energy);
		mImageSignal = (ImageView) findViewById(R.id.image_signal);

		mBtnRecord = (Button) findViewById(R.id.button_record);
		mBtnRecord.setOnClickListener(mClickListener);
		mBtnEPG = (ImageView) findViewById(R.id.button_epg);
		mBtnEPG.setOnClickListener(mClickListener);
		mBtnChannelList = (ImageView) findViewById(R.id.button_channellist);
		mBtnChannelList.setOnClickListener(mClickListener);
		mBtnScreenMode = (ImageView) findViewById(R.id.button_screenmode);
		mBtnScreenMode.setOnClickListener(mClickListener);
		// The screen mode always starts at 4:3 here. onSize or the screen mode button change it
		// later.
		mScreenMode = SCREEN_MODE_4_3;
		mBtnScreenMode.setImageResource(R.drawable.btn_screen_4_3);
		mBtnAudio = (ImageView) findViewById(R.id.button_audio);
		mBtnAudio.setOnClickListener(mClickListener);
		mBtnMedia = (ImageView) findViewById(R.id.button_media);
		mBtnMedia.setOnClickListener(mClickListener);
		mBtnShare = (ImageView) findViewById(R.id.button_share);
		mBtnShare.setOnClickListener(mClickListener);
		mBtnSetting = (ImageView) findViewById(R.id.button_setting);
		mBtnSetting.setOnClickListener(mClickListener);
		mBtnAdjustPicture = (Button) findViewById(R.id.button_adjust_picture);
		mBtnAdjustPicture.setOnClickListener(mClickListener);
		mLayoutRecord = (LinearLayout) findViewById(R.id.layout_record);
		mImageRecord = (ImageView) findViewById(R.id.image_record);
		mTextRecord = (TextView) findViewById(R.id.text_record);

		mLayoutVolume = (RelativeLayout) findViewById(R.id.layout_volume);
		mImageVolume = (ImageView) findViewById(R.id.image_volume);
		mTextVolume = (TextView) findViewById(R.id.text_volume);
		mGestureDetector = new GestureDetector(this, mGestureListener);

		// When external storage is not mounted, this finishes the activity and returns before
		// mAssetsUtil and mDVBClient are created.
		if (!Environment.MEDIA_MOUNTED
				.equals(Environment.getExternalStorageState())) {
			// finish() does not stop this method, so the return is what prevents mAssetsUtil and
			// mDVBClient from being built.
			finish();
			return;
		}
		String filesPath = getFilesDir().getAbsolutePath();
		Log.d(TAG, "path=" + filesPath);
		mAssetsUtil = new AssetsUtil(MainActivity.this, filesPath);
		mAssetsUtil.initAssetsResource();
		mAssetsUtil.initCountryList();
		// Loads the DVB-T setting list as the default. onResume reloads it as ATSC when the
		// attached tuner has the ATSC product id.
		mAssetsUtil.initSettingList(DVB_DVBT);
		mAssetsUtil.initPGList();
		mDVBClient = new DVBClient(this);
		SharedPreferences p = getSharedPreferences(SHARE_FILE, MODE_PRIVATE);
		// The stored picture-size flag picks the surface's test size: false gives size 0 with the
		// normal button art, true gives size 1 with the small art. The adjust-picture click flips
		// the same key.
		boolean size = p.getBoolean(SHARE_PICTURE_SIZE, false);
		if (!size) {
			mVideoGLSurfaceView.TestPictureSize(0);
			mBtnAdjustPicture.setBackgroundResource(R.drawable.btn_adjust_picture);
		} else {
			mVideoGLSurfaceView.TestPictureSize(1);
			mBtnAdjustPicture.setBackgroundResource(R.drawable.btn_adjust_picture_small);
		}
		// Initialises the share SDK used by the share button.
		ShareSDK.initSDK(this);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
		// Only a refused file read/write request shows NoPermissionDialog. Other request codes,
		// and granted results, are ignored.
		if (requestCode == PermissionUtil.REQUEST_FILE_READ_WRITE_CODE
				&& !PermissionUtil.hasBeGranted(grantResults)) {
			new NoPermissionDialog(this).show();
		}
	}

	@Override
	protected void onStart() {
		Log.d(TAG, "onStart");
		super.onStart();
	}

	@Override
	protected void onResume() {
		super.onResume();
		Log.d(TAG, "onResume");

		// The receiver is registered on every resume and unregistered in onPause, so the two calls
		// stay paired.
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_BATTERY_CHANGED);
		filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
		filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
		filter.addAction(UsbManager.ACTION_USB_ACCESSORY_ATTACHED);
		filter.addAction(UsbManager.ACTION_USB_ACCESSORY_DETACHED);
		filter.addAction(ACTION_USB_PERMISSION);
		filter.addAction(Intent.ACTION_SCREEN_OFF);
		filter.addAction(Intent.ACTION_SCREEN_ON);
		filter.addAction(ACTION_MEDIA_DELETE);

		registerReceiver(mBroadcastReceiver, filter);

		UsbDRV usbDrv = new UsbDRV(mContext);
		UsbDevice usbDevice = usbDrv.UsbDrv_getDevice();
		UsbManager usbManager = (UsbManager) getSystemService(Context.USB_SERVICE);
		// If a tuner is attached without permission, and no request is already pending, the
		// permission prompt's answer arrives later as an ACTION_USB_PERMISSION broadcast. The
		// mIsShowPermission flag stops a second prompt on repeated resumes.
		if (usbDevice != null && !usbManager.hasPermission(usbDevice)
				&& !mIsShowPermission) {
			mIsShowPermission = true;
			usbManager.requestPermission(usbDevice, PendingIntent.getBroadcast(
					mContext, 0, new Intent(ACTION_USB_PERMISSION), 0));
		}
		// Product id 0xA681 selects the ATSC setting list and every other id the DVB-T one. The item
		// click handler uses the same test to pick the matching label array.
		if (usbDrv.UsbDrv_GetProductId() == 0xA681) {
			mAssetsUtil.initSettingList(DVB_ATSC);
		} else {
			mAssetsUtil.initSettingList(DVB_DVBT);
		}
		// Connecting is deferred while a permission request is pending. Otherwise it happens now,
		// and the listener receives onConnected and the scan and signal events.
		if (!mIsShowPermission) {
			mDVBClient.connect();
			mDVBClient.setEventListener(mEventListener);
		}
	}

	@Override
	protected void onPause() {
		Log.d(TAG, "onPause");
		super.onPause();
		// Unregisters the receiver that onResume registered, so no broadcasts arrive while paused.
		unregisterReceiver(mBroadcastReceiver);
		hideAllViews();
		// Normally pausing stops playback and releases the device; onResume connects again. A
		// pause caused by the share sheet (isPIP) skips this so playback continues.
		if (isPIP == false) {
			stopPlay();
			mDVBClient.close_device();
			mDVBClient.disconnect();
		}
		isPIP = false;

	}

	@Override
	protected void onStop() {
		Log.d(TAG, "onStop");
		super.onStop();

	}

	@Override
	public void onDestroy() {
		Log.d(TAG, "onDestroy");
		super.onDestroy();
		// Stops the playback thread's looper so its thread can end, and kills the logcat writer.
		if (mThreadHandler != null)
			mThreadHandler.getLooper().quit();
		if (mLogcatProcess != null)
			mLogcatProcess.destroy();

	}

	/**
	 * Shows the control bar. Each of the three bars slides in only if it is currently INVISIBLE.
	 * The clock is refreshed as HH:mm, and the now/next EPG lines are refreshed for the current
	 * channel. A signal-quality update is queued; the handler applies it only while mPageID is
	 * still PAGE_BAR.
	 */
	private void showBar() {
		mPageID = PAGE_BAR;
		if (mLayoutControlbar.getVisibility() == View.INVISIBLE) {
			mLayoutControlbar.setVisibility(View.VISIBLE);
			mLayoutControlbar.startAnimation(AnimationUtils.loadAnimation(this,
					R.anim.bottom_in));
		}
		if (mLayoutLeftbar.getVisibility() == View.INVISIBLE) {
			mLayoutLeftbar.setVisibility(View.VISIBLE);
			mLayoutLeftbar.startAnimation(AnimationUtils.loadAnimation(this,
					R.anim.left_in));
		}
		if (mLayoutRightbar.getVisibility() == View.INVISIBLE) {
			mLayoutRightbar.setVisibility(View.VISIBLE);
			mLayoutRightbar.startAnimation(AnimationUtils.loadAnimation(this,
					R.anim.right_in));
		}
		Date d1 = new Date(System.currentTimeMillis());
		SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
		String ds1 = sdf.format(d1);
		mTextTime.setText(ds1);
		showEPG(mDVBClient.getCurrentChannelIndex());
		// Removing the pending hide before posting a new one means repeated calls push the 3 s
		// timeout back instead of stacking several hides.
		mUpdateUIHandler.removeMessages(MSG_HIDE_BAR);
		mUpdateUIHandler.sendEmptyMessageDelayed(MSG_HIDE_BAR, TIMEOUT);

		mUpdateUIHandler.sendEmptyMessage(MSG_SIGNAL_QUALITY);
	}

	/**
	 * Same effect as hideBar but without the slide-out animations. The share button uses it just
	 * before the share sheet opens.
	 */
	private void directHideBar() {
		mPageID = PAGE_NULL;

		mUpdateUIHandler.removeMessages(MSG_HIDE_BAR);
		if (mLayoutControlbar.getVisibility() == View.VISIBLE) {
			mLayoutControlbar.setVisibility(View.INVISIBLE);
		}
		if (mLayoutLeftbar.getVisibility() == View.VISIBLE) {
			mLayoutLeftbar.setVisibility(View.INVISIBLE);
		}
		if (mLayoutRightbar.getVisibility() == View.VISIBLE) {
			mLayoutRightbar.setVisibility(View.INVISIBLE);
		}
		if (mLayoutAudio != null) {
			mLayoutAudio.setVisibility(View.GONE);
		}
	}

	/**
	 * Sets mPageID to PAGE_NULL, cancels the pending auto-hide, slides out whichever bars are
	 * visible, and also closes the audio track strip if it was ever built.
	 */
	private void hideBar() {
		if (OnekeyShare.debug) {
			Log.e(TAG, "MainActivity hideBar");
		}
		mPageID = PAGE_NULL;

		mUpdateUIHandler.removeMessages(MSG_HIDE_BAR);
		if (mLayoutControlbar.getVisibility() == View.VISIBLE) {
			mLayoutControlbar.startAnimation(AnimationUtils.loadAnimation(this,
					R.anim.bottom_out));
			mLayoutControlbar.setVisibility(View.INVISIBLE);
		}
		if (mLayoutLeftbar.getVisibility() == View.VISIBLE) {
			mLayoutLeftbar.startAnimation(AnimationUtils.loadAnimation(this,
					R.anim.left_out));
			mLayoutLeftbar.setVisibility(View.INVISIBLE);
		}
		if (mLayoutRightbar.getVisibility() == View.VISIBLE) {
			mLayoutRightbar.startAnimation(AnimationUtils.loadAnimation(this,
					R.anim.right_out));
			mLayoutRightbar.setVisibility(View.INVISIBLE);
		}
		if (mLayoutAudio != null) {
			mLayoutAudio.setVisibility(View.GONE);
		}
	}

	/**
	 * Picks the icon from the level: max gives 3, at least half of max gives 2, above 0 gives 1,
	 * and 0 gives 0. The percentage uses integer division, e.g. 7 of 15 gives image_volume_2 (7 >=
	 * 15/2 = 7) and 7*100/15 = "46%". The overlay hides itself after TIMEOUT.
	 */
	private void showVolume(int currVolume, int maxVolume) {
		if (mLayoutVolume.getVisibility() == View.GONE) {
			mLayoutVolume.setVisibility(View.VISIBLE);
		}
		if (currVolume == maxVolume) {
			mImageVolume.setBackgroundResource(R.drawable.image_volume_3);
		} else if (currVolume >= (maxVolume / 2)) {
			mImageVolume.setBackgroundResource(R.drawable.image_volume_2);
		} else if (currVolume > 0) {
			mImageVolume.setBackgroundResource(R.drawable.image_volume_1);
		} else if (currVolume == 0) {
			mImageVolume.setBackgroundResource(R.drawable.image_volume_0);
		}
		mTextVolume.setText((currVolume * 100 / maxVolume) + "%");
		mUpdateUIHandler.removeMessages(MSG_HIDE_VOLUME);
		mUpdateUIHandler.sendEmptyMessageDelayed(MSG_HIDE_VOLUME, TIMEOUT);
	}

	private void hideVolume() {
		mUpdateUIHandler.removeMessages(MSG_HIDE_VOLUME);
		if (mLayoutVolume.getVisibility() == View.VISIBLE) {
			mLayoutVolume.setVisibility(View.GONE);
		}
	}

	/**
	 * Shows the settings panel. The list gets layout weight 2 inside its LinearLayout, and touches
	 * on the panel and its content area go to mTouchListener. The adapter is rebuilt from
	 * mAssetsUtil each time, so a product-id change in onResume is picked up.
	 */
	private void initSettingView() {
		mPageID = PAGE_SETTING;
		mLayoutSetting = (LinearLayout) findViewById(R.id.layout_setting);
		mLayoutSettingContent = (RelativeLayout) findViewById(R.id.layout_setting_content);
		mLayoutSettingList = (RelativeLayout) findViewById(R.id.layout_setting_list);
		mListSetting = (ListView) findViewById(R.id.list_setting);

		mLayoutSetting.setOnTouchListener(mTouchListener);
		mLayoutSettingContent.setOnTouchListener(mTouchListener);

		LinearLayout.LayoutParams settingParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT, 2);
		mLayoutSettingList.setLayoutParams(settingParams);

		mLayoutSetting.setVisibility(View.VISIBLE);
		mLayoutSettingList.startAnimation(AnimationUtils.loadAnimation(this,
				R.anim.right_in));
		mListSetting.setOnItemClickListener(mSettingClickListener);
		mArraySetting = mAssetsUtil.getSettingList();

		mAdapterSetting = new SettingAdapter(MainActivity.this, mArraySetting,
				R.layout.setting_item, new String[] { "setting_icon",
						"setting_name" }, new int[] { R.id.image_setting,
						R.id.text_setting });
		mListSetting.setAdapter(mAdapterSetting);
		mAdapterSetting.setMode(0);
		mAdapterSetting.notifyDataSetChanged();
	}

	/**
	 * Acts only on the settings list page itself. When a sub-page such as scan is open, mPageID
	 * holds that sub-page, and the sub-page's hide method closes mLayoutSetting instead.
	 */
	private void hideSettingView() {
		if (mPageID != PAGE_SETTING) {
			return;
		}

		mLayoutSettingContent.removeAllViews();
		mLayoutSettingContent.setVisibility(View.INVISIBLE);
		mLayoutSetting.setVisibility(View.GONE);
	}

	/**
	 * Clears the shared content container and adds a new ScanFragment tagged "Scan". mScanFregment
	 * is kept because the scan progress messages and the back key talk to it.
	 */
	private void initScanView() {
		mPageID = PAGE_SCAN;

		mLayoutSettingContent.setVisibility(View.VISIBLE);
		mLayoutSettingContent.removeAllViews();

		FragmentManager fm = getFragmentManager();
		FragmentTransaction transaction = fm.beginTransaction();

		mScanFregment = new ScanFragment();
		transaction.add(R.id.layout_setting_content, mScanFregment, "Scan");
		transaction.commit();
	}

	/**
	 * Removes the scan fragment, empties the content container and hides the whole settings panel.
	 */
	private void hideScanView() {
		if (mPageID != PAGE_SCAN) {
			return;
		}

		FragmentManager fm = getFragmentManager();
		FragmentTransaction transaction = fm.beginTransaction();

		transaction.remove(mScanFregment);
		transaction.commit();
		mLayoutSettingContent.removeAllViews();
		mLayoutSettingContent.setVisibility(View.INVISIBLE);
		mLayoutSetting.setVisibility(View.GONE);
	}

	/**
	 * The same ChannelFragment serves PAGE_CHANNEL_LIST and PAGE_FAV_LIST; only the mPageID value
	 * stored here differs.
	 */
	private void initChannelList(int type) {
		mPageID = type;
		ChannelFragment channelFragment = (ChannelFragment) getFragmentManager()
				.findFragmentById(R.id.fragment_channel);
		channelFragment.showChannelFragment();
	}

	private void hideChannelList() {
		if (mPageID != PAGE_CHANNEL_LIST && mPageID != PAGE_FAV_LIST) {
			return;
		}

		ChannelFragment channelFragment = (ChannelFragment) getFragmentManager()
				.findFragmentById(R.id.fragment_channel);
		channelFragment.hideChannelFragment();

	}

	/**
	 * Reads the current channel's "aud_langArray". If it is absent, the method returns without
	 * changing mPageID or any view. With n tracks (1 to 4), n buttons are labelled and shown, with
	 * n-1 dividers between them. A length outside 1 to 4 matches no case, so only the empty
	 * container becomes visible.
	 */
	private void initAudioList() {
		String[] audio = null;

		Bundle bundle = mDVBClient.get_channel_info(mDVBClient
				.getCurrentChannelIndex());
		audio = bundle.getStringArray("aud_langArray");
		if (audio == null)
			return;

		mPageID = PAGE_AUDIO_LIST;

		mLayoutAudio = ((LinearLayout) findViewById(R.id.layout_audio));
		mLayoutAudio.setOnTouchListener(mTouchListener);
		mBtnAudioTrack0 = (Button) findViewById(R.id.button_audio_track0);
		mBtnAudioTrack0.setOnClickListener(mClickListener);
		mBtnAudioTrack1 = (Button) findViewById(R.id.button_audio_track1);
		mBtnAudioTrack1.setOnClickListener(mClickListener);
		mBtnAudioTrack2 = (Button) findViewById(R.id.button_audio_track2);
		mBtnAudioTrack2.setOnClickListener(mClickListener);
		mBtnAudioTrack3 = (Button) findViewById(R.id.button_audio_track3);
		mBtnAudioTrack3.setOnClickListener(mClickListener);
		mImageAudioDiv1 = (ImageView) findViewById(R.id.image_audio_div1);
		mImageAudioDiv2 = (ImageView) findViewById(R.id.image_audio_div2);
		mImageAudioDiv3 = (ImageView) findViewById(R.id.image_audio_div3);
		switch (audio.length) {
		case 1:
			mBtnAudioTrack0.setText(audio[0]);
			mBtnAudioTrack0.setVisibility(View.VISIBLE);
			break;
		case 2:
			mBtnAudioTrack0.setText(audio[0]);
			mBtnAudioTrack1.setText(audio[1]);
			mBtnAudioTrack0.setVisibility(View.VISIBLE);
			mBtnAudioTrack1.setVisibility(View.VISIBLE);
			mImageAudioDiv1.setVisibility(View.VISIBLE);
			break;
		case 3:
			mBtnAudioTrack0.setText(audio[0]);
			mBtnAudioTrack1.setText(audio[1]);
			mBtnAudioTrack2.setText(audio[2]);
			mBtnAudioTrack0.setVisibility(View.VISIBLE);
			mBtnAudioTrack1.setVisibility(View.VISIBLE);
			mBtnAudioTrack2.setVisibility(View.VISIBLE);
			mImageAudioDiv1.setVisibility(View.VISIBLE);
			mImageAudioDiv2.setVisibility(View.VISIBLE);
			break;
		case 4:
			mBtnAudioTrack0.setText(audio[0]);
			mBtnAudioTrack1.setText(audio[1]);
			mBtnAudioTrack2.setText(audio[2]);
			mBtnAudioTrack3.setText(audio[3]);
			mBtnAudioTrack0.setVisibility(View.VISIBLE);
			mBtnAudioTrack1.setVisibility(View.VISIBLE);
			mBtnAudioTrack2.setVisibility(View.VISIBLE);
			mBtnAudioTrack3.setVisibility(View.VISIBLE);
			mImageAudioDiv1.setVisibility(View.VISIBLE);
			mImageAudioDiv2.setVisibility(View.VISIBLE);
			mImageAudioDiv3.setVisibility(View.VISIBLE);
			break;
		}

		mLayoutAudio.setVisibility(View.VISIBLE);
	}

	private void hideAudioList() {
		if (mPageID != PAGE_AUDIO_LIST) {
			return;
		}

		// Resetting every button and divider to GONE is needed because initAudioList only ever
		// sets VISIBLE. Without it, a channel with fewer tracks would still show buttons left over
		// from the previous one.
		mBtnAudioTrack0.setVisibility(View.GONE);
		mBtnAudioTrack1.setVisibility(View.GONE);
		mBtnAudioTrack2.setVisibility(View.GONE);
		mBtnAudioTrack3.setVisibility(View.GONE);
		mImageAudioDiv1.setVisibility(View.GONE);
		mImageAudioDiv2.setVisibility(View.GONE);
		mImageAudioDiv3.setVisibility(View.GONE);
		mLayoutAudio.setVisibility(View.GONE);
	}

	/**
	 * The EPG fragment is part of the layout, so this only switches it on and records PAGE_EPG.
	 */
	private void initEPGList() {
		mPageID = PAGE_EPG;

		EpgFragment epgFragment = (EpgFragment) getFragmentManager()
				.findFragmentById(R.id.fragment_epg);
		epgFragment.showEpgFragment();
	}

	private void hideEPGList() {
		if (mPageID != PAGE_EPG) {
			return;
		}
		EpgFragment epgFragment = (EpgFragment) getFragmentManager()
				.findFragmentById(R.id.fragment_epg);
		epgFragment.hideEpgFragment();

	}

	/**
	 * Like the EPG list, the media fragment is found by id and shown; nothing is created here.
	 */
	private void initMediaList() {
		mPageID = PAGE_MEDIA_LIST;

		MediaFragment mediaFragment = (MediaFragment) getFragmentManager()
				.findFragmentById(R.id.fragment_media);
		mediaFragment.showMediaFragment();
	}

	private void hideMediaList() {
		if (mPageID != PAGE_MEDIA_LIST) {
			return;
		}
		MediaFragment mediaFragment = (MediaFragment) getFragmentManager()
				.findFragmentById(R.id.fragment_media);
		mediaFragment.hideMediaFragment();
	}

	/**
	 * Uses the same pattern as initScanView: clear the content container and add a new
	 * UpgradeFragment tagged "Upgrade".
	 */
	private void initUpgradeView() {
		mPageID = PAGE_UPGRADE;

		mLayoutSettingContent.setVisibility(View.VISIBLE);
		mLayoutSettingContent.removeAllViews();

		FragmentManager fm = getFragmentManager();
		FragmentTransaction transaction = fm.beginTransaction();

		mUpgradeFregment = new UpgradeFragment();
		transaction
				.add(R.id.layout_setting_content, mUpgradeFregment, "Upgrade");
		transaction.commit();
	}

	private void hideUpgradeView() {
		if (mPageID != PAGE_UPGRADE) {
			return;
		}

		FragmentManager fm = getFragmentManager();
		FragmentTransaction transaction = fm.beginTransaction();

		transaction.remove(mUpgradeFregment);
		transaction.commit();
		mLayoutSettingContent.removeAllViews();
		mLayoutSettingContent.setVisibility(View.INVISIBLE);
		mLayoutSetting.setVisibility(View.GONE);
	}

	/**
	 * Adds a new AboutFragment to the emptied content container; hideAboutView removes that same
	 * instance.
	 */
	private void initAboutView() {
		mPageID = PAGE_ABOUT;

		mLayoutSettingContent.setVisibility(View.VISIBLE);
		mLayoutSettingContent.removeAllViews();

		FragmentManager fm = getFragmentManager();
		FragmentTransaction transaction = fm.beginTransaction();

		mAboutFragment = new AboutFragment();
		transaction.add(R.id.layout_setting_content, mAboutFragment, "About");
		transaction.commit();
	}

	private void hideAboutView() {
		if (mPageID != PAGE_ABOUT) {
			return;
		}

		FragmentManager fm = getFragmentManager();
		FragmentTransaction transaction = fm.beginTransaction();

		transaction.remove(mAboutFragment);
		transaction.commit();
		mLayoutSettingContent.removeAllViews();
		mLayoutSettingContent.setVisibility(View.INVISIBLE);
		mLayoutSetting.setVisibility(View.GONE);
	}

	/**
	 * Adds a new ParentControlFragment to the emptied content container; hidePGView removes it
	 * through mPGFregment.
	 */
	private void initPGView() {
		mPageID = PAGE_PARENT_CONTROL;

		mLayoutSettingContent.setVisibility(View.VISIBLE);
		mLayoutSettingContent.removeAllViews();

		FragmentManager fm = getFragmentManager();
		FragmentTransaction transaction = fm.beginTransaction();

		mPGFregment = new ParentControlFragment();
		transaction
				.add(R.id.layout_setting_content, mPGFregment, "ParentControl");
		transaction.commit();
	}

	private void hidePGView() {
		if (mPageID != PAGE_PARENT_CONTROL) {
			return;
		}

		FragmentManager fm = getFragmentManager();
		FragmentTransaction transaction = fm.beginTransaction();

		transaction.remove(mPGFregment);
		transaction.commit();
		mLayoutSettingContent.removeAllViews();
		mLayoutSettingContent.setVisibility(View.INVISIBLE);
		mLayoutSetting.setVisibility(View.GONE);
	}

	/**
	 * Returns true, and shows the guide, only on the first run. The flag is stored as false before
	 * the guide appears, so the guide is never shown again even if the app closes right away.
	 * onConnected skips autoplay when this returns true.
	 */
	private boolean initGuideView() {
		Log.d(TAG, "initGuideView");

		SharedPreferences p = getSharedPreferences(SHARE_FILE, MODE_PRIVATE);
		boolean isFirst = p.getBoolean(SHARE_FIRST_RUN, true);

		if (!isFirst) {
			return false;
		}

		SharedPreferences.Editor editor = p.edit();
		editor.putBoolean(SHARE_FIRST_RUN, false);
		editor.commit();

		mLayoutGuide = (RelativeLayout) findViewById(R.id.layout_guide);
		mBtnGuide = (Button) findViewById(R.id.button_guide);
		mBtnGuide.setOnClickListener(mClickListener);

		mLayoutGuide.setVisibility(View.VISIBLE);
		return true;
	}

	private void hideGuideView() {
		Log.d(TAG, "hideGuideView mPageID=" + mPageID);
		// mLayoutGuide is only looked up by initGuideView, so it is null on every run after the
		// first.
		if (mLayoutGuide == null) {
			return;
		}

		mLayoutGuide.setVisibility(View.GONE);
	}

	/**
	 * Maps a 0–100 level to an icon. 100 is full, and the bands are 85+, 75+, 50+, 25+, 15+, 5+
	 * and 1–4, e.g. 60 shows energy_50. A level of 0 or below leaves the current icon as it is.
	 */
	private void updateEnergyImage(int nBatteryLevel) {
		if (nBatteryLevel == 100) {
			mImageEnergy.setBackgroundResource(R.drawable.energy_100);
		} else if (nBatteryLevel >= 85) {
			mImageEnergy.setBackgroundResource(R.drawable.energy_85);
		} else if (nBatteryLevel >= 75) {
			mImageEnergy.setBackgroundResource(R.drawable.energy_75);
		} else if (nBatteryLevel >= 50) {
			mImageEnergy.setBackgroundResource(R.drawable.energy_50);
		} else if (nBatteryLevel >= 25) {
			mImageEnergy.setBackgroundResource(R.drawable.energy_25);
		} else if (nBatteryLevel >= 15) {
			mImageEnergy.setBackgroundResource(R.drawable.energy_15);
		} else if (nBatteryLevel >= 5) {
			mImageEnergy.setBackgroundResource(R.drawable.energy_05);
		} else if (nBatteryLevel > 0) {
			mImageEnergy.setBackgroundResource(R.drawable.energy_00);
		}
	}

	/**
	 * Maps quality to five bars: 100 gives signal_05, 80–99 signal_04, down to 0–19 signal_00,
	 * e.g. 73 shows signal_03. A negative value leaves the icon unchanged.
	 */
	private void updateSignalImage(int nSignalLevel) {
		if (nSignalLevel == 100) {
			mImageSignal.setBackgroundResource(R.drawable.signal_05);
		} else if (nSignalLevel >= 80) {
			mImageSignal.setBackgroundResource(R.drawable.signal_04);
		} else if (nSignalLevel >= 60) {
			mImageSignal.setBackgroundResource(R.drawable.signal_03);
		} else if (nSignalLevel >= 40) {
			mImageSignal.setBackgroundResource(R.drawable.signal_02);
		} else if (nSignalLevel >= 20) {
			mImageSignal.setBackgroundResource(R.drawable.signal_01);
		} else if (nSignalLevel >= 0) {
			mImageSignal.setBackgroundResource(R.drawable.signal_00);
		}

	}

	/**
	 * Moves by offset with wrap-around. With 5 channels, index 4 plus 1 becomes 0, and index 0
	 * minus 1 becomes 4. Playback is stopped before the new index starts. With no channels nothing
	 * happens.
	 */
	private void changeChannel(int offset) {
		int ProgramSize = mDVBClient.getChannelSize();
		if (ProgramSize == 0)
			return;

		int selPosition = mDVBClient.getCurrentChannelIndex() + offset;
		if (selPosition < 0) {
			selPosition = ProgramSize - 1;
		} else if (selPosition >= ProgramSize) {
			selPosition = 0;
		}
		stopPlay();
		startPlay(selPosition);
	}

	/**
	 * Called with the scroll distanceY truncated to int. Odd magnitudes are skipped, so only some
	 * scroll events change the volume, by one step each. A positive value (finger moving up)
	 * raises it; any other even value lowers it, including 0. The result is clamped to 0..max, set
	 * without the system volume UI, and shown in the custom overlay.
	 */
	private void adjustVolume(int offset) {
		AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		int currentVolume = audioManager
				.getStreamVolume(AudioManager.STREAM_MUSIC);
		int maxVolume = audioManager
				.getStreamMaxVolume(AudioManager.STREAM_MUSIC);

		if (Math.abs(offset) % 2 != 0) {
			return;
		}

		if (offset > 0) {
			currentVolume++;
		} else {
			currentVolume--;
		}

		if (currentVolume < 0) {
			currentVolume = 0;
		} else if (currentVolume > maxVolume) {
			currentVolume = maxVolume;
		}

		audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, currentVolume,
				0);

		showVolume(currentVolume, maxVolume);
	}

	/**
	 * Toggles the stored mute state and applies it to STREAM_MUSIC.
	 */
	private void muteVolume() {
		AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

		if (isMute) {
			isMute = false;
		} else {
			isMute = true;
		}

		audioManager.setStreamMute(AudioManager.STREAM_MUSIC, isMute);
	}

	/**
	 * A dialog that cannot be cancelled by tapping outside. Yes finishes the activity; No only
	 * closes the dialog.
	 */
	private void showExitDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
		builder.setMessage(getString(R.string.dialog_text))
				.setCancelable(false)
				.setPositiveButton(getString(R.string.dialog_yes),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								finish();
							}
						})
				.setNegativeButton(getString(R.string.dialog_no),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
							}
						});
		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * Looks up the channel's ServiceId and ts_id and the tuner's UTC time in seconds, then fills
	 * the now and next EPG lines. With no channels, both lines keep their old text.
	 */
	private void showEPG(int nIndex) {
		if (mDVBClient.getChannelSize() <= 0)
			return;

		Bundle bundle = mDVBClient.get_channel_info(nIndex);

		int srv_id = bundle.getInt("ServiceId");
		int tsid = bundle.getInt("ts_id");
		int now_time = mDVBClient.epg_get_utc_time();
		get_epg_now(srv_id, tsid, now_time);
		get_epg_next(srv_id, tsid, now_time);
	}

	/**
	 * now_time is the current EPG time in seconds. This picks the earliest event with
	 * start <= now <= end.
	 */
	private void get_epg_now(int srv_id, int ts_id, int now_time) {
		// The sort argument "start limit 1" appends a LIMIT to the ORDER BY clause, so at most one
		// row comes back. If the query returns null the line is cleared, and if it has no rows
		// ev_name stays "" and the line is blanked. A row is shown as "HH:mm--HH:mm name".
		Cursor cur = getContentResolver().query(
				DVBClient.TABLE_EVENT,
				null,
				"db_srv_id=" + srv_id + " and db_ts_id=" + ts_id
						+ " and start<=" + now_time + " and end>="
						+ now_time, null, "start limit 1");

		if (cur == null) {

			mTextFirstEPG.setText("");
			return;
		}
		String ev_name = "";

		if (cur.getCount() == 0) {

			Log.d(TAG, "######cur is cur.getCount() == 0 ");
		} else {
			if (cur.moveToFirst()) {

				int start = cur.getInt(cur.getColumnIndex("start"));
				int end = cur.getInt(cur.getColumnIndex("end"));
				String eventName = cur.getString(cur.getColumnIndex("name"));
				if (eventName != null)
					ev_name = refresh_event_time(start, end) + " " + eventName;
			}

		}
		cur.close();

		mTextFirstEPG.setText(ev_name);
	}

	private void get_epg_next(int srv_id, int ts_id, int now_time) {
		// Events starting strictly after now, earliest first. Only the first row is used. There is
		// no limit here, so all later events for the service are fetched.
		Cursor cur = getContentResolver()
				.query(DVBClient.TABLE_EVENT, null,
						"db_srv_id=" + srv_id + " and db_ts_id=" + ts_id
								+ " and start >" + now_time, null,
						"start ASC");
		if (cur == null) {

			mTextSecondEPG.setText("");
			return;
		}

		String ev_name = "";

		if (cur.getCount() == 0) {

			Log.d(TAG, "######cur is cur.getCount() == 0 ");
		} else {

			if (cur.moveToFirst()) {

				int start = cur.getInt(cur.getColumnIndex("start"));
				int end = cur.getInt(cur.getColumnIndex("end"));
				String eventName = cur.getString(cur.getColumnIndex("name"));
				if (eventName != null)
					ev_name = refresh_event_time(start, end) + " " + eventName;

			}

		}
		cur.close();

		mTextSecondEPG.setText(ev_name);
	}

	/**
	 * Event times are in seconds, and the long cast before multiplying by 1000 keeps the product
	 * from overflowing int; any value above about 2,147,483 would overflow if multiplied as int.
	 */
	private Date formate_event_time(final int event_time) {

		return new Date((long) event_time * 1000);
	}

	/**
	 * Formats both ends as HH:mm in the device's default time zone, e.g. start and end ninety
	 * minutes apart give "HH:mm--HH:mm" with times 1:30 apart.
	 */
	private String refresh_event_time(final int start, final int end) {

		SimpleDateFormat formatter = new SimpleDateFormat("HH:mm");

		return formatter.format(formate_event_time(start)) + "--" + formatter.format(formate_event_time(end));
	}

	/**
	 * Shows the spinner with a constant-speed rotation. hideLoadingView, or onSize once video has
	 * a size, clears it.
	 */
	private void showLoadingView() {
		Log.d(TAG, "showLoadingView......");
		mImageLoading.setVisibility(View.VISIBLE);
		Animation circle_anim = AnimationUtils.loadAnimation(this,
				R.anim.loading);
		LinearInterpolator interpolator = new LinearInterpolator();
		circle_anim.setInterpolator(interpolator);
		mImageLoading.startAnimation(circle_anim);
	}

	private void hideLoadingView() {
		mImageLoading.clearAnimation();
		mImageLoading.setVisibility(View.INVISIBLE);
	}

	/**
	 * Sets up the UI for a channel (spinner, name, logo or the default image, favourite star) and
	 * then starts the stream. Any start still queued on the worker thread is removed first, so
	 * quick channel changes only play the last index.
	 */
	private void startPlay(int nIndex) {
		showLoadingView();
		mVideoGLSurfaceView.setVisibility(View.INVISIBLE);
		mVideoGLSurfaceViewIsPlaying = true;
		mTextChannelName.setText(mDVBClient.getChannelName(nIndex));
		int nLogoId = setChannelLogo(mDVBClient.getChannelName(nIndex));
		if (nLogoId == -1) {
			mImageChannelLogo.setBackgroundResource(R.drawable.image_channel);
		} else {
			mImageChannelLogo.setBackgroundResource(nLogoId);
		}
		if (mDVBClient.getChannelfavor(nIndex) == 0)
			mImageFav.setVisibility(View.INVISIBLE);
		else
			mImageFav.setVisibility(View.VISIBLE);

		if (mThreadHandler != null) {
			mThreadHandler.removeMessages(MSG_THREAD_HANDLER_START_PLAY);
			Message msg = mThreadHandler
					.obtainMessage(MSG_THREAD_HANDLER_START_PLAY);
			msg.arg1 = nIndex;
			mThreadHandler.sendMessage(msg);
		} else {
			// This branch runs only before the worker thread has created mThreadHandler. It uses
			// the same setProbe, ChangeChannel, createPipe, startPlay order as ThreadHandler, but
			// on the UI thread.
			mDVBClient.setProbe(nIndex);

			int codecID=VideoGLSurfaceView.ChangeChannel(1,mVideoGLSurfaceView,0);
			mDVBClient.createPipe(codecID);
			mDVBClient.startPlay(nIndex);
		}
		// A Video_pid of 0 is treated as radio: the radio icon is shown and the spinner hidden at
		// once. For video, the spinner stays until onSize reports a picture size.
		int videoPid = mDVBClient.get_channel_info(nIndex).getInt("Video_pid");
		if (videoPid == 0) {
			mIsRaido = true;
			mImageFM.setVisibility(View.VISIBLE);
			mVideoGLSurfaceView.setVisibility(View.INVISIBLE);
			mVideoGLSurfaceView.setVisibility(View.VISIBLE);
			hideLoadingView();
		} else {
			mIsRaido = false;
			mImageFM.setVisibility(View.GONE);
			mLayoutNoSignal.setVisibility(View.GONE);
			mVideoGLSurfaceView.setVisibility(View.VISIBLE);
		}
		showEPG(nIndex);
		// Schedules the first rating check one second after start. programBlockCheck then repeats
		// every two seconds on the main thread.
		checkBlockHandler.postDelayed(programBlockCheck , 1000);
	}

	/**
	 * Hides the spinner and then stops the stream, on the worker thread when mThreadHandler
	 * exists, otherwise directly. It also cancels the pending rating check.
	 */
	public void stopPlay() {
		hideLoadingView();
		if (mThreadHandler != null) {
			mThreadHandler.removeMessages(MSG_THREAD_HANDLER_STOP_PLAY);
			mThreadHandler.sendEmptyMessage(MSG_THREAD_HANDLER_STOP_PLAY);
		} else {
			VideoGLSurfaceView.ChangeChannel(0, mVideoGLSurfaceView, 0);
			mDVBClient.stopPlay();
		}
		mVideoGLSurfaceViewIsPlaying = false;
		checkBlockHandler.removeCallbacks(programBlockCheck);
		mVideoGLSurfaceView.setVisibility(View.INVISIBLE);
		mVideoGLSurfaceView.setVisibility(View.VISIBLE);

	}

	/**
	 * Asks every overlay to close. Each hide method checks mPageID, so only the overlay matching
	 * the current page acts. mPageID itself is not changed; callers follow with showBar or hideBar
	 * where a page change is needed.
	 */
	private void hideAllViews() {
		hideVolume();
		hideChannelList();
		hideEPGList();
		hideAudioList();
		hideMediaList();

		hideScanView();
		hideUpgradeView();
		hideAboutView();
		hidePGView();

		hideSettingView();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back key order: with no page, ask to exit; with only the bar, hide it; during a running
		// scan, stop the search and stay on the scan page; otherwise close all overlays and show
		// the bar. Other keys return false without calling super.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (OnekeyShare.debug) {
				Log.e("Share", "OnekeyShare--MainActivity KeyEvent.KEYCODE_BACK:"
						+ mPageID);
			}
			if (mPageID == PAGE_NULL) {
				showExitDialog();
				return true;
			} else if (mPageID == PAGE_BAR) {
				hideBar();
				return true;
			}else if(mPageID == PAGE_SCAN && mScanFregment.isStartScan()){
				mDVBClient.stopSeachChannel();
				mScanFregment.hideStartFreq();
				return true;
			}

			hideAllViews();
			showBar();
			return true;
		}
		return false;
	}

	/**
	 * Created while the activity is constructed, so it is bound to the main thread's looper.
	 * Client events, broadcasts and delayed timers all arrive here to change views.
	 */
	Handler mUpdateUIHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (OnekeyShare.debug) {
				Log.e("Share", "OnekeyShare--MainActivity msg.what:" + msg.what);
			}
			switch (msg.what) {
			case MSG_UPDATE_ENERGY:
				updateEnergyImage(msg.arg1);
				break;

			case MSG_SIGNAL_QUALITY: {
				// Quality is polled only while the bar is up. showBar queues this message each
				// time the bar is shown.
				if (mPageID != PAGE_BAR) {
					break;
				}
				int nQuality = mDVBClient.getQuality();
				Log.d(TAG, "MSG_SIGNAL_QUALITY=" + nQuality);
				updateSignalImage(nQuality);
			}
				break;
			case MSG_EPG_UPDATED:
				break;
			case MSG_HIDE_BAR:
				hideBar();
				break;
			case MSG_UPDATE_SCAN:
				// arg1 holds the percentage (0–100) and obj the formatted frequency text built in
				// mEventListener.
				mScanFregment
						.UpdateScanProgress(msg.arg1, msg.obj.toString());
				break;
			case MSG_NEW_CHANNEL:
				// Shows the client's total channel count rather than the event's own value in
				// arg1.
				int channelSum = mDVBClient.getChannelSize();
				mScanFregment.UpdateScanChannelNum(channelSum);
				break;
			case MSG_SCAN_FINISHED:
				// When a scan ends, playback starts at the first channel if the scan found any.
				mScanFregment.ScanFinished();
				if (mDVBClient.getChannelSize() > 0) {
					startPlay(0);
				}
				break;
			case MSG_UPDATE_RECORD:
				// Elapsed time is formatted as mm:ss in UTC so the offset-from-zero Date shows a
				// duration, not a local time. For example, 125,000 ms shows "02:05". Hours are not
				// shown, so 3,725,000 ms also shows "02:05". The message re-posts itself every
				// second until the record button removes it.
				long diff = System.currentTimeMillis() - mRecordTime;
				if (diff >= 0) {
					Date d1 = new Date(diff);
					SimpleDateFormat sdf = new SimpleDateFormat("mm:ss");
					sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
					String time = sdf.format(d1);
					Log.d(TAG, "Record time is " + time);
					mTextRecord.setText(time);
				}
				mUpdateUIHandler.sendEmptyMessageDelayed(MSG_UPDATE_RECORD,
						1000);
				break;
			case MSG_NO_SIGNAL:
				Log.d(TAG, "MSG_NO_SIGNAL " + msg.arg1);
				// Signal messages are ignored until a device has been opened successfully.
				if (!mIsConnected) {
					break;
				}
				// arg1 is the event value: 5 shows the no-device overlay and closes everything
				// else, 0 shows no-signal and hides the radio icon, and 1 clears no-signal and
				// restores the radio icon for radio channels. Each case acts only when the
				// overlay's visibility actually needs to change.
				switch (msg.arg1) {
				case 5:
					if (mLayoutNoDevice.getVisibility() == View.INVISIBLE) {
						mLayoutNoDevice.setVisibility(View.VISIBLE);
						hideLoadingView();
						hideAllViews();
					}
					break;
				case 0:
					if (mLayoutNoSignal.getVisibility() != View.VISIBLE) {
						mLayoutNoSignal.setVisibility(View.VISIBLE);
						mImageFM.setVisibility(View.GONE);
						hideLoadingView();
					}
					break;
				case 1:
					if (mLayoutNoSignal.getVisibility() == View.VISIBLE) {
						mLayoutNoSignal.setVisibility(View.INVISIBLE);
						if (mIsRaido)
							mImageFM.setVisibility(View.VISIBLE);
					}
					break;
				default:
					break;
				}
				break;
			case MSG_NEW_VERSION:
				break;
			case MSG_HIDE_VOLUME:
				hideVolume();
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Turns client events into mUpdateUIHandler messages instead of touching views here.
	 * onConnected is the exception and works on views directly.
	 */
	DVBClient.OnEventListener mEventListener = new DVBClient.OnEventListener() {
		@Override
		public void onEvent(DVBClient client, DVBEvent event) {
			switch (event.type) {
			// scan progress: "<freq>;<percent>", above 100 means finished
			case tvservice.MSG_SCAN_PROGRESS:
				// Example: "X;37" gives freq "X" and progress 37, which goes to the scan page. A
				// value of 101 or more sends MSG_SCAN_FINISHED instead. A message without ';' or
				// with a non-numeric percentage would throw here.
				String[] msgString = event.msg.split(";");
				String freq = msgString[0];
				int progress = Integer.parseInt(msgString[1]);
				if (progress < 101) {
					Message msg = mUpdateUIHandler.obtainMessage(MSG_UPDATE_SCAN);
					msg.arg1 = progress;
					msg.obj = String.format(getString(R.string.start_scan_freq),
							freq);
					mUpdateUIHandler.sendMessage(msg);
				} else {
					mUpdateUIHandler.sendEmptyMessage(MSG_SCAN_FINISHED);
				}
				break;
			case tvservice.MSG_FOUND_CHANNEL:
				// The count shown comes from getChannelSize in the handler; the value and text
				// copied here are not read there.
				Message msg = mUpdateUIHandler.obtainMessage(MSG_NEW_CHANNEL);
				msg.arg1 = event.value;
				msg.obj = event.msg;
				mUpdateUIHandler.sendMessage(msg);
				break;
			case tvservice.MSG_FOUND_SIGNAL:
				// The signal state travels in arg1 and is interpreted by the MSG_NO_SIGNAL case
				// above.
				Message SignalMsg = mUpdateUIHandler.obtainMessage(MSG_NO_SIGNAL);
				SignalMsg.arg1 = event.value;
				mUpdateUIHandler.sendMessage(SignalMsg);
				break;
			default:
				break;
			}
		}

		@Override
		public void onConnected(DVBClient client) {
			// A return value of 100 is treated as failure: the no-device overlay stays up and
			// mIsConnected stays false. Any other value counts as opened. Then, on a first run,
			// the guide is shown instead of autoplay, otherwise the current channel plays or, with
			// no channels, the no-signal overlay appears.
			int iRet = mDVBClient.open_device();
			mImageLoad.setVisibility(View.GONE);
			if (iRet == 100) {
				hideLoadingView();
				mLayoutNoDevice.setVisibility(View.VISIBLE);
				hideBar();
			} else {
				mIsConnected = true;
				mLayoutNoDevice.setVisibility(View.GONE);
				if (!initGuideView()) {
					if (mDVBClient.getChannelSize() > 0) {
						int channel = mDVBClient.getCurrentChannelIndex();
						startPlay(channel);
						showBar();
					} else {
						hideLoadingView();
						mLayoutNoSignal.setVisibility(View.VISIBLE);
					}
				}
			}
		}
	};
	/**
	 * Acts only when the blocked state changes. When the programme becomes blocked, playback stops
	 * and the rating dialog opens; when it becomes allowed, playback restarts. stopPlay removes
	 * pending callbacks, but the re-post at the end of this run comes after that, so checks
	 * continue while blocked and can detect the unblock.
	 */
	private Runnable programBlockCheck = new Runnable() {
		@Override
		public void run() {
			boolean isBlocked = checkProgramBlock();
			if (programBlocked != isBlocked) {
				programBlocked = isBlocked;
				if (programBlocked) {
					stopPlay();
					showRatingDialog();
				} else {
					startPlay(mDVBClient.getCurrentChannelIndex());
				}
			}
			checkBlockHandler.postDelayed(this, 2000);
		}
	};
	/**
	 * Shared by the video surface, the settings panel and content, and the audio strip. While the
	 * no-device overlay is up, every touch is swallowed. After that the first matching case wins:
	 * open lists close back to the bar, settings touches are consumed, and touches on the video go
	 * to the gesture detector.
	 */
	View.OnTouchListener mTouchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			Log.d(TAG, "action=" + event.getAction());
			Log.d(TAG,
					"id=" + v.getId() + "," + mVideoGLSurfaceView.getId());
			if (mLayoutNoDevice.getVisibility() == View.VISIBLE) {
				return true;
			}
			if (mPageID == PAGE_CHANNEL_LIST) {
				hideChannelList();
				showBar();
				return true;
			} else if (mPageID == PAGE_EPG) {
				hideEPGList();
				showBar();
				return true ;
			} else if ((mLayoutAudio != null)
					&& (mLayoutAudio.getId() == v.getId())) {
				hideAudioList();
				showBar();
				return true;
			} else if (mPageID == PAGE_MEDIA_LIST) {

				hideMediaList();
				showBar();
				return true;
			} else if (mLayoutSettingContent != null
					&& mLayoutSettingContent.getId() == v.getId()) {
				// During a running scan, touches on the content area are consumed without closing
				// anything. On other settings pages, the scan fragment's country and frequency
				// pickers are closed if that fragment still exists.
				if (mPageID == PAGE_SCAN) {
					if (mScanFregment != null && mScanFregment.isStartScan())
						return true;
				} else if (mScanFregment != null) {
					mScanFregment.hideCountryList();
					mScanFregment.hideFreqList();
				}
				return true;
			} else if (mLayoutSetting != null
					&& mLayoutSetting.getId() == v.getId()) {
				// A touch on the settings panel's own background closes it only on the top
				// settings page, not on a sub-page.
				if (mPageID == PAGE_SETTING) {
					hideSettingView();
					showBar();
				}
				return true;
			}else if (mVideoGLSurfaceView.getId() == v.getId()) {
				// Any action other than ACTION_UP cancels the bar's auto-hide, so the bar stays
				// while a finger is down. Lifting the finger starts the 3 s timeout again.
				if (event.getAction() == MotionEvent.ACTION_UP) {
					mUpdateUIHandler
							.sendEmptyMessageDelayed(MSG_HIDE_BAR, TIMEOUT);
				} else {
					mUpdateUIHandler.removeMessages(MSG_HIDE_BAR);
				}
				return mGestureDetector.onTouchEvent(event);
			}
			return false;
		}
	};

	/**
	 * Dispatches on view id. Audio-track and guide buttons are null-checked because they are
	 * looked up only when their layouts are first opened.
	 */
	private View.OnClickListener mClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (v.getId() == mBtnSetting.getId()) {
				hideBar();
				initSettingView();
			} else if (v.getId() == mBtnChannelList.getId()) {
				hideBar();
				initChannelList(PAGE_CHANNEL_LIST);
			} else if (v.getId() == mBtnEPG.getId()) {
				hideBar();
				initEPGList();
			} else if (v.getId() == mBtnScreenMode.getId()) {
				// Moves to the next mode in the 4:3, 16:9, 16:10, full cycle, stores it for the
				// channel through SetChannelScreenMode with 1 as the second argument, and resizes
				// the surface. Full screen uses Resize_Video(0, 0), which fills the container.
				int nIndex = mDVBClient.getCurrentChannelIndex();
				switch (mScreenMode) {
				case SCREEN_MODE_4_3:
					mScreenMode = SCREEN_MODE_16_9;
					mBtnScreenMode.setImageResource(R.drawable.btn_screen_16_9);
					mDVBClient
							.SetChannelScreenMode(nIndex, 1, mScreenMode);
					Resize_Video(16, 9);
					break;
				case SCREEN_MODE_16_9:
					mScreenMode = SCREEN_MODE_16_10;
					mBtnScreenMode
							.setImageResource(R.drawable.btn_screen_16_10);
					mDVBClient
							.SetChannelScreenMode(nIndex, 1, mScreenMode);
					Resize_Video(16, 10);
					break;
				case SCREEN_MODE_16_10:
					mScreenMode = SCREEN_MODE_FULL_SCREEN;
					mBtnScreenMode
							.setImageResource(R.drawable.btn_screen_full);
					mDVBClient
							.SetChannelScreenMode(nIndex, 1, mScreenMode);
					Resize_Video(0, 0);
					break;
				case SCREEN_MODE_FULL_SCREEN:
					mScreenMode = SCREEN_MODE_4_3;
					mBtnScreenMode.setImageResource(R.drawable.btn_screen_4_3);
					mDVBClient.SetChannelScreenMode(nIndex, 1, mScreenMode);
					Resize_Video(4, 3);
					break;
				}
				showBar();
			} else if (v.getId() == mBtnAdjustPicture.getId()) {
				// Flips the persisted picture-size flag and applies the new size right away, so
				// the choice survives restarts and is applied in onCreate.
				Log.d(TAG, ">>>>>>>>>>>>>>>>>>>>>>>>mBtnAdjustPicture>");
				SharedPreferences p = getSharedPreferences(SHARE_FILE,
						MODE_PRIVATE);
				boolean size = p.getBoolean(SHARE_PICTURE_SIZE, false);
				if (!size) {
					mVideoGLSurfaceView.TestPictureSize(1);
					SharedPreferences.Editor editor = p.edit();
					editor.putBoolean(SHARE_PICTURE_SIZE, true);
					editor.commit();
					mBtnAdjustPicture.setBackgroundResource(R.drawable.btn_adjust_picture_small);
				} else {
					mVideoGLSurfaceView.TestPictureSize(0);
					SharedPreferences.Editor editor = p.edit();
					editor.putBoolean(SHARE_PICTURE_SIZE, false);
					editor.commit();
					mBtnAdjustPicture.setBackgroundResource(R.drawable.btn_adjust_picture);
				}
				mVideoGLSurfaceView.setVisibility(View.INVISIBLE);
				mVideoGLSurfaceView.setVisibility(View.VISIBLE);
			} else if (v.getId() == mBtnRecord.getId()) {
				// Stopping clears the timer message and overlay before telling the client to stop.
				// Starting records the start time, then ticks the mm:ss display every second.
				if (mIsRecord) {
					mIsRecord = false;
					mRecordTime = 0;
					mBtnRecord
							.setBackgroundResource(R.drawable.btn_record_default);
					mTextRecord.setText("");
					mLayoutRecord.setVisibility(View.INVISIBLE);
					mUpdateUIHandler.removeMessages(MSG_UPDATE_RECORD);
					mDVBClient.stopRecord();
				} else {
					mIsRecord = true;
					mRecordTime = System.currentTimeMillis();
					mBtnRecord
							.setBackgroundResource(R.drawable.btn_record_active);
					mLayoutRecord.setVisibility(View.VISIBLE);
					mUpdateUIHandler.removeMessages(MSG_UPDATE_RECORD);
					mUpdateUIHandler.sendEmptyMessageDelayed(MSG_UPDATE_RECORD,
							1000);
					// Recordings go to <external storage>/PADTV_HD_media/<channel
					// name, '/' as '_'>-yyyy-MM-dd-HHmmss.ts. mkdir creates only that last
					// directory level.
					String path = Environment.getExternalStorageDirectory()
							+ File.separator + PATH_MEDIA;
					// mkdir creates only the final directory, so the external storage root must
					// already exist. Its result is not checked.
					File file = new File(path);
					if (!file.exists()) {
						file.mkdir();
					}
					Date d1 = new Date(mRecordTime);
					SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd-HHmmss");
					String fileName = sdf.format(d1);
					// Example: channel "A/B" gives
					// "<storage>/PADTV_HD_media/A_B-yyyy-MM-dd-HHmmss.ts". The '/' is replaced so
					// the channel name cannot add a folder level.
					mDVBClient.
							startRecord(Environment.getExternalStorageDirectory() + File.separator + PATH_MEDIA
									+ File.separator
									+ mDVBClient
											.getChannelName(mDVBClient
													.getCurrentChannelIndex()).replace('/', '_')
									+ "-" + fileName + ".ts");
				}
			} else if (v.getId() == mBtnMedia.getId()) {
				hideBar();
				initMediaList();
			} else if (v.getId() == mBtnShare.getId()) {
				// The bar is hidden without animation, and isPIP is set so that the pause caused
				// by the share sheet does not stop playback. The surface and the playing flag are
				// passed to the share facade together with an image save path.
				directHideBar();
				isPIP = true;
				ShareFacade shareFacade = ShareFacade.getInShareFacade();
				String imagePath = shareFacade.getImageSavePath(MainActivity.this);
				shareFacade.showShare(MainActivity.this, null, true, imagePath,mVideoGLSurfaceView,mVideoGLSurfaceViewIsPlaying);
			} else if (v.getId() == mBtnAudio.getId()) {
				initAudioList();
			} else if (mBtnAudioTrack0 != null
					&& v.getId() == mBtnAudioTrack0.getId()) {
				// Changing audio track is a full restart: stop, select track index 0 to 3 on the
				// client, restart the same channel, then return to the bar.
				stopPlay();
				mDVBClient.set_channel_audiolist(0);
				startPlay(mDVBClient.getCurrentChannelIndex());
				hideAudioList();
				showBar();
			} else if (mBtnAudioTrack1 != null
					&& v.getId() == mBtnAudioTrack1.getId()) {
				stopPlay();
				mDVBClient.set_channel_audiolist(1);
				startPlay(mDVBClient.getCurrentChannelIndex());
				hideAudioList();
				showBar();
			} else if (mBtnAudioTrack2 != null&& v.getId() == mBtnAudioTrack2.getId()) {
				stopPlay();
				mDVBClient.set_channel_audiolist(2);
				startPlay(mDVBClient.getCurrentChannelIndex());
				hideAudioList();
				showBar();
			} else if (mBtnAudioTrack3 != null
					&& v.getId() == mBtnAudioTrack3.getId()) {
				stopPlay();
				mDVBClient.set_channel_audiolist(3);
				startPlay(mDVBClient.getCurrentChannelIndex());
				hideAudioList();
				showBar();
			} else if (mBtnGuide != null && v.getId() == mBtnGuide.getId()) {
                // Leaving the guide opens settings and goes straight to the scan page, so mPageID
                // ends as PAGE_SCAN.
                hideGuideView();
                initSettingView();
                initScanView();
            }
		}
	};

	/**
	 * Maps a row to an action by comparing its label with string resources, not by position. This
	 * way the DVB-T and ATSC label arrays can list different items in different orders.
	 */
	private AdapterView.OnItemClickListener mSettingClickListener = new AdapterView.OnItemClickListener() {
		private final int ITEM_SCAN = 0;
		private final int ITEM_PARENT_CONTROL = 1;
		private final int ITEM_UPGRADE = 2;
		private final int ITEM_ABOUT = 3;
		private final int ITEM_EXIT = 4;

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {

			// Item clicks are ignored while a scan is running.
			if (mPageID == PAGE_SCAN && mScanFregment.isStartScan()) {
				return;
			}
			UsbDRV usbDrv = new UsbDRV(mContext);
			String[] settingItems;
			// Uses the same product-id test as onResume, so the label array matches the setting
			// list that was loaded. A position beyond the chosen array would throw.
			if (usbDrv.UsbDrv_GetProductId() == 0xA681) {
				settingItems = mContext.getResources()
						.getStringArray(R.array.setting_name_array_atsc);
			} else {
				settingItems = mContext.getResources()
						.getStringArray(R.array.setting_name_array);
			}

            String id_item = settingItems[position];
            if (id_item.equals(mContext.getResources().getString(R.string.setting_item_scan))) {
                initScanView();
            } else if (id_item.equals(mContext.getResources().getString(R.string.setting_item_parentControl))) {
                initPGView();
            } else if (id_item.equals(mContext.getResources().getString(R.string.setting_item_upgrade))) {
                initUpgradeView();
            } else if (id_item.equals(mContext.getResources().getString(R.string.setting_item_about))) {
				initAboutView();
			} else if (id_item.equals(mContext.getResources().getString(R.string.setting_item_exit))) {
					// The exit row closes every settings page and returns to the bar; it does not
					// leave the app.
					hideAllViews();
					showBar();
			}
			// Marks the clicked row as selected in the adapter and redraws the list.
			mAdapterSetting.setSelected(position);
			mAdapterSetting.notifyDataSetChanged();
		}

	};

	/**
	 * Runs on mBlockHandleThread's looper, so codec switching and client start/stop stay off the
	 * UI thread. Starting needs the order setProbe, ChangeChannel(1) (which returns the codec id),
	 * createPipe with that id, then startPlay.
	 */
	private class ThreadHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_THREAD_HANDLER_STOP_PLAY:
				if (mDVBClient != null) {
					VideoGLSurfaceView.ChangeChannel(0, mVideoGLSurfaceView,0);
					mDVBClient.stopPlay();
				}
				break;
			case MSG_THREAD_HANDLER_START_PLAY:
				if (mDVBClient != null) {
					int nIndex = msg.arg1;
					mDVBClient.setProbe(nIndex);
					int codecID=VideoGLSurfaceView.ChangeChannel(1,mVideoGLSurfaceView,0);
					mDVBClient.createPipe(codecID);
					int i=mDVBClient.startPlay(nIndex);
					LogUtils.d(LogUtils.TAG, "ThreadHandler--handleMessage i="+i+" mIsRaido="+mIsRaido);
				}
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Assigned by mBlockHandleThread once its looper is prepared; null before then, which
	 * startPlay and stopPlay check.
	 */
	public Handler mThreadHandler;
	/**
	 * Only STOP_PLAY and START_PLAY are handled by ThreadHandler; the other codes fall to its
	 * default case.
	 */
	private static final int MSG_THREAD_HANDLER_STOP_PLAY = 291;
	private static final int MSG_THREAD_HANDLER_START_PLAY = 292;
	private static final int MSG_THREAD_HANDLER_OPEN_DEVICE = 293;
	private static final int MSG_THREAD_HANDLER_RE_OPEN_DEVICE = 294;
	private static final int MSG_THREAD_HANDLER_PROGRAM_QUERY = 295;
	private static final int MSG_THREAD_SIGNAL_QUALITY = 296;
	private static final int MSG_THREAD_SHOW_ENCRYPTED = 297;

	private static final int MSG_THREAD_START_SCAN = 304;
	private static final int MSG_THREAD_STOP_SCAN = 305;

	private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (Intent.ACTION_BATTERY_CHANGED.equals(intent.getAction())) {
				// Converts the broadcast level to a percentage, e.g. level 45 with scale 50 gives
				// 90, which shows energy_85. The defaults are 0 and 100 when the extras are
				// missing.
				int rawlevel = intent.getIntExtra("level", 0);
				int scale = intent.getIntExtra("scale", 100);
				int nBatteryLevel = rawlevel * 100 / scale;
				Message msg = mUpdateUIHandler
						.obtainMessage(MSG_UPDATE_ENERGY);
				msg.arg1 = nBatteryLevel;
				mUpdateUIHandler.sendMessage(msg);
			} else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(intent
					.getAction())) {
				Log.d(TAG, "ACTION_USB_DEVICE_DETACHED " + mIsConnected);
				// The device is stopped and closed only if it was open. The UI is always reset to
				// the no-device state, hiding no-signal and the radio icon.
				if (mIsConnected == true) {
					mIsConnected = false;
					stopPlay();
					mDVBClient.close_device();
				}
				hideAllViews();
				hideBar();
				mLayoutNoDevice.setVisibility(View.VISIBLE);
				mLayoutNoSignal.setVisibility(View.GONE);
				mImageFM.setVisibility(View.GONE);

			} else if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(intent
					.getAction())) {
				UsbDevice usbDevice = (UsbDevice) intent
						.getParcelableExtra(UsbManager.EXTRA_DEVICE);
				UsbManager usbManager = (UsbManager) getSystemService(Context.USB_SERVICE);
				boolean hasPermission = usbManager.hasPermission(usbDevice);
				Log.d(TAG, "ACTION_USB_DEVICE_ATTACHED hasPermission"
						+ hasPermission);
				// Without permission the attach is ignored; the permission broadcast path handles
				// connecting.
				if (!hasPermission) {
					return;
				}

				Log.d(TAG, "ACTION_USB_DEVICE_ATTACHED " + mIsConnected);
				// Opens the device only when not already connected. A return of 100 leaves the
				// no-device overlay in place. On success the overlay is hidden and the bar shown,
				// but playback is not started here.
				if (!mIsConnected) {
					int ret = mDVBClient.open_device();
					Log.d(TAG, "ACTION_USB_DEVICE_ATTACHED " + ret);
					if (ret == 100) {
						return;
					}
					mIsConnected = true;
				}
				mLayoutNoDevice.setVisibility(View.GONE);
				showBar();

			} else if (UsbManager.ACTION_USB_ACCESSORY_ATTACHED
					.equals(intent.getAction())) {
				Log.d(TAG, "ACTION_USB_ACCESSORY_ATTACHED");

			} else if (UsbManager.ACTION_USB_ACCESSORY_DETACHED
					.equals(intent.getAction())) {
				Log.d(TAG, "ACTION_USB_ACCESSORY_DETACHED");
			} else if (ACTION_USB_PERMISSION.equals(intent.getAction())) {
				Log.d(TAG, "ACTION_USB_PERMISSION");
				// Clears the pending flag before connecting, so a later onResume can prompt again
				// after a refusal.
				mIsShowPermission = false;
				boolean hasPermission = intent.getBooleanExtra(
						UsbManager.EXTRA_PERMISSION_GRANTED, false);
				if (hasPermission) {
					mDVBClient.connect();
					mDVBClient.setEventListener(mEventListener);
				}
				Log.d(TAG, "ACTION_USB_PERMISSION permission=" + hasPermission);
			} else if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
				Log.d(TAG, "screen off");

			} else if (Intent.ACTION_SCREEN_ON.equals(intent.getAction())) {
				Log.d(TAG, "screen on");
			} else if(ACTION_MEDIA_DELETE.equals(intent.getAction())){
				// Forwards a delete request for the named recording to the media fragment's
				// dialog, using type 0.
				String mediaName = intent.getStringExtra("media_name");
				Log.d(TAG, "ACTION_MEDIA_DELETE name=" + mediaName);
				Bundle bundle = new Bundle();
				bundle.putInt("type", 0);
				bundle.putString("media_name", mediaName);
				MediaFragment mediaFragment = (MediaFragment) getFragmentManager()
						.findFragmentById(R.id.fragment_media);
				mediaFragment.showDialog(bundle);
			}
		}
	};

	/**
	 * Private action name used both for the permission PendingIntent and in the receiver's filter,
	 * so the prompt's result comes back to mBroadcastReceiver.
	 */
	private static final String ACTION_USB_PERMISSION = "com.android.example.USB_PERMISSION";

	/**
	 * Lowercases the name and removes spaces, e.g. "My Channel" becomes "mychannel", then looks it
	 * up in channel_name_array. The matching index is read from channel_id_array. The loop does
	 * not stop on a match, so the last match wins, and -1 means no logo.
	 */
	private int setChannelLogo(String channelName) {
		String channelNames[] = getResources().getStringArray(R.array.channel_name_array);
		int ret = -1;
		channelName = channelName.toLowerCase().replaceAll(" ", "");
		Log.d(TAG, "channelName.toLowerCase().trim()=" + channelName);
		for (int i = 0; i < channelNames.length; i++) {
			if (channelName.equals(channelNames[i])) {
				Log.d(TAG, channelName + "," + channelNames[i]);
				TypedArray array = getResources().obtainTypedArray(
						R.array.channel_id_array);
				ret = array.getResourceId(i, -1);
				array.recycle();
			}

		}
		return ret;

	}

	@Override
	public void onChannelSelected(int index) {
		// A channel chosen in the list plays right away. The current stream is stopped first, as
		// in changeChannel.
		stopPlay();
		startPlay(index);
	}

	@Override
	public void onShowEPG() {
		initEPGList();
	}

	private VideoGLSurfaceView.OnSizeEventListener mOnEventListener = new VideoGLSurfaceView.OnSizeEventListener()
	{
		@Override
		public void onSize(int nVideoResolutionWidth,
				int nVideoResolutionHeight,final int nVideoWidth,final int nVideoHeight)
		{
		    Log.d(TAG, ">>>>>>>>>>>>>>>> onSize:" + nVideoResolutionWidth + "," +
                    nVideoResolutionHeight + ",num" + nVideoWidth + ",nPicDen" + nVideoHeight);
			// A size report means video is decoding, so the spinner is cleared.
			hideLoadingView();
			int nIndex = mDVBClient.getCurrentChannelIndex();
			// Called with 0 as the second argument here, and with 1 from the screen mode button. A
			// status of 0 lets the stream's own size pick the mode; 1 to 3 select 4:3, 16:9 and
			// 16:10 (the same values as SCREEN_MODE_4_3..16_10); anything else means full screen.
			int nSetStatus = mDVBClient.SetChannelScreenMode(nIndex,0,0);
			if(nSetStatus == 0) {
				// Aspect tests use cross-multiplication to avoid division: 1920x1080 gives 1920*9
				// = 17280 = 1080*16, so 16:9. A size such as 720x576 matches none of the three and
				// falls back to full screen.
				if(nVideoWidth*10 == nVideoHeight*16) {
					mScreenMode = SCREEN_MODE_16_10;
					mBtnScreenMode.setImageResource(R.drawable.btn_screen_16_10);
					Resize_Video(16, 10);
				} else if(nVideoWidth*9 == nVideoHeight*16){
					mScreenMode = SCREEN_MODE_16_9;
					mBtnScreenMode.setImageResource(R.drawable.btn_screen_16_9);
					Resize_Video(16, 9);
				} else if(nVideoWidth*3 == nVideoHeight*4){
					mScreenMode = SCREEN_MODE_4_3;
					mBtnScreenMode.setImageResource(R.drawable.btn_screen_4_3);
					Resize_Video(4, 3);
				} else {
					mScreenMode = SCREEN_MODE_FULL_SCREEN;
					mBtnScreenMode.setImageResource(R.drawable.btn_screen_full);
					Resize_Video(0, 0);
				}
			} else if(nSetStatus == 3) {
				mScreenMode = SCREEN_MODE_16_10;
				mBtnScreenMode.setImageResource(R.drawable.btn_screen_16_10);
				Resize_Video(16, 10);
			} else if(nSetStatus == 2){
				mScreenMode = SCREEN_MODE_16_9;
				mBtnScreenMode.setImageResource(R.drawable.btn_screen_16_9);
				Resize_Video(16, 9);
			} else if(nSetStatus == 1){
				mScreenMode = SCREEN_MODE_4_3;
				mBtnScreenMode.setImageResource(R.drawable.btn_screen_4_3);
				Resize_Video(4, 3);
			} else {
				mScreenMode = SCREEN_MODE_FULL_SCREEN;
				mBtnScreenMode.setImageResource(R.drawable.btn_screen_full);
				Resize_Video(0, 0);
			}
		}
	};
	/**
	 * Fits the surface inside the id_Fulscreen layout at the given ratio and centres it; 0 for
	 * either value fills the whole layout. The layout's current size is read, so before it has
	 * been measured both sizes are 0.
	 */
	private void Resize_Video(int nVideoResolutionWidth, int nVideoResolutionHeight)  {
			RelativeLayout layout = (RelativeLayout) findViewById(R.id.id_Fulscreen);
			int disp_width = layout.getWidth();
			int disp_height = layout.getHeight();
			if( (nVideoResolutionWidth !=0 ) && (nVideoResolutionHeight !=0 )) {
				// Example: a 1280x800 container at 4:3 has 1280*3 = 3840 > 800*4 = 3200, so it is
				// too wide. Width becomes 800*4/3 = 1066 and height stays 800.
				if( (disp_width*nVideoResolutionHeight )>(disp_height*nVideoResolutionWidth)) {
					disp_width = (disp_height*nVideoResolutionWidth)/nVideoResolutionHeight;
				} else {
					disp_height = (disp_width*nVideoResolutionHeight)/nVideoResolutionWidth;
				}
			}
			RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)mVideoGLSurfaceView.getLayoutParams();
			layoutParams.height = disp_height;
			layoutParams.width = disp_width;
			layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
			mVideoGLSurfaceView.setLayoutParams(layoutParams);
	}
    /**
     * Touches on the video arrive here from mTouchListener. Vertical drags change the volume,
     * horizontal flings change the channel, and every touch-down toggles or restores the bar.
     */
    private GestureDetector.OnGestureListener mGestureListener = new GestureDetector.OnGestureListener() {
    	// Fling limits in pixels and pixels per second: more than 100 px of horizontal travel,
    	// less than 100 px of vertical drift, and more than 10 px/s horizontal speed.
    	private static final int SWIPE_MIN_DISTANCE = 100;
        private static final int SWIPE_MAX_OFF_PATH = 100;
        private static final int SWIPE_THRESHOLD_VELOCITY = 10;
    	private boolean isDirection = false;
    	private boolean isX = false;
        @Override
        public boolean onDown(MotionEvent e) {

            // onDown fires at the start of every gesture, so a swipe also hides or shows the bar.
            // With the bar up, it hides the bar. With a list or settings page open, that page
            // closes and the bar appears. Otherwise the bar appears.
            if(mPageID == PAGE_BAR)
            {
                hideBar();
            	return true;
            }else if (mPageID != PAGE_NULL) {
                hideChannelList();
                hideEPGList();
                hideAudioList();
                hideMediaList();
                hideSettingView();
                showBar();
                return true;
            }

            showBar();
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        	// Only a drag that onScroll judged horizontal can change the channel; otherwise the
        	// fling is ignored.
        	isDirection = false;
        	if(!isX)
        		return false;

            if (e1 == null) {
                return false;
            }

            if (e2 == null) {
                return false;
            }

            Log.d(TAG,"Y ="+Math.abs(e1.getY() - e2.getY()));
            // Example: a drag from x=400 to x=250 with 40 px vertical drift moves 150 px right to
            // left and selects the previous channel; the reverse selects the next one.
            if (Math.abs(e1.getY() - e2.getY()) < SWIPE_MAX_OFF_PATH
                    && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                if ((e1.getX() - e2.getX()) > SWIPE_MIN_DISTANCE) {
                    Log.d(TAG, "onFling left");
                    changeChannel(-1);
                } else if ((e2.getX() - e1.getX()) > SWIPE_MIN_DISTANCE) {
                    Log.d(TAG, "onFling right");
                    changeChannel(1);
                }
            }

            return false;
        }

        @Override
        public void onLongPress(MotionEvent e) {
            Log.d(TAG, "onLongPress");
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // Each scroll step decides the drag direction. If the horizontal share is at least
            // equal to the vertical, the drag is horizontal. If not, it is vertical only when more
            // than 5 px; otherwise the previous decision is kept. When both distances are 0, 0/0
            // is NaN, the test fails and the old value stays.
            if(!isDirection){
            	if(Math.abs(distanceX)/Math.abs(distanceY) >= 1 ){
            		isX = true;
            	}else if(Math.abs(distanceY) > 5){
	            	isX = false;
	            }
            }
            if(!isX){
            	// Vertical drags send the raw distanceY to adjustVolume, which uses only its sign
            	// and parity.
            	adjustVolume((int) distanceY);
            }
            return false;
        }

        @Override
        public void onShowPress(MotionEvent e) {
            Log.d(TAG, "onShowPress");
        }


        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            Log.d(TAG, "onShowPress");
            return false;
        }
    };

    private void showRatingDialog() {
        // A new dialog is created on each block. onRatingPwdInput dismisses the instance kept
        // here.
        ratingDialog = new RatingDialog();
        ratingDialog.show(getFragmentManager(), "rating dialog");
    }
    private RatingDialog ratingDialog;
	@Override
	public void onRatingPwdInput() {
		// Closes the dialog, restarts the channel, then removes the check that startPlay just
		// scheduled. Rating checks stay off until the next startPlay or stopPlay.
		ratingDialog.dismiss();
		startPlay(mDVBClient.getCurrentChannelIndex());
		checkBlockHandler.removeCallbacks(programBlockCheck);
	}
	/**
	 * True between startPlay and stopPlay; handed to the share facade with the surface.
	 */
	private boolean mVideoGLSurfaceViewIsPlaying ;
	/**
	 * Prepares a looper, creates ThreadHandler on it and loops until onDestroy quits the looper.
	 */
	private Thread mBlockHandleThread = new Thread() {
        @Override
        public void run() {
            Looper.prepare();
            mThreadHandler = new ThreadHandler();
            Looper.loop();
        }
    };
	/**
	 * Created while the activity is constructed, so the rating checks run on the main thread.
	 */
	private Handler checkBlockHandler = new Handler();
	/**
	 * The last blocked state that programBlockCheck acted on; it starts as false.
	 */
	private boolean programBlocked = false;
	/**
	 * Rating blocking applies only when getdvbInfo() returns DVB_ATSC. It
	 * reads rrt_ratings from the event airing now and reports blocked as soon as any one rating is
	 * blocked by TVDimension.
	 */
	private boolean checkProgramBlock() {
		boolean isBlocked = false;
		Cursor cur = null;
		if (mDVBClient.getdvbInfo() != DVB_ATSC)
			return isBlocked;
		Bundle bundle = mDVBClient.get_channel_info(mDVBClient.getCurrentChannelIndex());

		int srv_id = bundle.getInt("ServiceId");
		int ts_id = bundle.getInt("ts_id");
		int now_time = mDVBClient.epg_get_utc_time();

		// Uses the same now-playing query as get_epg_now, so at most one event row is read.
		cur = getContentResolver().query(
				DVBClient.TABLE_EVENT,
				null,
				"db_srv_id=" + srv_id + " and db_ts_id=" + ts_id + " and start<=" + now_time
						+ " and end>=" + now_time, null, "start limit 1");

		String all_rattings = null;
		if (cur == null)
			return false;

		if (cur.getCount() == 0) {
			Log.d(TAG, "EPG getCount() == 0 ");
			cur.close();
			return false;
		}
		if (cur.moveToFirst()) {
			do {
				all_rattings = cur.getString(cur.getColumnIndex("rrt_ratings"));
				if (isDayChanged)
					break;

			} while (cur.moveToNext());
		}
		cur.close();
		if (all_rattings == null)
			return false;
		// rrt_ratings is a comma-separated list of entries, each with at least three
		// space-separated integers. Example: "1 2 3,4 5" gives VChipRating(1,2,3) and a null
		// second entry. Non-numeric parts make parseInt throw NumberFormatException.
		String AllRattings[] = all_rattings.split(",");
		if (AllRattings != null && AllRattings.length > 0) {
			TVDimension.VChipRating[] rattings = new TVDimension.VChipRating[AllRattings.length];
			TVDimension tvDimension = new TVDimension();
			for (int j = 0; j < AllRattings.length; j++) {
				String OneRattings[] = AllRattings[j].split(" ");
				if (OneRattings.length >= 3)
					rattings[j] = tvDimension.new VChipRating(
							Integer.parseInt(OneRattings[0]),
							Integer.parseInt(OneRattings[1]),
							Integer.parseInt(OneRattings[2]));
				else
					rattings[j] = null;

			}
			// Stops at the first rating that TVDimension reports as blocked; otherwise the result
			// stays false.
			for (int j = 0; j < rattings.length; j++) {
				if (tvDimension.isBlocked(this, rattings[j])) {
					isBlocked = true;
					break;
				}
			}

		}
		return isBlocked;
	}

}
