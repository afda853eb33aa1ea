/*
 * Tests CompletedjobActivty against rides saved through RideDAO. With no rides it shows the empty
 * message. With 22 completed rides and one pending ride it lists 20, deletes the two that were
 * completed earliest, keeps the pending ride out of the list and sorts by pickup time, latest
 * first. A tapped row opens RideDetailActivity with that ride's fields.
 */
package com.quamemex.driver.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.quamemex.driver.app.common.DateFunctions;
import com.quamemex.driver.app.db.entity.Ride;
import com.quamemex.driver.app.db.entity.RideDAO;

import java.util.Date;

import org.junit.Test;
import org.robolectric.Robolectric;

public class CompletedJobsTest extends DriverAppTest {

	/**
	 * HOUR is one hour in milliseconds; the fixed BASE makes every ride time repeatable.
	 */
	private static final long HOUR = 3600_000L, BASE = 1714550400000L; // 2024-05-01 08:00 UTC

	@Test
	public void keepsTheNewest20CompletedRidesAndOpensTheirDetails() {
		CompletedjobActivty empty = Robolectric.buildActivity(CompletedjobActivty.class).setup().get();
		assertEquals("You have no completed jobs.", text(empty, R.id.txtMessage));
		assertEquals(View.VISIBLE, empty.findViewById(R.id.txtMessage).getVisibility());

		// C0 was completed first but has the latest pickup; C21 was completed last.
		for (int i = 0; i < 22; i++) {
			// Ride i picks up at BASE − i h and completes at BASE + i h; C2, for example, picks up
			// at 06:00 and completes at 10:00 UTC.
			Ride r = new Ride(900, "C" + i, "Pax " + i, "Pickup " + i, "Drop " + i, 2, new Date(BASE - i * HOUR), "", "N", 0, 0, 0, 0);
			r.setStatus(Ride.STATUS_JOB_COMPLETED);
			r.setCompletedOn(new Date(BASE + i * HOUR));
			RideDAO.getInstance().Save(r);
		}
		// Ride 901 gets no completed status or completion time, so it stays pending.
		RideDAO.getInstance().Save(new Ride(901, "P1", "Pax", "a", "b", 1, new Date(BASE), "", "N", 0, 0, 0, 0));

		CompletedjobActivty done = Robolectric.buildActivity(CompletedjobActivty.class).setup().get();
		ListView list = done.findViewById(R.id.completedJobsListView);
		assertEquals(View.GONE, done.findViewById(R.id.txtMessage).getVisibility());
		// 22 completed rides are saved, but only 20 are listed.
		assertEquals(20, list.getAdapter().getCount());
		// For a missing id, get returns a Ride whose id is null rather than null itself.
		assertNull(RideDAO.getInstance().get("C0").getRideId()); // the two completed longest ago are gone
		assertNull(RideDAO.getInstance().get("C1").getRideId());
		assertEquals("P1", RideDAO.getInstance().get("P1").getRideId()); // pending rides are kept, not listed
		// With C0 and C1 deleted, C2 has the latest pickup left (BASE − 2 h), so it heads the
		// list.
		assertEquals("C2", ((Ride) list.getAdapter().getItem(0)).getRideId()); // latest pickup first

		// Idling lets the list create its rows before getChildAt.
		shadowOf(Looper.getMainLooper()).idle();
		View row = list.getChildAt(0);
		assertEquals("Ride Id: C2", text(row, R.id.tvSubItemText2));
		assertEquals("From: Pickup 2", text(row, R.id.tvItemText));
		list.performItemClick(row, 0, 0);
		Intent detail = shadowOf(done).getNextStartedActivity();
		assertEquals(RideDetailActivity.class.getName(), detail.getComponent().getClassName());

		RideDetailActivity ride = Robolectric.buildActivity(RideDetailActivity.class, detail).setup().get();
		assertEquals("C2", text(ride, R.id.tvRideId));
		assertEquals("Pax 2", text(ride, R.id.tvPaxName));
		assertEquals("Pickup 2", text(ride, R.id.tvPickup));
		assertEquals("Drop 2", text(ride, R.id.tvDropoff));
		assertEquals("2", text(ride, R.id.tvPax));
		// The times are formatted through DateFunctions.getTimeString, so the check uses the app's
		// own format and time zone.
		assertEquals(DateFunctions.getTimeString(new Date(BASE - 2 * HOUR)), text(ride, R.id.tvPUTime));
		assertEquals(DateFunctions.getTimeString(new Date(BASE + 2 * HOUR)), text(ride, R.id.tvCompletedOn));
		// No loaded time was ever set, so the detail shows "--:--".
		assertEquals("--:--", text(ride, R.id.tvLoadedOn));
		assertEquals("Completed - Pickup", text(ride, R.id.tvStatus));
	}

	/**
	 * Reads a TextView inside a list row; the inherited text helper takes only an Activity.
	 */
	private static String text(View row, int id) {
		return ((android.widget.TextView) row.findViewById(id)).getText().toString();
	}
}
