/*
 * Checks the log off paths of the Dashboard and the 15-hour screen. These are a confirmed log off
 * with an acked LO frame, a local log off when disconnected, a forced one after a send failure,
 * and screens recreated while the ack is pending. Each path must end in the state assertLoggedOff
 * checks. Acks and failures arrive as broadcasts that take effect only after the main looper is
 * idled.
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
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.quamemex.driver.app.files.AppLastLoginTime;

import java.time.Duration;
import java.util.Date;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

public class LogOffTest extends DriverAppTest {

	private static SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(app());
	}


	/** The driver is logged off: prefs cleared but the connection flag, and the login screen opened on a new task. */
	private static void assertLoggedOff(Activity screen, boolean connected) {
		assertFalse(prefs().contains("userId"));
		// Using the opposite of the expected value as the default makes this fail if the flag was
		// removed, not only if it changed.
		assertEquals(connected, prefs().getBoolean("isServiceConnected", !connected));
		assertTrue(screen.isFinishing());
		Intent next = shadowOf(screen).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
		// The flags must be exactly these two, so the login screen starts a fresh task without the
		// logged-off screens behind it.
		assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, next.getFlags());
	}

	/**
	 * Looks for the LO frame in any broadcast's message extra; the position is 0.0,0.0 because no
	 * fix was set. A missing extra becomes "null", which does not match.
	 */
	private static boolean logOffSent() {
		return shadowOf(app()).getBroadcastIntents().stream()
				.anyMatch(i -> String.valueOf(i.getStringExtra("message")).matches("\\{.*\\|LO\\|0\\.0,0\\.0\\|D1001}"));
	}

	private static ActivityController<Dashboard> dashboard(boolean connected) {
		// The prefs are set directly instead of logging in, so no server answers and the test
		// controls the acks itself.
		prefs().edit().putString("userId", "D1001").putBoolean("isServiceConnected", connected).commit();
		ActivityController<Dashboard> dashboard = Robolectric.buildActivity(Dashboard.class).setup();
		dashboard.get().findViewById(R.id.card_log).performClick();
		assertEquals("Do you really want to log off?", message());
		press(DialogInterface.BUTTON_POSITIVE);
		// Returns the controller so that callers can recreate or destroy the screen.
		return dashboard;
	}

	/** Logs in and lets the acks of the login's zone and canned list requests reach the screens first. */
	@Test
	public void dashboardLogsOffAtTheServer() throws Exception {
		Dashboard dashboard = Robolectric.buildActivity(Dashboard.class, loggedIn()).setup().get();
		dashboard.findViewById(R.id.card_log).performClick();
		press(DialogInterface.BUTTON_POSITIVE);
		waitFor(dashboard::isFinishing);
		assertTrue(server.log().contains("recv {DEV1|LO|0.0,0.0|D1001}"));
		assertTrue(server.log().contains("sent <DEV1|LO|1>"));
		assertLoggedOff(dashboard, true);
	}

	@Test
	public void logsOffLocallyWhenNotConnectedOrWhenTheSendFails() {
		// Without loggedIn(), the folders and a last login time are set up directly before the
		// screens run.
		Application.setFolders();
		AppLastLoginTime.getInstance().SaveLastLoginTime(new Date());

		ActivityController<Dashboard> offline = dashboard(false);
		assertEquals("Device is not connected. Do you still want to log off?", message());
		press(DialogInterface.BUTTON_POSITIVE);
		assertLoggedOff(offline.get(), false);
		// The first screen is destroyed before the second one is built.
		offline.pause().stop().destroy();

		// Connected, but the service gives up on the LO frame after its retries.
		ActivityController<Dashboard> failing = dashboard(true);
		// The LO frame was handed on, yet the driver stays logged in until an ack or a failure
		// arrives.
		assertTrue(logOffSent());
		assertTrue(prefs().contains("userId"));
		app().sendBroadcast(new Intent("android.intent.action.UTS_TCP_SEND_RECVD_FAILED").putExtra("command", "LO"));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Failed to log off. Do you want to force log off?", message());
		press(DialogInterface.BUTTON_POSITIVE);
		assertLoggedOff(failing.get(), true);
	}

	@Test
	public void screensRecreatedAfterTheLogOffWasSentStillLogOff() {
		Application.setFolders();
		AppLastLoginTime.getInstance().SaveLastLoginTime(new Date());
		// The screen is recreated after the LO frame was sent, so only the new instance gets the
		// ack, and it must still log off.
		Dashboard dashboard = dashboard(true).recreate().get(); // e.g. the device is turned
		app().sendBroadcast(new Intent("android.intent.action.UTS_TCP_RCVD_ACK").putExtra("command", "LO").putExtra("status", "1"));
		shadowOf(Looper.getMainLooper()).idle();
		assertLoggedOff(dashboard, true);

		prefs().edit().putString("userId", "D1001").commit();
		ActivityController<LogoutActivity> over15 = Robolectric.buildActivity(LogoutActivity.class).setup();
		press(DialogInterface.BUTTON_POSITIVE);
		// The 15-hour screen sends LO only five seconds after OK, so that time is run before the
		// screen is recreated.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		LogoutActivity screen = over15.recreate().get();
		app().sendBroadcast(new Intent("android.intent.action.UTS_TCP_RCVD_ACK").putExtra("command", "LO").putExtra("status", "1"));
		shadowOf(Looper.getMainLooper()).idle();
		assertLoggedOff(screen, true);
	}

	@Test
	public void over15HoursScreenLogsOffFiveSecondsAfterOk() throws Exception {
		loggedIn();
		LogoutActivity screen = Robolectric.buildActivity(LogoutActivity.class).setup().get();
		assertEquals("You have Completed 15 hrs", message());
		press(DialogInterface.BUTTON_POSITIVE);
		// After four seconds nothing has been sent; the fifth second triggers the log off.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
		assertFalse(logOffSent());

		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		waitFor(screen::isFinishing);
		assertTrue(server.log().contains("recv {DEV1|LO|0.0,0.0|D1001}"));
		assertLoggedOff(screen, true);
	}
}
