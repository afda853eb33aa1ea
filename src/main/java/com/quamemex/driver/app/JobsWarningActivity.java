package com.quamemex.driver.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import org.apache.log4j.Logger;

/**
 * Tells the driver that a job was unassigned or that a no-show request was processed, then opens
 * the jobs screen.
 */
public class JobsWarningActivity extends Activity {
	public static Logger log = null;

	private static Logger getLog() {
		if (log == null)
			log = Logger.getLogger(JobsWarningActivity.class);
		return log;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			final Intent intent = getIntent();
			String message;
			if (intent.getBooleanExtra("jobUnassigned", false)) {
				message = getString(R.string.message_jobunassigned);
			} else {
				// nsRequestStatus 1: the dispatcher confirmed the no show, 2: refused it.
				message = "No show request for ride " + intent.getStringExtra("rideId") + " has been "
						+ (intent.getIntExtra("nsRequestStatus", 0) == 1 ? "confirmed" : "refused");
				// One of the service's no-show broadcasts carries no dispatcher or comments.
				if (intent.getStringExtra("dispatcher") != null)
					message += " by " + intent.getStringExtra("dispatcher");
				message += ".";
				if (intent.getStringExtra("dispatcherComments") != null)
					message += "\n\nComments: " + intent.getStringExtra("dispatcherComments");
			}
			Application.ShowOkDialog(this, message, new Runnable() {

				@Override
				public void run() {
					Intent in = new Intent(JobsWarningActivity.this, JobActivity.class);
					in.putExtra("jobId", intent.getIntExtra("jobId", 0));
					startActivity(in);
					JobsWarningActivity.this.finish();
				}
			});
		} catch (Exception e) {
			getLog().error(e.getMessage(), e);
		}
	}
}
