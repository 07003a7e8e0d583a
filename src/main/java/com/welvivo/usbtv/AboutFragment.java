/*
 * Inflates the about screen and shows the app's versionName from the package manager in its
 * version text, falling back to an empty string.
 */
package com.welvivo.usbtv;

import android.app.Fragment;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.TextView;

public class AboutFragment extends Fragment {
    private static String TAG = "AboutFragment";

    private TextView mTextAboutVersion;
    private TextView mTextAboutCopyright;
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View v =  inflater.inflate(R.layout.setting_about, null);
        // Inflating with a null parent drops the XML root's layout params, so full-size params are
        // set here.
        v.setLayoutParams(new LayoutParams( LayoutParams.MATCH_PARENT,  LayoutParams.MATCH_PARENT));
        mTextAboutVersion = (TextView)v.findViewById(R.id.text_about_version);
        String version = "";
        try {
            version = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName;
            // The text stays "" when the package lookup throws or returns a null or empty name.
            if(version==null || version.length()<=0){
                version = "";
            }
        } catch (NameNotFoundException e) {
            e.printStackTrace();
        }
        mTextAboutVersion.setText(version);
        return v;
    }
}
