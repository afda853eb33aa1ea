/*
 * Lists the zones stored by ZoneDAO and lets the driver book into one of them. A tap asks for
 * confirmation, then checks the saved connection flag, shows a progress dialog and broadcasts a
 * book-in command to this app's own package. The reply comes back asynchronously as a broadcast to
 * the inner TCPResponseListner. That listener closes the progress dialog on an "HB" reply, an "HB"
 * failure or a busy service status. The listener is registered from both onCreate and onResume and
 * dropped in onPause, and its null check keeps only one registration alive.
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
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Toast;

import com.quamemex.driver.app.common.Commands;
import com.quamemex.driver.app.common.ServiceStatus;
import com.quamemex.driver.app.db.entity.Zone;
import com.quamemex.driver.app.db.entity.ZoneDAO;
import com.quamemex.driver.app.fragments.CannedMessageFragment;
import com.quamemex.driver.app.fragments.JobsFragment;
import com.quamemex.driver.app.receivers.TCPResponseReceiver;

import java.util.List;

import org.apache.log4j.Logger;

public class BookZoneActivity extends Activity {
	public static Logger log = null;

	/**
	 * Loaded once in onCreate; the adapter's rows are built in this order, so a clicked position
	 * indexes this list directly.
	 */
	private List<Zone> zones;
	/**
	 * Created each time a book-in is sent and dismissed by the listener callbacks; null until the
	 * first send.
	 */
	private Dialog progDailog;
	/**
	 * Non-null exactly while a receiver is registered, which is the guard both RegisterListner and
	 * UnregisterListner test.
	 */
	private TCPResponseListner responseListner = null;
	/**
	 * Default preferences, fetched on first use by getSharedPref and reused afterwards.
	 */
	private SharedPreferences prefs = null;
	
	
	private static Logger getLog() {
		if (log == null) {
			log = Logger.getLogger(CannedMessageFragment.class);
		}
		return log;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_book_zone);
		getActionBar().setTitle("Book in Zone");
		getActionBar().setDisplayHomeAsUpEnabled(true);
		getActionBar().setDisplayShowTitleEnabled(true);
		
		zones = ZoneDAO.getInstance().list();
		// Names are copied index by index, so row i of the list shows zones.get(i).
		String[] zoneArray = new String[zones.size()];
		for (int i = 0; i < zoneArray.length; i++) {
			zoneArray[i] = zones.get(i).getZoneName();
			System.out.println("Canedd List.." + zones.get(i).getZoneName());
		}

		ListView zoneListView = (ListView) findViewById(R.id.zoneListView);
		zoneListView.setAdapter(new ArrayAdapter<String>(this,
				R.layout.list_item_canned_message, R.id.tvItemText, zoneArray));
		
		zoneListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View v, final int position,
					long id) {
				// The Runnable runs only when the driver answers yes; the null means nothing
				// happens on no.
				Application.ShowYesNoDialog(BookZoneActivity.this,"Are you sure to book in '" +zones.get(position).getZoneName()+"' zone?" , new Runnable() {
					public void run() {
						try {
							// The flag defaults to false when absent, so no command goes out until
							// the service has stored a true value.
							if (getSharedPref().getBoolean("isServiceConnected", false)) {
								// The ready-for-job box is read when the driver confirms, so its
								// state at that moment goes into the command.
								CheckBox chkReadyForJob=(CheckBox) findViewById(R.id.chkReadyForJob);
								progDailog=Application.ShowProgressDialog(BookZoneActivity.this, "Booking in zone ...");
								// setPackage keeps the broadcast inside this app; the command
								// carries the registered device id, the ready flag, the zone id as
								// text and the latest known location.
								BookZoneActivity.this.sendBroadcast(new Intent("android.intent.action.UTS_TCP_SEND_MSG").setPackage(getPackageName()).putExtra("message", Commands.getBookInZoneCommand(UTSDriverAppService.getRegisteredDeviceId(), chkReadyForJob.isChecked(), String.valueOf(zones.get(position).getZoneId()), Application.getLatestLocation(BookZoneActivity.this))));
							} else {
								Application.ShowOkDialog(BookZoneActivity.this, "Service is disconnected!");
							}
						} catch (Exception e) {
							getLog().error(e.getMessage(), e);
						}
					}
				}, null);
				
			}
		});
		
		// onResume runs right after onCreate and calls RegisterListner again; the null check turns
		// that second call into a no-op.
		RegisterListner();
	}

	@Override
	public void onPause() {
		super.onPause();
		// While paused no receiver is registered, so replies broadcast in that time are not
		// handled here.
		UnregisterListner();
	}

	@Override
	public void onResume() {
		super.onResume();
		RegisterListner();
	}

	private void RegisterListner() {
		try {
			// Skips registration when a receiver is already held, so repeated calls never register
			// twice.
			if (responseListner == null) {
				responseListner = new TCPResponseListner();
				// Each action feeds one callback of TCPResponseReceiver: reply acknowledged, send
				// or receive failed, service status changed.
				IntentFilter filter = new IntentFilter("android.intent.action.UTS_TCP_RCVD_ACK");
				filter.addAction("android.intent.action.UTS_TCP_SEND_RECVD_FAILED");
				filter.addAction("android.intent.action.UTS_SERVICE_STATUS_CHANGED");

				registerReceiver(responseListner, filter);
			}
		} catch (Exception e) {
			getLog().error(e.getMessage(), e);
		}
	}

	private void UnregisterListner() {
		if (responseListner != null) {
			try {
				unregisterReceiver(responseListner);
			} catch (IllegalArgumentException e) {
				getLog().error(e.getMessage(), e);
			}
			responseListner = null;
		}
	}
	
	
	private SharedPreferences getSharedPref() {
		if (prefs == null) {
			prefs=PreferenceManager.getDefaultSharedPreferences(this);
		}
		return prefs;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			NavUtils.navigateUpFromSameTask(this);
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}
	
	class TCPResponseListner extends TCPResponseReceiver{

		@Override
		public void onResponseReceived(String command, String status, String[] data) {
			try {
				
				// "HB" is the book-in reply; status "1" means success and any other value means
				// failure.
				if (command.equals("HB")){
					progDailog.dismiss();
					if (status.equals("1")){
						Toast.makeText(BookZoneActivity.this, "Book in zone completed.", Toast.LENGTH_LONG).show();
						 // On success the job screen is started on top of this one.
						 startActivity(new Intent(BookZoneActivity.this, JobActivity.class));
					}else{
						Toast.makeText(BookZoneActivity.this, "Unable to book in zone. Please try again later.", Toast.LENGTH_LONG).show();
					}
				}
				
			} catch (Exception e) {
				getLog().error(e.getMessage(),e);
			}
		}
		
		@Override
		public void onSendReceiveFailure(String command) {
			// The base class handling runs first, then this screen reacts only to the book-in
			// command.
			super.onSendReceiveFailure(command);
			try {
				if (command.equals("HB")){
					progDailog.dismiss();
					Toast.makeText(BookZoneActivity.this, "Failed to book in zone. Please try again later.", Toast.LENGTH_LONG).show();
				}
				
			} catch (Exception e) {
				getLog().error(e.getMessage(),e);
			}
		}
		
		@Override
		public void onStatusChanged(int status, String[] data) {
			super.onStatusChanged(status, data);

			// A busy status can arrive when no book-in is pending, so the dialog is dismissed only
			// if one was created; the toast shows either way.
			if (status == ServiceStatus.STATUS_SERVICE_BUSY){
				if (progDailog!=null) progDailog.dismiss();
				Toast.makeText(BookZoneActivity.this, "Service is busy. Please try again later.", Toast.LENGTH_LONG).show();
			}
			
		}
	}
	

	
	
}
