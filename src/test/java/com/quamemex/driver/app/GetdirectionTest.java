/*
 * Tests GetdirectionActivity opened from the Dashboard card. Start and end texts are looked up
 * through PlacesGeocoder, which replaces Geocoder in this class and answers from its PLACES map.
 * "my location" resolves to the last known GPS fix, and several matches bring up a choice dialog.
 * The result is a maps ACTION_VIEW intent with saddr and daddr. The error test covers an empty
 * start, an unmatched start and Cancel.
 */
package com.quamemex.driver.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.quamemex.driver.app.files.AppLastLoginTime;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;

/**
 * The shadow applies to every test in this class.
 */
@Config(shadows = GetdirectionTest.PlacesGeocoder.class)
public class GetdirectionTest extends DriverAppTest {

	/**
	 * On SDK 35 Geocoder.getFromLocationName(String, int) asks the location service,
	 * which Robolectric's ShadowGeocoder does not answer (it times out after 15 s); this one
	 * answers from PLACES.
	 */
	@Implements(Geocoder.class)
	public static class PlacesGeocoder {
		/**
		 * The map is static, so entries from one test stay for later tests in the same JVM; keys
		 * must match the typed text exactly.
		 */
		static final Map<String, List<Address>> PLACES = new HashMap<>();

		@Implementation
		protected static boolean isPresent() {
			// Always reports a geocoder as available.
			return true;
		}

		@Implementation
		protected List<Address> getFromLocationName(String name, int maxResults) {
			// Returns a copy, so the caller cannot change PLACES through it; text with no entry
			// gives an empty list, which the screen shows as no matches.
			return new ArrayList<>(PLACES.getOrDefault(name, new ArrayList<>()));
		}
	}

	@Test
	public void routesFromMyLocationToTheChosenMatch() {
		// Two matches for "JFK Terminal" make the screen ask which one to use.
		PlacesGeocoder.PLACES.put("JFK Terminal", Arrays.asList(address("JFK Terminal 4", 40.6441, -73.7823),
				address("JFK Terminal 5", 40.6455, -73.7768)));
		PlacesGeocoder.PLACES.put("Penn Station", Arrays.asList(address("Penn Station", 40.7506, -73.9935)));
		// The fix that "my location" is expected to resolve to.
		fix(40.7580, -73.9855);
		GetdirectionActivity screen = openFromDashboard();

		type(screen, R.id.txtStartLocation, "my location");
		type(screen, R.id.txtEndLocation, "JFK Terminal");
		screen.findViewById(R.id.btnGetDirection).performClick();
		AlertDialog choice = (AlertDialog) ShadowDialog.getLatestDialog();
		ListView rows = choice.getListView();
		// Idling lays out the dialog's rows before getChildAt.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("JFK Terminal 5", ((TextView) rows.getChildAt(1).findViewById(R.id.rdoSelect)).getText().toString());
		rows.getChildAt(1).findViewById(R.id.rdoSelect).performClick();
		press(DialogInterface.BUTTON_POSITIVE);
		// saddr is the fix printed without a trailing zero (40.7580 becomes 40.758), and daddr is
		// the second match, Terminal 5.
		assertEquals("http://maps.google.com/maps?saddr=40.758,-73.9855&daddr=40.6455,-73.7768", maps(screen));
		// The end field is rewritten with the chosen address line.
		assertEquals("JFK Terminal 5", text(screen, R.id.txtEndLocation));

		// One match needs no choice, and "my location" works as the end too.
		type(screen, R.id.txtStartLocation, "Penn Station");
		type(screen, R.id.txtEndLocation, "my location");
		screen.findViewById(R.id.btnGetDirection).performClick();
		// Penn Station's single match becomes saddr with no dialog, and "my location" becomes
		// daddr.
		assertEquals("http://maps.google.com/maps?saddr=40.7506,-73.9935&daddr=40.758,-73.9855", maps(screen));
	}

	@Test
	public void addressErrorsAndCancel() {
		GetdirectionActivity screen = openFromDashboard();
		// Both fields are empty, and the start is reported first.
		screen.findViewById(R.id.btnGetDirection).performClick();
		assertEquals("Please enter start address.", message());
		press(DialogInterface.BUTTON_POSITIVE);
		// "Nowhere Street" has no PLACES entry, so the lookup returns an empty list.
		type(screen, R.id.txtStartLocation, "Nowhere Street");
		screen.findViewById(R.id.btnGetDirection).performClick();
		assertEquals("Invalid start address. No matches found.", message());
		press(DialogInterface.BUTTON_POSITIVE);

		// Cancel closes the screen.
		screen.findViewById(R.id.btnCancel).performClick();
		assertTrue(screen.isFinishing());
	}

	/**
	 * Opens the screen as a user would, through the Dashboard's direction card, and builds it from
	 * the intent that the card started.
	 */
	private static GetdirectionActivity openFromDashboard() {
		Application.setFolders();
		AppLastLoginTime.getInstance().SaveLastLoginTime(new Date());
		Dashboard dashboard = Robolectric.buildActivity(Dashboard.class).setup().get();
		dashboard.findViewById(R.id.card_direction).performClick();
		Intent next = shadowOf(dashboard).getNextStartedActivity();
		return Robolectric.buildActivity(GetdirectionActivity.class, next).setup().get();
	}

	private static Address address(String line, double lat, double lng) {
		Address a = new Address(Locale.US);
		a.setAddressLine(0, line);
		a.setLatitude(lat);
		a.setLongitude(lng);
		return a;
	}

	private static void fix(double lat, double lng) {
		// Grants fine location and enables the GPS provider with this last known location.
		shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		LocationManager lm = app().getSystemService(LocationManager.class);
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lng);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, l);
	}

	private static void type(GetdirectionActivity screen, int id, String value) {
		((TextView) screen.findViewById(id)).setText(value);
	}

	/**
	 * Takes the next started activity, checks that it is a view intent for the Maps activity and
	 * returns its URI.
	 */
	private static String maps(GetdirectionActivity screen) {
		Intent maps = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, maps.getAction());
		assertEquals("com.google.android.maps.MapsActivity", maps.getComponent().getClassName());
		return maps.getDataString();
	}

}
