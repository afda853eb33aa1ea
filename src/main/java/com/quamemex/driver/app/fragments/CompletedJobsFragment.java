/*
 * Shows the driver's completed rides in a list and opens a detail screen for the one tapped.
 * onCreateView inflates the layout, wires the row click handler and calls RefreshJobs, which
 * fetches the rides from RideDAO into the rides field and binds them through RideListAdapter. The
 * click handler and every adapter row read that same rides list by position, so the list must not
 * be replaced between binding and use. Exceptions at each stage are logged rather than thrown,
 * which can leave the screen partly filled.
 */
package com.quamemex.driver.app.fragments;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.quamemex.driver.app.MainActivity;
import com.quamemex.driver.app.R;
import com.quamemex.driver.app.common.DateFunctions;
import com.quamemex.driver.app.db.entity.Ride;
import com.quamemex.driver.app.db.entity.RideDAO;

import java.util.List;

import org.apache.log4j.Logger;

public class CompletedJobsFragment extends Fragment {
    /**
     * Static, so it holds the view of whichever instance last ran onCreateView and is shared by
     * all instances.
     */
    public static View rootView;
    public static Logger log = null;

    private ListView completedJobsListView;
    private TextView txtMessage;
    private List<Ride> rides;

    /**
     * Creates the shared logger on first use and returns the same one afterwards.
     */
    private static Logger getLog() {
        if (log == null) {
            log = Logger.getLogger(CompletedJobsFragment.class);
        } //end if
        return log;
    } //end method

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_completed_jobs,
                container, false);
        try {
            getActivity().getActionBar().setTitle(R.string.title_activity_completed_jobs);
            // A null bundle means a fresh creation, so the DAO's completed-jobs step is skipped
            // when the fragment is rebuilt from saved state.
            if(savedInstanceState == null){
                RideDAO.getInstance().manageCompletedJobs();
            }

            txtMessage = (TextView) rootView.findViewById(R.id.txtMessage);
            completedJobsListView = (ListView) rootView.findViewById(R.id.completedJobsListView);
            completedJobsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> arg0, View v, int position, long id) {
                    Bundle args = new Bundle();
                    // The position indexes the same list that was bound to the adapter; the ride
                    // id is passed under the "rideId" key, which RideDetailsFragment reads.
                    args.putString("rideId", getRides().get(position).getRideId());

                    RideDetailsFragment fragmnt = new RideDetailsFragment();
                    fragmnt.setArguments(args);

                    ((MainActivity) getActivity()).DisplayFragment(fragmnt);
                }
            });
            // Must run after the list view and message view are found, since it writes to both.
            RefreshJobs();
        } catch (Exception e) {
            getLog().error(e);
        }
        return rootView;
    }

    public void setRides(List<Ride> rides) {
        this.rides = rides;
    }

    public List<Ride> getRides() {
        return rides;
    }

    private void RefreshJobs(){
        try {
            // Replaces the list on each call; the adapter built next wraps this new list.
            setRides(RideDAO.getInstance().listCompletedJobs());

            completedJobsListView.setAdapter(new RideListAdapter(this.getActivity(), getRides()));
            // An empty result shows the fixed message instead of a blank list, and a non-empty
            // result hides it again.
            if (getRides().size() == 0) {
                txtMessage.setText("You have no completed jobs.");
                txtMessage.setVisibility(View.VISIBLE);
            } else {
                txtMessage.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            // A failure here is only logged, so the views keep whatever was set before the throw.
            getLog().error(e.getMessage(), e);
        }
    }
    /**
     * Non-static inner class so getView can reach getActivity and getRides of the enclosing
     * fragment.
     */
    class RideListAdapter extends ArrayAdapter<Ride> {

        public RideListAdapter(Context context, List<Ride> objects) {
            super(context, R.layout.list_item_completed_jobs, objects);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = null;
            try {
                // Only when no recycled row is given is a new row inflated and its four text views
                // cached in a ViewHolder tag; recycled rows reuse the tag and skip the lookups.
                if (convertView == null) {
                    LayoutInflater inflater = (LayoutInflater) getActivity()
                            .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    view = inflater.inflate(R.layout.list_item_completed_jobs, parent, false);

                    ViewHolder viewHolder = new ViewHolder();
                    viewHolder.tvItemText = (TextView) view.findViewById(R.id.tvItemText);
                    viewHolder.tvItemText2 = (TextView) view.findViewById(R.id.tvItemText2);
                    viewHolder.tvSubItemText = (TextView) view.findViewById(R.id.tvSubItemText);
                    viewHolder.tvSubItemText2 = (TextView) view.findViewById(R.id.tvSubItemText2);
                    view.setTag(viewHolder);
                } else {
                    view = convertView;
                }

                // Reads the fragment's list rather than getItem; RefreshJobs passes this same list
                // to the adapter's constructor, so positions agree.
                Ride ride =  getRides().get(position);

                ViewHolder holder = (ViewHolder) view.getTag();
                holder.tvItemText.setText("From: " + ride.getPickup());
                holder.tvItemText2.setText("To: " + ride.getDropOff());

                // Example: a ride with 3 passengers gives "Pickup Time: " plus the formatted time,
                // then ", PAX: 3".
                holder.tvSubItemText.setText("Pickup Time: " + DateFunctions.getDateTimeString(ride.getPickupTime()) + ", PAX: " +  Integer.toString(ride.getPassengers()));
                holder.tvSubItemText2.setText("Ride Id: " + ride.getRideId());

            } catch (Exception e) {
                getLog().error(e.getMessage(), e);
            }
            return view;
        }
    }

    /**
     * Static holder for one row's text views, stored as that row's tag.
     */
    static class ViewHolder {
        protected TextView tvItemText;
        protected TextView tvItemText2;
        protected TextView tvSubItemText;
        protected TextView tvSubItemText2;
    }

}
