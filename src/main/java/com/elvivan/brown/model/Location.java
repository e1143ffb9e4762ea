/*
 * A serializable, Gson-mapped location fix with a time, longitude, latitude and speed, plus a
 * geodesic distance helper and a validity test. The constructor takes longitude before latitude.
 */
package com.elvivan.brown.model;

import com.google.gson.annotations.SerializedName;
import com.naver.maroon.referencing.CRSHelper;
import com.naver.maroon.referencing.datum.GeodeticDatum;

import java.io.Serializable;

/**
 * Without an equals override, two Location objects are equal only when they are the same object.
 */
public class Location implements Serializable
{
	private static final long serialVersionUID = 8509028293707407730L;

	@SerializedName("time")
	private long fTime;

	@SerializedName("longitude")
	private double fLongitude;

	@SerializedName("speed")
	private float fSpeed;

	@SerializedName("latitude")
	private double fLatitude;

	public Location() {

	}

	public Location(long time, double lon, double lat, float spd) {
		fTime = time;
		fLongitude = lon;
		fLatitude = lat;
		fSpeed = spd;
	}

	public float getSpeed() {
		return fSpeed;
	}

	public void setSpeed(float spd) {
		fSpeed = spd;
	}

	public long getTime() {
		return fTime;
	}

	public double getLongitude() {
		return fLongitude;
	}

	public double getLatitude() {
		return fLatitude;
	}

	public void setTime(long time) {
		fTime = time;
	}

	public void setLongitude(double lon) {
		fLongitude = lon;
	}

	public void setLatitude(double lat) {
		fLatitude = lat;
	}

	public double distance(final Location location) {
		// Delegates to CRSHelper on the WGS84 datum, passing latitude before longitude for both
		// points.
		return CRSHelper.getDistanceInMeter(GeodeticDatum.WGS84, fLatitude, fLongitude, location.fLatitude, location.fLongitude);
	}

	@Override
	public String toString() {
		StringBuilder retVal = new StringBuilder();

		retVal.append("Longitute :: ").append(this.getLongitude());
		retVal.append(" :: Latitude :: ").append(this.getLatitude());
		retVal.append(" :: speed :: ").append(this.getSpeed());
		retVal.append(" :: time :: ").append(this.getTime());

		return retVal.toString();
	}

	/**
	 * A default-constructed Location has time 0, so it stays invalid until a positive time is set.
	 */
	public boolean isValidLocation() {
		return fTime > 0;
	}
}
