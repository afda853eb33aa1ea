package com.quamemex.driver.app;

import static org.hamcrest.CoreMatchers.containsString;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThat;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.quamemex.driver.app.db.entity.Ride;
import com.quamemex.driver.app.db.entity.RideDAO;

import java.util.Date;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** A new job pushed by the server is offered, then accepted (AC) or rejected (RJ). */
public class NewJobTest extends DriverAppTest {

	/** Logs in, pushes job 42 and opens the offer that NewJobReceiver starts. */
	private NewJobReceivedActivity offer() throws Exception {
		logIn(startApp(), "D1001", "secret1");
		// Storing one ride of each kind before the push lets the checks below show which kind the
		// receiver deletes.
		RideDAO.getInstance().Save(ride("old-pending", 0));
		RideDAO.getInstance().Save(ride("old-done", Ride.STATUS_JOB_COMPLETED));
		assertTrue(server.pushNewJob(42, "JFK Terminal 4", "20250101153000"));
		// The offer screen is built from the intent the receiver really started, so its extras are
		// the ones the receiver set.
		Intent offer = started(NewJobReceivedActivity.class);
		assertEquals("42", offer.getStringExtra("jobid"));
		// the device acks the push; the receiver drops pending rides but keeps completed ones
		waitFor(() -> server.log().stream().anyMatch(l -> l.startsWith("recv <DEV1") && l.endsWith("42>")));
		// get returns a blank Ride for an unknown rideId, so a deleted ride shows up as a null
		// rideId rather than a null Ride.
		assertNull(RideDAO.getInstance().get("old-pending").getRideId());
		assertEquals("old-done", RideDAO.getInstance().get("old-done").getRideId());
		NewJobReceivedActivity activity = Robolectric.buildActivity(NewJobReceivedActivity.class, offer).setup().get();
		// The pickup time 20250101153000 is 15:30, shown in 12-hour form as 03:30 PM.
		assertThat(message(), containsString("Next pick-up at JFK Terminal 4\n\nTime: 03:30 PM"));
		return activity;
	}

	@Test
	public void acceptSendsAcAndOpensTheJob() throws Exception {
		NewJobReceivedActivity activity = offer();
		press(DialogInterface.BUTTON_POSITIVE);
		// The screen closes by itself once the server acknowledges AC. waitFor polls until that
		// happens.
		waitFor(activity::isFinishing);
		// The AC frame carries a trailing field after the job id, so only "|D1001|42|" is required
		// here.
		assertTrue(server.log().stream().anyMatch(l -> l.startsWith("recv {DEV1|AC|") && l.contains("|D1001|42|")));
		// JobActivity receives jobId as an int, while the offer carried it as the string "42".
		assertEquals(42, started(JobActivity.class).getIntExtra("jobId", 0));
	}

	@Test
	public void rejectSendsRjAndCloses() throws Exception {
		NewJobReceivedActivity activity = offer();
		press(DialogInterface.BUTTON_NEGATIVE);
		// The reject notice arrives asynchronously and replaces the offer dialog.
		waitFor(() -> "Job has been rejected successfully.".equals(message()));
		// Unlike AC, the RJ frame ends right after the job id.
		assertTrue(server.log().stream().anyMatch(l -> l.startsWith("recv {DEV1|RJ|") && l.endsWith("|D1001|42}")));
		press(DialogInterface.BUTTON_POSITIVE);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void disconnectedRefusedAndUnassignedOffers() {
		// There is no login and no server here, so the service counts as disconnected.
		Application.setFolders();
		Intent offer = new Intent(app(), NewJobReceivedActivity.class).putExtra("jobid", "7")
				.putExtra("pickuplocation", "LGA").putExtra("pickuptime", "20250101090000");
		NewJobReceivedActivity activity = Robolectric.buildActivity(NewJobReceivedActivity.class, offer).setup().get();
		// A reference to the offer dialog is kept so the test can check later that it is shown
		// again.
		AlertDialog choice = (AlertDialog) ShadowDialog.getLatestDialog();
		// not connected: nothing is sent, OK brings the choice back
		press(DialogInterface.BUTTON_POSITIVE);
		// With isServiceConnected unset, Accept shows this alert instead of sending anything.
		assertEquals("Service is disconnected!", message());
		press(DialogInterface.BUTTON_POSITIVE);
		assertTrue(choice.isShowing());
		// connected but the server refuses: retry or give up
		PreferenceManager.getDefaultSharedPreferences(app()).edit().putBoolean("isServiceConnected", true).commit();
		press(DialogInterface.BUTTON_POSITIVE);
		// A faked ack for AC with status "2" counts as a refusal. Status "1" counts as success in
		// the last test.
		app().sendBroadcast(new Intent("android.intent.action.UTS_TCP_RCVD_ACK").putExtra("command", "AC").putExtra("status", "2"));
		waitFor(() -> message().startsWith("Unable to accept the job."));
		// the dispatcher withdraws this job: told so, OK opens the jobs screen
		app().sendBroadcast(new Intent("android.intent.action.UTS_TCP_JOB_UNASSIGNED").putExtra("jobid", "7"));
		// The jobid in the broadcast matches the offer's job, 7.
		waitFor(() -> app().getString(R.string.message_jobunassigned).equals(message()));
		press(DialogInterface.BUTTON_POSITIVE);
		assertTrue(activity.isFinishing());
		// The default passed here is -1, so reading 0 shows that the screen put jobId 0 into the
		// intent explicitly.
		assertEquals(0, started(JobActivity.class).getIntExtra("jobId", -1));
	}

	@Test
	public void anOfferSplitAcrossTwoReadsArrives() throws Exception {
		loggedIn();
		// The first piece has the start mark ~ but no end mark ^, so it is not yet a complete
		// frame.
		assertTrue(server.send("~DEV1||43|LGA"));
		// The pause lets the first piece be read on its own. The receiver must therefore hold it
		// until the end mark arrives.
		Thread.sleep(300);
		assertTrue(server.send("|20250101153000^"));
		assertEquals("43", started(NewJobReceivedActivity.class).getStringExtra("jobid"));
	}

	@Test
	public void anOfferRecreatedAfterAcceptStillOpensTheJob() {
		Application.setFolders();
		Intent offer = new Intent(app(), NewJobReceivedActivity.class).putExtra("jobid", "7")
				.putExtra("pickuplocation", "LGA").putExtra("pickuptime", "20250101090000");
		ActivityController<NewJobReceivedActivity> c = Robolectric.buildActivity(NewJobReceivedActivity.class, offer).setup();
		PreferenceManager.getDefaultSharedPreferences(app()).edit().putBoolean("isServiceConnected", true).commit();
		press(DialogInterface.BUTTON_POSITIVE); // Accept
		// The ack has not arrived yet when the activity is rebuilt, so the pending accept has to
		// survive the recreation.
		NewJobReceivedActivity activity = c.recreate().get(); // e.g. the device is turned
		// The success ack reaches the new instance, which still finishes and opens job 7.
		app().sendBroadcast(new Intent("android.intent.action.UTS_TCP_RCVD_ACK").putExtra("command", "AC").putExtra("status", "1"));
		waitFor(activity::isFinishing);
		assertEquals(7, started(JobActivity.class).getIntExtra("jobId", 0));
	}

	private static Ride ride(String rideId, int status) {
		// Job 7 with the given rideId and status. The other fields are filler.
		Ride ride = new Ride(7, rideId, "Ann", "A", "B", 1, new Date(), "", "", 40.7, -73.9, 40.8, -73.8);
		ride.setStatus(status);
		return ride;
	}

}
