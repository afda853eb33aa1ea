/*
 * Shows every field of one ride, looked up by the id passed in the fragment arguments, with a back
 * button to the completed-jobs list. All views are filled once in onCreateView. Any exception,
 * such as missing arguments or a failed lookup, is logged and leaves the remaining views unfilled.
 */
package com.quamemex.driver.app.fragments;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quamemex.driver.app.MainActivity;
import com.quamemex.driver.app.R;
import com.quamemex.driver.app.common.DateFunctions;
import com.quamemex.driver.app.db.entity.Ride;
import com.quamemex.driver.app.db.entity.RideDAO;

import org.apache.log4j.Logger;

public class RideDetailsFragment extends Fragment {
    public static View rootView;
    public static Logger log = null;

    private String rideId;

    private static Logger getLog() {
        if (log == null) {
            log = Logger.getLogger(RideDetailsFragment.class);
        } //end if
        return log;
    } //end method

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_ride_details,
                container, false);
        try {
            // The key matches the one CompletedJobsFragment sets, and a missing key gives an empty
            // id; with no arguments bundle at all, getArguments returns null and the call throws
            // into the catch.
            rideId = this.getArguments().getString("rideId", "");

            Ride ride = RideDAO.getInstance().get(rideId);

            // The title uses the requested id, while the id field below shows the id from the
            // loaded ride.
            getActivity().getActionBar().setTitle("Ride# " + rideId);

            ((TextView) rootView.findViewById(R.id.tvRideId)).setText(ride.getRideId());
            ((TextView) rootView.findViewById(R.id.tvPaxName)).setText(ride.getPassengerName());

            ((TextView) rootView.findViewById(R.id.tvPUTime)).setText(DateFunctions.getTimeString(ride.getPickupTime()));
            ((TextView) rootView.findViewById(R.id.tvPickup)).setText(ride.getPickup());
            ((TextView) rootView.findViewById(R.id.tvDropoff)).setText(ride.getDropOff());
            ((TextView) rootView.findViewById(R.id.tvPax)).setText(Integer.toString(ride.getPassengers()));
            ((TextView) rootView.findViewById(R.id.tvSpInst)).setText(ride.getSpecialInstructions());
            ((TextView) rootView.findViewById(R.id.tvOnSite)).setText(DateFunctions.getTimeString(ride.getOnSite()));
            // Load and unload times may be absent and then show "--:--"; the other time fields go
            // to getTimeString without a null check.
            if(ride.getOnLoad() == null) {
                ((TextView) rootView.findViewById(R.id.tvLoadedOn)).setText("--:--");
            }else {
                ((TextView) rootView.findViewById(R.id.tvLoadedOn)).setText(DateFunctions.getTimeString(ride.getOnLoad()));
            }
            if(ride.getOnUnload() == null) {
                ((TextView) rootView.findViewById(R.id.tvUnLoadedOn)).setText("--:--");
            }else{
                ((TextView) rootView.findViewById(R.id.tvUnLoadedOn)).setText(DateFunctions.getTimeString(ride.getOnUnload()));
            }
            ((TextView) rootView.findViewById(R.id.tvStatus)).setText(ride.getStatusDesc());
            ((TextView) rootView.findViewById(R.id.tvCompletedOn)).setText(DateFunctions.getTimeString(ride.getCompletedOn()));

            // Back shows a new CompletedJobsFragment instance, which starts without saved state.
            rootView.findViewById(R.id.btnBack)
                    .setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            ((MainActivity) getActivity()).DisplayFragment(new CompletedJobsFragment());
                        }
                    });

        } catch (Exception e) {
            getLog().error(e.getMessage(), e);
        }

        return rootView;
    }
}
