/*
 * Turns a typed start and end address into coordinates and opens a maps app with directions
 * between them. Clicking the direction button reads the last GPS fix, then GetStartLocation,
 * GetEndLocation and ShowGoogleMapDirections run as a chain, each calling the next once its point
 * is resolved. When the geocoder returns several matches, the chain pauses on a selection dialog
 * and resumes from its callback, so the four coordinate fields are shared state across those
 * steps. Zero in both coordinates of a point marks it as unset, and all four fields are reset to
 * zero after the maps app is launched.
 */
package com.quamemex.driver.app.fragments;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.quamemex.driver.app.Application;
import com.quamemex.driver.app.MainActivity;
import com.quamemex.driver.app.R;
import com.quamemex.driver.app.common.ListItemsAdapter;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

import org.apache.log4j.Logger;

public class GetDirectionsFragment extends Fragment {
    public static View rootView;
    public static Logger log = null;

    private EditText txtStartLocation;
    private EditText txtEndLocation;
    /**
     * Set on each click of the direction button and read by both address steps; it is null when
     * GPS is off or has no fix.
     */
    private Location currentLocation = null;

    /**
     * Filled by the address steps and consumed by ShowGoogleMapDirections; they start at 0, which
     * that method treats as unset.
     */
    double startLatitude;
    double startLongitude;
    double endLatitude;
    double endLongitude;

    private static Logger getLog() {
        if (log == null) {
            log = Logger.getLogger(GetDirectionsFragment.class);
        } //end if
        return log;
    } //end method

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_get_directions,
                container, false);

        try {
            getActivity().getActionBar().setTitle(R.string.title_activity_get_directions);

            txtStartLocation = (EditText)rootView.findViewById(R.id.txtStartLocation);
            txtEndLocation = (EditText)rootView.findViewById(R.id.txtEndLocation);

            rootView.findViewById(R.id.btnGetDirection)
                    .setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            try {
                                // Only the last known GPS fix is taken, and it may be null. If GPS
                                // is off, there is no fix.
                                LocationManager lm = (LocationManager)getActivity().getSystemService(Context.LOCATION_SERVICE);
                                if(lm.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                                    currentLocation = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                                } else {
                                    currentLocation = null;
                                }
                                // Starts the chain; the end address is resolved only after the
                                // start address succeeds.
                                GetStartLocation();
                            } catch (Exception e){
                                getLog().error(e.getMessage(), e);
                            }
                        }
                    });

            rootView.findViewById(R.id.btnCancel)
                    .setOnClickListener(new View.OnClickListener() {
                        // Cancel leaves without geocoding and shows a new jobs screen.
                        public void onClick(View v) {
                            ((MainActivity) getActivity()).DisplayFragment(new JobsFragment());
                        }
                    });
        } catch(Exception e){
            getLog().error(e.getMessage(), e);
        }
        return rootView;
    } //end method

    private void GetStartLocation() {
        String startLocation = txtStartLocation.getText().toString().trim();
        // Blank input, after trimming, stops the chain with a prompt and nothing further runs.
        if(startLocation.length()==0) {
            Application.ShowOkDialog(this.getActivity(), "Please enter start address.");
        }else {
            Geocoder geocoder = new Geocoder(this.getActivity());
            // The typed text is compared as is against the lowercased label_ml string, so the GPS
            // fix is used only on an exact match and only when a fix exists; any other text goes
            // to the geocoder.
            if(currentLocation != null && startLocation.equals(getString(R.string.label_ml).toLowerCase(Locale.getDefault()))){
                startLatitude = currentLocation.getLatitude();
                startLongitude = currentLocation.getLongitude();
            }else {
                try {
                    // Asks for up to 100 matches; the call is synchronous and throws IOException
                    // when the geocoding service fails.
                    final List<Address> searchedAddr = geocoder.getFromLocationName(startLocation, 100);
                    if(searchedAddr.size()==0) {
                        Application.ShowOkDialog(this.getActivity(), "Invalid start address. No matches found.");
                        return;
                    }else if(searchedAddr.size()>1){
                        final String[] addressList = Application.getAddressList(searchedAddr);
                        Application.ShowSelectionDialog("Select start address", new ListItemsAdapter(this.getActivity(), addressList), new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    int i = Application.getSelectedItemIndex();
                                    startLatitude = searchedAddr.get(i).getLatitude();
                                    startLongitude = searchedAddr.get(i).getLongitude();
                                    txtStartLocation.setText(addressList[i]);

                                    GetEndLocation();
                                }catch (Exception e) {
                                    getLog().error(e.getMessage(), e);
                                }
                            }
                        });
                        // Returning here keeps the GetEndLocation call below from running before
                        // the user has chosen; the callback carries the chain on instead.
                        return;
                    }
                    else {
                        // A single match is used directly without asking.
                        startLatitude = searchedAddr.get(0).getLatitude();
                        startLongitude = searchedAddr.get(0).getLongitude();
                    }
                } catch (IOException e) {
                    // A geocoder failure ends the chain with the error text shown; the start
                    // coordinates keep whatever they held before.
                    Application.ShowOkDialog(this.getActivity(), "Unable to get directions. Error:"+e.getMessage());
                    return;
                }
            }
            // Reached only in the GPS case or after a single match; the no-match and chooser paths
            // have already returned.
            GetEndLocation();
        }
    } //end method

    /**
     * Same steps as GetStartLocation, applied to the end field, with ShowGoogleMapDirections as
     * the next step.
     */
    private void GetEndLocation() {
        String endLocation = txtEndLocation.getText().toString().trim();
        if(endLocation.length()==0) {
            Application.ShowOkDialog(this.getActivity(), "Please enter end address.");
        }else {
            Geocoder geocoder = new Geocoder(this.getActivity());
            // Same exact, case-sensitive match against the lowercased label as for the start
            // address.
            if(currentLocation != null && endLocation.equals(getString(R.string.label_ml).toLowerCase(Locale.getDefault()))){
                endLatitude = currentLocation.getLatitude();
                endLongitude = currentLocation.getLongitude();
            }else {
                try {
                    final List<Address> searchedAddr = geocoder.getFromLocationName(endLocation, 100);
                    if(searchedAddr.size()==0) {
                        Application.ShowOkDialog(this.getActivity(), "Invalid end address. No matches found.");
                        return;
                    }else if(searchedAddr.size()>1){
                        final String[] addressList = Application.getAddressList(searchedAddr);
                        Application.ShowSelectionDialog("Select end address", new ListItemsAdapter(this.getActivity(), addressList), new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    int i = Application.getSelectedItemIndex();
                                    endLatitude = searchedAddr.get(i).getLatitude();
                                    endLongitude = searchedAddr.get(i).getLongitude();
                                    txtEndLocation.setText(addressList[i]);

                                    ShowGoogleMapDirections();
                                }catch (Exception e) {
                                    getLog().error(e.getMessage(), e);
                                }
                            }
                        });
                        // Returning here means directions open once, from the callback, after a
                        // choice is made.
                        return;
                    }
                    else {
                        endLatitude = searchedAddr.get(0).getLatitude();
                        endLongitude = searchedAddr.get(0).getLongitude();
                    }
                } catch (IOException e) {
                    Application.ShowOkDialog(this.getActivity(), "Unable to get directions. Response:"+e.getMessage());
                    return;
                }
            }
            ShowGoogleMapDirections();
        }
    } //end method

    /**
     * Builds "lat,lng" strings for both points and launches the maps activity by its explicit
     * package and class name.
     */
    private void ShowGoogleMapDirections(){
        try {
            // A point counts as unset when both of its coordinates are exactly 0; for example, a
            // start of 0,0 returns here with no intent even when the end point is filled.
            if ((startLatitude == 0 && startLongitude == 0) || (endLatitude == 0 && endLongitude == 0)) {
                return;
            }
            String source = Double.toString(startLatitude) + "," + Double.toString(startLongitude);
            String destination = Double.toString(endLatitude) + "," + Double.toString(endLongitude);

            // Example: start 1.5,2.25 and end -3.0,4.0 give saddr=1.5,2.25&daddr=-3.0,4.0 in the
            // query.
            Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse("http://maps.google.com/maps?saddr=" + source + "&daddr=" + destination));
            intent.setClassName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity");
            // If that activity is not installed, startActivity throws; the error is only logged
            // and the reset below is skipped.
            startActivity(intent);

            // Clearing all four restores the unset state that the check above relies on for the
            // next click.
            startLatitude = 0;
            startLongitude = 0;
            endLatitude = 0;
            endLongitude = 0;

        } catch(Exception e){
            getLog().error(e.getMessage(), e);
        }
    }
}
