/*
 * Covers MainActivity's sliding menu and the fragments its items show in the main container: jobs,
 * zone booking, directions, completed jobs, messages, canned and custom messages, and log off. The
 * main helper builds the activity and, when no extras are given, consumes the JobActivity intent
 * started on creation. Later checks of the next started activity therefore see only what each test
 * caused. The open helper taps a menu item by position and idles the main looper, so the fragment
 * change has run before shown reads the container.
 */
package com.quamemex.driver.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.*;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.quamemex.driver.app.db.entity.*;
import com.quamemex.driver.app.fragments.*;

import java.util.*;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.*;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** MainActivity, its sliding menu and the fragments that the menu shows. */
public class MainActivityTest extends DriverAppTest {

	@Test
	public void opensJobsWithTheMenuThatHomeAndMenuKeyToggle() {
		PreferenceManager.getDefaultSharedPreferences(app()).edit().putString("userFullName", "John Smith").commit();
		// The jobId extra is passed on to the jobs screen that opens at start.
		MainActivity main = main(new Intent().putExtra("jobId", 42));
		assertJobActivity(42);
		assertTrue(main.getFragmentManager().findFragmentByTag("sliding_menu") instanceof SlidingMenuFragment);
		assertEquals("Welcome John Smith", text(main, R.id.txtUserName));

		View menu = main.findViewById(R.id.lvwMenu);
		// Climbing from the menu list up to SlidingMenu's direct child finds the view whose
		// visibility the menu toggles.
		while (!(menu.getParent() instanceof SlidingMenu))
			menu = (View) menu.getParent();
		assertEquals(View.GONE, menu.getVisibility());
		// The home button and the menu key each toggle the menu and report the event as handled.
		assertTrue(main.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
		assertEquals(View.VISIBLE, menu.getVisibility());
		assertTrue(main.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU)));
		assertEquals(View.GONE, menu.getVisibility());

		// Opening the menu first shows that choosing an item also closes it.
		main.ToggleMenu();
		open(main, 0); // Jobs: the item hides the menu and opens the jobs screen
		assertEquals(View.GONE, menu.getVisibility());
		assertJobActivity(0);

		// The first back press only warns; a second one finishes the activity.
		main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals("Press once again to exit!", ShadowToast.getTextOfLatestToast());
		assertFalse(main.isFinishing());
		main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(main.isFinishing());
	}

	@Test
	public void recreationDoesNotReopenTheJobsScreen() {
		ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
		// Consumed here so that the check after recreation sees only new starts.
		assertJobActivity(0);
		c.recreate(); // JobsFragment: "Only on first creation, so a restored fragment does not open the list again."
		idle();
		assertNull(shadowOf(app()).getNextStartedActivity());
	}

	@Test
	public void completedJobsListsCompletedRidesAndOpensTheirDetails() {
		// Only the ride with the completed status is expected in the list; the on-site one is left
		// out.
		RideDAO.getInstance().Save(ride("R1", Ride.STATUS_JOB_COMPLETED));
		RideDAO.getInstance().Save(ride("R2", Ride.STATUS_ON_SITE));
		MainActivity main = main(null);
		open(main, 3);
		ListView list = main.findViewById(R.id.completedJobsListView);
		assertEquals(1, list.getAdapter().getCount());
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("Ride Id: R1", ((TextView) row.findViewById(R.id.tvSubItemText2)).getText().toString());

		// A row click swaps the list for a details fragment, and Back returns to the list.
		list.performItemClick(null, 0, 0);
		idle();
		assertTrue(shown(main) instanceof RideDetailsFragment);
		assertEquals("R1", text(main, R.id.tvRideId));
		assertEquals("Ann Lee", text(main, R.id.tvPaxName));
		assertEquals("Completed - Pickup", text(main, R.id.tvStatus));
		assertEquals("--:--", text(main, R.id.tvLoadedOn));
		main.findViewById(R.id.btnBack).performClick();
		idle();
		assertTrue(shown(main) instanceof CompletedJobsFragment);
	}

	@Test
	public void messageInboxListsStoredMessagesNewestFirst() {
		MainActivity main = main(null);
		// With no stored messages, the inbox item shows a dialog and then opens the jobs screen
		// instead of the fragment.
		open(main, 4); // none stored: a dialog, then the jobs screen
		assertEquals("There are no messages.", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage());
		press(DialogInterface.BUTTON_POSITIVE);
		assertJobActivity(0);

		MessageDAO.getInstance().Save(new Message("Dispatch", "Older", new Date(1_000_000L)));
		// The newer message is saved last but must be listed first.
		MessageDAO.getInstance().Save(new Message("Dispatch", "Newer", new Date(2_000_000L)));
		open(main, 4);
		assertTrue(shown(main) instanceof MessageInboxFragment);
		ListView list = main.findViewById(R.id.messagesListView);
		assertEquals(2, list.getAdapter().getCount());
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("Newer", ((TextView) row.findViewById(R.id.tvItemText)).getText().toString());
	}

	@Test
	@Config(shadows = OnePlaceGeocoder.class)
	public void getDirectionsRoutesFromTheCurrentFixToAGeocodedPlace() {
		LocationManager lm = app().getSystemService(LocationManager.class);
		// The fix is set only on the LocationManager, and the start coordinates expected in the
		// URL are that fix.
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(40.6413);
		fix.setLongitude(-73.7781);
		fix.setTime(System.currentTimeMillis());
		shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
		MainActivity main = main(null);
		open(main, 2);
		assertTrue(shown(main) instanceof GetDirectionsFragment);
		((TextView) main.findViewById(R.id.txtStartLocation)).setText("my location");
		((TextView) main.findViewById(R.id.txtEndLocation)).setText("Times Square");
		main.findViewById(R.id.btnGetDirection).performClick();
		// "my location" becomes the fix, and "Times Square" is the one place OnePlaceGeocoder
		// knows.
		assertEquals("http://maps.google.com/maps?saddr=40.6413,-73.7781&daddr=40.758,-73.9855",
				shadowOf(main).getNextStartedActivity().getDataString());
		((TextView) main.findViewById(R.id.txtStartLocation)).setText("Nowhere");
		// Any other name geocodes to an empty list, which the screen reports as no match.
		main.findViewById(R.id.btnGetDirection).performClick();
		assertEquals("Invalid start address. No matches found.",
				shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage());
	}

	@Test
	public void bookInZoneAndCannedMessageSendThroughTheService() throws Exception {
		loggedIn();
		// Zone id 5 must appear in the HB frame after the position 0.0,0.0, since no fix was set.
		ZoneDAO.getInstance().Save(new Zone(5, "JFK", "Airport", 40.64, -73.78, 1));
		MainActivity main = main(null);
		open(main, 1);
		ListView zones = main.findViewById(R.id.zoneListView);
		// The zone adapter holds zone names, not Zone objects.
		assertEquals("JFK", zones.getAdapter().getItem(0));
		zones.performItemClick(null, 0, 0);
		press(DialogInterface.BUTTON_POSITIVE);
		waitFor(() -> "Book in zone completed.".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(server.log().contains("recv {DEV1|HB|0.0,0.0|5|false}"));
		assertTrue(shown(main) instanceof JobsFragment);

		open(main, 5);
		ListView canned = main.findViewById(R.id.cannedMessagesListView);
		// Position 7 of the canned list is expected to send "10-4 Copy"; the CT frame also carries
		// a 14-digit field between the driver id and the text.
		canned.performItemClick(null, 7, 7);
		press(DialogInterface.BUTTON_POSITIVE);
		waitFor(() -> "Message sent.".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(server.log().stream().anyMatch(l -> l.matches("recv \\{DEV1\\|CT\\|0\\.0,0\\.0\\|D1001\\|\\d{14}\\|10-4 Copy}")));
	}

	@Test
	public void messageReplySendsACustomMessageThenTheMenuLogsOff() throws Exception {
		loggedIn();
		MainActivity main = main(new Intent().putExtra("newMessageReply", true));
		assertTrue(shown(main) instanceof SendCustomMessageFragment);
		((TextView) main.findViewById(R.id.txtMessageToSend)).setText("On my way");
		((TextView) main.findViewById(R.id.txtMessageToSend)).getEditableText().insert(3, "#"); // dropped where typed
		// The '#' inserted at position 3 is dropped as it is typed, so the frame ends with the
		// text as set.
		main.findViewById(R.id.btnSend).performClick();
		waitFor(() -> "Message sent.".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(server.log().stream().anyMatch(l -> l.matches("recv \\{DEV1\\|CT\\|.*\\|On my way}")));
		// After the ack the screen goes back to the canned messages.
		idle();
		assertTrue(shown(main) instanceof CannedMessageFragment);

		// Item 6 asks to log off, sends LO and opens the login screen.
		open(main, 6);
		press(DialogInterface.BUTTON_POSITIVE);
		waitFor(main::isFinishing);
		assertTrue(server.log().contains("recv {DEV1|LO|0.0,0.0|D1001}"));
		assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void aCustomMessageRecreatedAfterSendingStillSaysSent() {
		// Only the connection flag is set and no server runs, so the ack is broadcast by hand
		// after the recreation.
		PreferenceManager.getDefaultSharedPreferences(app()).edit().putBoolean("isServiceConnected", true).commit();
		ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class,
				new Intent(app(), MainActivity.class).putExtra("newMessageReply", true)).setup();
		((TextView) c.get().findViewById(R.id.txtMessageToSend)).setText("On my way");
		c.get().findViewById(R.id.btnSend).performClick();
		c.recreate(); // e.g. the device is turned
		// The recreated screen, not the one that sent, receives the ack and must still show the
		// sent toast.
		app().sendBroadcast(new Intent("android.intent.action.UTS_TCP_RCVD_ACK").putExtra("command", "CT").putExtra("status", "1"));
		idle();
		assertEquals("Message sent.", ShadowToast.getTextOfLatestToast());
	}

	/** A geocoder that knows one place (Robolectric's own times out on a name lookup). */
	@Implements(Geocoder.class)
	public static class OnePlaceGeocoder {
		/**
		 * Replaces Geocoder's name lookup: only the exact name "Times Square" yields one address
		 * with its coordinates, and any other name yields an empty list.
		 */
		@Implementation
		protected List<Address> getFromLocationName(String name, int max) {
			List<Address> found = new ArrayList<>();
			if (name.equals("Times Square")) {
				found.add(new Address(Locale.US));
				found.get(0).setLatitude(40.758);
				found.get(0).setLongitude(-73.9855);
			}
			return found;
		}
	}

	private static MainActivity main(Intent extras) {
		Intent intent = new Intent(app(), MainActivity.class);
		if (extras != null)
			intent.putExtras(extras);
		MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
		idle();
		// Without extras the jobs screen opens with job 0; consuming that intent here keeps it out
		// of later checks.
		if (extras == null)
			assertJobActivity(0);
		return main;
	}

	private static void assertJobActivity(int jobId) {
		Intent started = shadowOf(app()).getNextStartedActivity();
		assertEquals(JobActivity.class.getName(), started.getComponent().getClassName());
		// The default of -1 makes a missing extra fail even when 0 is expected.
		assertEquals(jobId, started.getIntExtra("jobId", -1));
	}

	/** Taps a sliding menu item. */
	private static void open(MainActivity main, int item) {
		((ListView) main.findViewById(R.id.lvwMenu)).performItemClick(null, item, item);
		// Idling runs the fragment change that the tap posted.
		idle();
	}

	private static Fragment shown(MainActivity main) {
		return main.getFragmentManager().findFragmentById(R.id.main_container);
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static Ride ride(String rideId, int status) {
		Date t = new Date(1_700_000_000_000L);
		// All rides here share one fixed time, passenger, route and counts; only the id and status
		// vary.
		return new Ride(0, rideId, "Ann Lee", "JFK Terminal 4", "Times Square", "", "N", 7, 2, 0, 0, status, t, t, null,
				null, t, 0, 0, 0, 0);
	}
}
