/*
 * Tests the dispatcher-message path. A UTS_TCP_NEW_DISPATCHER_MESSAGE_RECEIVED broadcast is stored
 * as a Message and opens NewMessageReceivedActivity. Its dialog either closes on OK or, on Reply,
 * leads to Dashboard and from there to SendMessageActivty. receive() checks the stored row against
 * the broadcast extras before either button is tested.
 */
package com.quamemex.driver.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.quamemex.driver.app.common.DateFunctions;
import com.quamemex.driver.app.db.entity.Message;
import com.quamemex.driver.app.db.entity.MessageDAO;
import com.quamemex.driver.app.files.AppLastLoginTime;

import java.util.Date;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/**
 * A dispatcher message, broadcast as the service would (its push branch is hidden), is
 * stored by NewJobReceiver and shown by NewMessageReceivedActivity: OK, or Reply.
 */
public class NewMessageTest extends DriverAppTest {

	/** Broadcasts the message and opens the screen that NewJobReceiver starts for it. */
	private NewMessageReceivedActivity receive(String text) {
		Application.setFolders();
		app().sendBroadcast(new Intent("android.intent.action.UTS_TCP_NEW_DISPATCHER_MESSAGE_RECEIVED")
				.putExtra("messageDateTime", "20250101090500").putExtra("messageText", text));
		// The started intent refers to the stored message only by its row id, msg_rowid, which is
		// used to read the row back.
		Intent shown = started(NewMessageReceivedActivity.class);
		Message stored = MessageDAO.getInstance().get(shown.getLongExtra("msg_rowid", 0));
		assertEquals(text, stored.getMessage());
		assertEquals("dispatcher", stored.getFrom());
		// 20250101090500 is 09:05, which the dialog shows as 09:05 AM.
		assertEquals(DateFunctions.getDateTimeFromNonFormattedString("20250101090500"), stored.getDate());
		NewMessageReceivedActivity activity = Robolectric.buildActivity(NewMessageReceivedActivity.class, shown).setup().get();
		assertEquals(text + "\n\nTime: 09:05 AM",
				String.valueOf(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage()));
		return activity;
	}

	@Test
	public void okClosesTheMessage() {
		NewMessageReceivedActivity activity = receive("Go to zone 5");
		press(DialogInterface.BUTTON_POSITIVE);
		assertTrue(activity.isFinishing());
		// OK closes the screen but keeps the stored row.
		assertEquals(1, MessageDAO.getInstance().list().size());
	}

	@Test
	public void replyOpensTheDashboardThatOpensSendMessage() {
		NewMessageReceivedActivity activity = receive("Call the office");
		press(DialogInterface.BUTTON_NEGATIVE);
		assertTrue(activity.isFinishing());
		Intent dashboard = started(Dashboard.class);
		// Reply marks the Dashboard intent with newMessageReply=true.
		assertTrue(dashboard.getBooleanExtra("newMessageReply", false));
		// A fresh login time is saved before the Dashboard is built from the Reply intent. That
		// Dashboard is then expected to start SendMessageActivty.
		AppLastLoginTime.getInstance().SaveLastLoginTime(new Date());
		Robolectric.buildActivity(Dashboard.class, dashboard).setup();
		started(SendMessageActivty.class);
	}
}
