/*
 * Lists the canned messages stored by CannedDAO and sends the one the driver picks, after
 * confirmation, as a broadcast command to this app's own package. A separate layout opens
 * SendMessageActivty for typed messages. The chosen text is kept in a field between the row click
 * and the confirmation Runnable. A progress dialog covers the wait until the inner listener gets a
 * "CT" reply, a "CT" failure or a busy status. The listener is registered in onCreate and onResume
 * and removed in onPause, guarded so only one registration exists.
 */
package com.quamemex.driver.app;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.NavUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.quamemex.driver.app.common.Commands;
import com.quamemex.driver.app.common.ServiceStatus;
import com.quamemex.driver.app.db.entity.Canned;
import com.quamemex.driver.app.db.entity.CannedDAO;
import com.quamemex.driver.app.db.entity.DBHandler;
import com.quamemex.driver.app.receivers.TCPResponseReceiver;

import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;

public class CannedActivity extends Activity {
	public static Logger log = null;

	/**
	 * Tapping this layout opens the free-text message screen instead of sending a canned one.
	 */
	LinearLayout customMessage;
	DBHandler db;
	/**
	 * Rows come from CannedDAO; the adapter array below is filled in the same order.
	 */
	private List<Canned> canned;
	final String messages[] = { " Hello Signing for work.",
			" I am 10-5 in the City", " I am 10-5 in the Airport ",
			" Please call me running late.", "Please call me.",
			"Have a good night !.", " Please call me, I am involved in accident.",
			"10-4 Copy","Custom Message" };
	private Dialog progDailog;
	/**
	 * Written on each row click and read later by the confirmation Runnable, so the text sent is
	 * the one last clicked.
	 */
	private String selectedMessage = "";
	/**
	 * Non-null exactly while registered; both register and unregister test it.
	 */
	private TCPResponseListner responseListner = null;
	private SharedPreferences prefs = null;

	private static Logger getLog() {
		if (log == null) {
			log = Logger.getLogger(CannedActivity.class);
		}
		return log;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_canned);
		// All setup sits in one try, so an exception is logged and every later step, including the
		// listener registration, is skipped.
		try {

			getActionBar().setTitle(R.string.title_activity_canned_messages);
			customMessage = (LinearLayout) findViewById(R.id.custom_message);
			customMessage.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent i=new Intent(CannedActivity.this, SendMessageActivty.class);
					startActivity(i);
				}
				
			});

			getActionBar().setDisplayHomeAsUpEnabled(true);
			getActionBar().setDisplayShowTitleEnabled(true);

			canned = CannedDAO.getInstance().list();
			System.out.println("Canedd List.." + canned);

			// Index i matches canned, so a click position maps back to canned.
			String[] cannedArray = new String[canned.size()];
			for (int i = 0; i < cannedArray.length; i++) {
				cannedArray[i] = canned.get(i)
						.getCannedDescription();
				System.out.println("Canedd List.."
						+ canned.get(i)
								.getCannedDescription());
			}

			ListView cannedMessagesListView = (ListView) findViewById(R.id.cannedMessagesListView);
			// Rows do not take focus, so taps reach the list's item click listener.
			cannedMessagesListView.setItemsCanFocus(false);
			cannedMessagesListView.setAdapter(new ArrayAdapter<String>(this,
					R.layout.list_item_canned_message, R.id.tvItemText,
					cannedArray));

			cannedMessagesListView
					.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> arg0, View v,
								final int position, long id) {

							// Copied before the dialog opens because the Runnable runs only after
							// the driver answers.
							selectedMessage = canned.get(position)
									.getCannedDescription();

							Application
									.ShowYesNoDialog(
											CannedActivity.this,
											"Are you sure that you want to send out the message below?\n\n"
													+ canned.get(position)
															.getCannedDescription(),
											new Runnable() {
												public void run() {
													try {
														// Defaults to false when the flag is absent, so
														// nothing is sent until the service has stored a
														// true value.
														if (getSharedPref()
																.getBoolean(
																		"isServiceConnected",
																		false)) {
															
															// The dialog reference is kept so the listener
															// callbacks can close it when the outcome arrives.
															progDailog=Application.ShowProgressDialog(CannedActivity.this, "Sending message ...");
															// The command carries the device id, the stored
															// userId, the chosen text, a timestamp taken at
															// confirmation and the latest location; setPackage
															// keeps delivery inside this app.
															CannedActivity.this.sendBroadcast(new Intent("android.intent.action.UTS_TCP_SEND_MSG").setPackage(getPackageName()).putExtra("message", Commands.getSendCustomMessageCommand(UTSDriverAppService.getRegisteredDeviceId(), getSharedPref().getString("userId", ""), selectedMessage, new Date(), Application.getLatestLocation(CannedActivity.this))));
														} else {
															Application.ShowOkDialog(CannedActivity.this, "Service is disconnected!");
														}
													} catch (Exception e) {
														getLog().error(
																e.getMessage(),
																e);
													}
												}
											}, null);
						}

					});

			// onResume calls RegisterListner again right after; the null check makes that call do
			// nothing.
			RegisterListner();

		} catch (Exception e) {
			getLog().error(e.getMessage(), e);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// Unregistered while paused, so replies broadcast then are not handled by this screen.
		UnregisterListner();
	}

	@Override
	public void onResume() {
		super.onResume();
		RegisterListner();
	}

	private void RegisterListner() {
		try {
			// Registers only when no receiver is held, so the onCreate and onResume calls result
			// in a single registration.
			if (responseListner == null) {
				responseListner = new TCPResponseListner();
				// Three actions are received: acknowledged reply, failed send or receive, and
				// service status change.
				IntentFilter filter = new IntentFilter(
						"android.intent.action.UTS_TCP_RCVD_ACK");
				filter.addAction("android.intent.action.UTS_TCP_SEND_RECVD_FAILED");
				filter.addAction("android.intent.action.UTS_SERVICE_STATUS_CHANGED");

				registerReceiver(responseListner, filter);
			}
		} catch (Exception e) {
			getLog().error(e.getMessage(), e);
		}
	}

	private void UnregisterListner() {
		if (responseListner != null) {
			try {
				unregisterReceiver(responseListner);
			} catch (IllegalArgumentException e) {
				// Thrown when the receiver is not registered; it is logged and the field is still
				// cleared so the next resume registers again.
				getLog().error(e.getMessage(), e);
			}
			responseListner = null;
		}
	}

	private SharedPreferences getSharedPref() {
		if (prefs == null) {
			prefs = PreferenceManager
					.getDefaultSharedPreferences(this);
		}
		return prefs;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			// Up returns to the parent activity declared for this screen.
			NavUtils.navigateUpFromSameTask(this);
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	class TCPResponseListner extends TCPResponseReceiver {

		@Override
		public void onResponseReceived(String command, String status,
				String[] data) {
			try {

				// "CT" is the reply to a message send; status "1" is success and any other value is
				// a failure.
				if (command.equals("CT")) {
					// The progress dialog is closed before the result toast, whichever way the
					// status goes.
					progDailog.dismiss();
					if (status.equals("1")) {
						Toast.makeText(CannedActivity.this, "Message sent.",
								Toast.LENGTH_LONG).show();
					} else {
						Toast.makeText(
								CannedActivity.this,
								"Unable to send message. Please try again later.",
								Toast.LENGTH_LONG).show();
					}
				}

			} catch (Exception e) {
				getLog().error(e.getMessage(), e);
			}
		}

		@Override
		public void onSendReceiveFailure(String command) {
			// The base class handling runs first; this screen then reacts only to the message
			// command.
			super.onSendReceiveFailure(command);
			try {
				if (command.equals("CT")) {
					progDailog.dismiss();
					Toast.makeText(CannedActivity.this,
							"Failed to send message. Please try again later.",
							Toast.LENGTH_LONG).show();
				}

			} catch (Exception e) {
				getLog().error(e.getMessage(), e);
			}
		}

		@Override
		public void onStatusChanged(int status, String[] data) {
			super.onStatusChanged(status, data);

			// Busy can arrive with no send pending, so the dialog is dismissed only if it was
			// created; the toast shows regardless.
			if (status == ServiceStatus.STATUS_SERVICE_BUSY) {
				if (progDailog != null)
					progDailog.dismiss();
				Toast.makeText(CannedActivity.this,
						"Service is busy. Please try again later.",
						Toast.LENGTH_LONG).show();
			}

		}
	}

}
