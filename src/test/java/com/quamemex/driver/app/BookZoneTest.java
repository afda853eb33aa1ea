/*
 * Robolectric tests of BookZoneActivity. Two zones are saved through ZoneDAO and listed on the
 * screen, and tapping one asks for confirmation. Confirming either sends an HB frame to the
 * dispatch server and opens JobActivity on its ack, or stops on a disconnected service or a
 * refused booking. The zones helper sets up the data, and pick lets the main looper lay out the
 * list before it taps a row.
 */
package com.quamemex.driver.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.CheckBox;
import android.widget.ListView;

import com.quamemex.driver.app.db.entity.Zone;
import com.quamemex.driver.app.db.entity.ZoneDAO;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class BookZoneTest extends DriverAppTest {

	@Test
	public void bookInZoneSendsHBWithTheReadyFlagAndOpensJobs() throws Exception {
		loggedIn();
		zones();
		BookZoneActivity screen = Robolectric.buildActivity(BookZoneActivity.class).setup().get();
		ListView list = screen.findViewById(R.id.zoneListView);
		// JFK is saved second but listed first, so the list is not in save order.
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("JFK", list.getAdapter().getItem(0)); // by name

		((CheckBox) screen.findViewById(R.id.chkReadyForJob)).setChecked(true);
		pick(list, 0);
		assertEquals("Are you sure to book in 'JFK' zone?", message());
		press(DialogInterface.BUTTON_POSITIVE);
		// The frame has the device id, a 0.0,0.0 position (no fix was given), zone 11 and the
		// ready check box's true.
		waitFor(() -> server.log().contains("recv {DEV1|HB|0.0,0.0|11|true}"));
		// the ack opens the jobs screen
		waitFor(() -> "Book in zone completed.".equals(ShadowToast.getTextOfLatestToast()));
		// The first start after the dialog must be JobActivity, or the test fails here.
		Intent next = shadowOf(screen).getNextStartedActivity();
		assertNotNull("no screen opened after the ack", next);
		assertEquals(JobActivity.class.getName(), next.getComponent().getClassName());
	}

	@Test
	public void bookInZoneErrors() {
		// There is no loggedIn here, so isServiceConnected is not set yet and confirming gives the
		// disconnected message.
		zones();
		BookZoneActivity screen = Robolectric.buildActivity(BookZoneActivity.class).setup().get();
		ListView list = screen.findViewById(R.id.zoneListView);
		pick(list, 1);
		press(DialogInterface.BUTTON_POSITIVE);
		assertEquals("Service is disconnected!", message());
		// No UTS_TCP_SEND_MSG broadcast shows that the booking never reached the service.
		assertTrue(shadowOf(app()).getBroadcastIntents().stream()
				.noneMatch(i -> "android.intent.action.UTS_TCP_SEND_MSG".equals(i.getAction())));

		// A refused booking (the service relays the server's status) opens nothing.
		PreferenceManager.getDefaultSharedPreferences(app()).edit().putBoolean("isServiceConnected", true).commit();
		pick(list, 1);
		press(DialogInterface.BUTTON_POSITIVE);
		// The HB ack with status "2" is broadcast directly, as the service would relay a refusal;
		// idling the looper delivers it to the screen.
		app().sendBroadcast(new Intent("android.intent.action.UTS_TCP_RCVD_ACK").putExtra("command", "HB").putExtra("status", "2"));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Unable to book in zone. Please try again later.", ShadowToast.getTextOfLatestToast());
		// Null: after the refusal no activity was started, unlike the accepted case.
		assertNull(shadowOf(screen).getNextStartedActivity());
	}

	private static void zones() {
		// LGA goes in first and JFK second, so JFK at position 0 in the first test cannot come
		// from insertion order.
		ZoneDAO.getInstance().Save(new Zone(12, "LGA", "LaGuardia", 40.7769, -73.8740, 1));
		ZoneDAO.getInstance().Save(new Zone(11, "JFK", "Kennedy", 40.6413, -73.7781, 1));
	}

	private static void pick(ListView list, int position) {
		// Idling first makes the ListView create its rows; the position is passed as the row id
		// too.
		shadowOf(Looper.getMainLooper()).idle();
		list.performItemClick(list.getChildAt(position), position, position);
	}

}
