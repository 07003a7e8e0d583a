/*
 * Sizes the shared BaseDialog layout to two thirds of the screen width, lets its height follow the
 * content, and closes the dialog when the OK button is pressed.
 */
package com.welvivo.usbtv;

import android.view.View;
import android.view.WindowManager;

/**
 * Says that the storage permission was refused and what cannot work without it.
 */
public class NoPermissionDialog extends BaseDialog {
	public NoPermissionDialog(MainActivity context) {
		super(context);
		init(R.layout.dialog_no_permission);
		mRootWidth = mScreenWidth * 2 / 3;
		mRootHeight = WindowManager.LayoutParams.WRAP_CONTENT;
		mRoot.findViewById(R.id.button_no_permission_ok).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dismiss();
					}
				});
	}
}
