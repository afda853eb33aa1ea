package com.quamemex.driver.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/**
 * The service's job-unassigned and no-show-processed broadcasts reach NewJobReceiver, which
 * opens JobsWarningActivity; its OK opens the jobs screen for that job.
 */
public class JobsWarningTest extends DriverAppTest {

	@Test
	public void jobUnassignedWarnsThenOpensTheJobs() {
		JobsWarningActivity warning = warn(new Intent("android.intent.action.UTS_TCP_JOB_UNASSIGNED").putExtra("jobid", "12"),
				app().getString(R.string.message_jobunassigned));
		press(DialogInterface.BUTTON_POSITIVE);
		assertTrue(warning.isFinishing());
		assertEquals(12, started(JobActivity.class).getIntExtra("jobId", 0));
	}

	@Test
	public void noShowRequestConfirmedOrRefused() {
		warn(noShow(1).putExtra("dispatcher", "Mary").putExtra("dispatchercomments", "nobody there"),
				"No show request for ride R7 has been confirmed by Mary.\n\nComments: nobody there");
		press(DialogInterface.BUTTON_POSITIVE);
		assertEquals(30, started(JobActivity.class).getIntExtra("jobId", 0));
		// the variant without dispatcher and comments
		warn(noShow(2), "No show request for ride R7 has been refused.");
	}

	private static Intent noShow(int status) {
		return new Intent("android.intent.action.UTS_TCP_NS_REQUEST_PROCESSED").putExtra("statusid", status)
				.putExtra("jobid", 30).putExtra("rideid", "R7");
	}

	/** Broadcasts as the service would, opens the warning NewJobReceiver starts and checks its text. */
	private static JobsWarningActivity warn(Intent broadcast, String text) {
		app().sendBroadcast(broadcast);
		JobsWarningActivity warning = Robolectric.buildActivity(JobsWarningActivity.class, started(JobsWarningActivity.class))
				.setup().get();
		assertEquals(text, String.valueOf(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage()));
		return warning;
	}
}
