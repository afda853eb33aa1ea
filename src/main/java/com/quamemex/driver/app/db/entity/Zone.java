/*
 * Holds one dispatch zone's id, name, description, position and type as a plain bean; the
 * no-argument constructor leaves every field at its default, and the six-argument one fills them
 * all at once.
 */
package com.quamemex.driver.app.db.entity;

/**
 * Dispatch zone as stored by ZoneDAO and listed by the book-in-zone screens.
 */
public class Zone {

	/**
	 * The key the book-in tests use: zone 11 (JFK) comes back as the 11 in the HB frame
	 * "{DEV1|HB|0.0,0.0|11|true}".
	 */
	private int zoneId;
	private String zoneName;
	private String zoneDescription;
	/**
	 * Decimal degrees, as in the test zones, such as 40.6413 and -73.7781 for JFK.
	 */
	private double latitude;
	private double longitude;
	private int zoneType;

	public Zone() {

	}

	/**
	 * The order is id, name, description, latitude, longitude, type; swapping the two doubles
	 * still compiles.
	 */
	public Zone(int zoneId, String zoneName, String zoneDescription, double latitude, double longitude, int zoneType) {
		this.zoneId = zoneId;
		this.zoneName = zoneName;
		this.zoneDescription = zoneDescription;
		this.latitude = latitude;
		this.longitude = longitude;
		this.zoneType = zoneType;
	}

	public int getZoneId() {
		return zoneId;
	}

	public void setZoneId(int zoneId) {
		this.zoneId = zoneId;
	}

	public String getZoneName() {
		return zoneName;
	}

	public void setZoneName(String zoneName) {
		this.zoneName = zoneName;
	}

	public String getZoneDescription() {
		return zoneDescription;
	}

	public void setZoneDescription(String zoneDescription) {
		this.zoneDescription = zoneDescription;
	}

	public double getLatitude() {
		return latitude;
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	public int getZoneType() {
		return zoneType;
	}

	public void setZoneType(int zoneType) {
		this.zoneType = zoneType;
	}
}
