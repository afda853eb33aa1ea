/*
 * Takes the driver through logging off after a 15-hour notice. It keeps the screen awake, plays a
 * tone and shows an OK dialog, and five seconds after OK it either broadcasts a logout command or,
 * with no connection, asks before logging off locally. Replies arrive through an inner broadcast
 * receiver that is registered in onResume and removed in onPause, so an LO acknowledgement or
 * failure is only acted on while the screen is in the foreground. A successful reply, or any
 * confirmed local or forced logoff, ends in ProcessLogoff, which wipes the preferences and
 * restarts at the login screen.
 */
package com.quamemex.driver.app;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.quamemex.driver.app.common.Commands;
import com.quamemex.driver.app.receivers.TCPResponseReceiver;

import org.apache.log4j.Logger;

/**
 * Shown once the driver has completed 15 hrs; logs the driver off.
 */
public class LogoutActivity extends Activity {

	/**
	 * Static, so it is shared by every instance; it is started in onResume and cancelled in
	 * onPause, so it only runs while the screen is in the foreground.
	 */
	public static CountDownTimer timer;
	/**
	 * Set true at the start of onCreate and back to false in onDestroy or ProcessLogoff; being
	 * static, other code can read it without a reference to the activity.
	 */
	public static boolean isShowing = false;
	/**
	 * Progress dialog shown while an LO request is pending; the receiver dismisses it on a reply
	 * or on a send/receive failure.
	 */
	Dialog progDailog = null;
	/**
	 * Null means not registered: RegisterListner only creates and registers a receiver when this
	 * is null, and UnregisterListner resets it to null.
	 */
	private TCPResponseListner responseListner = null;
	private SharedPreferences prefs = null;
	/**
	 * Cached so the clear, put and commit calls in ProcessLogoff all act on one editor; each
	 * edit() call returns a new editor, so committing a different one would drop the earlier
	 * changes.
	 */
	private SharedPreferences.Editor editor = null;

	// Delay before logging off once the dialog has been confirmed.
	private static int LOGOFF_DELAY = 1000 * 5;
	/**
	 * Full wake lock that keeps the screen on; it is acquired in onCreate, released in onPause and
	 * acquired again in onResume if it is not held.
	 */
	private PowerManager.WakeLock wakeLock;
	public static Logger log = null;

	/**
	 * Creates the log4j logger on first use and reuses it afterwards.
	 */
	private static Logger getLog() {
		if (log == null) {
			log = Logger.getLogger(LogoutActivity.class);
		}
		return log;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		isShowing = true;
		super.onCreate(savedInstanceState);
		try {

			// The wake lock is taken before the tone and dialog, so the screen stays lit while the
			// driver is alerted.
			PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
			wakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK, getClass()
					.getName());
			wakeLock.acquire();

			Application
					.PlayNotificationTone(this.getApplicationContext());
			// The Runnable runs only when the driver taps OK, so nothing is sent until then.
			Application.ShowOkDialog(this, "You have Completed 15 hrs",
					new Runnable() {

						@Override
						public void run() {

							// The logoff steps run LOGOFF_DELAY (5000 ms) after the OK button
							// is tapped, not straight away.
							new Handler().postDelayed(new Runnable() {
								@Override
								public void run() {

									try {
										// Check device is connected or not.
										if (getSharedPref().getBoolean(
												"isServiceConnected", false)) {

											// Send "LO" packet to server
											// and wait for response.
											progDailog = Application
													.ShowProgressDialog(
															LogoutActivity.this,
															"Logging off ...");
											// The broadcast carries the LO command built from the
											// registered device id, the stored userId (empty
											// string if none) and the latest location; the reply
											// is expected as one of the actions RegisterListner
											// filters for and is handled by TCPResponseListner.
											getApplicationContext()
													.sendBroadcast(
															new Intent(
																	"android.intent.action.UTS_TCP_SEND_MSG")
																	.putExtra(
																			"message",
																			Commands.getLogoutCommand(
																					UTSDriverAppService
																							.getRegisteredDeviceId(),
																					getSharedPref()
																							.getString(
																									"userId",
																									""),
																					Application
																							.getLatestLocation(
																									getApplicationContext())
																							)));
										} else {
											// With no connection nothing is sent: the Yes action
											// runs ProcessLogoff, which clears local state without
											// telling the server, and no action is given for No.
											Application
													.ShowYesNoDialog(
															LogoutActivity.this,
															"Confirm",
															"Device is not connected. Do you still want to log off?",
															new Runnable() {
																@Override
																public void run() {
																	ProcessLogoff();
																}
															}, null);
										}
									} catch (Exception e) {
										getLog().error(e.getMessage(), e);
									}
								}
							}, LOGOFF_DELAY);
						}
					});
		} catch (Exception e) {
			getLog().error(e.getMessage(), e);
		}
	}

	/**
	 * Runs after onCreate and on every return to the foreground, so the wake lock and receiver
	 * dropped in onPause are restored each time.
	 */
	@Override
	protected void onResume() {
		super.onResume();

		try {
			// Acquire the lock
			if (wakeLock != null && !wakeLock.isHeld()) {
				wakeLock.acquire();
			}

			// Register the listeners
			RegisterListner();

			// Start the timer
			timer.start();

		} catch (Exception e) {
			getLog().error(e.getMessage(), e);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();

		try {
			// Release wake lock
			if (wakeLock != null && wakeLock.isHeld()) {
				wakeLock.release();
			}

			// Unregister listeners
			UnregisterListner();

			// Stop the timer
			timer.cancel();

		} catch (Exception e) {
			getLog().error(e.getMessage(), e);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Also when the driver closes this screen without logging off.
		isShowing = false;
	}

	/**
	 * Default preferences of the application, fetched once and then cached.
	 */
	private SharedPreferences getSharedPref() {
		if (prefs == null) {
			prefs = PreferenceManager
					.getDefaultSharedPreferences(getApplicationContext());
		}
		return prefs;
	}

	private SharedPreferences.Editor getSharedPrefEditor() {
		if (editor == null) {
			editor = getSharedPref().edit();
		}
		return editor;
	}

	/**
	 * This is a signal received back from the service class. Based on the
	 * request, we will do certain action.
	 * 
	 */
	class TCPResponseListner extends TCPResponseReceiver {

		/**
		 * Only the LO command is handled; responses to any other command are ignored here.
		 */
		@Override
		public void onResponseReceived(String command, String status,
				String[] data) {

			try {
				if (command.equals("LO")) {
					if (progDailog != null) // null in a screen recreated after the request was sent
						progDailog.dismiss();
					// Status "1" means the server accepted the logoff; any other status shows a
					// toast and leaves the driver logged in on this screen.
					if (status.equals("1")) {
						ProcessLogoff();
					} else {
						Toast.makeText(getApplicationContext(),
								"Unable to update. Please try again later.",
								Toast.LENGTH_LONG).show();
					}
				}
			} catch (Exception e) {
				getLog().error(e.getMessage(), e);
			}
		}

		@Override
		public void onSendReceiveFailure(String command) {
			// The base class handling runs first, then the LO-specific prompt.
			super.onSendReceiveFailure(command);
			try {
				if (command.equals("LO")) {
					if (progDailog != null)
						progDailog.dismiss();
					// After a send/receive failure for LO, Yes forces the logoff locally through
					// ProcessLogoff.
					Application.ShowYesNoDialog(LogoutActivity.this,
							"Confirm",
							"Failed to log off. Do you want to force log off?",
							new Runnable() {
								@Override
								public void run() {
									ProcessLogoff();
								}
							}, null);
				}
			} catch (Exception e) {
				getLog().error(e.getMessage(), e);
			}

		}
	}

	/**
	 * Will register intents to receive response for our query.
	 */
	private void RegisterListner() {
		try {
			// Guard so that repeated onResume calls without an onPause do not register a second
			// receiver.
			if (responseListner == null) {
				responseListner = new TCPResponseListner();
				IntentFilter filter;
				// One receiver covers acknowledgements, send/receive failures and service status
				// changes.
				filter = new IntentFilter(
						"android.intent.action.UTS_TCP_RCVD_ACK");
				filter.addAction("android.intent.action.UTS_TCP_SEND_RECVD_FAILED");
				filter.addAction("android.intent.action.UTS_SERVICE_STATUS_CHANGED");
				// Registered on the application context, so it must be unregistered on that same
				// context, as UnregisterListner does.
				getApplicationContext().registerReceiver(responseListner,
						filter);
			}
		} catch (Exception e) {
			getLog().error(e.getMessage(), e);
		}
	}

	private void UnregisterListner() {
		try {
			if (responseListner != null) {
				try {
					getApplicationContext().unregisterReceiver(responseListner);
				} catch (IllegalArgumentException ex) {
					getLog().error(ex.getMessage(), ex);
				}
				// Cleared so the next RegisterListner call creates and registers a fresh receiver.
				responseListner = null;
			}
		} catch (Exception e) {
			getLog().error(e.getMessage(), e);
		}
	}

	/**
	 * Will remove all shared preferences and start the login activity
	 */
	public void ProcessLogoff() {
		try {
			// Read before clear() so the connection flag survives the wipe; every other
			// preference, userId included, is removed.
			boolean isConnected = getSharedPref().getBoolean(
					"isServiceConnected", false);

			getSharedPrefEditor().clear();
			getSharedPrefEditor().putBoolean("isServiceConnected", isConnected);
			// The editor applies clear() before the puts at commit, so the store ends up holding
			// only these two flags.
			getSharedPrefEditor().putBoolean("isAppClosed", false);
			getSharedPrefEditor().commit();

			// Reset here as well as in onDestroy, because onDestroy only runs some time after
			// finish().
			isShowing = false;
			finish();
			Intent intent = new Intent(getApplicationContext(),
					LoginActivity.class);
			// NEW_TASK with CLEAR_TASK removes every activity in the task, so Back from the login
			// screen cannot return here or to earlier screens.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_CLEAR_TASK);
			startActivity(intent);

		} catch (Exception ex) {
			getLog().error(ex.getMessage(), ex);

		}
	}

	/**
	 * User confirms to log off. If we have connection then do the log off.
	 * Else ask whether to log off without any update to the server.
	 */
	public void LogOff() {
		// Same flow as the delayed handler in onCreate, but it first asks for confirmation and has
		// no five second delay.
		Application.ShowYesNoDialog(this, "Confirm",
				"Do you really want to log off?", new Runnable() {
					@Override
					public void run() {
						try {
							// Check device is connected or not.
							if (getSharedPref().getBoolean(
									"isServiceConnected", false)) {

								// Send "LO" packet to server and wait for
								// response.
								progDailog = Application.ShowProgressDialog(
										LogoutActivity.this,
										"Logging off ...");
								getApplicationContext()
										.sendBroadcast(
												new Intent(
														"android.intent.action.UTS_TCP_SEND_MSG")
														.putExtra(
																"message",
																Commands.getLogoutCommand(
																		UTSDriverAppService
																				.getRegisteredDeviceId(),
																		getSharedPref()
																				.getString(
																						"userId",
																						""),
																		Application
																				.getLatestLocation(getApplicationContext())

																)));
							} else {
								Application.ShowYesNoDialog(
										LogoutActivity.this,
										"Confirm",
										"Device is not connected. Do you still want to log off?",
										new Runnable() {
											@Override
											public void run() {
												ProcessLogoff();
											}
										}, null);
							}
						} catch (Exception e) {
							getLog().error(e.getMessage(), e);
						}
					}
				}, null);
	}
}
