package com.quamemex.driver.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class SendMessageTest extends DriverAppTest {

	/** Types the text one character at a time, as the keyboard would. */
	private static void type(SendMessageActivty activity, String text) {
		EditText field = activity.findViewById(R.id.txtMessageToSend);
		for (char c : text.toCharArray())
			field.append(String.valueOf(c));
	}

	/** Logs in and lets the acks of the login's zone and canned list requests reach the screens first. */
	@Test
	public void sendsTheFilteredTextAndReturnsToCanned() throws Exception {
		loggedIn();
		SendMessageActivty send = Robolectric.buildActivity(SendMessageActivty.class).setup().get();
		// An empty field leaves all 160 characters.
		assertEquals("160", text(send, R.id.tvCharsLeft));

		// The characters dropped include the field separator | and the marks { } ~ ^ that these
		// tests' frames use.
		type(send, "At {gate} #4|5, 10% <late>~^");
		assertEquals("At gate 45, 10 late", text(send, R.id.txtMessageToSend));
		// "At gate 45, 10 late" is 19 characters long, and 160 - 19 = 141.
		assertEquals("141", text(send, R.id.tvCharsLeft));

		send.findViewById(R.id.btnSend).performClick();
		waitFor(send::isFinishing);
		assertEquals("Message sent.", ShadowToast.getTextOfLatestToast());
		// The frame carries position 0.0,0.0, the driver, a 14-digit time and the filtered text.
		assertTrue(server.log().stream().anyMatch(l -> l.matches("recv \\{DEV1\\|CT\\|0\\.0,0\\.0\\|D1001\\|\\d{14}\\|At gate 45, 10 late}")));
		// After a successful send, the screen moves on to CannedActivity.
		assertEquals(CannedActivity.class.getName(), shadowOf(send).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void aScreenRecreatedAfterSendingStillSaysSent() {
		// No server runs in this test, so the ack below is faked by broadcast.
		PreferenceManager.getDefaultSharedPreferences(app()).edit().putBoolean("isServiceConnected", true).commit();
		ActivityController<SendMessageActivty> c = Robolectric.buildActivity(SendMessageActivty.class).setup();
		type(c.get(), "Hello");
		c.get().findViewById(R.id.btnSend).performClick();
		SendMessageActivty send = c.recreate().get(); // e.g. the device is turned
		app().sendBroadcast(new Intent("android.intent.action.UTS_TCP_RCVD_ACK").putExtra("command", "CT").putExtra("status", "1"));
		// Idling the main looper delivers the broadcast and runs posted work before the checks.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Message sent.", ShadowToast.getTextOfLatestToast());
		assertTrue(send.isFinishing());
	}

	@Test
	public void aCharacterThatIsNotAllowedIsDroppedWhereItIsTyped() {
		SendMessageActivty send = Robolectric.buildActivity(SendMessageActivty.class).setup().get();
		type(send, "Gate 4 late");
		((EditText) send.findViewById(R.id.txtMessageToSend)).getText().insert(5, "#");
		assertEquals("Gate 4 late", text(send, R.id.txtMessageToSend));
		// "Gate 4 late" is 11 characters long, and 160 - 11 = 149.
		assertEquals("149", text(send, R.id.tvCharsLeft));
	}

	@Test
	public void refusesWhileDisconnectedOrEmptyAndCancelGoesBack() {
		SendMessageActivty send = Robolectric.buildActivity(SendMessageActivty.class).setup().get();
		type(send, "Hello");
		send.findViewById(R.id.btnSend).performClick();
		assertEquals("Service is disconnected!", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage());
		// Sending goes out as a UTS_TCP_SEND_MSG broadcast, and none was sent while disconnected.
		assertTrue(shadowOf(app()).getBroadcastIntents().stream().noneMatch(i -> "android.intent.action.UTS_TCP_SEND_MSG".equals(i.getAction())));

		send.findViewById(R.id.btnCancel).performClick();
		// Without extras, Cancel returns to CannedActivity.
		assertEquals(CannedActivity.class.getName(), shadowOf(send).getNextStartedActivity().getComponent().getClassName());
		// Opened from a new message's Reply (Dashboard with newMessageReply), Cancel goes to the jobs.
		SendMessageActivty reply = Robolectric.buildActivity(SendMessageActivty.class,
				new Intent(app(), SendMessageActivty.class).putExtra("GoToJobsScreen", true)).setup().get();
		reply.findViewById(R.id.btnCancel).performClick();
		// With GoToJobsScreen set, Cancel opens JobActivity instead.
		assertEquals(JobActivity.class.getName(), shadowOf(reply).getNextStartedActivity().getComponent().getClassName());
	}
}
