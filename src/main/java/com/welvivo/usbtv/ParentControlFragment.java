/*
 * Guards a parental-control settings screen with a password kept in the app's private "config"
 * SharedPreferences, then lets the user switch protection on or off and edit a 6x6 grid of lock
 * values. onCreateView binds the views and opens the password form. A correct password hides that
 * form and calls ShowRatingView, which loads the grid from six TVDimension records through
 * loadRatingData. Each grid click rewrites cells of mArrayPG, redraws the adapter and saves the
 * whole grid through updateRatingData. Password changes and the on/off flag are written with
 * commit().
 */
package com.welvivo.usbtv;

import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.Evtatro.util.TVDimension;

import java.util.ArrayList;

public class ParentControlFragment extends Fragment {
	private static String TAG = "ParentControlFragment";
	
	/**
	 * RatingDialog reads the same file and key names, so a password set here is the one it checks.
	 * An unset password reads as the default "0000".
	 */
	private final String SHARE_FILE 					= "config";
	private final String SHARE_PARENT_CONTROL 			= "parent_control";
	private final String SHARE_PARENT_PWD 				= "parent_control_pwd";
	
	/**
	 * Visible only while the stored parent_control flag is true.
	 */
	private RelativeLayout mLayoutPG;
	private RelativeLayout mLayoutPGDialog;
	private LinearLayout mLayoutPGPwd;
	private LinearLayout mLayoutPGNewPwd;
	private TextView mTextPwdDesc;
	private EditText mEditPGPwd;
	private EditText mEditPGOldPwd;
	private EditText mEditPGNewPwd;
	private EditText mEditPGRetypePwd;
	private Button mBtnPGPwdOK;
	private Button mBtnPGChangePwd;
	private Button mBtnPGNewPwdOK;
	private Button mBtnPGSwitch;
    private GridView mGridPG;
    
    private ArrayList<Integer> mArrayPG;
    private ParentControlAdapter mAdapaterPG;
    
	/**
	 * These arrays are static, so every instance shares them. loadRatingData replaces the literal
	 * values, and updateRatingData writes grid values into whatever arrays it stored.
	 */
	private static int[] Rating_status_ALL = {1, 1, 1, 1, 1, 1};
	private static int[] Rating_status_FV = {-1, 1, -1, -1, -1, -1};
	private static int[] Rating_status_V = {-1, -1, -1, 1, 1, 1};
	private static int[] Rating_status_S = {-1, -1, -1, 1, 1, 1};
	private static int[] Rating_status_L = {-1, -1, -1, 1, 1, 1};
	private static int[] Rating_status_D = {-1, -1, -1, 1, 1, -1};
	
	/**
	 * loadRatingData fills these in grid-column order. updateRatingData writes back through the
	 * same objects, so it must not run before loadRatingData.
	 */
	private TVDimension[] dm = new TVDimension[6];
	/**
	 * Grid rows follow this order. Example: index 20 is row 3 (TV-PG), column 2 (Violence).
	 */
	private final String[] abb = {"TV-Y", "TV-Y7", "TV-G", "TV-PG", "TV-14", "TV-MA"};

	public ParentControlFragment() { }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState){

		View pgView = inflater.inflate(R.layout.setting_parent_control, container, false);
		pgView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		mLayoutPG = (RelativeLayout)pgView.findViewById(R.id.layout_pg);
		mLayoutPGDialog = (RelativeLayout)pgView.findViewById(R.id.layout_pg_dialog);
		mLayoutPGPwd = (LinearLayout)pgView.findViewById(R.id.layout_pg_pwd);
		mLayoutPGNewPwd = (LinearLayout)pgView.findViewById(R.id.layout_pg_new_pwd);
		mTextPwdDesc = (TextView)pgView.findViewById(R.id.text_pwd_desc);
		mEditPGPwd = (EditText)pgView.findViewById(R.id.edit_pwd);
		mEditPGOldPwd = (EditText)pgView.findViewById(R.id.edit_old_pwd);
		mEditPGNewPwd = (EditText)pgView.findViewById(R.id.edit_new_pwd);
		mEditPGRetypePwd = (EditText)pgView.findViewById(R.id.edit_retype_pwd);
		mBtnPGPwdOK = (Button)pgView.findViewById(R.id.btn_pg_pwd_ok);
		mBtnPGChangePwd = (Button)pgView.findViewById(R.id.btn_pg_change_pwd);
		mBtnPGNewPwdOK = (Button)pgView.findViewById(R.id.btn_pg_change_ok);
		mBtnPGSwitch = (Button)pgView.findViewById(R.id.button_pg_switch);
		
		mGridPG = (GridView)pgView.findViewById(R.id.grid_parentcontrol);
		
		// Every visit starts at the password form. The switch and grid get no listeners until
		// ShowRatingView runs.
		ShowPwdDialog();

		return pgView;
	}
	
	private void ShowPwdDialog(){
		mLayoutPGDialog.setVisibility(View.VISIBLE);
		mLayoutPGPwd.setVisibility(View.VISIBLE);
		mBtnPGPwdOK.setOnClickListener(mClickListener);
		mBtnPGChangePwd.setOnClickListener(mClickListener);
		// Clears the error background once the field is touched. Returning false leaves the touch
		// unconsumed, so the EditText still handles it normally.
		mEditPGPwd.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				mEditPGPwd.setBackgroundResource(R.drawable.edit_pg_bg);
				return false;
			}
		});
		
		SharedPreferences sharePref = getActivity().getSharedPreferences(SHARE_FILE, Context.MODE_PRIVATE);
		String registPwd = sharePref.getString(SHARE_PARENT_PWD, "0000");
		
		// The hint shows "0000" whenever the stored password equals the default, whether it was
		// never set or was set to "0000".
		if(registPwd.equals("0000")){
			mEditPGPwd.setHint("0000");
		} else {
			mEditPGPwd.setHint(R.string.pg_enter_pwd);
		}
	}
	
	/**
	 * Hides only the form and the error text and leaves mLayoutPGDialog as it is. INVISIBLE keeps
	 * the text's space in the layout.
	 */
	private void HidePwdDialog(){
		mLayoutPGPwd.setVisibility(View.GONE);
		mTextPwdDesc.setVisibility(View.INVISIBLE);
	}
	
	/**
	 * setOnTouchListener replaces any earlier listener, so repeated calls do not stack handlers.
	 */
	private void ShowNewPwdDialog(){
		mLayoutPGPwd.setVisibility(View.GONE);
		mLayoutPGNewPwd.setVisibility(View.VISIBLE);
		mBtnPGNewPwdOK.setOnClickListener(mClickListener);
		mEditPGOldPwd.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				mEditPGOldPwd.setBackgroundResource(R.drawable.edit_pg_bg);
				return false;
			}
		});
		mEditPGNewPwd.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				mEditPGNewPwd.setBackgroundResource(R.drawable.edit_pg_bg);
				return false;
			}
		});
		mEditPGRetypePwd.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				mEditPGRetypePwd.setBackgroundResource(R.drawable.edit_pg_bg);
				return false;
			}
		});
	}
	
	private void HideNewPwdDialog(){
		mLayoutPGNewPwd.setVisibility(View.GONE);
		mTextPwdDesc.setVisibility(View.INVISIBLE);
	}
	
	/**
	 * Reached only from a matching password in mClickListener.
	 */
	private void ShowRatingView(){
		mBtnPGSwitch.setVisibility(View.VISIBLE);
		mBtnPGSwitch.setOnClickListener(mClickListener);
		mGridPG.setOnItemClickListener(mPGClickListener);
        
        // loadRatingData must run first, because the adapter is built from the list it creates
        // fresh on each call.
        loadRatingData();
        
        mAdapaterPG = new ParentControlAdapter(getActivity(), mArrayPG, R.layout.pg_item, new String[] { "pg_item" }, new int[] { R.id.image_pg });
        mGridPG.setAdapter(mAdapaterPG);
        mAdapaterPG.notifyDataSetChanged();
        
		SharedPreferences sharePref = getActivity().getSharedPreferences(SHARE_FILE, Context.MODE_PRIVATE);
		// The default is false, so with no stored flag the switch shows off and the grid layout
		// stays hidden.
		boolean pgProtect = sharePref.getBoolean(SHARE_PARENT_CONTROL, false);
		
		if(pgProtect)	{
			mBtnPGSwitch.setBackgroundResource(R.drawable.btn_pg_on);
			mLayoutPG.setVisibility(View.VISIBLE);
		}
		else{
			mBtnPGSwitch.setBackgroundResource(R.drawable.btn_pg_off);
			mLayoutPG.setVisibility(View.INVISIBLE);
		}
	}
	
	/**
	 * Shared by all four buttons and dispatched on the clicked view's id.
	 */
	private View.OnClickListener mClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			switch(v.getId()){
			case R.id.btn_pg_pwd_ok:
				SharedPreferences sharePref = getActivity().getSharedPreferences(SHARE_FILE, Context.MODE_PRIVATE);
				String registPwd = sharePref.getString(SHARE_PARENT_PWD, "0000");
				String password = mEditPGPwd.getText().toString();
				// The comparison is exact and case-sensitive. On a mismatch the error text appears
				// and the field keeps its error background until touched.
				if(password.equals(registPwd)){
					HidePwdDialog();
					ShowRatingView();
				}
				else {
					mTextPwdDesc.setVisibility(View.VISIBLE);
					mEditPGPwd.setBackgroundResource(R.drawable.edit_pg_bg_error);
				}
				break;
				
			case R.id.btn_pg_change_pwd:
				HidePwdDialog();
				ShowNewPwdDialog();
				break;
			case R.id.btn_pg_change_ok:
				SharedPreferences sharePref2 = getActivity().getSharedPreferences(SHARE_FILE, Context.MODE_PRIVATE);
				String registPwd2 = sharePref2.getString(SHARE_PARENT_PWD, "0000");
				String oldPwd = mEditPGOldPwd.getText().toString();
				// The old password is checked first, so a wrong old password flags only the old
				// field. New and retype are compared only after it passes.
				if(oldPwd.equals(registPwd2)){
					String newPwd = mEditPGNewPwd.getText().toString();
					String retypePwd = mEditPGRetypePwd.getText().toString();
					// No length or format rule is applied; the two entries only need to be equal.
					if(retypePwd.equals(newPwd)){
						HideNewPwdDialog();
						SharedPreferences.Editor editor = sharePref2.edit();
						editor.putString(SHARE_PARENT_PWD, newPwd);
						// commit() writes synchronously, so the hint check of ShowPwdDialog sees
						// the new password.
						editor.commit();
						// Sends the user back to the password form, so the new password must be
						// entered to reach the grid.
						ShowPwdDialog();
					}
					else {
						mTextPwdDesc.setVisibility(View.VISIBLE);
						mEditPGNewPwd.setBackgroundResource(R.drawable.edit_pg_bg_error);
						mEditPGRetypePwd.setBackgroundResource(R.drawable.edit_pg_bg_error);
					}
				}
				else{
					mTextPwdDesc.setVisibility(View.VISIBLE);
					mEditPGOldPwd.setBackgroundResource(R.drawable.edit_pg_bg_error);
				}
				break;
			case R.id.button_pg_switch:
				SharedPreferences sharePref3 = getActivity().getSharedPreferences(SHARE_FILE, Context.MODE_PRIVATE);
				// The toggle reads the stored flag rather than the button's look, so the view and
				// the preference stay in step.
				boolean pgProtect = sharePref3.getBoolean(SHARE_PARENT_CONTROL, false);
				SharedPreferences.Editor editor3 = sharePref3.edit();
				if(pgProtect){
					mLayoutPG.setVisibility(View.INVISIBLE);
					mBtnPGSwitch.setBackgroundResource(R.drawable.btn_pg_off);
					editor3.putBoolean(SHARE_PARENT_CONTROL, false);
				}
				else{
					mLayoutPG.setVisibility(View.VISIBLE);
					mBtnPGSwitch.setBackgroundResource(R.drawable.btn_pg_on);
					editor3.putBoolean(SHARE_PARENT_CONTROL, true);
				}
				editor3.commit();
				break;
			}
		}
	};
	
	/**
	 * Builds mArrayPG in row-major order, where index = row * 6 + column, rows follow abb and
	 * columns follow dm. Example: index 9 is row 1 (TV-Y7), column 3 (Sex), taken from
	 * Rating_status_S[1]. The loop reads entries 0 to 5 of each array.
	 */
	private void loadRatingData(){
		// Get data from util file
		dm[0] = TVDimension.selectByName(getActivity(), 1, "All");
		Rating_status_ALL = dm[0].getLockStatus(abb);
		
		dm[1] = TVDimension.selectByName(getActivity(), 1, "Fantasy violence");
		Rating_status_FV = dm[1].getLockStatus(abb);
		dm[2] = TVDimension.selectByName(getActivity(), 1, "Violence");
		Rating_status_V = dm[2].getLockStatus(abb);
		
		dm[3] = TVDimension.selectByName(getActivity(), 1, "Sex");
		Rating_status_S = dm[3].getLockStatus(abb);
		
		dm[4] = TVDimension.selectByName(getActivity(), 1, "Language");
		Rating_status_L = dm[4].getLockStatus(abb);
		
		dm[5] = TVDimension.selectByName(getActivity(), 1, "Dialogue");
		Rating_status_D = dm[5].getLockStatus(abb);
		
        mArrayPG = new ArrayList<Integer>();
        
        for(int i = 0;i < 6; i++){
        	mArrayPG.add(Rating_status_ALL[i]);
        	mArrayPG.add(Rating_status_FV[i]);
        	mArrayPG.add(Rating_status_V[i]);
        	mArrayPG.add(Rating_status_S[i]);
        	mArrayPG.add(Rating_status_L[i]);
        	mArrayPG.add(Rating_status_D[i]);
        }
	}
	
	/**
	 * Reverses the layout built by loadRatingData. For example, i = 14 gives column 2 and row 2,
	 * so its value goes to Rating_status_V[2]. All six dimensions are then written back, changed
	 * or not.
	 */
	private void updateRatingData(){
		Log.d(TAG, "mArrayPG.size()=" + mArrayPG.size());
		for(int i = 0; i < mArrayPG.size(); i++){
			final int column = i % 6;
			final int row = i / 6;
			Log.d(TAG, String.format("index=%d,column=%d,row=%d ", i, column, row));
			switch(column){
			case 0:
				Rating_status_ALL[row] = mArrayPG.get(i);
				break;
			case 1:
				Rating_status_FV[row] = mArrayPG.get(i);
				break;
			case 2:
				Rating_status_V[row] = mArrayPG.get(i);
				break;
			case 3:
				Rating_status_S[row] = mArrayPG.get(i);
				break;
			case 4:
				Rating_status_L[row] = mArrayPG.get(i);
				break;
			case 5:
				Rating_status_D[row] = mArrayPG.get(i);
				break;
			}
		}
		
		dm[0].setLockStatus(abb, Rating_status_ALL);
		dm[1].setLockStatus(abb, Rating_status_FV);
		dm[2].setLockStatus(abb, Rating_status_V);
		dm[3].setLockStatus(abb, Rating_status_S);
		dm[4].setLockStatus(abb, Rating_status_L);
		dm[5].setLockStatus(abb, Rating_status_D);
	}
	
	// The grid holds 6 columns (dimensions) by 6 rows (ratings), -1 marks cells that do not apply.
	// Setting a cell to 1 also sets the later rows of its column; clearing it also clears the earlier rows.
	private AdapterView.OnItemClickListener mPGClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Cells holding -1 ignore clicks, so nothing changes and nothing is saved.
			int value = mArrayPG.get(position);
			if(value == -1){ return; }
			final int column = position % 6;
			final int row = position / 6;
			Log.d(TAG, "mPGClickListener value=" + value + 
						"column=" + column + ",row=" + row);
			
			switch(column){
			case 0:
				if(row <= 1){
					// Setting in rows 0–1 touches only column 0 rows 0–1 and index 7. Example:
					// clicking index 0 while it holds 0 sets indices 0 and 6 to 1, and sets index
					// 7 to 1 if it held 0.
					if(value == 0){
						for(int i = position; i < mArrayPG.size(); i++){
							if(i % 6 == 0 && i / 6 < 2){
								mArrayPG.set(i, 1);
							}
							if(i % 6 == 1 && i / 6 == 1 && 
									mArrayPG.get(i) == 0){
								mArrayPG.set(i, 1);
							}
						}
					}
					else{
						// Example: clicking index 6 while it holds 1 sets indices 0 and 6 to 0,
						// skipping negatives. Because row is 1, it also clears index 7 if it held
						// 1.
						for(int i = 0; i < mArrayPG.size(); i++){
							if(i % 6 == 0 && i <= position){
								if(mArrayPG.get(i) < 0){ continue; }
								mArrayPG.set(i, 0);
							}
							if(i % 6 == 1 && i / 6 == 1 && row == 1 &&
									mArrayPG.get(i) == 1){
								mArrayPG.set(i, 0);
							}
						}
					}
				}
				else{
					// From row 2 down, column 0 acts on whole rows. Example: index 18 (row 3) sets
					// every non -1 cell in indices 18–35, across all six columns.
					if(value == 0){
						for(int i = position; i < mArrayPG.size(); i++){
							if(mArrayPG.get(i) == -1){ continue; }
							mArrayPG.set(i, 1);
						}
					}
					else{
						// Clears the cells holding 1 in rows 2 through row, in every column.
						// Example: index 24 (row 4) clears within indices 12–29, and the loop
						// breaks once it passes that row.
						for(int i = 0; i < mArrayPG.size(); i++){
							if(i / 6 > 1){
								if(i / 6 > row){ break; }
								if(mArrayPG.get(i) == 1){
									mArrayPG.set(i, 0);
								}
							}
						}
					}
				}
				break;
			case 1:
				// Setting column 1 fills every non -1 cell of that column in all rows, not only
				// the later ones.
				if(value == 0){
					for(int i = 0; i < mArrayPG.size(); i++){
						if(i % 6 == column && mArrayPG.get(i) >= 0){
							mArrayPG.set(i, 1);
						}
					}
				}
				else{
					// Example: clicking index 13 (row 2) while it holds 1 clears indices 1, 7 and
					// 13 where they are not -1. It also sets column 0 cells 0, 6 and 12 to 0.
					for(int i = 0; i <= position; i++){
						if(i % 6 == column && mArrayPG.get(i) >= 0){
							mArrayPG.set(i, 0);
						}
						if(i % 6 == 0 && i / 6 <= row){
							mArrayPG.set(i, 0);
						}
					}
				}
				break;
			case 2:
				// Columns 2–5 share one pattern. When clearing, column 0 is zeroed only in rows 3
				// through row. Example: clicking index 27 (row 4, column 3) while it holds 1
				// zeroes indices 3, 9, 15, 21 and 27 where they are not -1, and sets indices 18
				// and 24 to 0.
				if(value == 0){
					for(int i = position; i < mArrayPG.size(); i++){
						if(i % 6 == column && mArrayPG.get(i) >= 0){
							mArrayPG.set(i, 1);
						}
					}
				}
				else{
					for(int i = 0; i <= position; i++){
						if(i % 6 == column && mArrayPG.get(i) >= 0){
							mArrayPG.set(i, 0);
						}
						if(i % 6 == 0 && i / 6 <= row && i / 6 >= 3){
							mArrayPG.set(i, 0);
						}
					}
				}
				break;
			case 3:
				if(value == 0){
					for(int i = position; i < mArrayPG.size(); i++){
						if(i % 6 == column && mArrayPG.get(i) >= 0){
							mArrayPG.set(i, 1);
						}
					}
				}
				else{
					for(int i = 0; i <= position; i++){
						if(i % 6 == column && mArrayPG.get(i) >= 0){
							mArrayPG.set(i, 0);
						}
						if(i % 6 == 0 && i / 6 <= row && i / 6 >= 3){
							mArrayPG.set(i, 0);
						}
					}
				}
				break;
			case 4:
				if(value == 0){
					for(int i = position; i < mArrayPG.size(); i++){
						if(i % 6 == column && mArrayPG.get(i) >= 0){
							mArrayPG.set(i, 1);
						}
					}
				}
				else{
					for(int i = 0; i <= position; i++){
						if(i % 6 == column && mArrayPG.get(i) >= 0){
							mArrayPG.set(i, 0);
						}
						if(i % 6 == 0 && i / 6 <= row && i / 6 >= 3){
							mArrayPG.set(i, 0);
						}
					}
				}
				break;
			case 5:
				if(value == 0){
					for(int i = position; i < mArrayPG.size(); i++){
						if(i % 6 == column && mArrayPG.get(i) >= 0){
							mArrayPG.set(i, 1);
						}
					}
				}
				else{
					for(int i = 0; i <= position; i++){
						if(i % 6 == column && mArrayPG.get(i) >= 0){
							mArrayPG.set(i, 0);
						}
						if(i % 6 == 0 && i / 6 <= row && i / 6 >= 3){
							mArrayPG.set(i, 0);
						}
					}
				}
				break;
			default:
				break;
			}
			
			// The grid is redrawn from mArrayPG first, and then the whole grid is saved. The save
			// runs on every accepted click.
			mAdapaterPG.notifyDataSetInvalidated();
			updateRatingData();
		}
	};
}
