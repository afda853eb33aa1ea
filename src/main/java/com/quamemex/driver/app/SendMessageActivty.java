/*
 * Lets the driver type a free-text message to send through the service, with a live counter of
 * characters left out of 160. A text watcher strips disallowed characters as they are typed. Send
 * checks the "isServiceConnected" preference and that the text is not blank, then broadcasts the
 * command and shows a progress dialog. TCPResponseListner turns the "CT" reply, a send failure or
 * a busy status into a toast. On success it opens CannedActivity and closes this screen. The
 * listener is registered in onCreate and onResume and removed in onPause.
 */
package com.quamemex.driver.app;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.NavUtils;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.quamemex.driver.app.common.Commands;
import com.quamemex.driver.app.common.ServiceStatus;
import com.quamemex.driver.app.receivers.TCPResponseReceiver;

import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

public class SendMessageActivty extends Activity {

	public static Logger log = null;
	private static Logger getLog() {
		if (log == null) {
			log = Logger.getLogger(SendMessageActivty.class);
		}
		return log;
	}

	private SharedPreferences prefs;
	/**
	 * Set when Send is tapped; dismissed by whichever listener callback ends that request.
	 */
	Dialog progDailog = null;
	private TextView tvCharsLeft;
	private EditText txtMessageToSend;
	private TCPResponseListner responseListner = null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_send_message_activty);
		
		try
		{
			getActionBar().setTitle(R.string.title_activity_send_message);
			getActionBar().setDisplayHomeAsUpEnabled(true);
			getActionBar().setDisplayShowTitleEnabled(true);
			
		    tvCharsLeft = (TextView) findViewById(R.id.tvCharsLeft);
		    // Starts at 160 because the box starts empty.
		    tvCharsLeft.setText("160");
		    
			txtMessageToSend = (EditText)findViewById(R.id.txtMessageToSend);
			txtMessageToSend.addTextChangedListener(new TextWatcher(){
			    public void afterTextChanged(Editable s) {                 
			        try
			        {
	                     // Runs after every edit, including its own deletions, so the counter
	                     // always reflects the cleaned text.
	                     int contentLen=s.length();
	                     if(contentLen>0)
	                     {
	                       boolean errorFound = false;
	                       // The whole text must avoid # ~ { } | ^ % < >. On a mismatch the first
	                       // such character is removed. That edit fires this watcher again, so
	                       // removal repeats until the text passes or is empty; for example, "a#b~"
	                       // becomes "ab~" and then "ab".
	                       if(!Pattern.matches("^[^#~{}|^%<>]+$", s)){ 
	                    	   errorFound = true; 
	                       }
	                       
	                       if(errorFound)
	                       {
	                    	   Matcher bad = Pattern.compile("[#~{}|^%<>]").matcher(s);
	                    	   if(bad.find())
	                    		   s.delete(bad.start(), bad.end());
	                       }
	                         
	                     }
	                     
	                     // Counts down from 160, e.g. 12 characters show "148".
	                     tvCharsLeft.setText(String.valueOf(160 - s.length()));
	                    
	                    }catch(Exception ee){}
			    }

			    public void beforeTextChanged(CharSequence s, int start,
			        int count, int after) {

			    }

			    public void onTextChanged(CharSequence s, int start,
			        int before, int count) {
			        	
			    }

			});
			
			findViewById(R.id.btnSend).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
				
					// A missing flag reads as false, so sending is blocked until the service
					// reports it is connected.
					if(!getSharedPref().getBoolean("isServiceConnected", false))
					{
						Application.ShowOkDialog(SendMessageActivty.this, "Service is disconnected!" );
					}
					else
					{
					
						// Whitespace-only text counts as empty, but a non-blank message is sent as
						// typed, without trimming.
						if(txtMessageToSend.getText().toString().trim().length() == 0)
						{
			        		Toast.makeText(SendMessageActivty.this, "Please enter message text.", Toast.LENGTH_LONG).show();
						}
						else
						{
							progDailog = Application.ShowProgressDialog(SendMessageActivty.this, "Sending message ...");
							// setPackage keeps the broadcast inside this app; the command carries
							// the device id, the stored "userId" ("" if unset), the text, the
							// current time and the latest location.
							getApplicationContext().sendBroadcast(
									new Intent("android.intent.action.UTS_TCP_SEND_MSG")
												.setPackage(getPackageName())
												.putExtra("message", Commands.getSendCustomMessageCommand(
																			UTSDriverAppService.getRegisteredDeviceId(), 
																			getSharedPref().getString("userId", ""), 
																			txtMessageToSend.getText().toString(),
																			new Date(), 
																			Application.getLatestLocation(getApplicationContext())
									))); 
						}	
					}
					
				}});
			
			findViewById(R.id.btnCancel).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The "GoToJobsScreen" extra picks JobActivity as the target, otherwise
					// CannedActivity; this screen is not finished in either case.
					if(getIntent() != null && getIntent().getBooleanExtra("GoToJobsScreen", false))
					{
						Intent i = new Intent(SendMessageActivty.this, JobActivity.class);
						startActivity(i);
					}
					else
					{
						Intent i = new Intent(SendMessageActivty.this, CannedActivity.class);
						startActivity(i);
					}
				}});
			
			// Registers on creation too; the null check in RegisterListner stops onResume from
			// adding a second receiver.
			RegisterListner();
			
		}
		catch(Exception e)
		{
			getLog().error(e.getMessage(), e);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		RegisterListner();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Replies that arrive while paused are not delivered to this screen.
		UnregisterListner();
	}
	
	private void RegisterListner()
	{
		try
		{
			if(responseListner == null)
			{
				responseListner = new TCPResponseListner();
				IntentFilter filter = new IntentFilter("android.intent.action.UTS_TCP_RCVD_ACK");
				filter.addAction("android.intent.action.UTS_TCP_SEND_RECVD_FAILED");
				filter.addAction("android.intent.action.UTS_SERVICE_STATUS_CHANGED");
				// Only acknowledgements, send/receive failures and service status changes reach
				// this receiver.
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
					// An unregistered receiver makes this throw IllegalArgumentException, which is
					// ignored; the field is still cleared so the next registration starts fresh.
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
		// Default preferences are looked up once and cached.
		if(prefs == null)
		{
			prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()); 
		}
		
		return prefs;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
	        case android.R.id.home:
	            // This ID represents the Home or Up button. Use NavUtils to
	            // navigate up one level in the application structure.
	            NavUtils.navigateUpFromSameTask(this);
	            return true;
	    }
	    return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Reacts only to the "CT" command and to a busy service status.
	 */
	class TCPResponseListner extends TCPResponseReceiver
	{

		@Override
		public void onResponseReceived(String command, String status, String[] data) {
			
			try
			{
				if(command.equals("CT"))
				{
					if(progDailog != null) // null in a screen recreated after the request was sent
						progDailog.dismiss();
					// Status "1" means the message was sent; on any other status the screen and
					// its text stay in place so Send can be tapped again.
					if(status.equals("1"))
					{
			        		Toast.makeText(getApplicationContext(), "Message sent.", Toast.LENGTH_LONG).show();
			        		//close this activity and go to the Canned activity 
			        		Intent intent = new Intent(SendMessageActivty.this, CannedActivity.class);
			        		// Opens CannedActivity before closing this screen, which discards the
			        		// typed text.
			        		SendMessageActivty.this.startActivity(intent);
			         		SendMessageActivty.this.finish();
					}
					else
					{
						Toast.makeText(getApplicationContext(), "Unable to sent message.", Toast.LENGTH_LONG).show();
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
				// Failures for other commands are ignored here.
				if(command.equals("CT"))
				{
					if(progDailog != null)
						progDailog.dismiss();
					Toast.makeText(getApplicationContext(), "Failed to send message.", Toast.LENGTH_LONG).show();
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
			
			// A busy service only dismisses the progress dialog and shows a notice; the message is
			// not resent.
			if(status == ServiceStatus.STATUS_SERVICE_BUSY)
			{
				if(progDailog != null)
					progDailog.dismiss();
				Toast.makeText(getApplicationContext(), "Service is busy. Please try again later.", Toast.LENGTH_LONG).show();
			}
		}
		
	}
	
}
