/*
 * Reads TCP-service broadcasts by action string, unpacks their extras and calls matching hook
 * methods, which are empty here and meant for subclasses to override. Acknowledgements are split
 * by command: login acks pass the driver name, heartbeat acks wrap the queue number in a
 * one-element data array, and other commands get no data.
 */
package com.quamemex.driver.app.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import org.apache.log4j.Logger;

public class TCPResponseReceiver extends BroadcastReceiver {
	public static Logger log = null;

	private static Logger getLog() {
		if (log == null) {
			log = Logger.getLogger(TCPResponseReceiver.class);
		}
		return log;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		try {
			String action = intent.getAction();

			// Putting the constant first keeps a null action from throwing.
			if ("android.intent.action.UTS_SERVICE_STATUS_CHANGED".equals(action)) {
				// ON SERVICE STATUS CHANGED
				int status = intent.getIntExtra("status", 0);
				// Status changes carry no extra data, so data is null.
				onStatusChanged(status, null);
			} else if ("android.intent.action.UTS_TCP_RCVD_ACK".equals(action)) {
				// If the command extra is missing, this throws and the catch below logs it.
				if (intent.getStringExtra("command").equals("LG")) {
					onLoggedIn(intent.getStringExtra("status"), intent.getStringExtra("driverName"));
				} else if (intent.getStringExtra("command").equals("HB")) {
					onResponseReceived(intent.getStringExtra("command"), intent.getStringExtra("status"),
							new String[] { intent.getStringExtra("queueNo") });
				} else {
					onResponseReceived(intent.getStringExtra("command"), intent.getStringExtra("status"), null);
				}

			} else if ("android.intent.action.UTS_TCP_SEND_RECVD_FAILED".equals(action)) {
				onSendReceiveFailure(intent.getStringExtra("command"));
			} else if ("android.intent.action.UTS_TCP_JOB_UNASSIGNED".equals(action)) {
				// jobid arrives as a string and is parsed here; a missing or non-numeric value
				// throws and is logged.
				onJobUnassigned(Integer.valueOf(intent.getStringExtra("jobid")));
			} else if ("android.intent.action.UTS_TCP_NS_REQUEST_PROCESSED".equals(action)) {
				// Missing int extras default to 0.
				onNSRequestProcessed(intent.getIntExtra("statusid", 0), intent.getIntExtra("jobid", 0), intent.getStringExtra("rideid"));
			}

		} catch (Exception ex) {
			getLog().error(ex.getMessage(), ex);
		}
	}

	/** ON SERVICE STATUS CHANGED **/
	public void onStatusChanged(int status, String[] data) {

	}

	/* Intercept Logged in response */
	public void onLoggedIn(String status, String driverName) {

	}

	/** ON RESPONSE RECEIVED **/
	public void onResponseReceived(String command, String status, String[] data) {
		
	}

	/* Handling TCP send receive failure */
	public void onSendReceiveFailure(String command) {
		
	}

	/* Job Unassigned response */
	public void onJobUnassigned(int jobId) {
		
	}

	/* NS Request processed */
	public void onNSRequestProcessed(int statusId, int jobId, String rideId) {
		
	}
}
