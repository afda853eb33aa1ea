/*
 * Drives the jobs screen through Robolectric against rides stored with RideDAO. It checks which
 * dialog each row button opens, which frame the server receives and how the list follows the acks.
 * The ride and fix helpers store the data and the GPS position before the activity is built,
 * because the screen reads both when it is created. The row helper idles the main looper before
 * taking a child view, so posted adapter and layout work has already run. Child indexes match
 * adapter positions only while every row is laid out from the top, which is why the screen is
 * tall.
 */
package com.quamemex.driver.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.quamemex.driver.app.db.entity.Ride;
import com.quamemex.driver.app.db.entity.RideDAO;

import java.util.Date;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** A tall screen, so that the list lays out every ride's row. */
@Config(qualifiers = "h2000dp")
public class JobActivityTest extends DriverAppTest {

	/** Times Square, and a pickup about 70 m from it. */
	private static final double TS_LAT = 40.7580, TS_LNG = -73.9855, NEAR_LAT = 40.7585, NEAR_LNG = -73.9850;

	@Test
	public void onSiteAndNoShowGoThroughTheServiceAndTheirAcksRefreshTheList() throws Exception {
		// A logged-in service is needed because both actions must reach the server and come back
		// as acks.
		loggedIn();
		fix(TS_LAT, TS_LNG);
		ride(501, "R1", 0, NEAR_LAT, NEAR_LNG);
		ride(501, "R2", 1, NEAR_LAT, NEAR_LNG);
		JobActivity jobs = Robolectric.buildActivity(JobActivity.class).setup().get(); // as the Dashboard card starts it

		// The ack replaces the list's adapter rather than changing it in place, so comparing
		// identity with this one shows that the refresh happened.
		ListAdapter before = list(jobs).getAdapter();
		row(jobs, 0).findViewById(R.id.btnSelection1).performClick(); // On Site
		assertEquals("Please confirm that you have reached the pick-up location.", message());
		press(DialogInterface.BUTTON_POSITIVE);
		// The frame carries the device, the OS command, the fix as Double text (40.7580 prints as
		// 40.758), the driver id and the ride id; only this prefix is matched.
		waitFor(() -> server.log().stream().anyMatch(l -> l.startsWith("recv {DEV1|OS|40.758,-73.9855|D1001|R1|")));
		waitFor(() -> list(jobs).getAdapter() != before && server.log().contains("sent <DEV1|OS|1>"));
		assertFalse(ShadowDialog.getLatestDialog().isShowing()); // the progress dialog

		// Row 1 is R2, stored with status 1, whose row offers No Show.
		row(jobs, 1).findViewById(R.id.btnNoShow).performClick();
		Dialog noShow = ShadowDialog.getLatestDialog();
		TextView reason = noShow.findViewById(R.id.txtNSReason);
		// An empty reason is refused with a toast before anything is sent.
		noShow.findViewById(R.id.btnNoShow).performClick();
		assertEquals("Please enter reason.", ShadowToast.getTextOfLatestToast());
		// '|' separates the fields of every logged frame, so a typed one would split the reason;
		// the filter acts both when the text is set and when it is edited.
		reason.setText("Not there#");
		assertEquals("Not there", reason.getText().toString()); // frame characters are dropped
		reason.getEditableText().insert(4, "|"); // also where they are typed
		assertEquals("Not there", reason.getText().toString());
		noShow.findViewById(R.id.btnNoShow).performClick();
		// The reason must be the frame's last field.
		waitFor(() -> server.log().stream().anyMatch(l -> l.startsWith("recv {DEV1|NS|40.758,-73.9855|D1001|R2|")
				&& l.endsWith("|Not there}")));
		// The stored status changes once the request has gone out, and the row's status text
		// follows it.
		waitFor(() -> RideDAO.getInstance().get("R2").getStatus() == Ride.STATUS_NO_SHOW_REQUESTED);
		waitFor(() -> "No Show request sent".equals(((TextView) row(jobs, 1).findViewById(R.id.tvStatusDesc)).getText().toString()));
	}

	@Test
	public void jobCompletedSendsWaitTimeAndStopsAndTheLastOneReturnsToDashboard() throws Exception {
		loggedIn();
		fix(TS_LAT, TS_LNG);
		// Both rides belong to job 502 and are stored with status 3, whose first row button is Job
		// Completed.
		ride(502, "R3", 3, NEAR_LAT, NEAR_LNG);
		ride(502, "R4", 3, NEAR_LAT, NEAR_LNG);
		// Only rides of the job id passed in the intent are listed.
		JobActivity jobs = Robolectric.buildActivity(JobActivity.class, new Intent().putExtra("jobId", 502)).setup().get();
		// The first row's ride id is read from the adapter rather than assumed, since the list
		// order is the screen's choice.
		String first = ((Ride) list(jobs).getAdapter().getItem(0)).getRideId();

		row(jobs, 0).findViewById(R.id.btnSelection1).performClick(); // Job Completed
		Dialog done = ShadowDialog.getLatestDialog();
		assertTrue(((TextView) done.findViewById(R.id.tvMessage)).getText().toString().startsWith("Ride " + first + " has been unloaded."));
		((TextView) done.findViewById(R.id.txtWaitTime)).setText("5");
		((TextView) done.findViewById(R.id.txtNoOfStops)).setText("2");
		done.findViewById(R.id.btnJobCompleted).performClick();
		// Wait time 5 and stops 2 are the frame's last two fields, in that order.
		waitFor(() -> server.log().stream().anyMatch(l -> l.startsWith("recv {DEV1|CO|40.758,-73.9855|D1001|" + first + "|")
				&& l.endsWith("|5|2}")));
		// The ack refreshes the list to the ride still pending.
		waitFor(() -> list(jobs).getAdapter().getCount() == 1);
		// With one ride of the job still pending, the completion is stored but the screen stays
		// open.
		assertEquals(Ride.STATUS_JOB_COMPLETED, RideDAO.getInstance().get(first).getStatus());
		assertFalse(jobs.isFinishing());

		// Completing the last pending ride, here with the wait and stop fields left empty,
		// finishes the screen and starts the Dashboard.
		row(jobs, 0).findViewById(R.id.btnSelection1).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.btnJobCompleted).performClick();
		waitFor(jobs::isFinishing);
		assertEquals(Dashboard.class.getName(), shadowOf(jobs).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void statusActionsCheckConnectionFixAndDistance() {
		// There is no loggedIn() and no fix yet, so the first two taps meet the connection check
		// and then the GPS check, in that order, before any distance is measured.
		ride(601, "NEAR", 0, NEAR_LAT, NEAR_LNG);
		ride(601, "JFK", 0, 40.6441, -73.7823); // JFK Terminal 4
		// With a 200 m radius the pickup about 70 m away passes, while the JFK pickup, many
		// kilometres away, is refused.
		Application.setGeoFenceRadius(200);
		JobActivity jobs = Robolectric.buildActivity(JobActivity.class).setup().get();

		onSite(jobs, 0);
		assertEquals("Service is disconnected!", message());
		press(DialogInterface.BUTTON_POSITIVE);
		// Setting the preference directly is enough to pass the connection check; no server is
		// involved.
		PreferenceManager.getDefaultSharedPreferences(app()).edit().putBoolean("isServiceConnected", true).commit();
		onSite(jobs, 0);
		assertEquals("Unable to determine your current GPS location. Please check GPS settings.", message());
		press(DialogInterface.BUTTON_POSITIVE);

		fix(TS_LAT, TS_LNG);
		String confirm = "Please confirm that you have reached the pick-up location.";
		String notNear = " Sorry, this action cannot be performed [On Site].\nReason: You are still not near to location yet.\nDo you want to continue?";
		onSite(jobs, 0); // within the geofence radius
		assertEquals(confirm, message());
		press(DialogInterface.BUTTON_NEGATIVE);
		onSite(jobs, 1); // far from JFK
		assertEquals(notNear, message());
		press(DialogInterface.BUTTON_NEGATIVE);
		// The test expects the confirmation here although the fix is about 1.8 km from the pickup,
		// far beyond 200 m, so at this place the check is not a plain radius around the pickup.
		Application.setLastLatitude(40.6530); // inside JFK, about 1.8 km from Terminal 4
		Application.setLastLongitude(-73.8000);
		onSite(jobs, 1);
		assertEquals(confirm, message());
		press(DialogInterface.BUTTON_NEGATIVE);
		// The same fix is refused for the Manhattan pickup, so the allowance near JFK does not
		// extend to other rides.
		onSite(jobs, 0); // inside JFK, far from a Manhattan pickup
		assertEquals(notNear, message());
	}

	@Test
	public void meetAndGreetAndDirections() {
		fix(TS_LAT, TS_LNG);
		// The pickup is at JFK, and the destination is at Times Square, which is also the fix.
		ride(701, "R7", 0, 40.6441, -73.7823);
		JobActivity jobs = Robolectric.buildActivity(JobActivity.class).setup().get();

		row(jobs, 0).findViewById(R.id.meetAndGreet).performClick();
		Intent meet = shadowOf(jobs).getNextStartedActivity();
		assertEquals(MeetAndGreetActivity.class.getName(), meet.getComponent().getClassName());
		// The started intent is fed to a new activity to check that the sign shows the stored
		// passenger text without its " - 2" suffix.
		MeetAndGreetActivity sign = Robolectric.buildActivity(MeetAndGreetActivity.class, meet).setup().get();
		assertEquals("Jane Doe", text(sign, R.id.txtPaxName));

		row(jobs, 0).findViewById(R.id.btnSelection2).performClick(); // Get Directions
		Intent maps = shadowOf(jobs).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, maps.getAction());
		// The start is the ride's pickup. The destination is the Times Square coordinates, which
		// here are both the fix and the ride's destination, so this check does not tell the two
		// apart.
		assertEquals("http://maps.google.com/maps?saddr=40.6441,-73.7823&daddr=40.758,-73.9855", maps.getDataString());
		// The intent names the map activity explicitly, not only the URL.
		assertEquals("com.google.android.maps.MapsActivity", maps.getComponent().getClassName());
	}

	@Test
	public void rowsActOnTheirOwnRideAndRecycledRowsShowTheirOwnButtons() {
		fix(TS_LAT, TS_LNG);
		ride(801, "R0", 0, NEAR_LAT, NEAR_LNG);
		ride(801, "R1", 1, 40.6441, -73.7823);
		ride(801, "R2", 2, NEAR_LAT, NEAR_LNG);
		ride(801, "R3", 3, NEAR_LAT, NEAR_LNG);
		JobActivity jobs = Robolectric.buildActivity(JobActivity.class).setup().get();

		// Each row's directions button uses its own ride's pickup: R1 at JFK, R2 near Times Square
		// (-73.9850 prints as -73.985).
		row(jobs, 1).findViewById(R.id.btngetdirection).performClick();
		assertEquals("http://maps.google.com/maps?saddr=40.6441,-73.7823&daddr=40.758,-73.9855", shadowOf(jobs).getNextStartedActivity().getDataString());
		row(jobs, 2).findViewById(R.id.btngetdirection).performClick();
		assertEquals("http://maps.google.com/maps?saddr=40.7585,-73.985&daddr=40.758,-73.9855", shadowOf(jobs).getNextStartedActivity().getDataString());

		// one row view recycled for R3 (job completed), then R1 (on site), then R0 (new)
		ListView list = list(jobs);
		// Passing one row's view as the convertView of another mimics recycling. The view built
		// for R3 is rebound to R1, so any button R3 hid or showed must be reset by the binding.
		View row = list.getAdapter().getView(1, list.getAdapter().getView(3, null, list), list);
		assertEquals(View.VISIBLE, row.findViewById(R.id.btnBoard).getVisibility());
		assertEquals(View.VISIBLE, row.findViewById(R.id.btnNoShow).getVisibility());
		// Rebinding the same view to R0, still status 0, must bring back Get Directions, hide the
		// small directions button and disable Board.
		row = list.getAdapter().getView(0, row, list);
		assertEquals(View.VISIBLE, row.findViewById(R.id.btnSelection2).getVisibility()); // Get Directions
		assertEquals(View.GONE, row.findViewById(R.id.btngetdirection).getVisibility());
		assertFalse(row.findViewById(R.id.btnBoard).isEnabled());
	}

	@Test
	public void noPendingRidesLeadBackToDashboard() {
		// No rides are stored, so nothing is pending and the dialog leads back to the Dashboard.
		JobActivity jobs = Robolectric.buildActivity(JobActivity.class).setup().get();
		assertTrue(message().contains("Please stay logged in to view your jobs"));
		press(DialogInterface.BUTTON_POSITIVE);
		assertEquals(Dashboard.class.getName(), shadowOf(jobs).getNextStartedActivity().getComponent().getClassName());
	}

	/**
	 * Every ride gets the same passenger, pickup label and Times Square destination; only job, id,
	 * status and pickup coordinates vary. If Save fails, the test fails here.
	 */
	private static void ride(int jobId, String rideId, int status, double lat, double lng) {
		Ride r = new Ride(jobId, rideId, "Jane Doe - 2", "Pickup " + rideId, "Times Square", 2, new Date(), "", "N",
				lat, lng, TS_LAT, TS_LNG);
		r.setStatus(status);
		assertTrue(RideDAO.getInstance().Save(r));
	}

	/** The device's last known GPS fix and the service's copy of it. */
	private static void fix(double lat, double lng) {
		// Both location permissions are granted so the app may read the fix. The same position and
		// time are written to the LocationManager and to Application's stored values, so code
		// reading either sees one fix.
		shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		LocationManager lm = app().getSystemService(LocationManager.class);
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lng);
		l.setTime(System.currentTimeMillis());
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, l);
		Application.setLastLatitude(lat);
		Application.setLastLongitude(lng);
		Application.setLastGpsTime(l.getTime());
	}

	private static ListView list(JobActivity jobs) {
		return jobs.findViewById(R.id.jobsListView);
	}

	private static View row(JobActivity jobs, int position) {
		// Clicks and acks post work to the main looper; idling runs it so the row reflects the
		// current adapter.
		shadowOf(Looper.getMainLooper()).idle();
		return list(jobs).getChildAt(position);
	}

	private static void onSite(JobActivity jobs, int position) {
		row(jobs, position).findViewById(R.id.btnSelection1).performClick();
	}

}
