/*
 * Exercises LoginActivity against the server: the device check when the app starts, empty-field
 * errors, rejected and failed logins, and a successful one. A successful login opens the
 * Dashboard, stores the trimmed user id and remembers the credentials. Results are read from the
 * server's log of received and sent frames, from the default preferences and from the next started
 * activity.
 */
package com.quamemex.driver.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.CheckBox;
import android.widget.TextView;

import com.quamemex.driver.app.common.Actions;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowDialog;

public class LoginTest extends DriverAppTest {

	@Test
	public void startValidatesTheDeviceAtTheDispatchServer() throws Exception {
		LoginActivity login = startApp();
		// The device check frame is logged as soon as the app starts, before any login.
		assertTrue(server.log().contains("recv #356938035643809"));
		assertEquals("v1.0", text(login, R.id.version_text));
	}

	@Test
	public void serviceCreatedBeforeTheLocationPermissionConnects() throws Exception {
		// Only the phone state permission is granted, so the service starts before location is
		// allowed and must still connect.
		startApp(Manifest.permission.READ_PHONE_STATE);
		assertTrue(server.log().contains("recv #356938035643809"));
	}

	@Test
	public void loginOpensDashboardAndRemembersTheDriver() throws Exception {
		LoginActivity login = startApp();
		((CheckBox) login.findViewById(R.id.chkRememberMe)).setChecked(true);
		Intent next = logIn(login, "D1001", "secret1");

		assertEquals(Dashboard.class.getName(), next.getComponent().getClassName());
		// A successful login also sends the HL and CM frames.
		assertTrue(server.log().contains("recv {DEV1|HL}"));
		assertTrue(server.log().contains("recv {DEV1|CM}"));
		assertEquals("D1001", PreferenceManager.getDefaultSharedPreferences(app()).getString("userId", ""));
		// The registration carrying the device id can arrive after the Dashboard intent, so the
		// test waits for it.
		waitFor(() -> server.registrations().size() == 1);
		assertTrue(server.registrations().get(0).contains("\"APPDeviceId\":\"DEV1\""));

		Dashboard dashboard = Robolectric.buildActivity(Dashboard.class, next).setup().get();
		assertTrue(text(dashboard, R.id.login_time).startsWith("Login Time :"));

		// After a log off the next start fills the remembered user id and password.
		PreferenceManager.getDefaultSharedPreferences(app()).edit().clear().commit();
		// The default preferences were cleared, yet both fields are filled, so the remembered
		// credentials are kept outside them.
		LoginActivity again = Robolectric.buildActivity(LoginActivity.class).setup().get();
		assertEquals("D1001", text(again, R.id.editUserName));
		assertEquals("secret1", text(again, R.id.editPassword));
	}

	@Test
	public void loginErrors() throws Exception {
		LoginActivity login = startApp();
		login.findViewById(R.id.btnLogin).performClick();
		assertEquals("Please enter user id.", ((TextView) login.findViewById(R.id.editUserName)).getError().toString());

		((TextView) login.findViewById(R.id.editUserName)).setText("D1001");
		login.findViewById(R.id.btnLogin).performClick();
		assertEquals("Please enter password.", ((TextView) login.findViewById(R.id.editPassword)).getError().toString());

		// A rejected login starts no activity; the server's LG answer with status 2 brings up the
		// invalid credentials message.
		assertEquals(null, logIn(login, "D1001", "wrong"));
		assertEquals("Invalid userid/password.", text(login, R.id.txtMessage));
		assertTrue(server.log().contains("sent <DEV1|LG|2|||>"));

		// A send failure for the LG command, broadcast as the service would send it, replaces the
		// message.
		app().sendBroadcast(new Intent(Actions.ACTION_TCP_SEND_RECVD_FAILED).putExtra("command", "LG"));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Login failed.", text(login, R.id.txtMessage));
	}

	@Test
	public void storedUserIdIsTheTrimmedOneThatLoggedIn() throws Exception {
		// The trailing space is removed both before the frame is built and before the id is
		// stored.
		logIn(startApp(), "D1002 ", "taxi2024");
		assertTrue(server.log().stream().anyMatch(l -> l.startsWith("recv {DEV1|LG|") && l.endsWith("|D1002|taxi2024}")));
		assertEquals("D1002", PreferenceManager.getDefaultSharedPreferences(app()).getString("userId", ""));
	}

	@Test
	public void loginOnADeviceWithoutBluetoothOpensDashboard() throws Exception {
		ShadowBluetoothAdapter.setIsBluetoothSupported(false);
		Intent next = logIn(startApp(), "D1001", "secret1");
		assertEquals(Dashboard.class.getName(), next.getComponent().getClassName());
	}

	@Test
	public void loginWithoutServiceSaysDisconnected() {
		// Built without startApp, so no service connection exists when Login is pressed.
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((TextView) login.findViewById(R.id.editUserName)).setText("D1001");
		((TextView) login.findViewById(R.id.editPassword)).setText("secret1");
		login.findViewById(R.id.btnLogin).performClick();
		assertEquals("Service is disconnected!", shadowOf((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getMessage());
	}
}
