/*
 * Lets the driver change the password. The button handler checks three things before sending: both
 * fields are non-empty after trimming, they are equal, and the "isServiceConnected" preference is
 * true. It then shows a progress dialog and broadcasts the command built by
 * Commands.getChangedPassword to this package's receivers. The reply comes back as a broadcast to
 * the inner TCPResponseListner, which is registered in onResume and unregistered in onPause, so
 * replies that arrive while the screen is paused never reach it. A "CP" result, a "CP" send
 * failure and a busy status each dismiss the shared progDailog before showing their message.
 */
package com.quamemex;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.quamemex.driver.app.Application;
import com.quamemex.driver.app.R;
import com.quamemex.driver.app.UTSDriverAppService;
import com.quamemex.driver.app.common.Commands;
import com.quamemex.driver.app.common.ServiceStatus;
import com.quamemex.driver.app.receivers.TCPResponseReceiver;

import org.apache.log4j.Logger;

/**
 * Asks for a new password twice, sends the change-password command to the service by broadcast
 * and reacts to the "CP" result.
 */
public class ChangedActivity extends Activity {

	/**
	 * Created lazily by getLog; being static, one logger serves every instance of this activity.
	 */
	public static Logger log = null;
	private static Logger getLog() {
		if (log == null) {
			log = Logger.getLogger(ChangedActivity.class);
		}
		return log;
	}

	/**
	 * Looked up once by getSharedPref and reused for every later read.
	 */
	private SharedPreferences prefs;
	/**
	 * Assigned when the command is sent and dismissed by the listener callbacks; it stays null
	 * until the first send, which is why each dismiss checks for null first.
	 */
	Dialog progDailog = null;
	private EditText txtNewPassword;
	private EditText txtConfirmPassword;
	/**
	 * Non-null only between RegisterListner and UnregisterListner; the null check there stops a
	 * second registration if onResume runs twice without onPause.
	 */
	private TCPResponseListner responseListner = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_changed);

		try
		{
			txtNewPassword = (EditText) findViewById(R.id.txtNewPassword);
			txtConfirmPassword = (EditText) findViewById(R.id.txtConfirmPassword);

			findViewById(R.id.btnChangePassword).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Trimmed, as the login screen trims the password it sends.
					String newPassword = txtNewPassword.getText().toString().trim();
					// Either field empty gives this message, even when the other one is filled.
					if(newPassword.length() == 0 || txtConfirmPassword.getText().toString().trim().length() == 0)
					{
						Toast.makeText(ChangedActivity.this, "Please enter the new password and its confirmation.", Toast.LENGTH_LONG).show();
					}
					else if(!newPassword.equals(txtConfirmPassword.getText().toString().trim()))
					{
						Toast.makeText(ChangedActivity.this, "Passwords do not match.", Toast.LENGTH_LONG).show();
					}
					else if(!getSharedPref().getBoolean("isServiceConnected", false))
					{
						// A missing "isServiceConnected" key reads as false, so the screen then
						// treats the service as disconnected.
						Application.ShowOkDialog(ChangedActivity.this, "Service is disconnected!");
					}
					else
					{
						progDailog = Application.ShowProgressDialog(ChangedActivity.this, "Changing password ...");
						// The broadcast is limited to this package, and a missing "userId"
						// preference is sent as an empty string; the outcome arrives later in
						// TCPResponseListner, not here.
						sendBroadcast(
								new Intent("android.intent.action.UTS_TCP_SEND_MSG")
											.setPackage(getPackageName())
											.putExtra("message", Commands.getChangedPassword(
																		UTSDriverAppService.getRegisteredDeviceId(),
																		getSharedPref().getString("userId", ""),
																		newPassword)));
					}
				}});
		}
		catch(Exception e)
		{
			// An exception while wiring the views is only logged, and the layout can then show
			// without a working button.
			getLog().error(e.getMessage(), e);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Paired with the unregister in onPause, so the receiver is active only while the screen
		// is in front.
		RegisterListner();
	}

	@Override
	public void onPause() {
		super.onPause();
		UnregisterListner();
	}

	private void RegisterListner()
	{
		try
		{
			if(responseListner == null)
			{
				responseListner = new TCPResponseListner();
				IntentFilter filter = new IntentFilter("android.intent.action.UTS_TCP_RCVD_ACK");
				filter.addAction("android.intent.action.UTS_TCP_SEND_RECVD_FAILED");
				filter.addAction("android.intent.action.UTS_SERVICE_STATUS_CHANGED");
				registerReceiver(responseListner, filter);
			}
		}
		catch(Exception e)
		{
			getLog().error(e.getMessage(), e);
		}
	}

	private void UnregisterListner(){
		if(responseListner != null)
		{
			try
			{
				// unregisterReceiver throws IllegalArgumentException for a receiver that is not
				// registered; this is logged and the field is still cleared so the next onResume
				// registers afresh.
				unregisterReceiver(responseListner);
			}
			catch(IllegalArgumentException e)
			{
				getLog().error(e.getMessage(), e);
			}
			responseListner = null;
		}
	}

	private SharedPreferences getSharedPref()
	{
		if(prefs == null)
		{
			prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		}
		return prefs;
	}

	class TCPResponseListner extends TCPResponseReceiver
	{
		@Override
		public void onResponseReceived(String command, String status, String[] data) {
			try
			{
				// Acks for other commands also arrive here and are ignored.
				if(command.equals("CP"))
				{
					if(progDailog != null)
						progDailog.dismiss();
					// Only "1" counts as changed.
					if(status.equals("1"))
					{
						// Uses the application context because the activity finishes on the next
						// line.
						Toast.makeText(getApplicationContext(), "Password changed.", Toast.LENGTH_LONG).show();
						ChangedActivity.this.finish();
					}
					else
					{
						Toast.makeText(ChangedActivity.this, "Unable to change password.", Toast.LENGTH_LONG).show();
					}
				}
			}
			catch(Exception e)
			{
				getLog().error(e.getMessage(), e);
			}
		}

		@Override
		public void onSendReceiveFailure(String command) {
			// The base handler runs first, then only a failed "CP" is reported to the user.
			super.onSendReceiveFailure(command);
			try
			{
				if(command.equals("CP"))
				{
					if(progDailog != null)
						progDailog.dismiss();
					Toast.makeText(ChangedActivity.this, "Failed to change password. Please try again later.", Toast.LENGTH_LONG).show();
				}
			}
			catch(Exception e)
			{
				getLog().error(e.getMessage(), e);
			}
		}

		@Override
		public void onStatusChanged(int status, String[] data) {
			super.onStatusChanged(status, data);
			// Only the busy status is handled here; it dismisses the last progress dialog even if
			// no change request is pending.
			if(status == ServiceStatus.STATUS_SERVICE_BUSY)
			{
				if(progDailog != null)
					progDailog.dismiss();
				Toast.makeText(ChangedActivity.this, "Service is busy. Please try again later.", Toast.LENGTH_LONG).show();
			}
		}
	}
}
