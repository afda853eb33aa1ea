/*
 * Checks the Dashboard header (driver name, vehicle number after "Vehicle No : " and the version)
 * against the shared preferences. It then checks that each of the seven cards starts its own
 * screen, with folders and a recent last-login time set up instead of a login.
 */
package com.quamemex.driver.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.preference.PreferenceManager;

import com.quamemex.ChangedActivity;
import com.quamemex.driver.app.files.AppLastLoginTime;

import java.util.Date;

import org.junit.Test;
import org.robolectric.Robolectric;

public class DashboardTest extends DriverAppTest {

	@Test
	public void showsTheDriverAndOpensEachScreen() {
		Application.setFolders();
		// A last-login time of now is saved before the Dashboard is built, as GetdirectionTest
		// also does.
		AppLastLoginTime.getInstance().SaveLastLoginTime(new Date());
		PreferenceManager.getDefaultSharedPreferences(app()).edit().putString("userFullName", "John Smith")
				.putString("vehicleNo", "NYC-1234").commit();
		Dashboard dashboard = Robolectric.buildActivity(Dashboard.class).setup().get();

		assertEquals("John Smith", text(dashboard, R.id.driver_name));
		assertEquals("Vehicle No : NYC-1234", text(dashboard, R.id.driver_no));
		assertEquals("v1.0", text(dashboard, R.id.dash_version_text));

		int[] cards = { R.id.card_job, R.id.card_zones, R.id.card_direction, R.id.card_comp_jobs, R.id.card_msg,
				R.id.card_canned, R.id.card_change_password };
		Class<?>[] screens = { JobActivity.class, BookZoneActivity.class, GetdirectionActivity.class,
				CompletedjobActivty.class, MessageActivity.class, CannedActivity.class, ChangedActivity.class };
		// cards[i] pairs with screens[i]; each start is taken off at once, so a stray extra start
		// would fail the next card's check.
		for (int i = 0; i < cards.length; i++) {
			dashboard.findViewById(cards[i]).performClick();
			assertEquals(screens[i].getName(), shadowOf(dashboard).getNextStartedActivity().getComponent().getClassName());
		}
	}
}
