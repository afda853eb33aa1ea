package com.quamemex.driver.app;

import org.junit.Test;

/**
 * The app's start under Robolectric (`mvn -q test -Dtest=Start`): the dispatch stand-in, the
 * launcher activity and the service that it starts. Kept out of the ordinary test run.
 */
public class Start extends DriverAppTest {

	@Test
	public void start() throws Exception {
		LoginActivity login = startApp();
		System.out.println("Login screen: " + text(login, R.id.txtMessage));
		for (String line : server.log())
			System.out.println("Dispatch stand-in: " + line);
	}
}
