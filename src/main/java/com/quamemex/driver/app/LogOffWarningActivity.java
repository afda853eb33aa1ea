/*
 * Warns the driver about the 12-hour work limit. It holds a full wake lock, plays the notification
 * tone and shows an OK dialog that finishes the activity. The static isShowing flag is set on
 * creation and cleared only by that OK button, so other code can tell whether the warning is up.
 * The lock is reacquired in onResume and released in onPause, so it is held only while the screen
 * is in front.
 */
package com.quamemex.driver.app;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.PowerManager;

import org.apache.log4j.Logger;

public class LogOffWarningActivity extends Activity {
	public static Logger log = null;

	private static Logger getLog() {
		if (log == null)
			log = Logger.getLogger(LogOffWarningActivity.class);
		return log;
	}

	public static boolean isShowing = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		isShowing = true;
		super.onCreate(savedInstanceState);
		try {
			PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
			wakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK, this.getClass()
					.getName());
			wakeLock.acquire();
			Application.PlayNotificationTone(getApplicationContext());
			Application.ShowOkDialog(
					this,
					"You are near the 12 hours work limit.\n\n"
							+ "Please finish your work and log off.", new Runnable() {

						@Override
						public void run() {
							LogOffWarningActivity.this.finish();
							isShowing = false;
						}
					});
		} catch (Exception e) {
			getLog().error(e.getMessage(), e);
		}
	}

	/**
	 * Set in onCreate; it stays null if creation failed, which the null checks in onResume and
	 * onPause allow for.
	 */
	private PowerManager.WakeLock wakeLock;

	@Override
	protected void onResume() {
		super.onResume();
		try {
			if (wakeLock != null && !wakeLock.isHeld())
				wakeLock.acquire();
		} catch (Exception e) {
			getLog().error(e.getMessage(), e);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		try {
			if (wakeLock != null && wakeLock.isHeld())
				wakeLock.release();
		} catch (Exception e) {
			getLog().error(e.getMessage(), e);
		}
	}
}
