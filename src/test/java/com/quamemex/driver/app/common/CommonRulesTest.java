/*
 * Checks static helpers directly, with no server: Parser splitting, DateFunctions formats and
 * their "no date" cases, getUTCTime under a shifted zone, DistanceCalc units, Commands frame
 * layouts with distinct code constants, and the airport geofences in Application. Epoch, null,
 * empty and malformed input each map to "", null or 0 rather than an exception.
 */
package com.quamemex.driver.app.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.quamemex.driver.app.Application;
import com.quamemex.driver.app.DriverAppTest;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.Set;
import java.util.TimeZone;

import org.junit.Test;

/** The rules in common/: frame splitting, date formats, distances, command frames, geofences. */
public class CommonRulesTest extends DriverAppTest {

	@Test
	public void parserSplitsAsDocumented() {
		// An empty field between two separators is kept as "".
		assertEquals(Arrays.asList("a", "", "b"), Parser.ParseValues("a||b", "|"));
		// A trailing separator adds no empty last element.
		assertEquals(Arrays.asList("a", "b"), Parser.ParseValues("a|b|", "|"));
		assertEquals(Arrays.asList("DEV1", "CT", "1"), Parser.ParseValues("DEV1|CT|1", "|"));
		// Empty input gives an empty list, while null input gives null.
		assertEquals(Collections.emptyList(), Parser.ParseValues("", "|"));
		assertNull(Parser.ParseValues(null, "|"));
	}

	@Test
	public void dateFormatsAndEmptyAsNoDate() {
		// GregorianCalendar months count from 0, so month 2 is March: 5 March 2024, 14:07:09.
		Date d = new GregorianCalendar(2024, 2, 5, 14, 7, 9).getTime();
		assertEquals("03/05/2024 02:07 PM", DateFunctions.getDateTimeString(d));
		assertEquals("02:07 PM", DateFunctions.getTimeString(d));
		assertEquals("20240305140709", DateFunctions.getNonFormattedStringFromDate(d));
		// The minute form is the full form without its seconds.
		assertEquals("202403051407", DateFunctions.getNonFormattedMinStringFromDate(d));
		assertEquals(d, DateFunctions.getDateTimeFromNonFormattedString("20240305140709"));
		assertEquals(new GregorianCalendar(2024, 2, 5, 14, 7).getTime(),
				DateFunctions.getDateTimeFromNonFormattedMinString("202403051407"));
		assertEquals(new GregorianCalendar(2024, 2, 5, 14, 7).getTime(),
				DateFunctions.getDateTimeFromString("03/05/2024 02:07 PM"));
		// Epoch 0 is treated as "no date" and formats as "".
		assertEquals("", DateFunctions.getDateTimeString(new Date(0)));
		assertEquals("", DateFunctions.getDateTimeString(null));
		assertEquals("", DateFunctions.getTimeString(new Date(0)));
		assertEquals("", DateFunctions.getDateTimeStringFromLong(0));
		assertEquals("", DateFunctions.getNonFormattedStringFromDate(null));
		assertNull(DateFunctions.getDateTimeFromLong(0));
		assertEquals(0, DateFunctions.getDateTimeLong(null));
		assertNull(DateFunctions.getDateTimeFromString(""));
		assertNull(DateFunctions.getDateTimeFromString(null));
		assertNull(DateFunctions.getDateTimeFromString("not a date"));
		// A string shorter than the 14-digit form does not parse.
		assertNull(DateFunctions.getDateTimeFromNonFormattedString("2024"));
	}

	@Test
	public void utcTimeIsNowOffUtcToo() throws Exception {
		TimeZone zone = TimeZone.getDefault();
		try {
			// A 2 h offset is far outside the 2000 ms tolerance, so any zone shift would fail the
			// check.
			TimeZone.setDefault(TimeZone.getTimeZone("GMT+02:00"));
			assertEquals(System.currentTimeMillis(), DateFunctions.getUTCTime().getTime(), 2000);
		} finally {
			// The default zone is process-wide, so it is restored even when the assertion fails.
			TimeZone.setDefault(zone);
		}
	}

	@Test
	public void distanceUnits() {
		DistanceCalc calc = new DistanceCalc();
		// 1 degree of longitude at the equator, as the class comment gives it
		assertEquals(69.09, calc.CalculateDistance(0, 0, 0, 1, "miles"), 0.01);
		// An empty unit, like null below, falls back to miles.
		assertEquals(69.09, calc.CalculateDistance(0, 0, 0, 1, ""), 0.01);
		// K in either case gives kilometres: 69.09 × 1.609 ≈ 111.19.
		assertEquals(111.19, calc.CalculateDistance(0, 0, 0, 1, "K"), 0.01);
		assertEquals(111.19, calc.CalculateDistance(0, 0, 0, 1, "k"), 0.01);
		// "M" gives metres here, not miles.
		assertEquals(111189.6, calc.CalculateDistance(0, 0, 0, 1, "M"), 1);
		// N gives nautical miles: 69.09 × 0.8684 ≈ 60.0.
		assertEquals(60.0, calc.CalculateDistance(0, 0, 0, 1, "N"), 0.01);
		assertEquals(69.09, calc.CalculateDistance(0, 0, 0, 1, null), 0.01);
		assertEquals(0, calc.CalculateDistance(40.64, -73.78, 40.64, -73.78, "M"), 0.001);
		assertEquals(0, calc.CalculateDistance(49.723, 93.637, 49.723, 93.637, "M"), 0.001); // cosine sum rounds above 1
	}

	@Test
	public void commandFramesFollowTheProtocol() throws Exception {
		double[] at = { 12.5, -3.25 };
		Date t = new GregorianCalendar(2024, 2, 5, 14, 7, 9).getTime();
		// Frames read {device|code|lat,lon|fields…}, with the position formatted as "12.5,-3.25".
		assertEquals("{DEV1|LG|12.5,-3.25|D1001|secret1}", Commands.getLoginCommand("DEV1", "D1001", "secret1", at));
		assertEquals("{DEV1|HB|12.5,-3.25|5|true}", Commands.getBookInZoneCommand("DEV1", true, "5", at));
		assertEquals("{DEV1|CO|12.5,-3.25|D1001|R1|20240305140709|4|2}",
				Commands.getJobCompleteCommand("DEV1", "D1001", "R1", t, 4, 2, at));
		assertEquals("{DEV1|CT|12.5,-3.25|D1001|20240305140709|Hi}",
				Commands.getSendCustomMessageCommand("DEV1", "D1001", "Hi", t, at));
		// A null last argument leaves an empty trailing field before the }.
		assertEquals("{DEV1|AC|12.5,-3.25|D1001|101|}", Commands.getAcceptJobCommand("DEV1", "D1001", 101, null, at));
		// The password, server and zone-list frames carry no position field.
		assertEquals("{DEV1|CP|D1001|new}", Commands.getChangedPassword("DEV1", "D1001", "new"));
		assertEquals("{D1|GT|}", Commands.getNewServer("D1"));
		assertEquals("{D1|HG}", Commands.getZoneListCommand("D1"));
		// the code field tells one frame from another, so no two codes may be equal
		Set<Object> codes = new HashSet<>();
		for (Field f : Commands.class.getFields())
			assertTrue(f.getName(), codes.add(f.get(null)));
	}

	@Test
	public void airportGeofences() {
		Point jfk = new Point(40.6413f, -73.7781f), lga = new Point(40.7769f, -73.8740f),
				ewr = new Point(40.6895f, -74.1745f), timesSquare = new Point(40.7580f, -73.9855f);
		// Each airport's own point lies inside its fence.
		assertTrue(Application.getGeofenceForJFK().contains(jfk));
		assertTrue(Application.getGeofenceForLGA().contains(lga));
		assertTrue(Application.getGeofenceForEWR().contains(ewr));
		assertFalse(Application.getGeofenceForJFK().contains(timesSquare));
		assertFalse(Application.getGeofenceForLGA().contains(timesSquare));
		assertFalse(Application.getGeofenceForEWR().contains(timesSquare));
		// A point at another airport lies outside the JFK fence.
		assertFalse(Application.getGeofenceForJFK().contains(lga));
		assertFalse(Application.getGeofenceForJFK().contains(new Point(40.60f, -73.78f))); // south of it: two crossings
		assertFalse(Application.getGeofenceForLGA().contains(jfk));
	}
}
