/*
 * Shows a new job offer as an Accept/Reject dialog, with a notification tone and a wake lock that
 * keeps the screen on. Tapping Accept or Reject sends a command broadcast, but only when the
 * shared preference "isServiceConnected" is true, and shows a progress dialog. The inner
 * TCPResponseListner then handles the reply, a send failure, a busy service or the unassignment of
 * this job. The listener is registered while the activity is resumed and dropped in onPause, and
 * the wake lock follows the same lifecycle.
 */
package com.quamemex.driver.app;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.quamemex.driver.app.common.Commands;
import com.quamemex.driver.app.common.ServiceStatus;
import com.quamemex.driver.app.common.DateFunctions;
import com.quamemex.driver.app.receivers.TCPResponseReceiver;

import java.util.Date;

import org.apache.log4j.Logger;

public class NewJobReceivedActivity extends Activity {

	/**
	 * Created on first use by getLog and then reused; being static, it is shared by every instance
	 * of this activity.
	 */
	public static Logger log = null;
	private static Logger getLog() {
		if (log == null) {
			log = Logger.getLogger(NewJobReceivedActivity.class);
		}
		return log;
	}
	private TCPResponseListner responseListner = null;
	/**
	 * Kept so the disconnected prompt can show the offer again and so a successful reply or an
	 * unassignment can dismiss it.
	 */
	Dialog acceptRejectDilog;
	/**
	 * Parsed from the "jobid" string extra; put into both commands, passed to JobActivity and
	 * compared in onJobUnassigned.
	 */
	int jobId;
	/**
	 * Set each time Accept or Reject sends a command; dismissed by whichever listener callback
	 * ends that request.
	 */
	Dialog progDailog = null;
	private SharedPreferences prefs;
	private PowerManager.WakeLock wakeLock;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		try
		{
			// Only a fresh launch registers here; onResume registers again anyway, and the null
			// check in RegisterListner keeps this to one receiver.
			if (savedInstanceState == null) {
				RegisterListner();
			} 
			
			// Any failure from here on, such as a missing or non-numeric "jobid", is caught below
			// and only logged, so no offer dialog appears.
			jobId = Integer.valueOf(getIntent().getStringExtra("jobid"));
			Date puTime = DateFunctions.getDateTimeFromNonFormattedString(getIntent().getStringExtra("pickuptime"));
			acceptRejectDilog = Application.ShowYesNoDialog(this,
					"New Job!",
					 "\n\nNext pick-up at " + getIntent().getStringExtra("pickuplocation") + "\n\nTime: " + DateFunctions.getTimeString(puTime), 
					acceptJobRunnable,
					rejectJobRunnable,
					"Accept",
					"Reject"
			);
			Application.PlayNotificationTone(getApplicationContext());
			
			// keep screen ON
			PowerManager pm = (PowerManager) this
					.getSystemService(POWER_SERVICE);
			wakeLock =
					pm.newWakeLock(PowerManager.FULL_WAKE_LOCK, this.getClass()
							.getName());
			wakeLock.acquire();
		}
		catch(Exception e)
		{
			getLog().error(e.getMessage(), e);
		}
		
	}
	@Override
	protected void onResume()
	{
		super.onResume();
		
		try
		{
			// Restores the listener that onPause removed; broadcasts sent while the screen was
			// paused are not delivered to it.
			RegisterListner();

			if (wakeLock != null) {
				if(!wakeLock.isHeld()){
					wakeLock.acquire();
				}
			} 
			
			
		}
		catch(Exception e)
		{
			getLog().error(e.getMessage(), e);
		}
	}
	@Override
	protected void onPause(){
		super.onPause();
		
		try
		{
			// Drops the receiver whenever the screen leaves the foreground, so replies arriving
			// while paused are not handled here.
			UnregisterListner();  
			
			// release the screen ON
			if (wakeLock != null) {
				if(wakeLock.isHeld()){
				wakeLock.release();
				}
			}
		}
		catch(Exception e)
		{
			getLog().error(e.getMessage(), e);
		}

	}
	private void RegisterListner()
	{
		try
		{
			// The null check makes repeated calls from onCreate and onResume harmless.
			if(responseListner == null)
			{
				responseListner = new TCPResponseListner();
				IntentFilter filter = new IntentFilter("android.intent.action.UTS_TCP_RCVD_ACK");
				filter.addAction("android.intent.action.UTS_TCP_SEND_RECVD_FAILED");
				filter.addAction("android.intent.action.UTS_SERVICE_STATUS_CHANGED");
				filter.addAction("android.intent.action.UTS_TCP_JOB_UNASSIGNED");
				// The receiver gets only these four actions: acknowledgements, send/receive
				// failures, service status changes and job unassignment.
				registerReceiver(responseListner, filter );
				
			}
		}
		catch(Exception e)
		{
			getLog().error(e.getMessage(), e);
		}
	}
	private void UnregisterListner(){
		try
		{
			if(responseListner != null)
			{
				try
				{
					// unregisterReceiver throws IllegalArgumentException for a receiver that is
					// not registered; it is ignored, and the field is still cleared so the next
					// RegisterListner builds a new one.
					unregisterReceiver(responseListner); 
				}
				catch(IllegalArgumentException e){ 
				}
				responseListner = null;
			}
		}
		catch(Exception e)
		{
			getLog().error(e.getMessage(), e);
		}
	}
	
	private SharedPreferences getSharedPref()
	{
		// Default preferences are looked up once and cached for the two runnables.
		if(prefs == null)
		{
			prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()); 
		}
		
		return prefs;
	}
	
	/**
	 * Runs for Accept, and again for "retry" in the failure prompts of TCPResponseListner.
	 */
	private final Runnable acceptJobRunnable =
			new Runnable() {
				@Override
				public void run() {
					
					// A missing flag reads as false, so the service counts as disconnected until
					// the flag is written.
					if(!getSharedPref().getBoolean("isServiceConnected", false))
					{
						Application.ShowOkDialog(NewJobReceivedActivity.this, "Service is disconnected!", new Runnable(){
							@Override
							public void run() {
								// When the driver confirms the disconnected notice, the offer is
								// shown again if it is no longer on screen, so they can still
								// choose.
								if(acceptRejectDilog != null)
								{
									if(!acceptRejectDilog.isShowing())
									{
										acceptRejectDilog.show();
									}
								}	
								
							}} );
					}
					else
					{
						progDailog = Application.ShowProgressDialog(NewJobReceivedActivity.this, "Accepting job ...");
						// setPackage keeps the broadcast inside this app; the command carries the
						// device id, the stored "userId" ("" if unset), jobId, the current time
						// and the latest location.
						sendBroadcast(
								new Intent("android.intent.action.UTS_TCP_SEND_MSG")
											.setPackage(getPackageName())
											.putExtra("message", Commands.getAcceptJobCommand(
																		UTSDriverAppService.getRegisteredDeviceId(), 
																		getSharedPref().getString("userId", ""), 
																		jobId,
																		new Date(), 
																		Application.getLatestLocation(getApplicationContext())
								))); 
					}
				}
			};
	
	/**
	 * Same flow as acceptJobRunnable, but the reject command carries no timestamp.
	 */
	private final Runnable rejectJobRunnable =
			new Runnable() {
				@Override
				public void run() {
					
					if(!getSharedPref().getBoolean("isServiceConnected", false))
					{
						Application.ShowOkDialog(NewJobReceivedActivity.this, "Service is disconnected!", new Runnable(){
							@Override
							public void run() {
								if(acceptRejectDilog != null)
								{
									if(!acceptRejectDilog.isShowing())
									{
										acceptRejectDilog.show();
									}
								}	
								
							}} );
					}
					else
					{
						progDailog = Application.ShowProgressDialog(NewJobReceivedActivity.this, "Rejecting job ...");

						sendBroadcast(
								new Intent("android.intent.action.UTS_TCP_SEND_MSG")
											.setPackage(getPackageName())
											.putExtra("message", Commands.getRejectJobCommand(
																		UTSDriverAppService.getRegisteredDeviceId(), 
																		getSharedPref().getString("userId", ""), 
																		jobId,
																		Application.getLatestLocation(getApplicationContext())
								))); 
					}
				}
			};
	
	/**
	 * Used as the "no" choice of every retry prompt; it only closes this screen.
	 */
	private final Runnable cancelRunnable =
			new Runnable() {
				@Override
				public void run() {
					NewJobReceivedActivity.this.finish();
				}
			};
			
	/**
	 * Reacts only to "AC" and "RJ" commands and to this job's unassignment; the outcome of each
	 * sent command comes back through these callbacks.
	 */
	class TCPResponseListner extends TCPResponseReceiver
	{

		@Override
		public void onResponseReceived(String command, String status, String[] data) {
			
			try
			{
				if(command.equals("AC"))
				{
					// Null in an instance recreated after Accept or Reject was tapped.
					if(progDailog != null)
						progDailog.dismiss();
					// Status "1" means success; any other status leads to a retry prompt.
					if(status.equals("1"))
					{
						if(acceptRejectDilog.isShowing())
						{
							acceptRejectDilog.dismiss();
						}
						// This screen finishes first, then JobActivity opens for this job in a new
						// task with the old task cleared.
						NewJobReceivedActivity.this.finish();
						Intent intent = new Intent( NewJobReceivedActivity.this, JobActivity.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
						intent.putExtra("jobId", jobId ); 
						NewJobReceivedActivity.this.startActivity(intent);
					}
					else
					{
						// "Yes" sends the accept command again through acceptJobRunnable; "no"
						// closes the screen.
						Application.ShowYesNoDialog(NewJobReceivedActivity.this, "Unable to accept the job.\nDo you want to retry?", acceptJobRunnable, cancelRunnable);
					}
				}
				else if(command.equals("RJ"))
				{
					if(progDailog != null)
						progDailog.dismiss();
					if(status.equals("1"))
					{
						if(acceptRejectDilog.isShowing())
						{
							acceptRejectDilog.dismiss();
						}
						// After a successful reject, the screen closes only when the driver
						// confirms the notice.
						Application.ShowOkDialog(NewJobReceivedActivity.this,
								"Job has been rejected successfully.",
								new Runnable(){ public void run() {NewJobReceivedActivity.this.finish();}});
						
					}
					else
					{
						Application.ShowYesNoDialog(NewJobReceivedActivity.this,
								"Unable to reject the job.\nDo you want to retry?",
								rejectJobRunnable, 
								cancelRunnable);
					}
				}
			}
			catch(Exception e)
			{
				
				getLog().error(e.getMessage(), e);
			}
		}
		
		@Override
		public void onSendReceiveFailure(String command) {
			super.onSendReceiveFailure(command);
			try{
				// A send/receive failure for either command dismisses the progress dialog, then
				// offers a retry of that same command.
				if(command.equals("AC") || command.equals("RJ"))
				{
					if(progDailog != null)
						progDailog.dismiss();
				}
				
				if(command.equals("AC"))
				{
					Application.ShowYesNoDialog(NewJobReceivedActivity.this, "Failed to accept the job.\nDo you want to retry?", acceptJobRunnable, cancelRunnable);
				}
				if(command.equals("RJ"))
				{
					Application.ShowYesNoDialog(NewJobReceivedActivity.this, "Failed to reject the job.\nDo you want to retry?", rejectJobRunnable, cancelRunnable);
				}
			}
			catch(Exception e)
			{
				getLog().error(e.getMessage(), e);
			}
		}
		
		@Override
		public void onStatusChanged(int status, String[] data) {
			super.onStatusChanged(status, data);
			
			// A busy service only dismisses the progress dialog and shows a notice; nothing is
			// resent and the offer screen stays open.
			if(status == ServiceStatus.STATUS_SERVICE_BUSY)
			{
				if(progDailog != null)
					progDailog.dismiss();
				Toast.makeText(getApplicationContext(), "Service is busy. Please try again later.", Toast.LENGTH_LONG).show();
			}
		}

		@Override
		public void onJobUnassigned(int jobId) {
			
			try
			{
				// Unassignments of other jobs are ignored.
				if(NewJobReceivedActivity.this.jobId == jobId)
				{
					if (acceptRejectDilog != null && acceptRejectDilog.isShowing())
						acceptRejectDilog.dismiss();
					Application.ShowOkDialog(NewJobReceivedActivity.this, getString(R.string.message_jobunassigned), new Runnable() { 
						public void run() {
							Intent in = new Intent(NewJobReceivedActivity.this, JobActivity.class);
							// Job id 0 is passed to JobActivity instead of the unassigned job's
							// id.
							in.putExtra("jobId", 0);
							NewJobReceivedActivity.this.startActivity(in);
							NewJobReceivedActivity.this.finish();
						} });
				}
			}
			catch(Exception e)
			{
				getLog().error(e.getMessage(),e);
			}
		}
		
	}
}
