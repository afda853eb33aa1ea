/*
 * Checks that Back on the login screen only asks for confirmation at first, and that confirming
 * stops UTSDriverAppService, sets the isAppClosed preference and finishes the screen.
 */
package com.quamemex.driver.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.preference.PreferenceManager;
import android.view.KeyEvent;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class ExitTest extends DriverAppTest {

	@Test
	public void backOnTheLoginScreenStopsTheServiceAfterConfirming() throws Exception {
		LoginActivity login = startApp();
		login.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals("Are you sure to Exit Application?", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage());
		// While the dialog is open, no service has been stopped.
		assertEquals(null, shadowOf(app()).getNextStoppedService());

		press(DialogInterface.BUTTON_POSITIVE);
		assertEquals(UTSDriverAppService.class.getName(), shadowOf(app()).getNextStoppedService().getComponent().getClassName());
		assertTrue(PreferenceManager.getDefaultSharedPreferences(app()).getBoolean("isAppClosed", false));
		assertTrue(login.isFinishing());
	}
}
