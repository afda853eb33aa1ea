/*
 * Shows the driver's home screen: the app version, the driver's name, the vehicle number and the
 * last login time, plus eight menu buttons that each open another screen. Logging off always
 * starts with a confirmation. If preferences say the service is connected, a logout command is
 * broadcast and a progress dialog stays up. A receiver, registered only while the screen is
 * resumed, then waits for the "LO" reply or failure before wiping preferences and returning to
 * login. Preferences, their editor and the logger are created lazily and shared by all methods.
 */
package com.quamemex.driver.app;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.quamemex.ChangedActivity;
import com.quamemex.driver.app.common.Commands;
import com.quamemex.driver.app.files.AppLastLoginTime;
import com.quamemex.driver.app.receivers.TCPResponseReceiver;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.log4j.Logger;

public class Dashboard extends Activity implements View.OnClickListener {
	private static final String DEBUG_TAG = "MyActivity";

	Button job, zone, direction, comp, msg, canned, changed_password, logoff;
	/**
	 * Non-null only between onResume and onPause, so it also serves as the "currently registered"
	 * flag checked by RegisterListner and UnregisterListner.
	 */
	private TCPResponseListner responseListner = null;
	TextView dash_text;
	TextView driver_name, vehicle_no, login_time;

	private SharedPreferences prefs = null;
	/**
	 * One editor is cached so that the clear, puts and commit in ProcessLogoff all act on the same
	 * pending set of edits.
	 */
	private SharedPreferences.Editor editor = null;
	long eventID = 188;

	public static Logger log = null;
	/**
	 * Set when the logout command is sent and dismissed by the receiver on either a reply or a
	 * failure.
	 */
	Dialog progDailog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_dashboard);

		job = (Button) findViewById(R.id.card_job);

		zone = (Button) findViewById(R.id.card_zones);

		direction = (Button) findViewById(R.id.card_direction);

		comp = (Button) findViewById(R.id.card_comp_jobs);

		msg = (Button) findViewById(R.id.card_msg);

		canned = (Button) findViewById(R.id.card_canned);

		changed_password = (Button) findViewById(R.id.card_change_password);

		logoff = (Button) findViewById(R.id.card_log);

		dash_text = (TextView) findViewById(R.id.dash_version_text);
		// If the package lookup fails, the stack trace is printed and the version label keeps
		// whatever text the layout gave it.
		try {
			PackageInfo pinfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			dash_text.setText("v" + pinfo.versionName);

		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		driver_name = (TextView) findViewById(R.id.driver_name);
		vehicle_no = (TextView) findViewById(R.id.driver_no);
		login_time = (TextView) findViewById(R.id.login_time);
		// The first %s becomes the main label and the second a smaller grey subtitle; with "A" and
		// "B" the result is "A<br/><font color='#848484'><small><small>B</small></small></font>",
		// rendered as two lines on the button.
		final String buttonTextFormat = "%s<br/><font color='#848484'><small><small>%s</small></small></font>";
		job.setText(Html.fromHtml(String.format(buttonTextFormat, getString(R.string.label_jobs), getString(R.string.label_jobs_small))));
		zone.setText(Html.fromHtml(String.format(buttonTextFormat, getString(R.string.label_zones), getString(R.string.label_zones_small))));
		direction.setText(Html.fromHtml(String.format(buttonTextFormat, getString(R.string.label_getdirection), getString(R.string.label_getdirection_small))));
		comp.setText(Html.fromHtml(String.format(buttonTextFormat, getString(R.string.label_completedjobs), getString(R.string.label_completedjobs_small))));
		msg.setText(Html.fromHtml(String.format(buttonTextFormat, getString(R.string.label_messages), getString(R.string.label_messages_small))));
		canned.setText(Html.fromHtml(String.format(buttonTextFormat, getString(R.string.label_cannedmessages), getString(R.string.label_cannedmessages_small))));
		changed_password.setText(Html.fromHtml(String.format(buttonTextFormat, getString(R.string.label_changed_password), getString(R.string.label_changed_password_small))));
		logoff.setText(Html.fromHtml(String.format(buttonTextFormat, getString(R.string.label_logoff), getString(R.string.label_logoff_small))));

		// When launched with newMessageReply true, the send-message screen opens straight away on
		// top of this one, and it is told to go to the jobs screen.
		if (getIntent().getExtras() != null) {
			if (getIntent().getBooleanExtra("newMessageReply", false)) {
				Intent in = new Intent(Dashboard.this, SendMessageActivty.class);
				in.putExtra("GoToJobsScreen", true);
				startActivity(in);
			}
		}
		// Only the 24-hour time of day is shown and the date is dropped, so a login at 2:05:09 pm
		// appears as "14:05:09".
		final DateFormat df = new SimpleDateFormat("HH:mm:ss");
		Date lastLoginTime = AppLastLoginTime.getInstance().ReadLastLoginTime();
		final String reportDate = df.format(lastLoginTime);
		login_time.setText("Login Time :" + reportDate);

		System.out.println("Login valueee............." + reportDate);
		// Missing keys fall back to empty strings, so a fresh install shows "Vehicle No : " with
		// nothing after it and a blank name.
		String vehicle = getSharedPref().getString("vehicleNo", "");
		System.out.println("Vehicleno" + vehicle);
		driver_name.setText(getSharedPref().getString("userFullName", ""));
		vehicle_no.setText("Vehicle No : " + vehicle);
		job.setOnClickListener(this);
		zone.setOnClickListener(this);
		direction.setOnClickListener(this);
		comp.setOnClickListener(this);
		msg.setOnClickListener(this);
		canned.setOnClickListener(this);
		changed_password.setOnClickListener(this);
		logoff.setOnClickListener(this);

	}

	@Override
	public void onClick(View v) {
		// Each button id maps to one screen, except the log-off card, which runs the confirmation
		// flow instead.
		switch (v.getId()) {
			case R.id.card_job:
				startActivity(new Intent(this, JobActivity.class));

				break;

			case R.id.card_zones:

				startActivity(new Intent(this, BookZoneActivity.class));
				break;
			case R.id.card_direction:
				startActivity(new Intent(this, GetdirectionActivity.class));
				break;

			case R.id.card_comp_jobs:
				startActivity(new Intent(this, CompletedjobActivty.class));
				break;

			case R.id.card_msg:
				startActivity(new Intent(this, MessageActivity.class));
				break;

			case R.id.card_canned:
				startActivity(new Intent(this, CannedActivity.class));
				break;

			case R.id.card_change_password:
				startActivity(new Intent(this, ChangedActivity.class));
				break;
			case R.id.card_log:

				// This case has no break of its own, so it falls into default, which only breaks.
				LogOff();

			default:
				break;
		}
	}

	/**
	 * Uses the application context, so the same default preferences file is read regardless of
	 * this activity's lifecycle.
	 */
	private SharedPreferences getSharedPref() {
		if (prefs == null)
			prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		return prefs;
	}

	private SharedPreferences.Editor getSharedPrefEditor() {
		if (editor == null)
			editor = getSharedPref().edit();

		return editor;
	}

	private static Logger getLog() {
		if (log == null) {
			log = Logger.getLogger(Dashboard.class);
		}
		return log;
	}


	/**
	 * Hooks to the Activity LifeCycles
	 */
	@Override
	public void onPause() {
		// Unregistering before super.onPause means replies that arrive while another screen is in
		// front are not handled here.
		UnregisterListner();
		super.onPause();
	}

	@Override
	public void onResume() {
		RegisterListner();
		super.onResume();
	}

	/**
	 * Registers on the application context for three actions: TCP acknowledgement, send/receive
	 * failure and service status change. The null check prevents a second registration if onResume
	 * runs again without an onPause.
	 */
	private void RegisterListner() {
		try {
			if (responseListner == null) {
				responseListner = new TCPResponseListner();
				IntentFilter filter = new IntentFilter("android.intent.action.UTS_TCP_RCVD_ACK");
				filter.addAction("android.intent.action.UTS_TCP_SEND_RECVD_FAILED");
				filter.addAction("android.intent.action.UTS_SERVICE_STATUS_CHANGED");

				getApplicationContext().registerReceiver(responseListner, filter);
			}
		} catch (Exception ex) {
			getLog().error(ex.getMessage(), ex);
		}
	}

	/**
	 * An IllegalArgumentException from an already-unregistered receiver is only logged, and the
	 * field is still cleared so that the next onResume registers afresh.
	 */
	private void UnregisterListner() {
		try {
			if (responseListner != null) {
				try {
					getApplicationContext().unregisterReceiver(responseListner);
				} catch (IllegalArgumentException ie) {
					getLog().error(ie.getMessage(), ie);
				}
				responseListner = null;
			}
		} catch (Exception ex) {
			getLog().error(ex.getMessage(), ex);
		}
	}

	/**
	 * The connection flag is read before clear() so that it is the only old value kept.
	 * isAppClosed is then written as false. commit() writes synchronously before the activity
	 * finishes. NEW_TASK|CLEAR_TASK starts the login screen with the back stack emptied. Any
	 * exception is only logged, so the user may stay on this screen.
	 */
	public void ProcessLogoff(){
		try {
			boolean isConnected = getSharedPref().getBoolean("isServiceConnected", false);
			getSharedPrefEditor().clear();
			getSharedPrefEditor().putBoolean("isServiceConnected", isConnected);
			getSharedPrefEditor().putBoolean("isAppClosed", false);
			getSharedPrefEditor().commit();
			finish();
			Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			startActivity(intent);
		} catch (Exception ex) {
			getLog().error(ex.getMessage(), ex);
		}
	}

	/**
	 * The outer dialog's confirm action decides between a server logout and a local-only one. A
	 * null second action means cancelling just closes the dialog.
	 */
	public void LogOff() {
		Application.ShowYesNoDialog(this, "Confirm", "Do you really want to log off?", new Runnable() {
			@Override
			public void run() {
				try {
					// This branch does not log off by itself; it sends the command and leaves
					// completion to TCPResponseListner once the "LO" answer or failure arrives.
					if (getSharedPref().getBoolean("isServiceConnected", false) == true) {

						progDailog = Application.ShowProgressDialog(Dashboard.this, "Logging off ...");

						getApplicationContext().sendBroadcast(new Intent(                                                // Send the logoff message here
								"android.intent.action.UTS_TCP_SEND_MSG")
								.putExtra("message", Commands.getLogoutCommand(UTSDriverAppService.getRegisteredDeviceId(),
										getSharedPref().getString("userId", ""), Application.getLatestLocation(getApplicationContext()))));

					} else {
						// Without a connection no command is sent, and a second confirmation leads
						// straight to the local logoff.
						Application.ShowYesNoDialog(Dashboard.this, "Confirm", "Device is not connected. Do you still want to log off?",
								new Runnable() {
									@Override
									public void run() {
										ProcessLogoff();
									}
								},
								null);
					}
				} catch (Exception ex) {
					getLog().error(ex.getMessage(), ex);
				}
			}
		}, null);
	}

	/**
	 * Makes the same connected or not-connected decision as LogOff, but it is built from a support
	 * AlertDialog that has only a positive button.
	 */
	private void showDialoge() {
		// Create the dialog box
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle("Confirm");
		alert.setMessage("Do you really want to log off?");
		// Add the buttons
		alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				try {
					if (getSharedPref().getBoolean("isServiceConnected", false) == true) {

						progDailog = Application.ShowProgressDialog(Dashboard.this, "Logging off ...");

						getApplicationContext().sendBroadcast(new Intent(                                                // Send the logoff message here
								"android.intent.action.UTS_TCP_SEND_MSG")
								.putExtra(
										"message",
										Commands.getLogoutCommand(UTSDriverAppService.getRegisteredDeviceId(), getSharedPref().getString("userId", ""), Application
												.getLatestLocation(getApplicationContext()))));

					} else {

						Application.ShowYesNoDialog(Dashboard.this, "Confirm", "Device is not connected. Do you still want to log off?",
								new Runnable() {
									@Override
									public void run() {
										ProcessLogoff();
									}
								},
								null);
					}
				} catch (Exception ex) {
					getLog().error(ex.getMessage(), ex);
				}
			}
		});

		alert.show();
	}

	/**
	 * Only replies and failures for the "LO" command are acted on, and every other command passes
	 * through unchanged.
	 */
	class TCPResponseListner extends TCPResponseReceiver {
		public void onResponseReceived(String command, String status, String[] data) {
			try {
				if (command.equals("LO")) {

					if (progDailog != null) // null in a screen recreated after the request was sent
						progDailog.dismiss();

					// A status of "1" completes the logoff. Any other status shows a toast and
					// leaves the driver logged in on this screen.
					if (status.equals("1"))
						ProcessLogoff();
					else{
						Toast.makeText(getApplicationContext(), "Unable to update. Please try again later.", Toast.LENGTH_LONG).show();
					}
				}
			} catch (Exception ex) {
				getLog().error(ex.getMessage(), ex);
			}

		}

		@Override
		public void onSendReceiveFailure(String command) {
			// The base class handling runs first, and then an "LO" failure gets its own treatment
			// here.
			super.onSendReceiveFailure(command);
			try {
				if (command.equals("LO")) {
					if (progDailog != null)
						progDailog.dismiss();
					// After a failed send or receive, the user may force the local logoff even
					// though the server was never told.
					Application.ShowYesNoDialog(Dashboard.this, "Confirm", "Failed to log off. Do you want to force log off?",
							new Runnable() {
								@Override
								public void run() {
									ProcessLogoff();
								}
							},
							null);
				}
			} catch (Exception ex) {
				getLog().error(ex.getMessage(), ex);
			}
		}
	}
}
