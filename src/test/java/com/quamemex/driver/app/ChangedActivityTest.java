/*
 * Tests ChangedActivity, the change-password screen. Reached through the Dashboard card after a
 * real login, a matching pair goes to the server as a CP frame, and the screen finishes after the
 * ack. A blank or different confirmation shows a toast, sends no broadcast and keeps the screen
 * open.
 */
package com.quamemex.driver.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.quamemex.ChangedActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class ChangedActivityTest extends DriverAppTest {

	/**
	 * Fills both fields and taps the button; each check below follows one such call.
	 */
	private static void enter(ChangedActivity screen, String password, String confirmation) {
		((TextView) screen.findViewById(R.id.txtNewPassword)).setText(password);
		((TextView) screen.findViewById(R.id.txtConfirmPassword)).setText(confirmation);
		screen.findViewById(R.id.btnChangePassword).performClick();
	}

	/** Logs in and lets the acks of the login's zone and canned list requests reach the screens first. */
	@Test
	public void changesThePasswordFromTheDashboard() throws Exception {
		// The intent that the login returns starts the Dashboard, so the screen runs as it would
		// after a real login.
		Dashboard dashboard = Robolectric.buildActivity(Dashboard.class, loggedIn()).setup().get();
		dashboard.findViewById(R.id.card_change_password).performClick();
		ChangedActivity screen = Robolectric.buildActivity(ChangedActivity.class,
				shadowOf(dashboard).getNextStartedActivity()).setup().get();

		enter(screen, "newSecret", "newSecret");
		// waitFor also idles the looper, which lets the CP ack arrive and the screen finish.
		waitFor(screen::isFinishing);
		assertEquals("Password changed.", ShadowToast.getTextOfLatestToast());
		// The CP frame carries the logged-in driver D1001 and the new password.
		assertTrue(server.log().contains("recv {DEV1|CP|D1001|newSecret}"));
		assertTrue(server.log().contains("sent <DEV1|CP|1>"));
	}

	@Test
	public void refusesEmptyOrUnequalPasswords() {
		ChangedActivity screen = Robolectric.buildActivity(ChangedActivity.class).setup().get();
		// A confirmation of a single space counts as missing.
		enter(screen, "newSecret", " ");
		assertEquals("Please enter the new password and its confirmation.", ShadowToast.getTextOfLatestToast());
		// Only the case of the last letter differs, yet it counts as a mismatch.
		enter(screen, "newSecret", "newSecreT");
		assertEquals("Passwords do not match.", ShadowToast.getTextOfLatestToast());
		// Neither rejected case broadcast anything to the service.
		assertTrue(shadowOf(app()).getBroadcastIntents().isEmpty());
		assertFalse(screen.isFinishing());
	}
}
