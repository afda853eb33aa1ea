/*
 * Turns broadcasts from the TCP link into screens for a new job, a dispatcher message, a processed
 * NS request or an unassigned job. The NS-request and unassigned screens start at once. Job and
 * message screens are queued instead: a per-broadcast Timer runs a DisplayMessageTimer every ten
 * seconds. Each run checks the top activity of every running task and starts its screen only once
 * nothing that should block it is showing, then stops its own timer.
 */
package com.quamemex.driver.app.receivers;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.quamemex.driver.app.JobsWarningActivity;
import com.quamemex.driver.app.NewJobReceivedActivity;
import com.quamemex.driver.app.NewMessageReceivedActivity;
import com.quamemex.driver.app.common.DateFunctions;
import com.quamemex.driver.app.db.entity.Message;
import com.quamemex.driver.app.db.entity.MessageDAO;
import com.quamemex.driver.app.db.entity.RideDAO;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.log4j.Logger;

public class NewJobReceiver extends BroadcastReceiver {
	/**
	 * Created on first use by getLog and shared by the receiver and its timer tasks.
	 */
	public static Logger log = null;

	private static Logger getLog() {
		if (log == null) {
			log = Logger.getLogger(NewJobReceiver.class);
		}
		return log;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		try {
			String action = intent.getAction();
			if (action.equals("android.intent.action.UTS_TCP_NEW_JOB_RECEIVED")) {

				RideDAO.getInstance().deletePendingJobs();
				Intent newJob = new Intent(context.getApplicationContext(), NewJobReceivedActivity.class);
				// NEW_TASK is needed because the start comes from a receiver context, not an
				// activity.
				newJob.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

				newJob.putExtra("jobid", intent.getStringExtra("jobid"));
				newJob.putExtra("pickuplocation", intent.getStringExtra("pickuplocation"));
				newJob.putExtra("pickuptime", intent.getStringExtra("pickuptime"));

				Timer timer = new Timer();
				// First check after 100 ms, then every 10 s. noMessage is true, so only another
				// open job screen delays it, and a new job can appear over a message screen.
				timer.scheduleAtFixedRate(new DisplayMessageTimer(context, newJob, true, timer), 100, 10000);
			} else if (action.equals("android.intent.action.UTS_TCP_NEW_DISPATCHER_MESSAGE_RECEIVED")) {

				Message message = new Message("dispatcher", intent.getStringExtra("messageText"),
						DateFunctions.getDateTimeFromNonFormattedString(intent.getStringExtra("messageDateTime")));
				// The message is stored before the screen is queued; the activity gets only its
				// row id, not the text.
				MessageDAO.getInstance().Save(message);

				Intent newMessage = new Intent(context.getApplicationContext(), NewMessageReceivedActivity.class);
				newMessage.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				newMessage.putExtra("msg_rowid", message.getRowId());

				Timer timer = new Timer();
				// noMessage is false, so this waits while either a job or a message screen is on
				// top, queueing messages behind both.
				timer.scheduleAtFixedRate(new DisplayMessageTimer(context, newMessage, false, timer), 100, 10000);
			} else if (action.equals("android.intent.action.UTS_TCP_NS_REQUEST_PROCESSED")) {

				Intent i = new Intent(context.getApplicationContext(), JobsWarningActivity.class);
				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				// Here jobid is read as an int extra, and it is 0 when absent.
				i.putExtra("jobId", intent.getIntExtra("jobid", 0));
				i.putExtra("rideId", intent.getStringExtra("rideid"));
				i.putExtra("nsRequestStatus", intent.getIntExtra("statusid", 0));
				i.putExtra("dispatcherComments", intent.getStringExtra("dispatchercomments"));
				i.putExtra("dispatcher", intent.getStringExtra("dispatcher"));

				context.startActivity(i);
			} else if (action.equals("android.intent.action.UTS_TCP_JOB_UNASSIGNED")) {
				Intent unassigned;
				unassigned = new Intent(context.getApplicationContext(), JobsWarningActivity.class);
				// CLEAR_TOP brings an existing JobsWarningActivity in the task forward and closes
				// the activities above it.
				unassigned.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

				// A missing jobid becomes 0; a non-numeric one throws NumberFormatException, which
				// the catch below logs.
				unassigned.putExtra("jobId", Integer.valueOf(intent.getStringExtra("jobid") != null ? intent.getStringExtra("jobid") : "0"));
				unassigned.putExtra("jobUnassigned", true);

				context.startActivity(unassigned);
			}
		} catch (Exception ex) {
			// Any failure, including a null action, is logged and the broadcast is dropped.
			getLog().error(ex.getMessage(), ex);
		}
	}

	/**
	 * Returns true if any task's top activity is a job screen, or a message screen when noMessage
	 * is false. Any lookup error yields false, so the queued screen then launches.
	 */
	private boolean getIsRunningActivity(Context context, boolean noMessage) {
		try {
			ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
			List<ActivityManager.RunningTaskInfo> taskInfo = activityManager.getRunningTasks(Integer.MAX_VALUE);

			for (int i = 0; i < taskInfo.size(); i++) {
				String tasktoplevelActivity = taskInfo.get(i).topActivity.getClassName();
				if (tasktoplevelActivity.equals(NewJobReceivedActivity.class.getName())
						|| (!noMessage && tasktoplevelActivity.equals(NewMessageReceivedActivity.class.getName()))) {
					return true;
				}
			}
		} catch (Exception ex) {
			getLog().error(ex.getMessage(), ex);
		}
		return false;
	}

	/**
	 * Keeps its Timer so run can stop it after launching; each Timer here carries one such task.
	 */
	class DisplayMessageTimer extends TimerTask {
		private Context context;
		private Intent intent;
		private boolean noMessage;
		private Timer timer;

		public DisplayMessageTimer(Context context, Intent intent, boolean noMessage, Timer timer) {
			this.context = context;
			this.intent = intent;
			this.noMessage = noMessage;
			this.timer = timer;
		}

		@Override
		public void run() {
			try {
				// While blocked, run just returns and the fixed-rate schedule retries 10 s later.
				if (!getIsRunningActivity(context, this.noMessage)) {
					// Both are cancelled before the start, so the intent launches only once.
					this.cancel();
					timer.cancel(); // the timer's thread ends with its only task
					context.startActivity(this.intent);
				}
			} catch (Exception ex) {
				getLog().error(ex.getMessage(), ex);
			}
		}
	};

}
