/*
 * A Gson-mapped group record holding id, name, image URL, expiry settings, server-side expiry and
 * time-lock flags, the last modifying user and a last notify time. Identity is the group id alone:
 * equals and hashCode look only at fGroupId, so two copies with different names are equal.
 * hasExpired combines the server flag with a local clock check against fExpiry.
 */
package com.elvivan.brown.model;

import com.google.gson.annotations.SerializedName;

public class Group {
	@SerializedName("groupId")
	private Long fGroupId;

	@SerializedName("name")
	private String fName;

	@SerializedName("imageUrl")
	private String fImageUrl;

	@SerializedName("expiry")
	private long fExpiry = -1; // -1 means that this group has no expiry configured

	@SerializedName("remainTime")
	private long fRemainTime = -1;
	@SerializedName("expiredOnServer")
	private boolean fExpiredOnServer = false;
	@SerializedName("timeLockedOnServer")
	private boolean fTimeLockedOnServer = false;

	@SerializedName("lastModifiedUserId")
	private String fLastModifiedUserId;

	@SerializedName("lastNotifyTime")
	private long fLastNotifyTime;


	public Group()
	{

	}

	/**
	 * Copies the listed fields one by one; they are Strings, boxed Longs and primitives, so later
	 * changes to either group do not reach the other.
	 */
	public Group(Group src)
	{
		fGroupId = src.fGroupId;
		fName = src.fName;
		fImageUrl = src.fImageUrl;
		fExpiry = src.fExpiry;
		fRemainTime = src.fRemainTime;
		fLastModifiedUserId = src.fLastModifiedUserId;
		fExpiredOnServer = src.fExpiredOnServer;
		fTimeLockedOnServer = src.fTimeLockedOnServer;
	}

	public Group(Long groupId, String name, String imageUrl) {
		fGroupId = groupId;
		fName = name;
		fImageUrl = imageUrl;
	}

	/**
	 * Leaves fGroupId null, so equals and hashCode throw on this group until setGroupId is called.
	 */
	public Group(String name, final String imageUrl) {
		fName = name;
		fImageUrl = imageUrl;
	}

	public long getRemainTime() {
		return fRemainTime;
	}

	public void setRemainTime(long remainTime) {
		fRemainTime = remainTime;
	}

	public String getLastModifiedUserId() {
		return fLastModifiedUserId;
	}

	public void setLastModifiedUserId(String lastModifiedUserId) {
		fLastModifiedUserId = lastModifiedUserId;
	}

	public long getExpiry() {
		return fExpiry;
	}

	public void setExpiry(long expiry) {
		fExpiry = expiry;
	}

	public String getName() {
		return fName;
	}

	public void setName(String name) {
		fName = name;
	}

	public Long getGroupId() {
		return fGroupId;
	}

	public void setGroupId(Long groupId) {
		fGroupId = groupId;
	}

	public void setImageUrl(String imageUrl) {
		fImageUrl = imageUrl;
	}

	public String getImageUrl() {
		return fImageUrl;
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof Group)) {
			return false;
		}

		// This group's id must be non-null, while a null id on obj just yields false.
		return fGroupId.equals(((Group) obj).fGroupId);
	}

	@Override
	public int hashCode() {
		return fGroupId.hashCode();
	}

	/**
	 * Check whether this group is expired or not.
	 */
	public boolean hasExpired() {
		// fExpiry is compared with System.currentTimeMillis(), so it is an epoch time in
		// milliseconds, and values of 0 or below, such as the default -1, never expire by time.
		// Example: an fExpiry one second in the past gives a negative difference, so the group
		// counts as expired.
		return fExpiredOnServer
				|| ((fExpiry > 0) && ((fExpiry - System.currentTimeMillis() <= 0)));
	}

	public boolean isExpiredOnServer() {
		return fExpiredOnServer;
	}

	public void setExpiredOnServer(boolean expiredOnServer) {
		fExpiredOnServer = expiredOnServer;
	}

	public boolean isTimeLockedOnServer() {
		return fTimeLockedOnServer;
	}

	public void setTimeLockedOnServer(boolean timeLockedOnServer) {
		fTimeLockedOnServer = timeLockedOnServer;
	}

	public long getLastNotifyTime(){
		return fLastNotifyTime;
	}

	public void setLastNotifyTime(long time){
		fLastNotifyTime = time;
	}

}
