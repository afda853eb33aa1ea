/*
 * Lets the driver type a free-text message, filters out a fixed set of characters while typing,
 * shows how many of 160 remain, and sends the text as a command broadcast for the service to
 * transmit over TCP. The Send button acts only when the stored isServiceConnected flag is true and
 * the trimmed text is non-empty. While the send is pending it shows a progress dialog held in
 * progDailog. An inner receiver, registered while the fragment is visible, dismisses that dialog
 * when an acknowledgement, a failure or a busy status arrives, and reports the outcome. Cancel
 * returns to the jobs or the canned messages screen, depending on a GoToJobsScreen argument.
 */
package com.quamemex.driver.app.fragments;

import android.app.Dialog;
import android.app.Fragment;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.quamemex.driver.app.Application;
import com.quamemex.driver.app.MainActivity;
import com.quamemex.driver.app.R;
import com.quamemex.driver.app.UTSDriverAppService;
import com.quamemex.driver.app.common.Commands;
import com.quamemex.driver.app.common.ServiceStatus;
import com.quamemex.driver.app.receivers.TCPResponseReceiver;

import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

public class SendCustomMessageFragment extends Fragment {
	/**
	 * Static, so it holds the view of the most recently created instance; it is reassigned on
	 * every onCreateView.
	 */
	public static View rootView;
	public static Logger log = null;
	private SharedPreferences prefs;
	private TCPResponseListner responseListner = null;
	private EditText txtMessageToSend;
	private TextView tvCharsLeft;
	/**
	 * Set by the Send button and dismissed by whichever receiver callback ends the wait.
	 */
	Dialog progDailog = null;

	private static Logger getLog() {
		if (log == null) {
			log = Logger.getLogger(SendCustomMessageFragment.class);
		}
		return log;
	}

	public SendCustomMessageFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_send_custom_message,
				container, false);
		try {
			getActivity().getActionBar()
					.setTitle(R.string.title_activity_send_message);
			tvCharsLeft = (TextView) rootView.findViewById(R.id.tvCharsLeft);
			// Starts at 160 because the field is empty; afterTextChanged then keeps it at 160
			// minus the current length.
			tvCharsLeft.setText("160");

			txtMessageToSend = (EditText) rootView
					.findViewById(R.id.txtMessageToSend);
			txtMessageToSend.addTextChangedListener(new TextWatcher() {

				public void onTextChanged(CharSequence s, int start,
						int before, int count) {

				}

				public void beforeTextChanged(CharSequence s, int start,
						int count, int after) {

				}

				public void afterTextChanged(Editable s) {
					try {
						int charLength = s.length();
						// Drop any typed character that is not allowed
						if (charLength > 0) {
							// The whole-string match fails when any of # ~ { } | ^ % < > is
							// present, and only then is the first such character found and
							// removed. Deleting from the Editable fires the watchers again, so
							// pasted "a#b%" is reduced one character per callback until it becomes
							// "ab".
							if (!Pattern.matches("^[^#~{}|^%<>]+$", s)) {
								Matcher bad = Pattern.compile("[#~{}|^%<>]").matcher(s);
								if (bad.find())
									s.delete(bad.start(), bad.end());
							}
						}
						// Computed after any deletion so it counts only the kept text, e.g. 12
						// characters gives 148; exceptions in the watcher are ignored.
						tvCharsLeft.setText(String.valueOf(160 - s.length()));
					} catch (Exception e) {
					}
				}
			});

			rootView.findViewById(R.id.btnSend).setOnClickListener(
					new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							if (getSharedPref().getBoolean("isServiceConnected",
									false)) {
								if (txtMessageToSend.getText().toString()
										.trim().length() == 0) {
									Toast.makeText(getActivity(),
											"Please enter message text.",
											Toast.LENGTH_LONG).show();
								} else {
									// Kept so the receiver can dismiss it when the "CT" reply, a
									// failure or a busy status arrives.
									progDailog = Application.ShowProgressDialog(
											getActivity(),
											"Sending message ...");

									// The command is built from the registered device id, the
									// stored userId (empty when absent), the untrimmed text, the
									// current time and the latest known location; the reply comes
									// back through TCPResponseListner.
									getActivity()
											.sendBroadcast(
													new Intent(
															"android.intent.action.UTS_TCP_SEND_MSG")
															.putExtra(
																	"message",
																	Commands.getSendCustomMessageCommand(
																			UTSDriverAppService
																					.getRegisteredDeviceId(),
																			getSharedPref()
																					.getString(
																							"userId",
																							""),
																			txtMessageToSend
																					.getText()
																					.toString(),
																			new Date(),
																			Application.getLatestLocation(getActivity()))));
								}
							} else {
								Application.ShowOkDialog(getActivity(),
										"Service is disconnected!");
							}
						}
					});

			rootView.findViewById(R.id.btnCancel).setOnClickListener(
					new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							// Without arguments, or when GoToJobsScreen is false, Cancel goes to
							// the canned messages screen.
							if (getArguments() != null
									&& getArguments().getBoolean(
											"GoToJobsScreen", false)) {
								((MainActivity) getActivity())
										.DisplayFragment(new JobsFragment());
							} else {
								((MainActivity) getActivity())
										.DisplayFragment(new CannedMessageFragment());
							}
						}
					});
			// Also called from onResume; the null check in RegisterListner stops the second call
			// from registering twice.
			RegisterListner();
		} catch (Exception ex) {
			getLog().error(ex.getMessage(), ex);
		}
		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();
		RegisterListner();
	}

	@Override
	public void onPause() {
		super.onPause();
		UnregisterListner();
	}

	/**
	 * Register to receive Service status changes and Message status update e.g.,
	 * SUCCESS, FAILED.
	 */
	private void RegisterListner() {
		try {
			if (responseListner == null) {
				responseListner = new TCPResponseListner();
				IntentFilter iff = new IntentFilter("android.intent.action.UTS_TCP_RCVD_ACK");
				iff.addAction("android.intent.action.UTS_TCP_SEND_RECVD_FAILED");
				iff.addAction("android.intent.action.UTS_SERVICE_STATUS_CHANGED");
				getActivity().registerReceiver(responseListner, iff);
			}
		} catch (Exception ex) {
			getLog().error(ex.getMessage(), ex);
		}
	}

	/**
	 * Clears the field so the next RegisterListner creates a fresh receiver; an
	 * IllegalArgumentException for a receiver that is not registered is ignored.
	 */
	private void UnregisterListner() {
		try {
			if (responseListner != null) {
				try {
					getActivity().unregisterReceiver(responseListner);
				} catch (IllegalArgumentException e) {

				}
				responseListner = null;
			}
		} catch (Exception ex) {
			getLog().error(ex.getMessage(), ex);
		}
	}

	/**
	 * Loads the default preferences on first use; needs the fragment to be attached to an
	 * activity.
	 */
	private SharedPreferences getSharedPref() {
		if (prefs == null) {
			prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		}
		return prefs;
	}

	/**
	 * Receiver to handle change in Service status and Message status update e.g.,
	 * SUCCESS, FAILED.
	 */
	class TCPResponseListner extends TCPResponseReceiver {

		@Override
		public void onResponseReceived(String command, String status,
				String[] data) {
			try {
				// Only "CT" replies are handled; status "1" means accepted, and any other status
				// keeps this screen so the text can be resent.
				if (command.equals("CT")) {
					if (progDailog != null) // null in a screen recreated after the request was sent
						progDailog.dismiss();
					if (status.equals("1")) {
						Toast.makeText(getActivity(), "Message sent.",
								Toast.LENGTH_LONG).show();
						((MainActivity) getActivity())
								.DisplayFragment(new CannedMessageFragment());
					} else {
						Toast.makeText(getActivity(),
								"Unable to sent message.", Toast.LENGTH_LONG)
								.show();
					}
				}
			} catch (Exception ex) {
				getLog().error(ex.getMessage(), ex);
			}
		}

		@Override
		public void onSendReceiveFailure(String command) {
			super.onSendReceiveFailure(command);
			try {
				if (command.equals("CT")) {
					if (progDailog != null)
						progDailog.dismiss();
					Toast.makeText(getActivity(),
							"Failed to send message.", Toast.LENGTH_LONG)
							.show();
				}
			} catch (Exception ex) {
				getLog().error(ex.getMessage(), ex);
			}
		}

		@Override
		public void onStatusChanged(int status, String[] data) {
			super.onStatusChanged(status, data);
			// A busy service ends any pending wait; other status changes are left to the base
			// class.
			if (status == ServiceStatus.STATUS_SERVICE_BUSY) {
				if (progDailog != null) {
					progDailog.dismiss();
				}
				Toast.makeText(getActivity(),
						"Service is busy. Please try again later.", Toast.LENGTH_LONG)
						.show();
			}
		}

	}
}
