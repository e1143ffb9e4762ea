/*
 * A serializable, Gson-mapped place: a named circle given by a center longitude and latitude and a
 * radius, tied to a group and owner, with an address, image URL and last modifying user. Identity
 * is the place id alone, through equals and hashCode.
 */
package com.elvivan.brown.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Place implements Serializable
{
	private static final long serialVersionUID = 629430849589765729L;

	@SerializedName("placeId")
	private Long fPlaceId;

	@SerializedName("groupId")
	private Long fGroupId;

	@SerializedName("name")
	private String fName;

	@SerializedName("longitude")
	private double fLongitude;

	@SerializedName("latitude")
	private double fLatitude;

	/**
	 * The member list subtracts this from the distance to the center to decide whether a user is
	 * inside the place.
	 */
	@SerializedName("radius")
	private double fRadius;

	@SerializedName("address")
	private String fAddress;

	@SerializedName("imageUrl")
	private String fImageUrl;

	@SerializedName("ownerId")
	private String fOwnerId;

	@SerializedName("lastModifiedUserId")
	private String fLastModifiedUserId;

	public Place() {
	}

	public String getOwnerId() {
		return fOwnerId;
	}

	public void setOwnerId(String ownerId) {
		fOwnerId = ownerId;
	}

	public String getName() {
		return fName;
	}

	public void setName(String name) {
		fName = name;
	}

	public double getLongitude() {
		return fLongitude;
	}

	public void setLongitude(double longitude) {
		fLongitude = longitude;
	}

	public double getLatitude() {
		return fLatitude;
	}

	public void setLatitude(double latitude) {
		fLatitude = latitude;
	}

	public double getRadius() {
		return fRadius;
	}

	public void setRadius(double radius) {
		fRadius = radius;
	}

	public void setPlaceId(Long placeId) {
		fPlaceId = placeId;
	}

	public Long getPlaceId() {
		return fPlaceId;
	}

	public Long getGroupId() {
		return fGroupId;
	}

	public void setGroupId(Long groupId) {
		fGroupId = groupId;
	}

	public String getImageUrl() {
		return fImageUrl;
	}

	public void setImageUrl(String imageUrl) {
		fImageUrl = imageUrl;
	}

	public String getAddress() {
		return fAddress;
	}

	public void setAddress(String address) {
		fAddress = address;
	}

	public String getLastModifiedUserId() {
		return fLastModifiedUserId;
	}

	public void setLastModifiedUserId(String lastModifiedUserId) {
		fLastModifiedUserId = lastModifiedUserId;
	}

	@Override
	public int hashCode() {
		// A null id hashes to 0.
		int nReturn = 0;

		if (this.fPlaceId != null) {
			nReturn = this.fPlaceId.hashCode();
		}

		return nReturn;
	}

	@Override
	public boolean equals(Object obj) {
		boolean bReturn = false;

		if (obj instanceof Place == false) {
			bReturn = false;
		}
		else {
			final Place other = (Place) obj;

			// With a null id the result stays false, even against the same object. Example: two
			// places with id 7 are equal whatever their names, while two with null ids are not.
			if (this.fPlaceId != null) {
				bReturn = this.fPlaceId.equals(other.fPlaceId);
			}
		}

		return bReturn;
	}
}
