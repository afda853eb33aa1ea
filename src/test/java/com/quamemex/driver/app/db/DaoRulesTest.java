/*
 * Tests the DAO singletons against the database built by DatabaseHelper. The counts assume the
 * tables are empty when each test starts. RideDAO saves by rideId as insert-or-update, splits
 * pending rides from completed ones, and trims to the 20 most recently completed rides. MessageDAO
 * inserts or updates by row id and keeps the 20 newest messages. Zones and canned texts are read
 * back, the ride upgrade scripts are run against a bare in-memory table, and the file location and
 * version are checked. Lowering the version and reopening the database leaves its tables empty.
 */
package com.quamemex.driver.app.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.quamemex.driver.app.Application;
import com.quamemex.driver.app.DriverAppTest;
import com.quamemex.driver.app.db.entity.*;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.Test;

/** The DAOs' save, update, list and trim rules, on the database that DatabaseHelper makes. */
public class DaoRulesTest extends DriverAppTest {

	@Test
	public void rideSaveUpdatesByRideIdAndSplitsPendingFromCompleted() {
		RideDAO dao = RideDAO.getInstance();
		// Save reports success as a boolean.
		assertTrue(dao.Save(ride(5, "R1", Ride.STATUS_NEW_JOB, 1, 1)));
		Ride r1 = ride(5, "R1", Ride.STATUS_ON_SITE, 1, 1);
		r1.setPassengerName("Bob");
		dao.Save(r1); // same rideId: updated in place
		dao.Save(ride(5, "R2", Ride.STATUS_NO_SHOW_REQUESTED, 2, 2));
		dao.Save(ride(5, "R3", Ride.STATUS_JOB_COMPLETED, 3, 3));
		dao.Save(ride(6, "R4", Ride.STATUS_NO_SHOW, 4, 4));
		dao.Save(ride(6, "R5", Ride.STATUS_NO_RESPONSE, 5, 5));

		// Five rows for R1 to R5: saving R1 twice did not add a row.
		assertEquals(5, dao.list().size());
		assertEquals("Bob", dao.get("R1").getPassengerName());
		assertEquals(Ride.STATUS_ON_SITE, dao.get("R1").getStatus());
		assertEquals(null, dao.get("nope").getRideId()); // a blank ride, not null
		// Job 5's pending rides are on site and no-show-requested. Its completed R3 is left out.
		assertEquals(ids("R1", "R2"), rideIds(dao.listPendingJobs(5)));
		// Job 6 has no pending rides: NO_SHOW and NO_RESPONSE count as completed.
		assertEquals(ids(), rideIds(dao.listPendingJobs(6)));
		// Newest first. Here the pickup order and the completion order agree.
		assertEquals(ids("R5", "R4", "R3"), rideIds(dao.listCompletedJobs()));
		// The pending ride's job id is 5.
		assertEquals(5, dao.getPendingJobId());
		assertEquals(ids("R2"), dao.listNoShowRequestedRideIds());

		dao.deletePendingJobs();
		assertEquals(0, dao.getPendingJobId());
		// Only R1 and R2 were removed, leaving 3 rows.
		assertEquals(3, dao.list().size());
	}

	@Test
	public void manageCompletedJobsKeepsThe20NewestCompletedRides() {
		RideDAO dao = RideDAO.getInstance();
		// completed in order R0..R21, but picked up in the reverse order
		for (int i = 0; i < 22; i++)
			dao.Save(ride(1, "R" + i, Ride.STATUS_JOB_COMPLETED, 100 - i, i + 1));
		dao.Save(ride(2, "P", Ride.STATUS_NEW_JOB, 1, 0));
		dao.manageCompletedJobs();
		List<String> kept = rideIds(dao.listCompletedJobs());
		assertEquals(20, kept.size());
		// R0 and R1 were completed earliest, at minutes 1 and 2. They are dropped even though
		// their pickups are the latest, so trimming goes by completion.
		assertTrue(!kept.contains("R0") && !kept.contains("R1"));
		// Among the rides kept, R2 has the latest pickup, minute 98.
		assertEquals("R2", kept.get(0)); // newest pickup first
		// The pending ride P is not touched by the trim.
		assertEquals(2, dao.getPendingJobId());
	}

	@Test
	public void messageSaveInsertsOrUpdatesAndManageKeepsThe20Newest() {
		MessageDAO dao = MessageDAO.getInstance();
		Message m = new Message("Dispatch", "First", new Date(1000));
		dao.Save(m);
		// Inserting sets the row id on the object.
		assertTrue(m.getRowId() > 0);
		m.setMessage("Edited");
		// A row id greater than 0 makes this second Save an update.
		dao.Save(m);
		assertEquals(1, dao.list().size());
		assertEquals("Edited", dao.get(m.getRowId()).getMessage());
		Message unknownId = new Message("Dispatch", "Given id", new Date(2000));
		unknownId.setRowId(500);
		// A row id that is not in the table is inserted with that id.
		dao.Save(unknownId);
		assertEquals("Given id", dao.get(500).getMessage());

		for (int i = 0; i < 20; i++)
			dao.Save(new Message("Dispatch", "M" + i, new Date(10_000 + i)));
		// There are now 22 rows. "Edited" at 1000 ms and "Given id" at 2000 ms are the oldest, so
		// they go.
		dao.manageMessages();
		List<Message> kept = dao.list();
		assertEquals(20, kept.size());
		// The list puts the newest first.
		assertEquals("M19", kept.get(0).getMessage());
		assertEquals("M0", kept.get(19).getMessage());
	}

	@Test
	public void zonesAndCannedTextsReadBackAsSaved() {
		ZoneDAO zones = ZoneDAO.getInstance();
		zones.Save(new Zone(7, "LGA", "Airport", 40.7769, -73.874, 2));
		zones.Save(new Zone(5, "JFK", "Old", 1, 1, 1));
		// Saving id 5 again replaces its row rather than adding one.
		zones.Save(new Zone(5, "JFK", "Airport", 40.6413, -73.7781, 1)); // same id: updated
		List<Zone> list = zones.list();
		assertEquals(2, list.size());
		// JFK, id 5, comes first even though LGA was saved first.
		Zone z = list.get(0);
		assertEquals(5, z.getZoneId());
		assertEquals("JFK", z.getZoneName());
		assertEquals("Airport", z.getZoneDescription());
		// A delta of 0 means the coordinates come back exactly as saved.
		assertEquals(40.6413, z.getLatitude(), 0);
		assertEquals(-73.7781, z.getLongitude(), 0);
		assertEquals(1, z.getZoneType());
		assertEquals("LGA", zones.get(7).getZoneName());

		CannedDAO canned = CannedDAO.getInstance();
		canned.Save(new Canned("Running late"));
		canned.Save(new Canned("At the airport"));
		List<Canned> texts = canned.list();
		assertEquals(2, texts.size());
		// The list comes back in the reverse of the order the texts were saved.
		assertEquals("At the airport", texts.get(0).getCannedDescription());
		assertEquals("Running late", texts.get(1).getCannedDescription());
	}

	@Test
	public void cannedTextsAreDeletedAndFoundById() {
		CannedDAO canned = CannedDAO.getInstance();
		canned.Save(new Canned("Running late"));
		canned.Save(new Canned("At the airport"));
		assertEquals("At the airport", canned.get(2).getCannedDescription()); // the id is the row's rowid
		// delete reports success as a boolean.
		assertTrue(canned.delete(1));
		assertEquals(1, canned.list().size());

		// DBHandler is a second route to canned texts, checked on its own.
		DBHandler cannedDb = new DBHandler(app());
		cannedDb.addCanned(new Canned("Running late"));
		cannedDb.addCanned(new Canned("At the airport"));
		cannedDb.deleteCanned(cannedDb.getAllCanned().get(0));
		assertEquals(1, cannedDb.getAllCanned().size());
	}

	@Test
	public void rideUpgradeScriptsAddTheColumnsWithTheirValues() {
		// A null path gives an in-memory database.
		SQLiteDatabase db = SQLiteDatabase.create(null);
		db.execSQL("CREATE TABLE rides (_id INTEGER PRIMARY KEY AUTOINCREMENT, rideId TEXT)"); // before version 8
		db.execSQL("INSERT INTO rides (rideId) VALUES ('R1')");
		// The v8 script is one statement, and the v9 script is a list of statements.
		db.execSQL(RideDAO.getAlterTableScript_v8());
		for (String sql : RideDAO.getAlterTableScript_v9())
			db.execSQL(sql);
		// The existing row R1 takes the new columns' default values: 'N' and zero coordinates.
		assertEquals(1, DatabaseUtils.longForQuery(db, "SELECT COUNT(*) FROM rides WHERE accessible='N' AND pickupLatitude=0"
				+ " AND pickupLongitude=0 AND dropoffLatitude=0 AND dropoffLongitude=0", null));
		db.close();
	}

	@Test
	public void databaseLiesUnderTheAppRootAndAnUpgradeEmptiesIt() {
		// Saving first makes the database file exist on disk.
		ZoneDAO.getInstance().Save(new Zone(5, "JFK", "Airport", 0, 0, 1));
		// The file sits at <app root>/gttdatabase/GTTapp.db.
		File file = new File(Application.getAppRootPath() + File.separator + "gttdatabase", "GTTapp.db");
		assertTrue(file.isFile());
		SQLiteDatabase db = new DatabaseHelper().getWritableDatabase();
		assertEquals(file.getAbsolutePath(), new File(db.getPath()).getAbsolutePath());
		assertEquals(17, db.getVersion());
		// Marking the file as version 16 makes the next open run the upgrade to 17.
		db.setVersion(16);
		db.close();
		// Reopening through ZoneDAO runs that upgrade, which leaves the zone table empty.
		assertEquals(0, ZoneDAO.getInstance().list().size());
	}

	private static Ride ride(int jobId, String rideId, int status, long pickup, long completed) {
		// Pickup and completion are given in minutes and converted to milliseconds.
		Ride r = new Ride(jobId, rideId, "Ann Lee", "JFK", "Times Square", 1, new Date(pickup * 60_000), "", "N", 0, 0, 0, 0);
		r.setStatus(status);
		// A completion of 0 means the ride was never completed, so completedOn is null.
		r.setCompletedOn(completed == 0 ? null : new Date(completed * 60_000));
		return r;
	}

	private static List<String> rideIds(List<Ride> rides) {
		assertNotNull(rides);
		List<String> ids = new ArrayList<>();
		for (Ride r : rides)
			ids.add(r.getRideId());
		return ids;
	}

	private static List<String> ids(String... ids) {
		return java.util.Arrays.asList(ids);
	}
}
