/*
 * Calls TCPResponseReceiver.onReceive directly with hand-built intents and records each callback
 * as one string. A single list comparison then checks both which callback each action reached and
 * the order they came in. Ack intents carry their command in an extra: LG goes to onLoggedIn,
 * while HB and CT go to onResponseReceived. An action the receiver does not handle adds nothing to
 * the list.
 */
package com.quamemex.driver.app.receivers;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import com.quamemex.driver.app.DriverAppTest;
import com.quamemex.driver.app.common.Actions;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/** TCPResponseReceiver turns each broadcast action into its callback. */
public class TCPResponseReceiverTest extends DriverAppTest {

	/**
	 * Filled in callback order; the test compares it whole.
	 */
	private final List<String> calls = new ArrayList<>();

	private final TCPResponseReceiver receiver = new TCPResponseReceiver() {
		public void onStatusChanged(int status, String[] data) {
			calls.add("status " + status + " " + Arrays.toString(data));
		}

		public void onLoggedIn(String status, String driverName) {
			calls.add("loggedIn " + status + " " + driverName);
		}

		public void onResponseReceived(String command, String status, String[] data) {
			calls.add("response " + command + " " + status + " " + Arrays.toString(data));
		}

		public void onSendReceiveFailure(String command) {
			calls.add("failure " + command);
		}

		public void onJobUnassigned(int jobId) {
			calls.add("unassigned " + jobId);
		}

		public void onNSRequestProcessed(int statusId, int jobId, String rideId) {
			calls.add("ns " + statusId + " " + jobId + " " + rideId);
		}
	};

	@Test
	public void eachActionReachesItsCallback() {
		// Only status is set here, so onStatusChanged gets a null data array, recorded as "null".
		send(new Intent(Actions.ACTION_SERVICE_STATUS_CHANGED).putExtra("status", 3));
		// The driver name text reaches onLoggedIn unchanged, asterisk included.
		send(ack("LG", "1").putExtra("driverName", "John Smith*NYC-1234"));
		// The queueNo extra comes out as the one-element data array [4].
		send(ack("HB", "1").putExtra("queueNo", "4"));
		// With no extra data, CT's data array is null.
		send(ack("CT", "2"));
		send(new Intent(Actions.ACTION_TCP_SEND_RECVD_FAILED).putExtra("command", "LO"));
		// jobid is put as the String "101" but reaches onJobUnassigned as the int 101.
		send(new Intent(Actions.ACTION_TCP_JOB_UNASSIGNED).putExtra("jobid", "101"));
		send(new Intent(Actions.ACTION_TCP_NS_REQUEST_PROCESSED).putExtra("statusid", 1).putExtra("jobid", 101)
				.putExtra("rideid", "R1"));
		// If this action produced a callback, the list would gain an eighth entry and the
		// assertion would fail.
		send(new Intent(Actions.ACTION_TCP_NEW_JOB_RECEIVED)); // not one of its actions
		assertEquals(Arrays.asList("status 3 null", "loggedIn 1 John Smith*NYC-1234", "response HB 1 [4]",
				"response CT 2 null", "failure LO", "unassigned 101", "ns 1 101 R1"), calls);
	}

	/**
	 * Builds the shared ACTION_TCP_RCVD_ACK intent that callers tag with a command and a status.
	 */
	private static Intent ack(String command, String status) {
		return new Intent(Actions.ACTION_TCP_RCVD_ACK).putExtra("command", command).putExtra("status", status);
	}

	private void send(Intent intent) {
		receiver.onReceive(app(), intent);
	}
}
