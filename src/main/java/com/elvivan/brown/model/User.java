/*
 * Models a user as exchanged through Gson under the serialized names and as a Java-serializable
 * object. It holds account identity, device and push ids, profile data, location, battery state,
 * status and group memberships. Group lookups go through a map from group id to GroupRef. That map
 * is built lazily from the list and dropped whenever the list is replaced or extended, so callers
 * never touch it directly. Two users are equal when their account ids and account providers match.
 */
package com.elvivan.brown.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class User implements Serializable {

	private static final long serialVersionUID = -3449762075282191503L;
	
	@SerializedName("userId")
	private String fUserId;
	
	@SerializedName("platform")
	private Platform fPlatform;
	
	@SerializedName("accountProvider")
	private AccountProvider fAccountProvider;
	
	@SerializedName("accountId")
	private String fAccountId;
	
	@SerializedName("deviceId")
	private String fDeviceId;
	
	@SerializedName("pushId")
	private String fPushId;
	
	@SerializedName("name")
	private Name fName;
	
	@SerializedName("imageUrl")
	private String fImageUrl;

	@SerializedName("location")
	private Location fLocation;
	
	@SerializedName("battery")
	private int fBattery = -1;
	
	@SerializedName("chargingBattery")
	private boolean fChargingBattery = false;
	
	@SerializedName("status")
	private Status fStatus = Status.Online;
	
	@SerializedName("registered")
	private boolean fRegistered = false;

	@SerializedName("groupRefs")
	private List<GroupRef> fGroupRefs;
	/**
	 * Cache of fGroupRefs keyed by group id. Because it is transient, neither Java serialization
	 * nor Gson carries it, so after deserialization it stays null until getIndex rebuilds it.
	 */
	private transient HashMap<Long, GroupRef> fIndex;
	
	public User() {
	}
	
	/**
	 * Copies field values, but the group list and object fields such as name and location become
	 * references shared with the source.
	 */
	public User(User user) {
		this.updateFrom(user);
	}
	
	public void updateFrom(User user) {
		this.fUserId = user.fUserId;
		this.fPlatform = user.fPlatform;
		this.fAccountProvider = user.fAccountProvider;
		this.fAccountId = user.fAccountId;
		this.fDeviceId = user.fDeviceId;
		this.fPushId = user.fPushId;
		this.fName = user.fName;
		this.fImageUrl = user.fImageUrl;
		this.fLocation = user.fLocation;
		this.fBattery = user.fBattery;
		this.fChargingBattery = user.fChargingBattery;
		// The list is shared, not copied, so the index is cleared on the next line and rebuilt
		// from this list on the next lookup.
		this.fGroupRefs = user.fGroupRefs;
		this.fIndex = null;
		this.fStatus = user.fStatus;
		this.fRegistered = user.fRegistered;
	}
	
	public void setLocation(Location fLocation) {
		this.fLocation = fLocation;
	}
	
	public Location getLocation() {
		return fLocation;
	}

	public String getPushId() {
		return fPushId;
	}

	public void setPushId(String pushId) {
		this.fPushId = pushId;
	}

	public Name getName() {
		return fName;
	}

	public String getImageUrl() {
		return fImageUrl;
	}

	public void setImageUrl(String fImageUrl) {
		this.fImageUrl = fImageUrl;
	}

	public void setName(Name fName) {
		this.fName = fName;
	}
	
	/**
	 * Returns -1 when the user has no group list or no entry for groupId.
	 */
	public long getJoinTimeForGroup(Long groupId) {
		long joinTime = -1;
		if (fGroupRefs != null) {
			GroupRef ref = getIndex().get(groupId);
			if (ref != null) {
				joinTime = ref.getJoinTime();
			}
		}
		return joinTime;
	}
	
	public boolean isMemberOfGroup(Long groupId) {
		return (fGroupRefs == null) ? false : getIndex().containsKey(groupId);
	}
	
	/**
	 * Builds the map on first use from fGroupRefs, which must be non-null; every caller checks
	 * that first. If two refs share a group id, the later one in the list wins because put
	 * overwrites.
	 */
	private Map<Long, GroupRef> getIndex() {
		if (fIndex == null) {
			HashMap<Long, GroupRef> index = new HashMap<Long, GroupRef>();
			for (GroupRef gr : fGroupRefs) {
				index.put(gr.getGroupId(), gr);
			}
			fIndex = index;
		}
		return fIndex;
	}
	
	public void addGroupRef(GroupRef groupRef) {
		// Invalidated before the list changes so that the next lookup rebuilds the map with the
		// new ref included.
		fIndex = null;
		if (fGroupRefs == null) {
			fGroupRefs = new ArrayList<GroupRef>();
		}
		fGroupRefs.add(groupRef);
	}
	
	/**
	 * Returns true as soon as any ref is enabled, whatever its group; returns false with no list.
	 */
	public boolean hasEnabledGroup() {
		boolean enabled = false;
		if (fGroupRefs != null) {
			for (GroupRef ref : fGroupRefs) {
				if (ref.isEnabled()) {
					enabled = true;
					break;
				}
			}
		}
		return enabled;
	}
	
	public boolean isEnabledForGroup(Long groupId) {
		boolean enabled = false;
		// The membership check guarantees the index holds a non-null ref for groupId, so the get
		// below can be dereferenced.
		if (fGroupRefs != null && isMemberOfGroup(groupId)) {
			GroupRef groupRef = getIndex().get(groupId);
			enabled = groupRef.isEnabled();
		}
		return enabled;
	}
	
	public void setAccountProvider(AccountProvider provider) {
		this.fAccountProvider = provider;
	}
	
	public AccountProvider getAccountProvider() {
		return fAccountProvider;
	}

	public String getAccountId() {
		return fAccountId;
	}
	
	public void setAccountId(String fAccountId) {
		this.fAccountId = fAccountId;
	}
	
	public void setUserId(String userId) {
		this.fUserId = userId;
	}
	
	public String getUserId() {
		return fUserId;
	}

	public int getBattery() {
		return fBattery;
	}
	
	public void setBattery(int battery) {
		this.fBattery = battery;
	}
	
	@Override
	public boolean equals(Object obj) {
		boolean equal = false;
		if (obj instanceof User) {
			User user = (User)obj;
			// Only account id and provider decide equality; userId, device and every other field
			// are ignored.
			equal = this.fAccountId.equals(user.fAccountId) && this.fAccountProvider.equals(user.fAccountProvider);
		}
		return equal;
	}
	
	@Override
	public int hashCode() {
		// From the account id, which equals compares, so that equal users hash alike.
		return (fAccountId != null) ? fAccountId.hashCode() : -1;
	}
	
	public Platform getPlatform() {
		return fPlatform;
	}

	public void setPlatform(Platform fPlatform) {
		this.fPlatform = fPlatform;
	}

	public Status getStatus() {
		return fStatus;
	}

	public void setStatus(Status fStatus) {
		this.fStatus = fStatus;
	}
	
	public String getDeviceId() {
		return this.fDeviceId;
	}
	
	public void setDeviceId(String deviceId) {
		this.fDeviceId = deviceId;
	}
	
	public boolean isChargingBattery() {
		return this.fChargingBattery;
	}
	
	public void setChargingBattery(boolean charging) {
		this.fChargingBattery = charging;
	}
	
	// Low battery: known level (0-20 percent) and not charging
	public boolean isLowBattery() {
		return this.fChargingBattery == false && fBattery >= 0 && fBattery <= 20;
	}

	public boolean isRegistered() {
		return this.fRegistered;
	}
	
	public void setRegistered(boolean registered) {
		this.fRegistered = registered;
	}
	
    /**
     * Returns the MD5 digest of the string's bytes, encoded in the platform default charset, as
     * lowercase hex with two characters per byte.
     */
    public static String hashMid(String mid) {
        try {
            MessageDigest md;
            md = MessageDigest.getInstance("MD5");
            md.update(mid.getBytes());
            byte[] byteData = md.digest();
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < byteData.length; i++) {
                // Masking with 0xff turns a negative byte such as -1 into 255. Adding 0x100 forces
                // three hex digits so that substring(1) keeps any leading zero: byte 0x0a becomes
                // 10 + 256 = 266, then "10a", then "0a".
                sb.append(Integer.toString((byteData[i] & 0xff) + 0x100, 16).substring(1));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide MD5, so the checked exception is wrapped as
            // unchecked rather than declared.
            throw new RuntimeException(e);
        }
    }

    /**
     * Prints the hash of a sample string.
     */
    public static void main(String[] args) {
        System.out.println(hashMid("test"));
    }
}
