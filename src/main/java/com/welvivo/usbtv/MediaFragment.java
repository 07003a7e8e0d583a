/*
 * Lists the media folder as row maps that refresh rebuilds each time the page opens or a file is
 * deleted. Each row carries the name, full path, modification time, duration and a thumbnail, but
 * the from/to mapping given to the adapter binds only the name. A tap opens the stored path, while
 * deletion rebuilds the path from the name inside the same folder. For that reason, refresh and
 * delete must keep using the same directory.
 */
package com.welvivo.usbtv;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;

/**
 * The recordings page: the files in <external storage>/PADTV_HD_media. A tap opens a recording
 * in the system's video viewer; a row's delete button asks first (showDialog), then deletes.
 */
public class MediaFragment extends Fragment {
	private static final String PATH_MEDIA = "PADTV_HD_media";

	private LinearLayout mLayoutMedia;
	private ListView mListMedia;
	/**
	 * Shared with the adapter, so refresh clears and refills this same list in place.
	 */
	private ArrayList<HashMap<String, Object>> mArrayMedia = new ArrayList<HashMap<String, Object>>();
	private MediaAdapter mAdapterMedia;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.media_list, container, false);
		mLayoutMedia = (LinearLayout) view.findViewById(R.id.layout_media);
		mListMedia = (ListView) view.findViewById(R.id.list_media);
		mAdapterMedia = new MediaAdapter(getActivity(), mArrayMedia, R.layout.media_item,
				new String[] { MediaAdapter.ITEM_MEDIA_NAME }, new int[] { R.id.text_media_name });
		mListMedia.setAdapter(mAdapterMedia);
		mListMedia.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				File file = new File(mArrayMedia.get(position).get(MediaAdapter.ITEM_MEDIA_PATH).toString());
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.fromFile(file), "video/*");
				startActivity(intent);
			}
		});
		return view;
	}

	private File mediaDir() {
		return new File(Environment.getExternalStorageDirectory(), PATH_MEDIA);
	}

	private void refresh() {
		mArrayMedia.clear();
		// listFiles returns null when the folder is missing or unreadable; the list then stays
		// empty and the adapter is still notified.
		File[] files = mediaDir().listFiles();
		if (files != null) {
			// File compares by path name, so rows appear in name order; subfolders are skipped
			// below.
			Arrays.sort(files);
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
			for (File file : files) {
				if (!file.isFile()) {
					continue;
				}
				HashMap<String, Object> item = new HashMap<String, Object>();
				item.put(MediaAdapter.ITEM_MEDIA_NAME, file.getName());
				item.put(MediaAdapter.ITEM_MEDIA_PATH, file.getAbsolutePath());
				item.put(MediaAdapter.ITEM_MEDIA_DATE, sdf.format(new Date(file.lastModified())));
				item.put(MediaAdapter.ITEM_MEDIA_DURATION, duration(file));
				// The duration and thumbnail are decoded from every file on each refresh, so the
				// work grows with the number of recordings. createVideoThumbnail returns null for
				// a file it cannot decode.
				item.put(MediaAdapter.ITEM_MEDIA_ICON, ThumbnailUtils.createVideoThumbnail(
						file.getAbsolutePath(), MediaStore.Images.Thumbnails.MINI_KIND));
				mArrayMedia.add(item);
			}
		}
		mAdapterMedia.notifyDataSetChanged();
	}

	/** The duration as mm:ss when the file tells it, else empty. */
	private String duration(File file) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(file.getAbsolutePath());
			String ms = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
			if (ms == null) {
				return "";
			}
			// Only minutes and seconds are formatted, so hours drop out. In a time zone with a
			// whole-hour offset, 95000 ms gives 01:35 and 3725000 ms gives 02:05.
			return new SimpleDateFormat("mm:ss").format(new Date(Long.parseLong(ms)));
		} catch (RuntimeException e) {
			return "";
		} finally {
			try {
				// Release is attempted on every path, and any failure in it is swallowed so it
				// cannot replace the value being returned.
				retriever.release();
			} catch (Exception e) {
			}
		}
	}

	public void showMediaFragment() {
		refresh();
		mLayoutMedia.setVisibility(View.VISIBLE);
		mLayoutMedia.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.right_in));
	}

	public void hideMediaFragment() {
		mLayoutMedia.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.right_out));
		mLayoutMedia.setVisibility(View.GONE);
	}

	/**
	 * Type 0 asks whether to delete the recording named "media_name"; yes deletes it and
	 * refreshes the list.
	 */
	public void showDialog(Bundle bundle) {
		// Only type 0, the delete confirmation, is handled; any other type returns without showing
		// anything.
		if (bundle.getInt("type") != 0) {
			return;
		}
		final String name = bundle.getString("media_name");
		new AlertDialog.Builder(getActivity())
				.setMessage(getString(R.string.media_delete_confirm, name))
				.setPositiveButton(R.string.dialog_yes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// The result of delete is not checked; refresh simply shows whatever
						// remains in the folder.
						new File(mediaDir(), name).delete();
						refresh();
					}
				})
				.setNegativeButton(R.string.dialog_no, null)
				.show();
	}
}
