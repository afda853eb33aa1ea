/*
 * Hosts the driver's screens under a left sliding menu. On first creation it shows either the
 * message fragment, when started with newMessageReply, or the jobs fragment with an optional
 * jobId. Back is consumed here: one press only shows a toast, and a second press within two
 * seconds finishes the activity and stores isAppClosed as false. The menu key and the action bar
 * home button both toggle the sliding menu.
 */
package com.quamemex.driver.app;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.widget.Toast;

import com.quamemex.driver.app.fragments.JobsFragment;
import com.quamemex.driver.app.fragments.SendCustomMessageFragment;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

public class MainActivity extends Activity  {

	private SlidingMenu menu;
	private static String TAG = MainActivity.class.getName();
	/**
	 * Time in ms of the last Back press; it is static, so it survives recreation of the activity,
	 * and it starts at 0, so the first press never exits.
	 */
	private static long back_pressed;

	private SharedPreferences prefs = null;
	private SharedPreferences.Editor editor = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		getActionBar().setHomeButtonEnabled(true);

		menu = new SlidingMenu(this);
		menu.setMode(SlidingMenu.LEFT);
		// TOUCHMODE_MARGIN opens the menu only when dragging from the screen edge, not from
		// anywhere in the content.
		menu.setTouchModeAbove(SlidingMenu.TOUCHMODE_MARGIN);
		menu.setShadowWidthRes(R.dimen.shadow_width);
		menu.setShadowDrawable(R.drawable.shadow);
		menu.setBehindOffsetRes(R.dimen.slidingmenu_offset);
		menu.setFadeDegree(0.35f);
		// SLIDING_WINDOW slides the whole window, including the action bar.
		menu.attachToActivity(this, SlidingMenu.SLIDING_WINDOW);
		menu.setMenu(R.layout.menu);
		
		// On recreation the fragment manager restores the fragment already shown, so a new one is
		// added only on first creation.
		if (savedInstanceState == null) {
			
			Bundle args = new Bundle();
			// When opened from a message reply, the message fragment is shown with GoToJobsScreen
			// set to true.
			if(getIntent().getExtras()!=null && getIntent().getBooleanExtra("newMessageReply", false)){
				args.putBoolean("GoToJobsScreen", true);
				
				SendCustomMessageFragment sendCustomMessageFragment  = new SendCustomMessageFragment();
				sendCustomMessageFragment.setArguments(args);
				DisplayFragment(sendCustomMessageFragment);
			}else{
				
				if(getIntent().getExtras()!=null){
					// jobId falls back to 0 when the intent has extras but no jobId; with no
					// extras at all, the jobs fragment gets an empty bundle.
					args.putInt("jobId", getIntent().getIntExtra("jobId", 0));
				}
				JobsFragment jobsFragment = new JobsFragment();
				jobsFragment.setArguments(args);
				DisplayFragment(jobsFragment);
			}
		}
	}
	
	
	public void ToggleMenu(){
		menu.toggle(true);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			try {
				menu.toggle(true);
			} catch (Exception e) {
				Log.d(TAG, e.getMessage(), e);
			}
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Does not allow exiting the app unless user plays trick to check whether
	 * the user really wants to exit the app or not.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Example: presses at 10000 ms and 11500 ms give 12000 > 11500, so the second press
			// exits; a second press at 12500 ms would only show the toast again.
			if (back_pressed + 2000 > System.currentTimeMillis()) {
				back_pressed = System.currentTimeMillis();
				// Finishing the activity will not allow user to reach back in
				// the app.
				finish();
				// Stored after finish(), which only schedules the teardown, so these lines still
				// run.
				getSharedPrefEditor().putBoolean("isAppClosed", false);
				getSharedPrefEditor().commit();
			} else {
				Toast.makeText(getBaseContext(), "Press once again to exit!",
						Toast.LENGTH_SHORT).show();
			}
			// Updated on every Back press, so each press opens a new two second window.
			back_pressed = System.currentTimeMillis();
			handled = true;
		} else if (keyCode == KeyEvent.KEYCODE_MENU && menu != null) {
			menu.toggle(true);
			handled = true;
		} else {
			handled = super.onKeyDown(keyCode, event);
		}
		return handled;
	}

	public void DisplayFragment(Fragment fragment) {
		try {
			
			FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
			fragmentTransaction.replace(R.id.main_container, fragment);
			// Each displayed fragment replaces the previous one in the container and is added to
			// the back stack without a name.
			fragmentTransaction.addToBackStack(null);
			fragmentTransaction.commit();
						
		} catch (Exception e) {
			Log.e(TAG,e.getMessage(), e);
		}
	}
	
	private SharedPreferences getSharedPref() {
		if (prefs == null)
			prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		return prefs;
	}

	/**
	 * Cached editor, so the put and commit in onKeyDown act on the same one.
	 */
	private SharedPreferences.Editor getSharedPrefEditor() {
		if (editor == null)
			editor = getSharedPref().edit();
		return editor;
	}

}
