/*
 * A serializable, Gson-mapped record pairing a group id with an enabled flag and a join time; it
 * has only plain accessors and no equals override, so two refs to the same group compare by
 * identity.
 */
package com.elvivan.brown.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class GroupRef implements Serializable {

	private static final long serialVersionUID = -3164249525964723677L;

	@SerializedName("groupId")
	private Long fGroupId;

	@SerializedName("enabled")
	private boolean fEnabled;

	@SerializedName("joinTime")
	private long fJoinTime;

	public GroupRef() {
	}

	public GroupRef(Long groupId, boolean enabled, long joinTime) {
		fGroupId = groupId;
		fEnabled = enabled;
		fJoinTime = joinTime;
	}

	public Long getGroupId() {
		return fGroupId;
	}

	public void setGroupId(Long groupId) {
		fGroupId = groupId;
	}

	public boolean isEnabled() {
		return fEnabled;
	}

	public void setEnabled(boolean enabled) {
		fEnabled = enabled;
	}

	public long getJoinTime() {
		return fJoinTime;
	}

	public void setJoinTime(long userJoinTime) {
		fJoinTime = userJoinTime;
	}
}
