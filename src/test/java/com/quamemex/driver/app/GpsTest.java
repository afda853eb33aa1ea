package com.quamemex.driver.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.quamemex.driver.app.common.CEncrypt;
import com.quamemex.driver.app.db.entity.Ride;
import com.quamemex.driver.app.db.entity.RideDAO;
import com.quamemex.driver.app.files.AppLastGpsTime;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import org.junit.Test;

/**
 * The service's GPS collection writes encrypted ping files that its uploader sends as GPS
 * frames; with a fix it also sends on-site (OS) for a pending ride within the geofence, and every
 * fifth collection it queries (QR) rides waiting on a no-show answer.
 */
public class GpsTest extends DriverAppTest {

	@Test
	public void pingsAreWrittenEvery30sAndUploaded() throws Exception {
		logIn(startApp(), "D1001", "secret1");
		fix(40.75, -73.98);
		File junk = new File(Application.getGpsPingsPath(), "gps_junk.txt");
		Files.write(junk.toPath(), CEncrypt.encryptString("not|a|ping").getBytes());
		service.get().GPSCollectionTask();
		File[] pings = new File(Application.getGpsPingsPath()).listFiles((dir, name) -> name.startsWith("gps_2"));
		assertEquals(1, pings.length);
		List<String> ping = Arrays.asList(CEncrypt.decryptString(new String(Files.readAllBytes(pings[0].toPath()))).split("\\|", -1));
		assertEquals(10, ping.size());
		assertEquals(Arrays.asList("40.75", "-73.98", "D1001"), ping.subList(0, 3));
		// the uploader (10 s after start, then every 10 s) sends it; the stand-in's "1" deletes it;
		// a ping that is no record is deleted unsent
		runClock(() -> !pings[0].exists() && !junk.exists());
		assertEquals(1, frames("{DEV140.75,-73.98|D1001|").size());
		assertTrue(server.log().contains("sent <DEV1||1>"));
		assertTrue(frames("{DEV1not").isEmpty());
		// the service's own 30 s schedule collects the next fix
		fix(40.76, -73.97);
		runClock(() -> frames("{DEV140.76,-73.97|D1001|").size() == 1);
		// a ping that the server leaves unanswered is kept, whatever earlier pings got
		server.answerGps = false;
		fix(40.77, -73.96);
		service.get().GPSCollectionTask();
		File unanswered = new File(Application.getGpsPingsPath()).listFiles((dir, name) -> name.startsWith("gps_2"))[0];
		runClock(() -> frames("{DEV140.77,-73.96|D1001|").size() == 1);
		Thread.sleep(3000);
		assertTrue(unanswered.exists());
	}

	@Test
	public void collectionAndReconnectsStopWithTheService() throws Exception {
		logIn(startApp(), "D1001", "secret1");
		service.destroy();
		service = null;
		fix(40.75, -73.98);
		Thread.sleep(1000);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
		Thread.sleep(1000);
		assertEquals(0, new File(Application.getGpsPingsPath()).listFiles((dir, name) -> name.startsWith("gps_2")).length);
		assertEquals(1, server.log().stream().filter(l -> l.startsWith("connected")).count());
	}

	@Test
	public void geofenceOnSiteAndNoShowQueries() throws Exception {
		logIn(startApp(), "D1001", "secret1");
		fix(40.75, -73.98);
		save("R-far", Ride.STATUS_NEW_JOB, 34.05, -118.24);
		save("R-there", Ride.STATUS_ON_SITE, 40.75, -73.98);
		save("R-ns", Ride.STATUS_NO_SHOW_REQUESTED, 40.75, -73.98);
		save("R-near", Ride.STATUS_NEW_JOB, 40.7501, -73.9801);
		for (int i = 0; i < 5; i++) {
			AppLastGpsTime.getInstance().SaveLastGPSTime(new Date(0));
			service.get().GPSCollectionTask();
		}
		waitFor(() -> !frames("{DEV1|OS|").isEmpty() && !frames("{DEV1|QR|").isEmpty());
		List<String> onSite = frames("{DEV1|OS|"), queries = frames("{DEV1|QR|");
		assertEquals(1, onSite.size());
		assertTrue(onSite.get(0), onSite.get(0).startsWith("recv {DEV1|OS|40.75,-73.98|D1001|R-near|"));
		assertEquals(Arrays.asList("recv {DEV1|QR|40.75,-73.98|D1001|R-ns}"), queries);
	}

	/** A new GPS fix (the location manager's last known one), and a collection allowed again. */
	private static void fix(double latitude, double longitude) {
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(latitude);
		fix.setLongitude(longitude);
		fix.setTime(System.currentTimeMillis());
		LocationManager lm = app().getSystemService(LocationManager.class);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
		AppLastGpsTime.getInstance().SaveLastGPSTime(new Date(0));
	}

	private static void save(String rideId, int status, double latitude, double longitude) {
		Ride ride = new Ride(5, rideId, "Ann", "A", "B", 1, new Date(), "", "", latitude, longitude, 40.64, -73.78);
		ride.setStatus(status);
		RideDAO.getInstance().Save(ride);
	}

	/** Advances the main looper's clock 10 s at a time until the condition holds. */
	private static void runClock(BooleanSupplier condition) {
		waitFor(() -> {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
			return condition.getAsBoolean();
		});
	}

	private List<String> frames(String start) {
		return server.log().stream().filter(l -> l.startsWith("recv " + start)).collect(Collectors.toList());
	}
}
