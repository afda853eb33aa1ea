/*
 * Shows the pending rides of one job as a list whose rows carry status-dependent buttons, and
 * turns taps on those buttons into command messages broadcast for sending. onCreate takes the job
 * id from the launching intent or, when that is 0, from RideDAO's pending job, then registers a
 * broadcast receiver and fills the list from RideDAO. A row tap sets the shared selectedRideId,
 * may check distance to the pickup or drop-off, confirms in a dialog, stores a progress dialog in
 * progDailog and broadcasts a command. TCPResponseListner later dismisses that dialog, updates the
 * stored ride and reloads the list. selectedRideId must name the right ride before any dialog,
 * direction method or receiver callback reads it.
 */
package com.quamemex.driver.app;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.NavUtils;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.quamemex.driver.app.common.Commands;
import com.quamemex.driver.app.common.DateFunctions;
import com.quamemex.driver.app.common.DistanceCalc;
import com.quamemex.driver.app.common.Point;
import com.quamemex.driver.app.common.Polygon;
import com.quamemex.driver.app.common.ServiceStatus;
import com.quamemex.driver.app.db.entity.Ride;
import com.quamemex.driver.app.db.entity.RideDAO;
import com.quamemex.driver.app.fragments.JobsFragment;
import com.quamemex.driver.app.receivers.TCPResponseReceiver;

import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

public class JobActivity extends Activity {
	/**
	 * Both the tag and the logger use JobsFragment's class name, so log lines from this activity
	 * appear under that name rather than JobActivity's.
	 */
	private static final String TAG = JobsFragment.class.getName();
	public static Logger log = null;
	/**
	 * Creates the shared static logger on first use; every catch block below that is not in
	 * onCreate or getView logs through it.
	 */
	private static Logger getLog() {
		if(log == null) {
			log = Logger.getLogger(JobsFragment.class);
		}
		return log;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_job);
		// All setup steps share one try block, so a failure such as a missing action bar skips the
		// list lookup, receiver registration and first load, and is only logged.
		try {
			getActionBar().setTitle(R.string.title_activity_jobs);
			
			// Enable the Up button
			getActionBar().setDisplayHomeAsUpEnabled(true);
		    getActionBar().setDisplayShowTitleEnabled(true);
		    
		    jobsListView = (ListView) findViewById(R.id.jobsListView);
			txtMessage = (TextView) findViewById(R.id.txtMessage);
			if(getApplicationContext() != null) {
				// A missing "jobId" extra yields the default 0, which the next check treats the
				// same as an explicit 0.
				jobId = getIntent().getIntExtra("jobId", 0);
			}
			
			if(jobId==0) {
				// With no job id from the intent, the DAO's pending job is shown instead; every
				// later reload and unassignment check uses this value.
				jobId = RideDAO.getInstance().getPendingJobId();
			}
			
			// The receiver is registered before the first load so replies to commands sent from
			// this screen can be handled; the call from onResume right after onCreate finds a
			// non-null receiver and does nothing.
			RegisterListner();
			RefreshJobs();
			
		} catch(Exception e) {
			Log.e(TAG, e.getMessage(), e);
		}
	}
	@Override
	public void onPause() {
		super.onPause();
		// Unregistering on pause means command replies arriving while another screen is in front
		// are not seen here; onResume registers a fresh receiver.
		UnregisterListner();
	}
	@Override
	public void onResume() {
		super.onResume();
		RegisterListner();
	}
	/**
	 * Null means no receiver is registered; RegisterListner and UnregisterListner keep that rule
	 * so registration never happens twice.
	 */
	private TCPResponseListner responseListner = null;
	/**
	 * Written from the row's ride id text on every row button tap and read later by the
	 * confirmation runnables, dialogs, direction methods and receiver, so a later tap on another
	 * row replaces the ride those steps act on.
	 */
	String selectedRideId = "";
	/**
	 * Holds only the most recent progress dialog; the receiver callbacks dismiss whatever it
	 * refers to when a reply, failure or busy status arrives.
	 */
	private Dialog progDailog = null;
	private void RegisterListner() {
		try {
			if(responseListner == null) {
				responseListner = new TCPResponseListner();
				// The five actions cover acknowledgements, send failures, service status changes,
				// job unassignment and processed no-show requests, matching the callbacks
				// overridden in TCPResponseListner.
				IntentFilter filter = new IntentFilter("android.intent.action.UTS_TCP_RCVD_ACK");
				filter.addAction("android.intent.action.UTS_TCP_SEND_RECVD_FAILED");
				filter.addAction("android.intent.action.UTS_SERVICE_STATUS_CHANGED");
				filter.addAction("android.intent.action.UTS_TCP_JOB_UNASSIGNED");
				filter.addAction("android.intent.action.UTS_TCP_NS_REQUEST_PROCESSED");
				registerReceiver(responseListner, filter);
			}
		} catch(Exception e) {
			getLog().error(e.getMessage(), e);
		}
	}
	private void UnregisterListner() {
		try {
			if(responseListner != null) {
				try {
					unregisterReceiver(responseListner);
				} catch (IllegalArgumentException e) {
					// receiver was already unregistered
				}
				// The field is cleared even when unregistering threw, so the next RegisterListner
				// always creates and registers a new receiver.
				responseListner = null;
			}
		} catch(Exception e) {
			getLog().error(e.getMessage(), e);
		}
	}
	public static View fragment;
	private int jobId;
	private ListView jobsListView;
	private TextView txtMessage;
	/**
	 * Filled on first use by getSharedPref and reused afterwards.
	 */
	private SharedPreferences prefs;
	/**
	 * Replaced as a whole on each reload; getView reads rows from it by list position.
	 */
	private List<Ride> rides;
	
	/**
	 * Reloads the job's pending rides from the DAO and binds a new adapter to them. On a null or
	 * empty result an OK dialog is shown whose action opens the Dashboard, and the adapter is
	 * still set with that result.
	 */
	private void RefreshJobs() {
		try {
			// The message view is hidden on every reload.
			txtMessage.setVisibility(View.GONE);
			setRides(RideDAO.getInstance().listPendingJobs(jobId));
			if(getRides() == null || getRides().size() == 0) {
				Application.ShowOkDialog(JobActivity.this, " Please stay logged in to view your jobs and communicate with the dispatcher.", 
						
				new Runnable() {
					@Override
					public void run() {
						Intent i = new Intent(JobActivity.this, Dashboard.class);
						startActivity(i);
					}
				});
			}
			jobsListView.setAdapter(new RideListAdapter(this, getRides()));			
		} catch (Exception e) {
			getLog().error(e.getMessage(), e);
		}
	}
	/**
	 * @return the rides
	 */
	public List<Ride> getRides() {
		return rides;
	}

	/**
	 * @param rides the rides to set
	 */
	public void setRides(List<Ride> rides) {
		this.rides = rides;
	}
	/**
	 * Any exception from contains, including the NullPointerException from a null polygon, is
	 * swallowed and the point counts as outside.
	 */
	private boolean isInside(Point point, Polygon polygon){
		boolean val = false;
		try {
			 val = polygon.contains(point);
		}
		catch (Exception e){
		}
		return val;
	}
	/**
	 * Returns the default shared preferences, created once and cached in prefs; the
	 * "isServiceConnected" and "userId" keys are read through it.
	 */
	private SharedPreferences getSharedPref() {
		if(prefs == null) {
			prefs = PreferenceManager.getDefaultSharedPreferences(this);
		}
		return prefs;
	}
	/**
	 * Holds a row's child views so a recycled row is rebound without looking them up again; it is
	 * stored as the row view's tag.
	 */
	static class ViewHolder {
        protected TextView tvRideId;
        protected TextView tvPUTime;
        protected TextView tvPickup;
        protected TextView tvDropoff;
        protected TextView tvPaxName;
        protected TextView tvPax;
        protected TextView tvSpInst;
        protected TextView tvStatusDesc;
        protected ImageView imgAccessibility;
        protected Button btnSelection1;
        protected Button btnboard;
        protected Button btnnoshow;
        protected Button btnSelection2;
        protected Button btngetDirection;
        protected Button btnMeetAndGreet;
        protected ImageButton btnPickupDirections;
        protected ImageButton btnDropoffDirections;
       
    }
	/**
	 * Binds each Ride to a list_item_jobs row. Click listeners are created only when a row is
	 * inflated and read the ride id from the holder's tvRideId at tap time, so after a row is
	 * recycled for another ride they act on the ride it now shows.
	 */
	class RideListAdapter extends ArrayAdapter<Ride> {
		
		public RideListAdapter(Context context,
				List<Ride> objects) {
			super(context, R.layout.list_item_jobs, objects);
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View rowView = null;
	        
	        try {
		        // A row is inflated and wired only when there is no recycled view to reuse; a
		        // recycled row already carries its holder and listeners.
		        if(convertView == null) {
		        	rowView = JobActivity.this.getLayoutInflater().inflate(R.layout.list_item_jobs, parent, false);
		        	
		        	final ViewHolder viewHolder = new ViewHolder();
		        	viewHolder.tvRideId = (TextView) rowView.findViewById(R.id.tvRideId);
		        	viewHolder.tvPaxName = (TextView) rowView.findViewById(R.id.tvPaxName);
		        	viewHolder.tvPUTime = (TextView) rowView.findViewById(R.id.tvPUTime);
		        	viewHolder.tvPickup = (TextView) rowView.findViewById(R.id.tvPickup);
		        	viewHolder.tvDropoff = (TextView) rowView.findViewById(R.id.tvDropoff);
		        	viewHolder.tvPax = (TextView) rowView.findViewById(R.id.tvPax);
		        	viewHolder.tvSpInst = (TextView) rowView.findViewById(R.id.tvSpInst);
		        	viewHolder.tvStatusDesc = (TextView) rowView.findViewById(R.id.tvStatusDesc);
		        	viewHolder.imgAccessibility = (ImageView) rowView.findViewById(R.id.imgAccessibility);
		             viewHolder.btnSelection1 = (Button) rowView.findViewById(R.id.btnSelection1);
		        	viewHolder.btnSelection2 = (Button) rowView.findViewById(R.id.btnSelection2);
		        	viewHolder.btngetDirection = (Button) rowView.findViewById(R.id.btngetdirection);
		        	viewHolder.btnboard = (Button) rowView.findViewById(R.id.btnBoard);
		        	viewHolder.btnnoshow = (Button) rowView.findViewById(R.id.btnNoShow);
		        	viewHolder.btnMeetAndGreet = (Button) rowView.findViewById(R.id.meetAndGreet);
		        	viewHolder.btnPickupDirections = (ImageButton) rowView.findViewById(R.id.copyPickup);
		        	viewHolder.btnDropoffDirections = (ImageButton) rowView.findViewById(R.id.copydropoff);
		        	
		        	// The board and no-show buttons start disabled; among the status cases only
		        	// ON_SITE enables them.
		        	viewHolder.btnboard.setEnabled(false);
        			viewHolder.btnnoshow.setEnabled(false);  	
        			// Get directions
	        		viewHolder.btngetDirection.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							 // Records the row's ride before GetDirections, which looks the ride
							 // up by selectedRideId.
							 selectedRideId = viewHolder.tvRideId.getText().toString();
							 GetDirections();
						}
					});
	        		// Set button click handler
	        		View.OnClickListener onRowButtonClicked = new View.OnClickListener() {
						@Override
            			public void onClick(View v) {
							try {
								selectedRideId = viewHolder.tvRideId.getText().toString();
								// Labels are compared with the string resources, so the action
								// works only while the button text matches a resource exactly.
								final String button = ((Button)v).getText().toString();
								if(button.equals(getText(R.string.button_onsite)) || button.equals(getText(R.string.button_load))
										||button.equals(getText(R.string.button_unload)))	
										{
									// Status changes need the "isServiceConnected" preference to
									// be true; otherwise only the "Service is disconnected!"
									// dialog appears.
									if(getSharedPref().getBoolean("isServiceConnected", false)) {
										final double[] latLng = Application.getLatestLocation(JobActivity.this); 
										System.out.println("LatLNGvALUE...............");
										// A latitude and longitude both 0.0 are taken as having no
										// fix; the tap stops with an OK dialog and no confirmation
										// is offered.
										if(latLng[0] == 0.0 && latLng[1] == 0.0) {
											String msg = "Unable to determine your current GPS location. Please check GPS settings.";
											getLog().debug(msg);
											Application.ShowOkDialog(JobActivity.this, msg, null);
										} else {
										// Build the confirmation message
										String msg = "You are updating ride status to ["+button+"].\n\nAre you sure?";
										
										// Each of the three labels swaps the generic "Are you
										// sure?" text for its own confirmation wording.
										if(getString(R.string.button_unload).equals(button)){
											msg = "Please confirm that the passenger has been dropped off at the given location.";
											
										}
										else if(getString(R.string.button_load).equals(button)){
											msg = "Please confirm that the passenger has been picked up from his location.";
										}
										else if(getString(R.string.button_onsite).equals(button)){
											msg = "Please confirm that you have reached the pick-up location.";
										}
									// Check if the job is within acceptable distance
										Ride ride = RideDAO.getInstance().get(selectedRideId);
										// When any of the ride's four coordinates is 0 the
										// distance check is skipped and only the plain
										// confirmation is shown.
										if (ride.getPickupLatitude()!= 0 && ride.getPickupLongitude() != 0 && ride.getDropoffLatitude() != 0 && ride.getDropoffLongitude() != 0){
											boolean isNearLocation = false;
											double lat = 0, lng = 0;
											// Unload is checked against the drop-off point; onsite
											// and load are checked against the pickup point.
											if (button.equals(getText(R.string.button_unload))){
												lat = ride.getDropoffLatitude();
												lng = ride.getDropoffLongitude();
											}
											else {
												lat = ride.getPickupLatitude();
												lng = ride.getPickupLongitude();
											}
											DistanceCalc distance = new DistanceCalc();
											 // Distance from the target point to the last recorded
											 // device position, with unit code "M", is compared
											 // with the geofence radius. For a radius of 200, a
											 // distance of 150 counts as near and 800 falls
											 // through to the airport polygons.
											 double dist = distance.CalculateDistance(lat, lng, Application.getLastLatitude(), Application.getLastLongitude(), "M");
											 if (dist <= Application.getGeoFenceRadius()){
												 isNearLocation = true;
											 }
											 else {
												 // Airport geofences: both points must lie in the same airport area
												 Point currentLocation = new Point((float)Application.getLastLatitude(), (float)Application.getLastLongitude());
												 Point pickUpOrDropOffLocation = new Point((float)lat, (float)lng);
												 // Only the first airport geofence that contains the
												 // target is tried, and the driver counts as near
												 // only when inside that same polygon; a target
												 // inside the JFK geofence with the driver inside the
												 // LGA geofence stays not near.
												 if(isInside(pickUpOrDropOffLocation,
															Application.getGeofenceForJFK())){
														if (isInside(currentLocation,
																Application.getGeofenceForJFK()))
														{
														isNearLocation = true;
														}
												}
												else if (isInside(pickUpOrDropOffLocation,
														Application.getGeofenceForLGA())){
													if (isInside(currentLocation,
															Application.getGeofenceForLGA()))
													{
														isNearLocation = true;
													}
												}
												else if (isInside(pickUpOrDropOffLocation,
														Application.getGeofenceForEWR())){
													if (isInside(currentLocation,
															Application.getGeofenceForEWR()))
													{
														isNearLocation = true;
													}
												}
												
											 }
											 // Being far away only changes the wording to a
											 // warning that asks whether to continue; answering
											 // yes still sends the command.
											 if (!isNearLocation){
												msg = " Sorry, this action cannot be performed ["+button+"].\nReason: You are still not near to location yet.\nDo you want to continue?";
												getLog().debug(msg);
												
											 }
										}
										
										// The yes action sends the command and the no action is
										// null, so declining sends nothing and leaves the row
										// unchanged.
										Application.ShowYesNoDialog(JobActivity.this, msg, 
												
		    					        	new Runnable() {
		    					    			@Override
		    					    			public void run() {
		    					    				// The label is tested again inside the runnable to
		    					    				// pick the command; each branch opens a progress
		    					    				// dialog before broadcasting so a reply can dismiss
		    					    				// it, and the location is read again at send time
		    					    				// rather than reusing the one checked above.
		    					    				try { 
		    					    					// OnSite button pushed
		    					    					if(button.equals(getText(R.string.button_onsite))) {
		    					    						progDailog = Application.ShowProgressDialog(JobActivity.this, "Updating ...");
		    					    						
		    					    						// The command text goes out as the "message" extra
		    					    						// of a UTS_TCP_SEND_MSG broadcast; its outcome
		    					    						// returns through TCPResponseListner.
		    					    						sendBroadcast(new Intent("android.intent.action.UTS_TCP_SEND_MSG")
		    					    						.putExtra("message", 
		    					    								Commands.getOnSiteCommand(UTSDriverAppService.getRegisteredDeviceId(),
		    					    						getSharedPref().getString("userId", ""), 
		    					    								selectedRideId, new Date(),
		    					    								Application.getLatestLocation(JobActivity.this))));
		    					    					}
		    					    					// OnLoad button pushed
		    					    					else if(button.equals(getText(R.string.button_load))) {
		    					    						progDailog = Application.ShowProgressDialog(JobActivity.this, "Updating ...");
		    					    						sendBroadcast(new Intent("android.intent.action.UTS_TCP_SEND_MSG")
		    					    						.putExtra("message", 
		    					    								Commands.getOnLoadCommand(UTSDriverAppService.getRegisteredDeviceId(),
		    					    						getSharedPref().getString("userId", ""), 
		    					    								selectedRideId, new Date(),
		    					    								Application.getLatestLocation(JobActivity.this))));
		    					    					}
		    					    					// Onunload button pushed
		    					    					else if(button.equals(getText(R.string.button_unload))) {
		    					    						progDailog = Application.ShowProgressDialog(JobActivity.this, "Updating ...");
		    					    						sendBroadcast(new Intent("android.intent.action.UTS_TCP_SEND_MSG")
		    					    						.putExtra("message", 
		    					    								Commands.getOnUnloadCommand(UTSDriverAppService.getRegisteredDeviceId(),
		    					    						getSharedPref().getString("userId", ""), 
		    					    								selectedRideId, new Date(),
		    					    								Application.getLatestLocation(JobActivity.this))));
		    					    					}
		    					    					
		    					    				} catch (Exception e) {
		    					    					getLog().error(e.getMessage(), e);
		    					    				}
		    					    			}
		    					        	},
		    					        	null);
		    							
		    						}} else {
		    						Application.ShowOkDialog(JobActivity.this, "Service is disconnected!");
		    					}
								}
								else if(button.equals(getText(R.string.button_jobcompleted))) {
									// Job completed, no-show, get-directions and meet-and-greet
									// labels skip the connection and distance checks used above.
									ShowJobCompletedDilog();
								} else if(button.equals(getText(R.string.button_noshow))) {
									ShowNoShowDilog();
								} else if(button.equals(getText(R.string.button_getdirections))) {
									
									GetDirections();
								}

								else if(button.equals(getText(R.string.button_meet_and_greet))) {
									
									// The passenger name is taken from the row's displayed text
									// and passed as the "pName" extra.
									Intent i = new Intent(getApplicationContext(), MeetAndGreetActivity.class);
									i.putExtra("pName", viewHolder.tvPaxName.getText().toString());
									startActivity(i);
								}
							} catch (Exception e) {
								getLog().error(e.getMessage(), e);
							}
	            			
						}
					};
					
					// The pickup and drop-off image buttons have their own listeners; an error is
					// both logged and shown in a short toast with the exception text.
					View.OnClickListener onPickupDirectionsClicked = new View.OnClickListener() {
						@Override
            			public void onClick(View v) {
						try {
							selectedRideId = viewHolder.tvRideId.getText().toString();
							GetDirectionsToPickup();
			        	}catch(Exception  e){
		        		getLog().error(e.getMessage(), e);
		        		Toast.makeText(JobActivity.this, "Exception in Pickup."+e.toString(), Toast.LENGTH_SHORT).show();
		        	}
						}
					};
					
					View.OnClickListener onDropoffDirectionsClicked = new View.OnClickListener() {
						@Override
            			public void onClick(View v) {
						try {
	        				selectedRideId = viewHolder.tvRideId.getText().toString();
	        				GetDirectionsToDropoff();
			        	}catch(Exception  e){
		        		    getLog().error(e.getMessage(), e);
		        		    Toast.makeText(JobActivity.this, "Exception in Dropoff. "+e.toString(), Toast.LENGTH_SHORT).show();
		        	    }
						}
					};

					// Four of the five row buttons share the label-driven listener;
					// btngetDirection keeps the separate listener set above.
					viewHolder.btnSelection1.setOnClickListener(onRowButtonClicked);
					viewHolder.btnboard.setOnClickListener(onRowButtonClicked);
					viewHolder.btnnoshow.setOnClickListener(onRowButtonClicked);
					viewHolder.btnSelection2.setOnClickListener(onRowButtonClicked);
					viewHolder.btnMeetAndGreet.setOnClickListener(onRowButtonClicked);
					viewHolder.btnPickupDirections.setOnClickListener(onPickupDirectionsClicked);
					viewHolder.btnDropoffDirections.setOnClickListener(onDropoffDirectionsClicked);
		             rowView.setTag(viewHolder);
		     	
		    	 
			        } else {
			        	rowView = convertView;
			        }
			        // Binding runs for new and recycled rows alike, so every view a status case
			        // changes must be reset before the switch.
			        final ViewHolder holder = (ViewHolder) rowView.getTag();
			        Ride ride = null;
			        try {
			        	// A position beyond the list yields a null ride, which takes the blank-row
			        	// branch instead of throwing.
			        	ride = getRides().get(position);
			        } catch (IndexOutOfBoundsException e) {
			        	ride = null;
			        }
			        if(ride != null) {
			        	holder.tvRideId.setText(ride.getRideId());
			        	holder.tvPaxName.setText(ride.getPassengerName());
			        	holder.tvPUTime.setText(DateFunctions.getTimeString(ride.getPickupTime()));
			        	holder.tvPickup.setText(ride.getPickup());
			        	holder.tvDropoff.setText(ride.getDropOff());
			        	holder.tvPax.setText(Integer.toString(ride.getPassengers()));
			        	holder.tvSpInst.setText(ride.getSpecialInstructions());
			        	// Only an exact "Y" shows the accessibility icon; any other value hides
			        	// it.
			        	if(ride.getAccessible().equals("Y")) {
			        		holder.imgAccessibility.setVisibility(View.VISIBLE);
			        	} else {
			        		holder.imgAccessibility.setVisibility(View.GONE);
			        	}
			        	
			        	int status = ride.getStatus();
			        	
			        	// A new job shows an empty status text; every other status shows the
			        	// ride's status description.
			        	if(status != Ride.STATUS_NEW_JOB) {
			        		holder.tvStatusDesc.setText(ride.getStatusDesc());
			        	} else {
			        		holder.tvStatusDesc.setText("");
			        	}
			        	
			        	// Both selection buttons are re-enabled and turned red on every bind, so a
			        	// grey, disabled state left by a previous ride does not carry over.
			        	holder.btnSelection1.setEnabled(true);
			        	holder.btnSelection2.setEnabled(true);
			        	holder.btnSelection1.setBackgroundResource(R.drawable.button_red_selector);
			            holder.btnSelection2.setBackgroundResource(R.drawable.button_red_selector);
			        	// A recycled row may still show another status's buttons; start from the
			        	// inflated row's state.
			        	holder.btnboard.setVisibility(View.VISIBLE);
			        	holder.btnnoshow.setVisibility(View.VISIBLE);
			        	holder.btnSelection2.setVisibility(View.VISIBLE);
			        	holder.btngetDirection.setVisibility(View.GONE);
			        	holder.btnboard.setEnabled(false);
			        	holder.btnnoshow.setEnabled(false);
			        	
			        	// ON_SITE offers load and no-show, LOADED offers unload, UNLOADED, NO_SHOW
			        	// and NO_RESPONSE offer job completed, NO_SHOW_REQUESTED disables
			        	// everything, and any other status offers onsite, get directions and meet
			        	// and greet. ON_SITE and NO_SHOW_REQUESTED leave btnSelection1's label as
			        	// it was but disable it.
			        	switch(status) {
			        		case Ride.STATUS_ON_SITE:
			        			holder.btnboard.setBackgroundResource(R.drawable.button_red_selector);
			        			holder.btnnoshow.setBackgroundResource(R.drawable.button_red_selector);
			        			holder.btnboard.setText(R.string.button_load);
			        			holder.btnnoshow.setText(R.string.button_noshow);
			        			holder.btnnoshow.setBackgroundResource(R.drawable.button_red_selector);
				     
				        		
			        			holder.btnboard.setEnabled(true);
			        			holder.btnnoshow.setEnabled(true);
			        			
			        			holder.btnSelection1.setBackgroundResource(R.drawable.button_grey_selector);
			        			holder.btnSelection1.setEnabled(false);
				        		holder.btnSelection2.setVisibility(View.GONE);
				        		holder.btngetDirection.setVisibility(View.VISIBLE);
			        			break;
			        		case Ride.STATUS_PASSENGERS_LOADED:
			        			holder.btnSelection1.setText(R.string.button_unload);
       			
			        			holder.btnboard.setTextAppearance(JobActivity.this, R.style.Button_Grey);
				        		holder.btnnoshow.setTextAppearance(JobActivity.this, R.style.Button_Grey);
				     
				        		
				        		holder.btnboard.setEnabled(false);
			        			holder.btnnoshow.setEnabled(false);
		        				holder.btnSelection2.setVisibility(View.GONE);
		        				holder.btngetDirection.setVisibility(View.VISIBLE);
			        			
			        			break;
			        		case Ride.STATUS_PASSENGERS_UNLOADED:
			        		case Ride.STATUS_NO_SHOW:
			        		case Ride.STATUS_NO_RESPONSE:
			        			// After an unload, no-show or no response, only job completed
			        			// stays usable; the second button shows the no-show label but is
			        			// disabled.
			        			holder.btnSelection1.setText(R.string.button_jobcompleted);
			        			holder.btnSelection2.setText(R.string.button_noshow);
			        			holder.btnnoshow.setVisibility(View.GONE);
			        			holder.btnboard.setVisibility(View.GONE);
			        			holder.btnSelection2.setEnabled(false);
			        			break;
			        		case Ride.STATUS_NO_SHOW_REQUESTED:
				        		holder.btnboard.setTextAppearance(JobActivity.this, R.style.Button_Grey);
				        		holder.btnnoshow.setTextAppearance(JobActivity.this, R.style.Button_Grey);
				        		holder.btnboard.setEnabled(false);
			        			holder.btnnoshow.setEnabled(false);
			        			holder.btnSelection1.setBackgroundResource(R.drawable.button_grey_selector);
			        			holder.btnSelection1.setEnabled(false);
			        			holder.btnSelection2.setVisibility(View.GONE);
			        			holder.btngetDirection.setVisibility(View.VISIBLE);
			        			break;
			        		default:
			        			holder.btnSelection1.setText(R.string.button_onsite);
				        		holder.btnSelection2.setText(R.string.button_getdirections);
				        		holder.btnMeetAndGreet.setText(R.string.button_meet_and_greet);

			        			break;
			        	}
			        } else {
			        	// A row with no ride is cleared and both selection buttons are greyed and
			        	// disabled so it cannot send a command.
			        	holder.tvRideId.setText("");
			        	holder.tvPaxName.setText("");
			        	holder.tvPUTime.setText("");
			        	holder.tvPickup.setText("");
			        	holder.tvDropoff.setText("");
			        	holder.tvPax.setText("");
			        	holder.tvSpInst.setText("");
			        	holder.imgAccessibility.setVisibility(View.GONE);
			        	holder.tvStatusDesc.setText("");

			        	holder.btnSelection1.setBackgroundResource(R.drawable.button_grey_selector);
			        	holder.btnSelection1.setEnabled(false);
			            holder.btnSelection2.setBackgroundResource(R.drawable.button_grey_selector);
		        		holder.btnSelection2.setEnabled(false);
			        }
		        
	        }catch(Exception  e){
	        	// Errors here go to the Android log under the adapter's class name rather than the
	        	// class logger.
	        	Log.e(getClass().getName(), e.getMessage(), e);
	        }
	        
			return rowView;
		}
		
	}
	
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

		boolean result = false;
        // Handle item selection
        switch (item.getItemId()) {
            case android.R.id.home:

                // The Up button returns to the parent activity declared for this screen in the
                // manifest.
                NavUtils.navigateUpFromSameTask(this);
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }
	
	/**
	 * Handles replies for the commands this screen sends; every callback runs through the
	 * activity's fields, so it acts only while registered between onResume and onPause.
	 */
	class TCPResponseListner extends TCPResponseReceiver {
		
		@Override
		public void onResponseReceived(String command, String status, String[] data) {
			try {
				// Only these six command codes are handled; replies for any other command are
				// ignored.
				if(command.equals("OS") || command.equals("LD") || command.equals("UN") || command.equals("CO") || command.equals("NS") || command.equals("NR")) {
					if(progDailog != null) { 
						// The progress dialog is closed on every handled reply, whether the status
						// is success or not.
						progDailog.dismiss(); 
					}
					if(status.equals("1")) { // SUCCESS
						// Update the ride status in internal database
						if(command.equals("CO") || command.equals("NS")) {
							// The ride comes from selectedRideId, not from the reply data, so it
							// must still name the ride the command was sent for.
							Ride ride = RideDAO.getInstance().get(selectedRideId);
							if(ride != null) {
								if(command.equals("CO")) {
									ride.setStatus(Ride.STATUS_JOB_COMPLETED);
									ride.setCompletedOn(new Date());
								} else if(command.equals("NS")) {
									ride.setStatus(Ride.STATUS_NO_SHOW_REQUESTED);
									ride.setCompletedOn(new Date());
								}
								
								RideDAO.getInstance().Save(ride);
							}
						}
						// Refresh jobs listview
						if(command.equals("CO")) {
							setRides(RideDAO.getInstance().listPendingJobs(jobId)); 
							if(getRides() == null || getRides().size() == 0) {
								finish();
								// Switch back to Dashboard
								Intent i = new Intent(JobActivity.this, Dashboard.class);
								i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
								startActivity(i);
							} else
								jobsListView.setAdapter(new RideListAdapter(JobActivity.this, getRides()));
						} else {
							// Every other successful reply reloads through RefreshJobs, which may
							// show the empty-list dialog.
							RefreshJobs();
						}
						
						// Show JOB COMPLETED dialog
						if(command.equals("UN")) {
							// A successful unload opens the job-completed dialog at once, leading
							// the driver from drop-off straight into completion.
							ShowJobCompletedDilog();
						} 
						
					} else {
						// A status other than "1" leaves the ride and list unchanged.
						Application.ShowOkDialog(JobActivity.this, "Unable to update. Please try again later.");
					}
				}
			} catch(Exception ex) {
				getLog().error(ex.getMessage(), ex);
			}
		}
		
		@Override
		public void onSendReceiveFailure(String command) {
			super.onSendReceiveFailure(command);
			try {
				// A send failure for one of the same six commands closes the progress dialog and
				// shows a toast; the ride is not changed.
				if(command.equals("OS") || command.equals("LD") || command.equals("UN") || command.equals("CO") || command.equals("NS") || command.equals("NR")) {
					if(progDailog != null) { 
						progDailog.dismiss(); 
					}
					
					Toast.makeText(JobActivity.this, "Failed to update. Please try again later.", Toast.LENGTH_LONG).show();
				}
			} catch(Exception ex) {
				getLog().error(ex.getMessage(), ex);
			}
		}
		
		@Override
		public void onStatusChanged(int status, String[] statusArgs) {
			super.onStatusChanged(status, statusArgs);
			// The service is busy; any pending progress dialog is closed.
			if(status == ServiceStatus.STATUS_SERVICE_BUSY) {
				if(progDailog != null) { 
					progDailog.dismiss(); 
				}
				Toast.makeText(JobActivity.this, "Service is busy. Please try again later.", Toast.LENGTH_LONG).show();
			}
		}
		
		@Override
		public void onJobUnassigned(int jobId) {
			super.onJobUnassigned(jobId);
			// Only an unassignment of the job shown here triggers a reload; other jobs are
			// ignored.
			if(jobId == JobActivity.this.jobId) {
				RefreshJobs();
			}
		}
		
		@Override
		public void onNSRequestProcessed(int status, int jobId, String rideId) {
			super.onNSRequestProcessed(status, jobId, rideId);
			// A processed no-show request reloads the list only when it belongs to the job shown
			// here.
			if(jobId == JobActivity.this.jobId) {
				RefreshJobs();
			}
		}
		
	}
	
	/**
	 * These three fields are replaced each time ShowJobCompletedDilog builds a new dialog, and
	 * onJobCompletedClicked reads them.
	 */
	private Dialog jobCompleteDilog;
	private EditText txtWaitTime;
	private EditText txtNoOfStops;
	
	/**
	 * Sends the job-complete command with wait time and stop count from the dialog; a blank or
	 * whitespace-only field sends 0, for example an empty wait time and "2" stops send 0 and 2.
	 */
	private final View.OnClickListener onJobCompletedClicked = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			try {
				
				if(getSharedPref().getBoolean("isServiceConnected", false)) {
				// The input dialog is dismissed before the progress dialog opens, so the
				// receiver's dismissal closes the progress dialog rather than this one.
				jobCompleteDilog.dismiss();
				progDailog = Application.ShowProgressDialog(JobActivity.this, "Completing the job ...");
				
				String txtWaitTimeText = "0";
				String txtNoOfStopsText = "0";
				if(txtWaitTime.getText().toString().trim().length() > 0) {
					txtWaitTimeText = txtWaitTime.getText().toString();
				}
				if(txtNoOfStops.getText().toString().trim().length() > 0) {
					txtNoOfStopsText = txtNoOfStops.getText().toString();
				}
				sendBroadcast(new Intent("android.intent.action.UTS_TCP_SEND_MSG")
				.putExtra("message", Commands.getJobCompleteCommand(UTSDriverAppService.getRegisteredDeviceId(), 
						getSharedPref().getString("userId", ""), 
						selectedRideId, 
						new Date(),
						Integer.valueOf(txtWaitTimeText), 
						Integer.valueOf(txtNoOfStopsText), Application.getLatestLocation(JobActivity.this))));
				} 
				else {
					Application.ShowOkDialog(JobActivity.this, "Service is disconnected!");
				}
			} catch(Exception ex) {
				getLog().error(ex.getMessage(), ex);
			}
		}
	};
	
	/**
	 * Builds a new non-cancelable dialog each time, so the back key and outside taps do not close
	 * it, and wires its completion button to onJobCompletedClicked.
	 */
	private void ShowJobCompletedDilog() {
		try {
			jobCompleteDilog = new Dialog(JobActivity.this);
			jobCompleteDilog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			jobCompleteDilog.setContentView(R.layout.dialog_job_completed);
			jobCompleteDilog.setCancelable(false);
			
			// Update title
			TextView title = (TextView) jobCompleteDilog.findViewById(R.id.tvTitle);
			title.setText("Alert");
			
			TextView message = (TextView) jobCompleteDilog.findViewById(R.id.tvMessage);
			// The "{rideid}" placeholder in the message resource is replaced with the currently
			// selected ride id.
			message.setText(getText(R.string.message_job_completed1).toString().replace("{rideid}", selectedRideId));
			
			txtWaitTime = (EditText) jobCompleteDilog.findViewById(R.id.txtWaitTime);
			txtNoOfStops = (EditText) jobCompleteDilog.findViewById(R.id.txtNoOfStops);
			
			jobCompleteDilog.findViewById(R.id.btnJobCompleted).setOnClickListener(onJobCompletedClicked);
			
			jobCompleteDilog.show();
		} catch(Exception ex) {
			getLog().error(ex.getMessage(), ex);
		}
	}
	
	/**
	 * Rebuilt by runnableNoShow_ShowDialog each time; onNoShowClicked and onNoShowBackClicked read
	 * them.
	 */
	private Dialog noShowDilog;
	private EditText txtNSReason;
	
	private void ShowNoShowDilog() {
		try {
			
			// A position counts as known only with a recorded GPS time and at least one nonzero
			// coordinate; otherwise the driver is asked whether to continue, and yes runs the same
			// distance check.
			if(Application.getLastGpsTime() != 0 
					&& (Application.getLastLatitude() != 0 || Application.getLastLongitude() != 0)) {
				runnableNoShow_CheckDistance.run();
			} else {
				String msg = "Unable to determine your current GPS location. Please check GPS settings.\nDo you want to continue?";
				getLog().debug(msg);
				Application.ShowYesNoDialog(JobActivity.this, msg, runnableNoShow_CheckDistance, null);
			}
			
		} catch(Exception ex) {
			getLog().error(ex.getMessage(), ex);
		}
	}
	
	/**
	 * Checks distance to the pickup only, with no airport polygon fallback; beyond the geofence
	 * radius the driver is asked whether to continue and yes opens the no-show dialog. Any zero
	 * ride coordinate skips the check.
	 */
	private Runnable runnableNoShow_CheckDistance = new Runnable() {
		@Override
		public void run() {
			try {
				// Check if the location is within acceptable distance
				Ride ride = RideDAO.getInstance().get(selectedRideId);
				if (ride.getPickupLatitude()!= 0 && ride.getPickupLongitude() != 0 && ride.getDropoffLatitude() != 0 && ride.getDropoffLongitude() != 0){
				 DistanceCalc distance = new DistanceCalc();
				 double dist = distance.CalculateDistance(ride.getPickupLatitude(), ride.getPickupLongitude(), Application.getLastLatitude(), Application.getLastLongitude(), "M");
				 if (dist > Application.getGeoFenceRadius()){
						String msg = "Sorry, this action cannot be performed [No show].\nReason: You are still not near to location yet.\nDo you want to continue?";
					getLog().debug(msg);
					Application.ShowYesNoDialog(JobActivity.this, msg, runnableNoShow_ShowDialog, null);
				}
				else {
					runnableNoShow_ShowDialog.run();
				}
				}
				else {
					runnableNoShow_ShowDialog.run();
				}
			} catch(Exception ex) {
				getLog().error(ex.getMessage(), ex);
			}
		}
	};
	
	/**
	 * Creates a new non-cancelable no-show dialog with a reason field that filters characters as
	 * they are typed.
	 */
	private Runnable runnableNoShow_ShowDialog = new Runnable() {
		@Override
		public void run() {
			try {
				noShowDilog = new Dialog(JobActivity.this);
				noShowDilog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				noShowDilog.setContentView(R.layout.dialog_no_show);
				noShowDilog.setCancelable(false);
				
				// Update title
				TextView title = (TextView) noShowDilog.findViewById(R.id.tvTitle);
				title.setText("Alert");
				
				txtNSReason = (EditText) noShowDilog.findViewById(R.id.txtNSReason);
				// Drop any typed character that is not allowed
				txtNSReason.addTextChangedListener(new TextWatcher() {
					@Override
					public void onTextChanged(CharSequence s, int start, int before, int count) {
					}
					
					@Override
					public void beforeTextChanged(CharSequence s, int start, int count, int after) {
					}
					
					@Override
					public void afterTextChanged(Editable s) {
						try {
							
							// An empty field is left alone, since the pattern needs at least one
							// character and would otherwise report a mismatch with nothing to
							// delete.
							int count = s.length();
							   if (count > 0)
							   {
								   // Deleting inside afterTextChanged fires this watcher again, so
								   // each character that is not allowed is removed in turn. Typing
								   // "ab#" leaves "ab"; pasting "a#bc" leaves "abc".
								   if (!Pattern.matches("^[^#~{}|^%<>]+$", s)){
									Matcher bad = Pattern.compile("[#~{}|^%<>]").matcher(s);
									if (bad.find())
										s.delete(bad.start(), bad.end());
								}
							   }
						} catch(Exception ex) {
							
						}
					}
				});
				
				noShowDilog.findViewById(R.id.btnNoShow).setOnClickListener(onNoShowClicked);
				noShowDilog.findViewById(R.id.btnBack).setOnClickListener(onNoShowBackClicked);
				
				noShowDilog.show();
				
			} catch(Exception ex) {
				getLog().error(ex.getMessage(), ex);
			}
		}
	};
	
	/**
	 * Requires a non-blank reason, then a connected service, before dismissing the dialog and
	 * sending the trimmed reason with the no-show command.
	 */
	private final View.OnClickListener onNoShowClicked = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			try {
				String reason = txtNSReason.getText().toString().trim();
				if(reason.length() == 0) {
					Toast.makeText(JobActivity.this, "Please enter reason.", Toast.LENGTH_LONG).show();
				} else {
					if(!getSharedPref().getBoolean("isServiceConnected", false)) {
					Application.ShowOkDialog(JobActivity.this, "Service is disconnected!");
				}
				else {
					noShowDilog.dismiss();
					progDailog = Application.ShowProgressDialog(JobActivity.this, "Sending no show request ...");
					
					// The command is sent only when the tapped button's label equals the no-show
					// string; any other label leaves only the progress dialog open.
					String buttonLabel = ((Button)v).getText().toString();
					if(buttonLabel.equals(getText(R.string.button_noshow))) {
						sendBroadcast(new Intent("android.intent.action.UTS_TCP_SEND_MSG")
						.putExtra("message", Commands.getNoShowCommand(UTSDriverAppService.getRegisteredDeviceId(), 
								getSharedPref().getString("userId", ""), 
								selectedRideId, 
								new Date(),
								reason, Application.getLatestLocation(JobActivity.this))));
					}
					
				}
				}
			} catch(Exception ex) {
				getLog().error(ex.getMessage(), ex);
			}
		}
	};
	private final View.OnClickListener onNoShowBackClicked = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Closes the no-show dialog without sending anything.
			noShowDilog.dismiss();
		}
	};
		/**
		 * The device's last known location only decides whether to continue; the route opened goes
		 * from the ride's pickup coordinates to its drop-off coordinates.
		 */
		private void GetDirections() {
		try {
    		LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
    		Location location = null;
    				
    	    // The network provider is tried only as a fallback when the GPS provider is enabled;
    	    // with GPS off the location stays null and the toast asks to try again.
    	    boolean gpsEnabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
    	    if(gpsEnabled == true) {
    	    	// Without either location permission the method returns with no message.
    	    	if (ActivityCompat.checkSelfPermission(JobActivity.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(JobActivity.this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
    	            return;
    	        }
    	    	location = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
    	    	if(location == null) {
    	    		
    	    		location = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
    	    	}
    	    }
    	    
    		if(location != null) {
    			
    			if(Geocoder.isPresent()) {
    				// Get latitude and longitude values from location
    				String locationSource = Double.toString(location.getLatitude()) + "," 
    							+ Double.toString(location.getLongitude());
			 
        			// Get the pick up address
 
        			Ride ride = RideDAO.getInstance().get(selectedRideId);

        			String locationPickup = Double.toString(ride.getPickupLatitude()) + "," 
        					+ Double.toString(ride.getPickupLongitude());
        			
        			String strSearchAddr = ride.getDropOff();
        			Geocoder geocoder = new Geocoder(this);
        			// A null drop-off address stops with a toast, even though the route itself
        			// uses only coordinates.
        			if(strSearchAddr == null) {
        				System.out.println("Searched Addres............"+strSearchAddr);
        				Toast.makeText(JobActivity.this, "Unable to search address: "+strSearchAddr, Toast.LENGTH_LONG).show();
        			} else {
        				System.out.println("Searched Addres............"+strSearchAddr);
        				String locationDestination = Double.toString(ride.getDropoffLatitude()) + "," 
        						+ Double.toString(ride.getDropoffLongitude());
        				System.out.println("Destination........."+locationDestination);
        			



	    			///////////////Google Navigation Code Start/////////
					
	    			// Route from the pick-up location to the drop-off location
	    			String uri = "http://maps.google.com/maps?saddr="
	    					+ locationPickup + "&daddr="
	    					+ locationDestination;
	    			// Pinning the intent to the maps app's activity makes startActivity throw when
	    			// that app is missing; the outer catch then shows "Unable to get directions."
	    			Intent intent = new Intent(
	    					android.content.Intent.ACTION_VIEW, Uri
	    							.parse(uri));

	    			///////////////Google Navigation Code End/////////

	    			intent.setClassName("com.google.android.apps.maps",
	    					"com.google.android.maps.MapsActivity");
	    			startActivity(intent);
	    		
	        	}
	    	} else {
    				Application.ShowOkDialog(JobActivity.this, "Couldn't get directions at this time. Geocoder is unavailable.");
    			}
    		} else {
    			Toast.makeText(JobActivity.this, "Unable to get device GPS location. Please try again later.", Toast.LENGTH_LONG).show();
    		}
    		
    	} catch(Exception ex) {
    		Toast.makeText(JobActivity.this, "Unable to get directions.", Toast.LENGTH_LONG).show();
    		getLog().error(ex.getMessage(), ex);
    	}
		}
		/**
		 * Opens a route from the device's last known position to the ride's pickup coordinates,
		 * with the same permission, provider and Geocoder checks as GetDirections.
		 */
		private void GetDirectionsToPickup() {
			try {
	    		LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
	    		Location location = null;
	    		
	    	    boolean gpsEnabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
	    	    if(gpsEnabled == true) {
	    	    	if (ActivityCompat.checkSelfPermission(JobActivity.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(JobActivity.this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
	    	            return;
	    	        }
	    	    	location = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
	    	    	if(location == null) {
	    	    		location = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
	    	    	}
	    	    }
	    	    
	    		if(location != null) {
	    			if(Geocoder.isPresent()) {
	    				// Get latitude and longitude values from location
	    				String locationSource = Double.toString(location.getLatitude()) + "," 
	    							+ Double.toString(location.getLongitude());
				 
	        			// Get the pick up address
	 
	        			Ride ride = RideDAO.getInstance().get(selectedRideId);
	        			String locationDestination = "";
	        		
	        			String strSearchAddr = ride.getPickup();
	        			Geocoder geocoder = new Geocoder(this);
	        			// A null pickup address stops with a toast; otherwise the destination is
	        			// built from the pickup latitude and longitude.
	        			if(strSearchAddr == null) {
	        				System.out.println("Searched Addres............"+strSearchAddr);
	        				Toast.makeText(JobActivity.this, "Unable to search address: "+strSearchAddr, Toast.LENGTH_LONG).show();
	        			} else {
	        				System.out.println("Searched Addres............"+strSearchAddr);
	        				locationDestination = Double.toString(ride.getPickupLatitude()) + "," 
	        						+ Double.toString(ride.getPickupLongitude());
				///////////////Google Navigation Code Start/////////
					
			    			String uri = "http://maps.google.com/maps?saddr="
				    					+ locationSource + "&daddr="
				    					+ locationDestination;
				    			// For a device at 10.5,20.25 and a pickup at 10.75,20.5 the URI
				    			// reads saddr=10.5,20.25&daddr=10.75,20.5.
				    			Intent intent = new Intent(
				    					android.content.Intent.ACTION_VIEW, Uri
				    							.parse(uri));

				    			///////////////Google Navigation Code End/////////

				    			intent.setClassName("com.google.android.apps.maps",
				    					"com.google.android.maps.MapsActivity");
				    			startActivity(intent);
	    		
	    					}
	    				} else {
	    					Application.ShowOkDialog(JobActivity.this, "Couldn't get directions at this time. Geocoder is unavailable.");
	    					}
	    		} else {
	    			Toast.makeText(JobActivity.this, "Unable to get device GPS location. Please try again later.", Toast.LENGTH_LONG).show();
	        }
	    		
	    	} catch(Exception ex) {
	    		Toast.makeText(JobActivity.this, "Unable to get directions.", Toast.LENGTH_LONG).show();
	    		getLog().error(ex.getMessage(), ex);
	    	}
		}		
        /**
         * Same as GetDirectionsToPickup, but the destination is the drop-off coordinates.
         */
        private void GetDirectionsToDropoff() {
    		// Failures at any step, including a missing ride from the DAO, are caught and shown as
    		// "Unable to get directions."
    		try {
	    		LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
	    		Location location = null;
	    	    boolean gpsEnabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
	    	    if(gpsEnabled == true) {
	    	    	if (ActivityCompat.checkSelfPermission(JobActivity.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(JobActivity.this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
	    	            return;
	    	        }
	    	    	location = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
	    	    	if(location == null) {
	    	    		
	    	    		location = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
	    	    	}
	    	    }
	    	    
	    		if(location != null) {
	    			if(Geocoder.isPresent()) {
	    				// Get latitude and longitude values from location
	    				String locationSource = Double.toString(location.getLatitude()) + "," 
	    							+ Double.toString(location.getLongitude());
				 
	        			// Get the drop off address
	 
	        			Ride ride = RideDAO.getInstance().get(selectedRideId);
	        			String locationDestination = "";
	        		
	        			String strSearchAddr = ride.getDropOff();
	        			Geocoder geocoder = new Geocoder(this);
	        			// A null drop-off address stops with a toast; otherwise the destination is
	        			// built from the drop-off latitude and longitude.
	        			if(strSearchAddr == null) {
	        				System.out.println("Searched Addres............"+strSearchAddr);
	        				Toast.makeText(JobActivity.this, "Unable to search address: "+strSearchAddr, Toast.LENGTH_LONG).show();
	        			} else {
	        				System.out.println("Searched Addres............"+strSearchAddr);
	        				locationDestination = Double.toString(ride.getDropoffLatitude()) + "," 
	        						+ Double.toString(ride.getDropoffLongitude());
					///////////////Google Navigation Code Start/////////
						
				    			String uri = "http://maps.google.com/maps?saddr="
					    					+ locationSource + "&daddr="
					    					+ locationDestination;
					    			Intent intent = new Intent(
					    					android.content.Intent.ACTION_VIEW, Uri
					    							.parse(uri));

					    			///////////////Google Navigation Code End/////////

					    			intent.setClassName("com.google.android.apps.maps",
					    					"com.google.android.maps.MapsActivity");
					    			startActivity(intent);
	        			
	        				}
	        			} else {
	        				Application.ShowOkDialog(JobActivity.this, "Couldn't get directions at this time. Geocoder is unavailable.");
	        			
	        			}
	        		} else {
	        			
	        			Toast.makeText(JobActivity.this, "Unable to get device GPS location. Please try again later.", Toast.LENGTH_LONG).show();
	    		}
	    		
	    	} catch(Exception ex) {
	    		Toast.makeText(JobActivity.this, "Unable to get directions.", Toast.LENGTH_LONG).show();
	    		getLog().error(ex.getMessage(), ex);
	    	}
		}	

}
