/*
 * Shows a stored message, loaded by its row id, in a dialog with OK and Reply, and keeps the
 * screen on while it is visible. OK closes the screen, and Reply closes it and opens Dashboard in
 * a cleared task so the driver can reply. The wake lock is taken in onCreate, released in onPause
 * and taken again in onResume.
 */
package com.quamemex.driver.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.PowerManager;

import com.quamemex.driver.app.common.DateFunctions;
import com.quamemex.driver.app.db.entity.Message;
import com.quamemex.driver.app.db.entity.MessageDAO;

import org.apache.log4j.Logger;

public class NewMessageReceivedActivity extends Activity {
	public static Logger log = null;
	private static Logger getLog() {
		if (log == null) {
			log = Logger.getLogger(NewMessageReceivedActivity.class);
		}
		return log;
	}
	
	private PowerManager.WakeLock wakeLock;

	Message message;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		try
		{
			// A missing "msg_rowid" extra looks up row 0; any exception while loading or showing
			// is caught below and only logged.
			message = MessageDAO.getInstance().get(getIntent().getLongExtra("msg_rowid", 0L));
			Application.ShowYesNoDialog(this,
					"New Message!", 
					 message.getMessage() + "\n\nTime: " + DateFunctions.getTimeString(message.getDate()), 
					new Runnable(){public void run() { NewMessageReceivedActivity.this.finish();}}, 
					new Runnable(){public void run() { 
						// Closes this screen before opening Dashboard; the "newMessageReply" extra
						// asks Dashboard to open ready for a reply, and the flags clear the
						// existing task.
						NewMessageReceivedActivity.this.finish();
						// open the dashboard to reply
						Intent intent = new Intent( NewMessageReceivedActivity.this, Dashboard.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
						intent.putExtra("newMessageReply", true ); 
						NewMessageReceivedActivity.this.startActivity(intent);
			
					}}, 
					"OK", "Reply"
			);
			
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
			if (wakeLock != null) {
				// Takes the lock again only if onPause released it, so it is never acquired twice.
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

}
