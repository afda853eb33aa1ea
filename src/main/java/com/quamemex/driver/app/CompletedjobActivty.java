/*
 * Shows the rides RideDAO reports as completed and opens a ride's detail screen when its row is
 * tapped. On first creation onCreate asks RideDAO to manage completed jobs, then RefreshJobs loads
 * the list into the rides field, sets the adapter and shows a message when the list is empty. The
 * click listener and the adapter both index that same field by row position, which keeps rows and
 * rides matched. Rows use a view holder so reused views skip the view lookups.
 */
package com.quamemex.driver.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.quamemex.driver.app.common.DateFunctions;
import com.quamemex.driver.app.db.entity.Ride;
import com.quamemex.driver.app.db.entity.RideDAO;

import java.util.List;

import org.apache.log4j.Logger;

public class CompletedjobActivty extends Activity {
	public static Logger log = null;
	
	private ListView completedJobsListView;
	private TextView txtMessage;
	/**
	 * Shared by the adapter and the click listener; each indexes it by row position.
	 */
	private List<Ride> rides;
	
	private static Logger getLog() {
		if (log == null) {
			log =Logger.getLogger(CompletedjobActivty.class);
		}
		return log;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_completedjob_activty);
		try {

			getActionBar().setTitle(R.string.title_activity_completed_jobs);
			getActionBar().setDisplayHomeAsUpEnabled(true);
			getActionBar().setDisplayShowTitleEnabled(true);
			
			// Runs only on a fresh start; when the activity is recreated from saved state this
			// step is skipped.
			if (savedInstanceState == null){
				RideDAO.getInstance().manageCompletedJobs();
			}

			
			txtMessage = (TextView) findViewById(R.id.txtMessage);

			completedJobsListView=(ListView)findViewById(R.id.completedJobsListView);
			completedJobsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> arg0, View v,
						int position, long id) {
					Intent in = new Intent(CompletedjobActivty.this, RideDetailActivity.class);
					// Position indexes rides, the list the adapter was given, so the id belongs to
					// the tapped row.
					in.putExtra("rideId", getRides().get(position).getRideId());
					startActivity(in);	
					
				}
			});
			
			RefreshJobs();
		}catch(Exception e){
			// Any failure in setup is logged and the rest of onCreate, including the list load, is
			// skipped.
			getLog().error(e);
		}
	}
	
	
	public void setRides(List<Ride> rides) {
		this.rides = rides;
	}
	public List<Ride> getRides() {
		return rides;
	}

	private void RefreshJobs(){
		 try {
			 // Replaces rides with a fresh list from RideDAO on each call.
			 setRides(RideDAO.getInstance().listCompletedJobs());
			 
			 completedJobsListView.setAdapter(new RideListAdapter(getApplicationContext(), getRides()));
			 
			 // An empty list shows the notice; a non-empty one hides it.
			 if (getRides().size() == 0) {
				 txtMessage.setText("You have no completed jobs.");
				 txtMessage.setVisibility(View.VISIBLE);
			 }else{
				 txtMessage.setVisibility(View.GONE);
			 }
		 } catch (Exception e) {
			 getLog().error(e.getMessage(), e);
		 }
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
	
	class RideListAdapter extends ArrayAdapter<Ride>{

		public RideListAdapter(Context context,List<Ride> objects) {
			// The layout passed to super is the same one getView inflates itself.
			super(context, R.layout.list_item_completed_jobs, objects);
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view=null;
			try{
				ViewHolder viewHolder;
				
				// A new row is inflated and its four text views are found once and stored as its
				// tag; reused rows take the holder from the tag.
				if(convertView==null){
					LayoutInflater inflater = (LayoutInflater) getApplicationContext()
							.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					
					view = inflater.inflate(R.layout.list_item_completed_jobs, parent, false);
					
					viewHolder = new ViewHolder();
					viewHolder.tvItemText = (TextView) view.findViewById(R.id.tvItemText);
					viewHolder.tvItemText2 = (TextView) view.findViewById(R.id.tvItemText2);
					viewHolder.tvSubItemText = (TextView) view.findViewById(R.id.tvSubItemText);
					viewHolder.tvSubItemText2 = (TextView) view.findViewById(R.id.tvSubItemText2);
					 
					view.setTag(viewHolder);
				}else{
					view=convertView;
				}
				
				// Reads from getRides(), the list the adapter was built with, so the position
				// matches getItem(position).
				Ride ride = getRides().get(position);
				viewHolder = (ViewHolder) view.getTag();
				viewHolder.tvItemText.setText("From: "+ride.getPickup());
				viewHolder.tvItemText2.setText("To: "+ride.getDropOff());
				// A ride with 3 passengers yields "Pickup Time: <formatted time>, PAX: 3".
				viewHolder.tvSubItemText.setText("Pickup Time: "+DateFunctions.getDateTimeString(ride.getPickupTime())+", PAX: " +Integer.toString(ride.getPassengers()));
				viewHolder.tvSubItemText2.setText("Ride Id: " +ride.getRideId());
			}catch(Exception e){
				getLog().error(e.getMessage(),e);
			}
			return view;
		}
	}
	
	/**
	 * Static, so a holder keeps no reference to the activity; it only caches one row's four text
	 * views.
	 */
	static class ViewHolder {
		protected TextView tvItemText;
		protected TextView tvItemText2;
		protected TextView tvSubItemText;
		protected TextView tvSubItemText2;
	}
	
	
}
