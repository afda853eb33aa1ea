/*
 * Describes one ride job: who rides, where from and to, passenger count, coordinates, a numeric
 * status and a timestamp for each stage. One constructor builds a new job from dispatch details
 * and leaves the progress fields at their defaults. The full constructor restores every field.
 * getStatusDesc turns the status code into display text.
 */
package com.quamemex.driver.app.db.entity;

import java.util.Date;

public class Ride {
	/**
	 * Codes 4 to 6 have no constant, so getStatusDesc returns "Unknown" for them.
	 */
	public static final int STATUS_NEW_JOB = 0;
	public static final int STATUS_ON_SITE = 1;
	public static final int STATUS_PASSENGERS_LOADED = 2;
	public static final int STATUS_PASSENGERS_UNLOADED = 3;
	public static final int STATUS_JOB_COMPLETED = 7;
	public static final int STATUS_NO_SHOW = 8;
	public static final int STATUS_NO_RESPONSE = 9;
	public static final int STATUS_NO_SHOW_REQUESTED = 10;

	/**
	 * Starts at 0 until it is set, either through setRowId or through the full constructor.
	 */
	private int rowId;
	private String rideId;
	private String passengerName;
	private String pickup;
	private String dropOff;
	private String specialInstructions;
	/**
	 * Held as free text, not as a boolean.
	 */
	private String accessible;
	private int jobId;
	private int passengers;
	private int waitTime;
	private int noOfStops;
	/**
	 * Holds one of the STATUS_ codes above; any other value shows as "Unknown".
	 */
	private int status;
	private Date pickupTime;

	/**
	 * These stage timestamps stay null until each stage is set.
	 */
	private Date onSite;
	private Date onLoad;
	private Date onUnload;
	private Date completedOn;

	private double pickupLatitude;
	private double pickupLongitude;
	private double dropoffLatitude;
	private double dropoffLongitude;

	public Ride() {

	}

	/**
	 * rowId, waitTime, noOfStops and status stay 0 here, so a ride built this way has status
	 * STATUS_NEW_JOB and null stage timestamps.
	 */
	public Ride(int jobId, String rideId, String passengerName, String pickup, String dropOff, int passengers, Date pickupTime,
			String specialInstructions, String accessible, double pickupLatitude, double pickupLongitude, double dropoffLatitude,
			double dropoffLongitude) {
		setJobId(jobId);
		setRideId(rideId);
		setPassengerName(passengerName);
		setPickup(pickup);
		setDropOff(dropOff);
		setPickupTime(pickupTime);
		setPassengers(passengers);
		setSpecialInstructions(specialInstructions);
		setAccessible(accessible);
		setPickupLatitude(pickupLatitude);
		setPickupLongitude(pickupLongitude);
		setDropoffLatitude(dropoffLatitude);
		setDropoffLongitude(dropoffLongitude);
	}

	/**
	 * Sets every field directly, including the status and the stage timestamps, so a ride can be
	 * rebuilt in full.
	 */
	public Ride(int rowId, String rideId, String passengerName, String pickup, String dropOff, String specialInstructions, String accessible,
			int jobId, int passengers, int waitTime, int noOfStops, int status, Date pickupTime, Date onSite, Date onLoad, Date onUnload,
			Date completedOn, double pickupLatitude, double pickupLongitude, double dropoffLatitude, double dropoffLongitude) {
		super();
		this.rowId = rowId;
		this.rideId = rideId;
		this.passengerName = passengerName;
		this.pickup = pickup;
		this.dropOff = dropOff;
		this.specialInstructions = specialInstructions;
		this.accessible = accessible;
		this.jobId = jobId;
		this.passengers = passengers;
		this.waitTime = waitTime;
		this.noOfStops = noOfStops;
		this.status = status;
		this.pickupTime = pickupTime;
		this.onSite = onSite;
		this.onLoad = onLoad;
		this.onUnload = onUnload;
		this.completedOn = completedOn;
		this.pickupLatitude = pickupLatitude;
		this.pickupLongitude = pickupLongitude;
		this.dropoffLatitude = dropoffLatitude;
		this.dropoffLongitude = dropoffLongitude;
	}

	public void setRowId(int rowId) {
		this.rowId = rowId;
	}

	public int getRowId() {
		return rowId;
	}

	public String getRideId() {
		return rideId;
	}

	public void setRideId(String rideId) {
		this.rideId = rideId;
	}

	public String getPassengerName() {
		return passengerName;
	}

	public void setPassengerName(String passengerName) {
		this.passengerName = passengerName;
	}

	public String getPickup() {
		return pickup;
	}

	public void setPickup(String pickup) {
		this.pickup = pickup;
	}

	public String getDropOff() {
		return dropOff;
	}

	public void setDropOff(String dropOff) {
		this.dropOff = dropOff;
	}

	public String getSpecialInstructions() {
		return specialInstructions;
	}

	public void setSpecialInstructions(String specialInstructions) {
		this.specialInstructions = specialInstructions;
	}

	public void setJobId(int jobId) {
		this.jobId = jobId;
	}

	public int getJobId() {
		return jobId;
	}

	public int getPassengers() {
		return passengers;
	}

	public void setPassengers(int passengers) {
		this.passengers = passengers;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	/**
	 * Maps the status code to its label; for example, 8 gives "Completed - No Show", while 5 or -1
	 * fall to the default and give "Unknown".
	 */
	public String getStatusDesc() {
		String s;
		switch (status) {
		case STATUS_NEW_JOB:
			s = "New Job";
			break;
		case STATUS_ON_SITE:
			s = "Driver reached location";
			break;
		case STATUS_PASSENGERS_LOADED:
			s = "Passenger boarded";
			break;
		case STATUS_PASSENGERS_UNLOADED:
			s = "Passengers Unloaded";
			break;
		case STATUS_JOB_COMPLETED:
			s = "Completed - Pickup";
			break;
		case STATUS_NO_SHOW:
			s = "Completed - No Show";
			break;
		case STATUS_NO_RESPONSE:
			s = "Completed - No Response";
			break;
		case STATUS_NO_SHOW_REQUESTED:
			s = "No Show request sent";
			break;
		default:
			s = "Unknown";
			break;
		}
		return s;
	}

	public Date getOnSite() {
		return onSite;
	}

	public void setOnSite(Date onSite) {
		this.onSite = onSite;
	}

	public Date getOnLoad() {
		return onLoad;
	}

	public void setOnLoad(Date onLoad) {
		this.onLoad = onLoad;
	}

	public Date getOnUnload() {
		return onUnload;
	}

	public void setOnUnload(Date onUnload) {
		this.onUnload = onUnload;
	}

	public Date getCompletedOn() {
		return completedOn;
	}

	public void setCompletedOn(Date completedOn) {
		this.completedOn = completedOn;
	}

	public void setWaitTime(int waitTime) {
		this.waitTime = waitTime;
	}

	public int getWaitTime() {
		return waitTime;
	}

	public void setNoOfStops(int noOfStops) {
		this.noOfStops = noOfStops;
	}

	public int getNoOfStops() {
		return noOfStops;
	}

	public void setPickupTime(Date pickupTime) {
		this.pickupTime = pickupTime;
	}

	public Date getPickupTime() {
		return pickupTime;
	}

	public void setAccessible(String accessible) {
		this.accessible = accessible;
	}

	public String getAccessible() {
		return accessible;
	}

	public double getPickupLatitude() {
		return pickupLatitude;
	}

	public void setPickupLatitude(double pickupLatitude) {
		this.pickupLatitude = pickupLatitude;
	}

	public double getPickupLongitude() {
		return pickupLongitude;
	}

	public void setPickupLongitude(double pickupLongitude) {
		this.pickupLongitude = pickupLongitude;
	}

	public double getDropoffLatitude() {
		return dropoffLatitude;
	}

	public void setDropoffLatitude(double dropoffLatitude) {
		this.dropoffLatitude = dropoffLatitude;
	}

	public double getDropoffLongitude() {
		return dropoffLongitude;
	}

	public void setDropoffLongitude(double dropoffLongitude) {
		this.dropoffLongitude = dropoffLongitude;
	}
}
