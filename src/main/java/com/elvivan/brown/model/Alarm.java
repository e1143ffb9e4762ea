/*
 * A serializable, Gson-mapped alarm tying a group, owner, place and user to a bitmask of ENTER,
 * LEAVE and ACTIVE flags plus a last state. Each flag getter and setter reads or changes a single
 * bit of the alarm type and leaves the other bits alone, and the copy constructor duplicates every
 * field.
 */
package com.elvivan.brown.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Alarm implements Serializable
{
	private static final long serialVersionUID = 5460126644691361713L;

	/**
	 * Bit values combined in fAlarmType; NONE is the empty mask.
	 */
	public static final int NONE = 0x00;
	public static final int ENTER = 0x01;
	public static final int LEAVE = 0x02;
	public static final int ACTIVE = 0x04;

	@SerializedName("groupId")
	private Long fGroupId;

	@SerializedName("ownerId")
	private String fOwnerId;

	@SerializedName("placeId")
	private Long fPlaceId;

	@SerializedName("userId")
	private String fUserId;

	@SerializedName("alarmType")
	private int fAlarmType;

	@SerializedName("lastState")
	private int fLastState;

	/**
	 * A new alarm has no flags set and starts with LEAVE as its last state.
	 */
	public Alarm() {
		fAlarmType = 0;
		fLastState = Alarm.LEAVE;
	}

	public Alarm(Alarm src) {
		fGroupId = src.getGroupId();
		fOwnerId = src.getOwnerId();
		fPlaceId = src.getPlaceId();
		fUserId = src.getUserId();
		fAlarmType = src.getAlarmType();
		fLastState = src.getLastState();
	}
	public String getOwnerId() {
		return fOwnerId;
	}

	public void setOwnerId(String ownerId) {
		fOwnerId = ownerId;
	}

	public Long getPlaceId() {
		return fPlaceId;
	}

	public void setPlaceId(Long placeId) {
		fPlaceId = placeId;
	}

	public String getUserId() {
		return fUserId;
	}

	public void setUserId(String userId) {
		fUserId = userId;
	}

	public Long getGroupId() {
		return fGroupId;
	}

	public void setGroupId(Long groupId) {
		fGroupId = groupId;
	}

	public int getAlarmType() {
		return fAlarmType;
	}

	public void setAlarmType(int alarmType) {
		fAlarmType = alarmType;
	}

	public int getLastState() {
		return fLastState;
	}

	public void setLastState(int lastState) {
		fLastState = lastState;
	}

	/**
	 * True whenever the ENTER bit is set, whatever the other bits hold.
	 */
	public boolean getEnterFlag() {
		return (fAlarmType & ENTER) == ENTER;
	}

	public boolean getLeaveFlag() {
		return (fAlarmType & LEAVE) == LEAVE;
	}

	public boolean getActiveFlag() {
		return (fAlarmType & ACTIVE) == ACTIVE;
	}

	/**
	 * Example: from type 0, setEnterFlag(true) then setActiveFlag(true) gives 0x05, and
	 * setEnterFlag(false) then leaves 0x04.
	 */
	public void setEnterFlag(boolean onOff) {
		if(onOff)
		{
			fAlarmType |= ENTER;
		}
		else
		{
			fAlarmType &= ~ENTER;
		}
	}

	public void setLeaveFlag(boolean onOff) {
		if(onOff)
		{
			fAlarmType |= LEAVE;
		}
		else
		{
			fAlarmType &= ~LEAVE;
		}
	}

	public void setActiveFlag(boolean onOff) {
		if(onOff)
		{
			fAlarmType |= ACTIVE;
		}
		else
		{
			fAlarmType &= ~ACTIVE;
		}
	}

}
