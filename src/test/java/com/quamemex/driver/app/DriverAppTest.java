package com.quamemex.driver.app;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import dispatch.DispatchServer;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

/**
 * Starts the app as the device would: the dispatch stand-in, LoginActivity (the launcher) and the
 * service that it starts, with the host's part only (permissions, an IMEI, the service's creation,
 * the main looper).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class DriverAppTest {

	protected DispatchServer server;
	protected ServiceController<UTSDriverAppService> service;

	protected static android.app.Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** Starts the stand-in, the login screen and the service, and waits for "Device registered.". */
	protected LoginActivity startApp() throws Exception {
		return startApp(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
				Manifest.permission.READ_PHONE_STATE);
	}

	/** The same, with only these permissions granted. */
	protected LoginActivity startApp(String... permissions) throws Exception {
		server = new DispatchServer().start();
		shadowOf(app()).grantPermissions(permissions);
		shadowOf(app().getSystemService(TelephonyManager.class)).setDeviceId("356938035643809");
		final LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		// the login screen stores the server's address from a lookup off the UI thread
		waitFor(() -> SharedPreference.getIpPort(app()) != null);
		service = Robolectric.buildService(UTSDriverAppService.class, shadowOf(app()).getNextStartedService()).create();
		waitFor(() -> "Device registered.".equals(text(login, R.id.txtMessage)));
		return login;
	}

	/** Logs in through the login screen and returns the intent of the screen that it opens. */
	protected Intent logIn(LoginActivity login, String userId, String password) {
		((TextView) login.findViewById(R.id.editUserName)).setText(userId);
		((TextView) login.findViewById(R.id.editPassword)).setText(password);
		login.findViewById(R.id.btnLogin).performClick();
		waitFor(() -> login.isFinishing() || "Invalid userid/password.".equals(text(login, R.id.txtMessage)));
		return shadowOf(login).getNextStartedActivity();
	}

	/**
	 * Starts the app and logs D1001 in, then waits until the acks of the zone and canned list
	 * requests that the login sends have reached the device, so that they can't pass for a later
	 * command's ack.
	 */
	protected Intent loggedIn() throws Exception {
		Intent next = logIn(startApp(), "D1001", "secret1");
		waitFor(() -> shadowOf(app()).getBroadcastIntents().stream().filter(i -> "android.intent.action.UTS_TCP_RCVD_ACK"
				.equals(i.getAction()) && i.getStringExtra("command").matches("HL|CM")).count() == 2);
		shadowOf(Looper.getMainLooper()).idle();
		return next;
	}

	/** Lets the main looper and the service's threads run until the condition holds (15 s at most). */
	protected static void waitFor(BooleanSupplier condition) {
		for (int i = 0; i < 150 && !condition.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				break;
			}
		}
		assertTrue("condition not reached", condition.getAsBoolean());
	}

	/** Waits until an activity of the class is started, skipping other starts. */
	protected static Intent started(Class<?> activity) {
		Intent[] found = new Intent[1];
		waitFor(() -> {
			for (Intent i; found[0] == null && (i = shadowOf(app()).getNextStartedActivity()) != null;)
				if (activity.getName().equals(i.getComponent().getClassName()))
					found[0] = i;
			return found[0] != null;
		});
		return found[0];
	}

	protected static String text(android.app.Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** The message of the newest dialog. */
	protected static String message() {
		return String.valueOf(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage());
	}

	/** Presses a button (DialogInterface.BUTTON_POSITIVE or BUTTON_NEGATIVE) of the newest dialog. */
	protected static void press(int which) {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@After
	public void stopApp() {
		if (service != null)
			service.destroy();
		if (server != null)
			server.stop();
	}
}
