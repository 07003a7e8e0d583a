/*
 * Talks to UpgradeService only through start-service intents carrying a check or download action.
 * It hears back only through three broadcasts, whose receiver is registered in onCreateView and
 * removed in onDestroyView. Each button resets the views it owns before asking the service. A
 * check clears the shown new version and hides download until the new-version broadcast brings it
 * back. A download hides its button and shows the bar at 0 for progress broadcasts to move.
 */
package com.welvivo.usbtv;

import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.evmero.upgrade.UpgradeService;

/**
 * Settings page for the upgrade: the installed version, a check button and the status that
 * UpgradeService broadcasts; a new version brings its name, description and a download button
 * whose progress the bar follows.
 */
public class UpgradeFragment extends Fragment {
	private TextView mTextStatus;
	private TextView mTextNewVersion;
	private Button mBtnCheck;
	private Button mBtnDownload;
	private ProgressBar mProgress;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflated without a parent, so the layout params are set by hand to fill the container.
		View v = inflater.inflate(R.layout.setting_upgrade, null);
		v.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		// Stays empty if the package lookup fails, so the line still shows, just without a
		// version.
		String version = "";
		try {
			version = getActivity().getPackageManager()
					.getPackageInfo(getActivity().getPackageName(), 0).versionName;
		} catch (NameNotFoundException e) {
			e.printStackTrace();
		}
		((TextView) v.findViewById(R.id.text_upgrade_version))
				.setText(getString(R.string.upgrade_current_version, version));
		mTextStatus = (TextView) v.findViewById(R.id.text_upgrade_status);
		mTextNewVersion = (TextView) v.findViewById(R.id.text_upgrade_new);
		mBtnCheck = (Button) v.findViewById(R.id.button_upgrade_check);
		mBtnDownload = (Button) v.findViewById(R.id.button_upgrade_download);
		mProgress = (ProgressBar) v.findViewById(R.id.progress_upgrade);
		mBtnCheck.setOnClickListener(mClickListener);
		mBtnDownload.setOnClickListener(mClickListener);

		IntentFilter filter = new IntentFilter(UpgradeService.ACTION_UPDATE_STATUS_CHANGED);
		filter.addAction(UpgradeService.ACTION_UPDATE_NEW_VERSION);
		filter.addAction(UpgradeService.ACTION_DOWNLOAD_PROGRESS);
		// Registered on the activity rather than the view, so it outlives the view unless
		// onDestroyView removes it. Each view creation registers it once.
		getActivity().registerReceiver(mReceiver, filter);
		return v;
	}

	@Override
	public void onDestroyView() {
		// Must stay paired with the registration in onCreateView, because unregistering a receiver
		// that is not registered throws IllegalArgumentException.
		getActivity().unregisterReceiver(mReceiver);
		super.onDestroyView();
	}

	private void startUpgradeService(String action) {
		Intent intent = new Intent(getActivity(), UpgradeService.class);
		intent.setAction(action);
		getActivity().startService(intent);
	}

	private View.OnClickListener mClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Clicks are told apart by view id, so the two buttons need distinct ids.
			if (v.getId() == mBtnCheck.getId()) {
				mBtnDownload.setVisibility(View.GONE);
				mTextNewVersion.setText("");
				startUpgradeService(UpgradeService.ACTION_CHECK_UPDATE);
			} else if (v.getId() == mBtnDownload.getId()) {
				mBtnDownload.setVisibility(View.GONE);
				mProgress.setProgress(0);
				mProgress.setVisibility(View.VISIBLE);
				startUpgradeService(UpgradeService.ACTION_DOWNLOAD_UPDATE);
			}
		}
	};

	private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (UpgradeService.ACTION_UPDATE_STATUS_CHANGED.equals(action)) {
				// A missing msg extra gives null, which TextView shows as empty text.
				mTextStatus.setText(intent.getStringExtra("msg"));
			} else if (UpgradeService.ACTION_UPDATE_NEW_VERSION.equals(action)) {
				// A missing name or description extra is concatenated as the text null.
				mTextNewVersion.setText(intent.getStringExtra(UpgradeService.UPDATE_VERSION_NAME)
						+ "\n" + intent.getStringExtra(UpgradeService.UPDATE_VERSION_DESC));
				mBtnDownload.setVisibility(View.VISIBLE);
			} else if (UpgradeService.ACTION_DOWNLOAD_PROGRESS.equals(action)) {
				// A missing value extra defaults to 0, which sets the bar back to empty.
				mProgress.setProgress(intent.getIntExtra("value", 0));
			}
		}
	};
}
