package com.quamemex.driver.app;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import dispatch.DispatchServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The app's start under Robolectric (`mvn -q test -Dtest=Start`): the dispatch stand-in, the
 * launcher activity and the service that it starts, with the host's part only (permissions, the
 * service's creation, the main looper). Kept out of the ordinary test run.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void start() throws Exception {
		try (DispatchServer server = new DispatchServer().start()) {
			shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
					Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.READ_PHONE_STATE);
			shadowOf(RuntimeEnvironment.getApplication().getSystemService(TelephonyManager.class)).setDeviceId("356938035643809");
			LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
			Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
			Robolectric.buildService(UTSDriverAppService.class, service).create().startCommand(0, 1);
			TextView status = login.findViewById(R.id.txtMessage);
			for (int i = 0; i < 150 && !"Device registered.".equals(status.getText().toString()); i++) {
				shadowOf(Looper.getMainLooper()).idle();
				Thread.sleep(100);
			}
			System.out.println("Login screen: " + status.getText());
			for (String line : server.log())
				System.out.println("Dispatch stand-in: " + line);
		}
	}
}
