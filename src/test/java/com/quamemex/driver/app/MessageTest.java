/*
 * Tests MessageActivity: with 25 stored messages it lists only the 20 newest, newest first, and
 * trims the table to those 20; with an empty table it shows an alert whose OK starts Dashboard.
 * Each test sets up the folders and truncates the message table first, so rows from earlier tests
 * cannot change the counts.
 */
package com.quamemex.driver.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.ListView;

import com.quamemex.driver.app.db.entity.Message;
import com.quamemex.driver.app.db.entity.MessageDAO;

import java.util.Date;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class MessageTest extends DriverAppTest {

	@Test
	public void showsTheNewest20MessagesNewestFirst() {
		Application.setFolders();
		MessageDAO.getInstance().TruncateTable();
		// t0 is one hour before now. The messages fall at t0 plus 0 to 24 minutes, so all of them
		// lie in the past and their minute order equals their date order.
		long t0 = new Date().getTime() - 3_600_000;
		// Saved in a shuffled order: minute 7*i mod 25 gives every minute 0..24 once.
		for (int i = 0; i < 25; i++) {
			// For example, i=1 gives minute 7 and i=4 gives 28 mod 25 = 3.
			int minute = 7 * i % 25;
			MessageDAO.getInstance().Save(new Message("Dispatch", "msg " + minute, new Date(t0 + minute * 60_000L)));
		}
		MessageActivity activity = Robolectric.buildActivity(MessageActivity.class).setup().get();

		ListView list = activity.findViewById(R.id.messagesListView);
		// Only 20 of the 25 saved rows reach the adapter.
		assertEquals(20, list.getAdapter().getCount());
		// Position 0 holds minute 24, the latest date, and position 19 holds minute 5. Minutes 0
		// to 4 are left out.
		for (int i = 0; i < 20; i++)
			assertEquals("msg " + (24 - i), ((Message) list.getAdapter().getItem(i)).getMessage());
		// The five oldest are deleted from the table, not only hidden.
		assertEquals(20, MessageDAO.getInstance().list().size());
		// When messages exist, the screen shows no dialog.
		assertEquals(null, ShadowDialog.getLatestDialog());
	}

	@Test
	public void noMessagesSaysSoAndOkOpensDashboard() {
		Application.setFolders();
		// An empty table is what brings up the "no messages" alert.
		MessageDAO.getInstance().TruncateTable();
		MessageActivity activity = Robolectric.buildActivity(MessageActivity.class).setup().get();

		assertEquals("There are no messages.", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage());
		press(DialogInterface.BUTTON_POSITIVE);
		assertEquals(Dashboard.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}
}
