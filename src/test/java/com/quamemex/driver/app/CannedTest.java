/*
 * Tests CannedActivity. After a login, two canned texts are stored through CannedDAO, and the
 * screen lists them in alphabetical order. Tapping a row asks for confirmation, and confirming
 * sends a CT frame whose ack shows "Message sent.". The custom row opens SendMessageActivty
 * instead.
 */
package com.quamemex.driver.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import com.quamemex.driver.app.db.entity.Canned;
import com.quamemex.driver.app.db.entity.CannedDAO;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class CannedTest extends DriverAppTest {

	/** Logs in and lets the acks of the login's zone and canned list requests reach the screens first. */
	@Test
	public void sendsTheTappedCannedTextAndShowsTheAck() throws Exception {
		loggedIn();
		// As the service stores the canned list that the login asks for.
		CannedDAO.getInstance().Save(new Canned("Running late"));
		// Saved after "Running late" yet expected at position 0, so the list is sorted by text,
		// not by save order.
		CannedDAO.getInstance().Save(new Canned("At the airport"));
		CannedActivity canned = Robolectric.buildActivity(CannedActivity.class).setup().get();

		ListView list = canned.findViewById(R.id.cannedMessagesListView);
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("At the airport", list.getAdapter().getItem(0));
		assertEquals("Running late", list.getAdapter().getItem(1));

		// A null view is enough because the screen takes the text by position; position 1 is
		// "Running late".
		list.performItemClick(null, 1, 1);
		assertEquals("Are you sure that you want to send out the message below?\n\nRunning late",
				shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage());
		press(DialogInterface.BUTTON_POSITIVE);
		waitFor(() -> "Message sent.".equals(ShadowToast.getTextOfLatestToast()));
		// The 14 digits match whatever time the app wrote when it sent the frame, so the regex
		// does not pin the value.
		assertTrue(server.log().stream().anyMatch(l -> l.matches("recv \\{DEV1\\|CT\\|0\\.0,0\\.0\\|D1001\\|\\d{14}\\|Running late}")));
		// The server's CT ack with result 1, whose arrival ends the wait for the toast above.
		assertTrue(server.log().contains("sent <DEV1|CT|1>"));
		// The confirmation dialog is closed once the message is sent.
		assertTrue(!ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void customRowOpensSendMessage() {
		// Only the folders are set up, without a login, before this screen is opened.
		Application.setFolders();
		CannedActivity canned = Robolectric.buildActivity(CannedActivity.class).setup().get();
		canned.findViewById(R.id.custom_message).performClick();
		assertEquals(SendMessageActivty.class.getName(), shadowOf(canned).getNextStartedActivity().getComponent().getClassName());
	}
}
