/*
 * Drives the service's GPSCollectionTask by hand through collect(), then reads which activities it
 * started. The login time is backdated through AppLastLoginTime. Before each run the last GPS time
 * is reset to epoch, so each run counts as a new minute. The static isShowing flags of the three
 * screens are shared by the service and the screens. The service holds back a screen while its
 * flag is set, and OK clears it. The second test also checks that a new driver's hours start from
 * that driver's own login.
 */
package com.quamemex.driver.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.quamemex.driver.app.files.AppLastGpsTime;
import com.quamemex.driver.app.files.AppLastLoginTime;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/**
 * The service's GPS collections (one a minute) check the hours since login: a warning
 * near 12 h (every 15th), a notice past 12 h (every 30th), and past 15 h a log off.
 */
public class WorkHoursTest extends DriverAppTest {

	@Before
	public void noScreenShowing() {
		// These statics outlive a single test, so each test starts with them cleared.
		LogOffWarningActivity.isShowing = false;
		LogoffNearActivity.isShowing = false;
		LogoutActivity.isShowing = false;
	}

	@Test
	public void warningNear12HoursThenNoticePast12() throws Exception {
		// 11.75 h is 11 h 45 min, near the 12 h limit but not past it.
		loggedInHoursAgo(11.75);
		// Fourteen collections start nothing. The fifteenth starts the warning.
		assertEquals(Arrays.asList(), collect(14));
		assertEquals(Arrays.asList(LogOffWarningActivity.class.getName()), collect(1));
		Activity warning = open(LogOffWarningActivity.class, "You are near the 12 hours work limit.\n\nPlease finish your work and log off.");
		// While the warning's flag is set, another 15 collections, enough for a second warning,
		// start nothing.
		assertEquals("not again while it shows", Arrays.asList(), collect(15));
		press(DialogInterface.BUTTON_POSITIVE);
		assertTrue(warning.isFinishing());
		assertFalse(LogOffWarningActivity.isShowing);
		// At 13 h the login is past 12 h, so 30 collections bring the notice instead of the
		// warning.
		AppLastLoginTime.getInstance().SaveLastLoginTime(hoursAgo(13));
		assertEquals(Arrays.asList(LogoffNearActivity.class.getName()), collect(30));
		Activity notice = open(LogoffNearActivity.class, "You crossed 12 hours work limit.\n\n Fill DOT log book.");
		press(DialogInterface.BUTTON_POSITIVE);
		assertTrue(notice.isFinishing());
		assertFalse(LogoffNearActivity.isShowing);
	}

	@Test
	public void past15HoursLogsOff() throws Exception {
		loggedInHoursAgo(16);
		// At 16 h, 15 collections start the log-off screen.
		assertEquals(Arrays.asList(LogoutActivity.class.getName()), collect(15));
		Activity logout = open(LogoutActivity.class, "You have Completed 15 hrs");
		press(DialogInterface.BUTTON_POSITIVE);
		// Advancing the main looper by 5 s lets delayed work after OK run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		waitFor(logout::isFinishing);
		assertTrue(server.log().stream().anyMatch(l -> l.startsWith("recv {DEV1|LO|") && l.endsWith("|D1001}")));
		// Logging off clears the stored userId.
		assertEquals("", PreferenceManager.getDefaultSharedPreferences(app()).getString("userId", ""));
		// collect(0) only drains the intents: the log-off already started LoginActivity.
		assertEquals(Arrays.asList(LoginActivity.class.getName()), collect(0));

		// The next driver's hours count from his own login, and past 15 h he is logged off too.
		logIn(Robolectric.buildActivity(LoginActivity.class).setup().get(), "D1002", "taxi2024");
		// The 14 collections start nothing beyond the Dashboard opened by the login, because the
		// new login time is now.
		assertEquals(Arrays.asList(Dashboard.class.getName()), collect(14));
		AppLastLoginTime.getInstance().SaveLastLoginTime(hoursAgo(15.5));
		// Counting the 14 runs above, this is the fifteenth collection since the second login, and
		// it logs off.
		assertEquals(Arrays.asList(LogoutActivity.class.getName()), collect(1));
	}

	private void loggedInHoursAgo(double hours) throws Exception {
		logIn(startApp(), "D1001", "secret1");
		AppLastLoginTime.getInstance().SaveLastLoginTime(hoursAgo(hours));
		// Draining the screens the login started means later lists hold only what the service
		// starts.
		collect(0);
	}

	private static Date hoursAgo(double hours) {
		// Hours are converted to milliseconds. For example, 11.75 × 3600 × 1000 = 42,300,000.
		return new Date(System.currentTimeMillis() - (long) (hours * 3600 * 1000));
	}

	/** Runs n GPS collections, each in a new minute, and returns the activities started since the last call. */
	private List<String> collect(int n) {
		for (int i = 0; i < n; i++) {
			// An epoch last-GPS time makes each call look like it falls in a new minute.
			AppLastGpsTime.getInstance().SaveLastGPSTime(new Date(0));
			service.get().GPSCollectionTask();
		}
		List<String> started = new ArrayList<>();
		// Takes started intents until none are left, so each call reports only the activities
		// started since the previous call.
		for (Intent i; (i = shadowOf(app()).getNextStartedActivity()) != null;)
			started.add(i.getComponent().getClassName());
		return started;
	}

	private static Activity open(Class<? extends Activity> screen, String message) {
		Activity activity = Robolectric.buildActivity(screen).setup().get();
		assertEquals(message, String.valueOf(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage()));
		return activity;
	}
}
