/*
 * Holds static state and helpers shared across the app's screens. The dialog helpers build
 * non-cancelable AlertDialogs whose buttons dismiss first and then run an optional Runnable.
 * ShowSelectionDialog and setSelectedItemIndex share selectedItemIndex, so a list adapter can
 * record the pick that the OK button later checks. Static fields keep the last GPS fix, the
 * geofence radius and a log mail id, and three fixed polygons act as geofences. Folder paths all
 * derive from a DriverApp folder at the external storage root: setFolders creates them, and
 * ConfigureLogger places the log file in the config folder using settings from AppConfig.
 */
package com.quamemex.driver.app;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.media.RingtoneManager;
import android.os.Environment;

import com.quamemex.driver.app.common.ListItemsAdapter;
import com.quamemex.driver.app.common.Point;
import com.quamemex.driver.app.common.Polygon;
import com.quamemex.driver.app.files.AppConfig;

import java.io.File;
import java.util.List;

import org.apache.log4j.Logger;

import de.mindpipe.android.logging.log4j.LogConfigurator;

/**
 * The app's process-wide state and helpers: dialogs, folders, logger set-up, the last GPS fix and
 * the airport geofences.
 */
public class Application extends android.app.Application {

	/**
	 * Created lazily by getLog.
	 */
	public static Logger log = null;

	private static Logger getLog() {
		if (log == null)
			log = Logger.getLogger(Application.class);
		return log;
	}

	/**
	 * Each Point is (latitude, longitude), listed in order around the area; Polygon joins the last
	 * corner back to the first.
	 */
	private static final Polygon GEOFENCE_JFK = new Polygon(new Point(40.6650f, -73.8220f),
			new Point(40.6620f, -73.7700f), new Point(40.6390f, -73.7440f), new Point(40.6190f, -73.7670f),
			new Point(40.6280f, -73.8100f));
	private static final Polygon GEOFENCE_LGA = new Polygon(new Point(40.7860f, -73.8900f),
			new Point(40.7860f, -73.8560f), new Point(40.7670f, -73.8570f), new Point(40.7650f, -73.8880f));
	private static final Polygon GEOFENCE_EWR = new Polygon(new Point(40.7100f, -74.1900f),
			new Point(40.7050f, -74.1600f), new Point(40.6700f, -74.1530f), new Point(40.6650f, -74.1850f));

	/**
	 * -1 means nothing is picked; ShowSelectionDialog resets it each time, so a pick from an
	 * earlier list cannot satisfy a later OK check.
	 */
	private static int selectedItemIndex = -1;
	/**
	 * These three start at zero and change only through their setters below.
	 */
	private static double lastLatitude;
	private static double lastLongitude;
	private static long lastGpsTime;
	/** Metres; the server's login ack may replace it. */
	private static int geoFenceRadius = 200;
	private static String logEmailId;

	public static void ShowOkDialog(Context context, String message) {
		ShowOkDialog(context, message, null);
	}

	/**
	 * setCancelable(false) leaves OK as the only way out; the dialog is dismissed first, then ok
	 * runs if it is non-null.
	 */
	public static void ShowOkDialog(Context context, String message, final Runnable ok) {
		new AlertDialog.Builder(context).setMessage(message).setCancelable(false)
				.setPositiveButton("OK", runOnClick(ok)).show();
	}

	public static void ShowYesNoDialog(Context context, String message, Runnable yes, Runnable no) {
		ShowYesNoDialog(context, null, message, yes, no);
	}

	public static void ShowYesNoDialog(Context context, String title, String message, Runnable yes, Runnable no) {
		ShowYesNoDialog(context, title, message, yes, no, "Yes", "No");
	}

	/**
	 * Only this overload returns the dialog; the two shorter ones pass through to it and drop the
	 * result. A null runnable makes its button just close the dialog.
	 */
	public static Dialog ShowYesNoDialog(Context context, String title, String message, Runnable yes, Runnable no,
			String yesText, String noText) {
		return new AlertDialog.Builder(context).setTitle(title).setMessage(message).setCancelable(false)
				.setPositiveButton(yesText, runOnClick(yes)).setNegativeButton(noText, runOnClick(no)).show();
	}

	public static Dialog ShowProgressDialog(Context context, String message) {
		// The last two arguments make it indeterminate and not cancelable, so the caller must
		// dismiss the returned dialog itself.
		return ProgressDialog.show(context, null, message, true, false);
	}

	/**
	 * A list of the adapter's rows; OK runs the runnable once a row has been picked (the adapter
	 * stores the pick through setSelectedItemIndex).
	 */
	public static void ShowSelectionDialog(String title, ListItemsAdapter adapter, final Runnable picked) {
		selectedItemIndex = -1;
		// No item-click listener is given, so the dialog records nothing on a tap; the adapter has
		// to call setSelectedItemIndex.
		new AlertDialog.Builder(adapter.getContext()).setTitle(title).setAdapter(adapter, null)
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// OK with no pick, or Cancel, closes the dialog without running picked.
						if (selectedItemIndex >= 0)
							picked.run();
					}
				}).setNegativeButton("Cancel", null).show();
	}

	private static DialogInterface.OnClickListener runOnClick(final Runnable runnable) {
		return new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// A null runnable makes the button only close the dialog.
				dialog.dismiss();
				if (runnable != null)
					runnable.run();
			}
		};
	}

	/** One line per address, in the order given. */
	public static String[] getAddressList(List<Address> addresses) {
		String[] list = new String[addresses.size()];
		for (int i = 0; i < list.length; i++) {
			Address a = addresses.get(i);
			StringBuilder line = new StringBuilder();
			for (int l = 0; l <= a.getMaxAddressLineIndex(); l++)
				line.append(l > 0 ? ", " : "").append(a.getAddressLine(l));
			list[i] = line.length() > 0 ? line.toString() : a.getLatitude() + "," + a.getLongitude();
		}
		return list;
	}

	public static int getSelectedItemIndex() {
		return selectedItemIndex;
	}

	public static void setSelectedItemIndex(int index) {
		selectedItemIndex = index;
	}

	/** {latitude, longitude} of the newest last-known GPS or network fix; {0, 0} without one. */
	public static double[] getLatestLocation(Context context) {
		// The newer fix by timestamp wins, and a provider without a fix is skipped; for example, a
		// GPS fix at time 1000 and a network fix at 2000 return the network fix.
		Location latest = null;
		try {
			LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
			for (String provider : new String[] { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER }) {
				Location l = lm.getLastKnownLocation(provider);
				if (l != null && (latest == null || l.getTime() > latest.getTime()))
					latest = l;
			}
		} catch (Exception e) {
			// Any exception, such as a SecurityException from missing location permission, is
			// logged and treated as no fix, giving {0, 0}.
			getLog().error(e.getMessage(), e);
		}
		return latest == null ? new double[] { 0, 0 } : new double[] { latest.getLatitude(), latest.getLongitude() };
	}

	public static double getLastLatitude() {
		return lastLatitude;
	}

	public static void setLastLatitude(double latitude) {
		lastLatitude = latitude;
	}

	public static double getLastLongitude() {
		return lastLongitude;
	}

	public static void setLastLongitude(double longitude) {
		lastLongitude = longitude;
	}

	public static long getLastGpsTime() {
		return lastGpsTime;
	}

	public static void setLastGpsTime(long time) {
		lastGpsTime = time;
	}

	public static int getGeoFenceRadius() {
		return geoFenceRadius;
	}

	public static void setGeoFenceRadius(int radius) {
		geoFenceRadius = radius;
	}

	public static void setLogEmailId(String emailId) {
		logEmailId = emailId;
	}

	public static Polygon getGeofenceForJFK() {
		return GEOFENCE_JFK;
	}

	public static Polygon getGeofenceForLGA() {
		return GEOFENCE_LGA;
	}

	public static Polygon getGeofenceForEWR() {
		return GEOFENCE_EWR;
	}

	public static void setFolders() {
		// mkdirs also creates the DriverApp root; its boolean result is ignored, so a failure to
		// create a folder goes unreported.
		new File(getConfigPath()).mkdirs();
		new File(getGpsPingsPath()).mkdirs();
	}

	public static String getAppRootPath() {
		// Every path below is built on this root.
		return Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "DriverApp";
	}

	public static String getConfigPath() {
		return getAppRootPath() + File.separator + "config";
	}

	public static String getGpsPingsPath() {
		return getAppRootPath() + File.separator + "gpspings";
	}

	public static void ConfigureLogger() {
		AppConfig config = AppConfig.getInstance();
		LogConfigurator logConfigurator = new LogConfigurator();
		// The file name from AppConfig is joined onto the config folder; the level, pattern, sizes
		// and appender switches are passed on unchanged.
		logConfigurator.setFileName(getConfigPath() + File.separator + config.getFileName());
		logConfigurator.setRootLevel(config.getLogLevel());
		logConfigurator.setFilePattern(config.getLogConversionPattern());
		logConfigurator.setMaxFileSize(config.getMaxFileSize());
		logConfigurator.setMaxBackupSize(config.getMaxBackupIndex());
		logConfigurator.setUseFileAppender(config.isUseFileAppender());
		logConfigurator.setUseLogCatAppender(config.isUseLogCatAppender());
		logConfigurator.configure();
	}

	public static void PlayNotificationTone(Context context) {
		try {
			// Any failure here, including a null ringtone, is only logged.
			RingtoneManager.getRingtone(context, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)).play();
		} catch (Exception e) {
			getLog().error(e.getMessage(), e);
		}
	}
}
