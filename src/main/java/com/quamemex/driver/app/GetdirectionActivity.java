/*
 * Resolves the two address fields into coordinates in a chain. A click reads the last known GPS
 * fix when the GPS provider is enabled, then calls GetStartLocation, GetEndLocation and
 * ShowGoogleMapDirections in turn, passing results through the four coordinate fields. Each lookup
 * asks the Geocoder for up to 100 matches. A single match is used at once, several open a
 * selection dialog whose callback resumes the chain, and no match or an IOException stops it with
 * a message. ShowGoogleMapDirections launches only when both points are set, then zeroes them.
 */
package com.quamemex.driver.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import com.quamemex.driver.app.common.ListItemsAdapter;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

import org.apache.log4j.Logger;

/**
 * Activity twin of GetDirectionsFragment: geocodes a start and an end address, then opens the
 * Google Maps app with a route between them. Either field may be the lowercased label_ml text to
 * use the last GPS fix instead.
 */
public class GetdirectionActivity extends Activity {
	/**
	 * Created lazily by getLog.
	 */
	public static Logger log = null;

	private EditText txtStartLocation;
	private EditText txtEndLocation;
	/**
	 * Refreshed on each click. It is null when GPS is off or has no fix, and the label_ml text is
	 * then geocoded like any other address.
	 */
	private Location currentLocation = null;

	/**
	 * A coordinate pair of exactly 0,0 means "not resolved yet".
	 */
	double startLatitude;
	double startLongitude;
	double endLatitude;
	double endLongitude;

	private static Logger getLog() {
		if (log == null) {
			log = Logger.getLogger(GetdirectionActivity.class);
		}
		return log;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_getdirection);
		try {
			// If the theme has no action bar, getActionBar returns null and the resulting
			// exception is caught below before the buttons are wired.
			getActionBar().setTitle(R.string.title_activity_get_directions);
			getActionBar().setDisplayHomeAsUpEnabled(true);
			getActionBar().setDisplayShowTitleEnabled(true);

			txtStartLocation = (EditText) findViewById(R.id.txtStartLocation);
			txtEndLocation = (EditText) findViewById(R.id.txtEndLocation);

			findViewById(R.id.btnGetDirection).setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					try {
						// Only the last known GPS fix is taken, and it may be null.
						LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
						// Only the GPS provider is consulted here, unlike
						// Application.getLatestLocation, which also considers the network
						// provider.
						if (lm.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
							currentLocation = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
						} else {
							currentLocation = null;
						}
						// Starts the chain; every later step is called from the methods it calls
						// or from a dialog callback.
						GetStartLocation();
					} catch (Exception e) {
						getLog().error(e.getMessage(), e);
					}
				}
			});

			findViewById(R.id.btnCancel).setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					finish();
				}
			});
		} catch (Exception e) {
			getLog().error(e.getMessage(), e);
		}
	}

	/**
	 * Resolves the start, then calls GetEndLocation, which calls ShowGoogleMapDirections. When the
	 * user has to pick from several matches, the chain continues from the dialog callback instead.
	 */
	private void GetStartLocation() {
		// Trimmed, so a field holding only spaces counts as empty.
		String startLocation = txtStartLocation.getText().toString().trim();
		if (startLocation.length() == 0) {
			Application.ShowOkDialog(this, "Please enter start address.");
		} else {
			// The match is case-sensitive against the label lowercased in the default locale, so
			// only that exact lowercase text selects the GPS fix.
			if (currentLocation != null && startLocation.equals(getString(R.string.label_ml).toLowerCase(Locale.getDefault()))) {
				startLatitude = currentLocation.getLatitude();
				startLongitude = currentLocation.getLongitude();
			} else {
				try {
					// Up to 100 matches are requested; a lookup failure raises IOException, which
					// is caught below.
					final List<Address> searchedAddr = new Geocoder(this).getFromLocationName(startLocation, 100);
					if (searchedAddr.size() == 0) {
						Application.ShowOkDialog(this, "Invalid start address. No matches found.");
						return;
					} else if (searchedAddr.size() > 1) {
						final String[] addressList = Application.getAddressList(searchedAddr);
						// Returns right after showing the list, so the chain pauses until OK is
						// pressed with a pick; the callback then continues from GetEndLocation.
						Application.ShowSelectionDialog("Select start address", new ListItemsAdapter(this, addressList), new Runnable() {
							@Override
							public void run() {
								try {
									// Only reached with an index of 0 or more, because
									// ShowSelectionDialog checks it. getAddressList keeps the
									// order of the matches, so the same index fits both
									// searchedAddr and addressList.
									int i = Application.getSelectedItemIndex();
									startLatitude = searchedAddr.get(i).getLatitude();
									startLongitude = searchedAddr.get(i).getLongitude();
									txtStartLocation.setText(addressList[i]);

									GetEndLocation();
								} catch (Exception e) {
									getLog().error(e.getMessage(), e);
								}
							}
						});
						return;
					} else {
						startLatitude = searchedAddr.get(0).getLatitude();
						startLongitude = searchedAddr.get(0).getLongitude();
					}
				} catch (IOException e) {
					// A failure here ends the chain; nothing is launched, and whatever the
					// coordinate fields already hold stays there.
					Application.ShowOkDialog(this, "Unable to get directions. Error:" + e.getMessage());
					return;
				}
			}
			// Reached for the label_ml case or a single match.
			GetEndLocation();
		}
	}

	private void GetEndLocation() {
		String endLocation = txtEndLocation.getText().toString().trim();
		if (endLocation.length() == 0) {
			Application.ShowOkDialog(this, "Please enter end address.");
		} else {
			if (currentLocation != null && endLocation.equals(getString(R.string.label_ml).toLowerCase(Locale.getDefault()))) {
				endLatitude = currentLocation.getLatitude();
				endLongitude = currentLocation.getLongitude();
			} else {
				try {
					// Same rules as the start lookup; a pick in the dialog continues straight to
					// ShowGoogleMapDirections.
					final List<Address> searchedAddr = new Geocoder(this).getFromLocationName(endLocation, 100);
					if (searchedAddr.size() == 0) {
						Application.ShowOkDialog(this, "Invalid end address. No matches found.");
						return;
					} else if (searchedAddr.size() > 1) {
						final String[] addressList = Application.getAddressList(searchedAddr);
						Application.ShowSelectionDialog("Select end address", new ListItemsAdapter(this, addressList), new Runnable() {
							@Override
							public void run() {
								try {
									int i = Application.getSelectedItemIndex();
									endLatitude = searchedAddr.get(i).getLatitude();
									endLongitude = searchedAddr.get(i).getLongitude();
									txtEndLocation.setText(addressList[i]);

									ShowGoogleMapDirections();
								} catch (Exception e) {
									getLog().error(e.getMessage(), e);
								}
							}
						});
						return;
					} else {
						endLatitude = searchedAddr.get(0).getLatitude();
						endLongitude = searchedAddr.get(0).getLongitude();
					}
				} catch (IOException e) {
					Application.ShowOkDialog(this, "Unable to get directions. Error:" + e.getMessage());
					return;
				}
			}
			ShowGoogleMapDirections();
		}
	}

	private void ShowGoogleMapDirections() {
		try {
			// A point still at exactly 0,0 stops the launch silently; a geocoded place at 0,0
			// would also be taken as unresolved.
			if ((startLatitude == 0 && startLongitude == 0) || (endLatitude == 0 && endLongitude == 0)) {
				return;
			}
			String source = Double.toString(startLatitude) + "," + Double.toString(startLongitude);
			String destination = Double.toString(endLatitude) + "," + Double.toString(endLongitude);

			// The coordinates go in as Double.toString pairs, for example saddr=40.5,-73.9. The
			// explicit class targets the Maps app; if it is missing, startActivity throws, the
			// exception is logged, and the fields are not cleared.
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://maps.google.com/maps?saddr=" + source + "&daddr=" + destination));
			intent.setClassName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity");
			startActivity(intent);

			// Cleared after a launch, so the next click resolves both points again.
			startLatitude = 0;
			startLongitude = 0;
			endLatitude = 0;
			endLongitude = 0;
		} catch (Exception e) {
			getLog().error(e.getMessage(), e);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			// Up navigation returns to the parent activity declared for this screen.
			NavUtils.navigateUpFromSameTask(this);
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}
}
