/*
 * Shows a non-cancelable, untitled password prompt. When the typed text matches the stored
 * parental-control password (default "0000"), it notifies the host activity through
 * onRatingPwdInput.
 */
package com.welvivo.usbtv;

import android.app.DialogFragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;

public class RatingDialog extends DialogFragment {
	/**
	 * The host activity must implement this interface, or the cast in the OK handler throws
	 * ClassCastException.
	 */
	public interface RatingDialogListener {
		void onRatingPwdInput();
	}
	
	private final String SHARE_FILE = "config";
	private final String SHARE_PARENT_CONTROL = "parent_control";
	private final String SHARE_PARENT_PWD = "parent_control_pwd";
	
	private EditText mEditPwd;
	private Button mBtnOK;

	public RatingDialog() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState){

		// The back key and outside touches cannot close the dialog.
		setCancelable(false);
		getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);

		View dialogView = inflater.inflate(R.layout.rating_dialog, container);

		mBtnOK = (Button)dialogView.findViewById(R.id.btn_rating_ok);
		mBtnOK.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SharedPreferences sharePref = getActivity().getSharedPreferences(SHARE_FILE, Context.MODE_PRIVATE);
				String registPwd = sharePref.getString(SHARE_PARENT_PWD, "0000");
				String password = mEditPwd.getText().toString();
				// On success this handler does not dismiss the dialog. On failure it only clears
				// the field.
				if(password.equals(registPwd)){
					RatingDialogListener activity = (RatingDialogListener)getActivity();
					activity.onRatingPwdInput();
				}
				else{
					mEditPwd.setText("");
				}
			}
		});

		// Assigned after the OK listener is set up, which still works because that listener reads
		// mEditPwd only when clicked.
		mEditPwd = (EditText)dialogView.findViewById(R.id.edit_pwd);
		mEditPwd.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				mEditPwd.setBackgroundResource(R.drawable.edit_pg_bg);
				return false;
			}
		});
		
		SharedPreferences sharePref = getActivity().getSharedPreferences(SHARE_FILE, Context.MODE_PRIVATE);
		String registPwd = sharePref.getString(SHARE_PARENT_PWD, "0000");
		
		// The hint is set only for the default password; any other stored password leaves the
		// layout's own hint.
		if(registPwd.equals("0000")){
			mEditPwd.setHint("0000");
		}

		return dialogView;
	}	
}
