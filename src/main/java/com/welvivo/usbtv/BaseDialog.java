/*
 * Base for the app's dialogs. The MainActivity constructor stores the activity and its resources;
 * a subclass then calls init with a layout to set the content and read the screen size. It may
 * also set mRootWidth and mRootHeight, which default to 0. show() applies that size and the alpha
 * after the window appears, turns on immersive full screen, makes the background transparent and
 * then calls the showStart hook.
 */
package com.welvivo.usbtv;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

public class BaseDialog extends Dialog {
    MainActivity mainActivity;
    Resources mResources;
    int mScreenWidth;
    int mScreenHeight;
    int mRootWidth = 0;
    int mRootHeight = 0;
    private long dialogType;
    protected static final int ALPHA_MAIN_DIALOG_BG = 119;
    /**
     * 119 / 255 gives a window alpha of about 0.47.
     */
    protected float mAlpha = ALPHA_MAIN_DIALOG_BG / 255f;
    View mRoot;
    protected boolean canCancelByOutside = true;
    protected boolean exit = false;
    
    /**
     * This constructor and the next leave mainActivity and mResources null, and init reads both of
     * them.
     */
    public BaseDialog(Context context, int theme) {
        super(context, theme);
    }

    public BaseDialog(Context context, boolean cancelable,
            DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }

    public BaseDialog(MainActivity context) {
        super(context);
        this.canCancelByOutside = true;
        this.exit = false;

        this.mainActivity = context;
        mResources = mainActivity.getResources();
    }

    /**
     * requestFeature must come before setContentView, or Android throws; init must run before show
     * so the content exists.
     */
    void init(int rid) {
        LayoutInflater inflater = LayoutInflater.from(mainActivity);
        mRoot = inflater.inflate(rid, null);
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        this.setContentView(mRoot);
        getScreenParams();
    }

    private void getScreenParams() {
        DisplayMetrics metrics = mResources.getDisplayMetrics();
        mScreenWidth = metrics.widthPixels;
        mScreenHeight = metrics.heightPixels;
    }

    @Override
    public void show() {
        // canCancelByOutside is passed to setCancelable, which controls whether the back key
        // cancels the dialog.
        this.setCancelable(canCancelByOutside);
        super.show();
        // The attributes are changed after super.show so that the stored size and alpha replace
        // what showing the window applied.
        WindowManager.LayoutParams wl = getWindow().getAttributes();
        wl.width = mRootWidth;
        wl.height = mRootHeight;
        wl.alpha = mAlpha;
        
        fullScreenImmersive(getWindow().getDecorView());
        
        getWindow().setAttributes(wl);
        // Clearing the dim flag leaves the screen behind at full brightness, so translucency comes
        // only from mAlpha.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);

        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        showStart();
    }


    private void fullScreenImmersive(View view) {
        // SYSTEM_UI_FLAG_IMMERSIVE_STICKY exists only from KitKat on, so older devices keep their
        // system bars.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            int uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION 
                    | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
            view.setSystemUiVisibility(uiOptions);
        }
    }


    /**
     * Runs at the end of show, after size, flags and background are applied.
     */
    protected void showStart() {}
    
    public void setType(long type) {
        dialogType = type;
    }
    
    public long getType() {
        return dialogType;
    }
}
