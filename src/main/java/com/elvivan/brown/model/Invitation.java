/*
 * A serializable, Gson-mapped invitation carrying the requesting user's id, the target group id,
 * an expiry time and an invite key.
 */
package com.elvivan.brown.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Invitation implements Serializable
{
	private static final long serialVersionUID = -6832913106138259352L;

	@SerializedName("requestUserId")
	private String fRequestUserId;

	@SerializedName("groupId")
	private Long fGroupId;

	@SerializedName("expiryTime")
	private Long fExpiryTime;

	@SerializedName("inviteKey")
	private String fInviteKey;

	public Invitation() {
	}

	public String getRequestUserId() {
		return fRequestUserId;
	}

	public void setRequestUserId(String requestUserId) {
		fRequestUserId = requestUserId;
	}

	public Long getGroupId() {
		return fGroupId;
	}

	public void setGroupId(Long groupId) {
		fGroupId = groupId;
	}

	public Long getExpiryTime() {
		return fExpiryTime;
	}

	public void setExpiryTime(Long expiryTime) {
		fExpiryTime = expiryTime;
	}

	public String getInviteKey() {
		return fInviteKey;
	}

	public void setInviteKey(String inviteKey) {
		fInviteKey = inviteKey;
	}

	@Override
	public boolean equals(Object obj) {
		boolean bReturn = false;

		if(!(obj instanceof Invitation)) {
			bReturn = false;

		} else {
			Invitation i = (Invitation) obj;
			// Equality rests on the invite key alone, and this invitation's key must be non-null
			// or the call throws.
			bReturn = fInviteKey.equals(i.getInviteKey());
		}

		return bReturn;
	}

	@Override
	public int hashCode() {
		// Matches equals by hashing only the key, so a null key throws here too.
		return fInviteKey.hashCode();
	}
}
