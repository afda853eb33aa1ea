/*
 * Shows the stored details of one ride, found by the "rideId" string extra, as read-only text
 * fields. The action bar Up button and the on-screen back button both leave the screen. Loaded and
 * unloaded times show "--:--" while they are unset. Any exception while filling the fields is
 * logged and leaves the rest of the screen unfilled.
 */
package com.quamemex.driver.app;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.quamemex.driver.app.common.DateFunctions;
import com.quamemex.driver.app.db.entity.Ride;
import com.quamemex.driver.app.db.entity.RideDAO;

import org.apache.log4j.Logger;

public class RideDetailActivity extends Activity {

	public static Logger log = null;
	private static Logger getLog() {
		if (log == null) {
			log = Logger.getLogger(RideDetailActivity.class);
		}
		return log;
	}
	
	/**
	 * Read once from the intent; used both to look up the ride and to build the action bar title,
	 * e.g. "Ride# 42".
	 */
	private String rideId;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ride_detail);
		
		try {
			//get ride-id on intent param
			rideId = getIntent().getStringExtra("rideId"); 
			Ride ride = RideDAO.getInstance().get(rideId);
			
			getActionBar().setTitle("Ride# " + rideId);
			getActionBar().setDisplayHomeAsUpEnabled(true);
			getActionBar().setDisplayShowTitleEnabled(true);
			
			//fields
			((TextView)findViewById(R.id.tvRideId)).setText(ride.getRideId());
			((TextView)findViewById(R.id.tvPaxName)).setText(ride.getPassengerName());
			((TextView)findViewById(R.id.tvPUTime)).setText(DateFunctions.getTimeString(ride.getPickupTime()));
			((TextView)findViewById(R.id.tvPickup)).setText(ride.getPickup());
			((TextView)findViewById(R.id.tvDropoff)).setText(ride.getDropOff());
			((TextView)findViewById(R.id.tvPax)).setText(Integer.toString(ride.getPassengers()));
			((TextView)findViewById(R.id.tvSpInst)).setText(ride.getSpecialInstructions());
			((TextView)findViewById(R.id.tvOnSite)).setText(DateFunctions.getTimeString(ride.getOnSite()));
			// An unset load time shows "--:--" instead of being formatted; the unload time below
			// is handled the same way.
			if(ride.getOnLoad() == null) {
				((TextView)findViewById(R.id.tvLoadedOn)).setText("--:--"); } 
			else {
				((TextView)findViewById(R.id.tvLoadedOn)).setText(DateFunctions.getTimeString(ride.getOnLoad()));
			}
			if(ride.getOnUnload() == null) {
				((TextView)findViewById(R.id.tvUnLoadedOn)).setText("--:--"); } 
			else {
				((TextView)findViewById(R.id.tvUnLoadedOn)).setText(DateFunctions.getTimeString(ride.getOnUnload()));
			}
			((TextView)findViewById(R.id.tvStatus)).setText(ride.getStatusDesc());
			((TextView)findViewById(R.id.tvCompletedOn)).setText(DateFunctions.getTimeString(ride.getCompletedOn()));
			
			
			// Registered only after every field is filled, so an exception above leaves this
			// button without a handler.
			findViewById(R.id.btnBack).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Acts like the system back key, returning to the previous screen; the Up
					// button instead navigates to the parent activity.
					onBackPressed();
				}} );
		
			
		} catch (Exception e) {
			getLog().error(e.getMessage(), e);
		}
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

}
