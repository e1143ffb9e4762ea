/*
 * A process-wide singleton cache of the signed-in user, known users, groups, the places of the
 * current group and the friends set. Each mutator ORs a change bit into fFlag and then calls
 * fireEvent, which runs every listener; during the callback, listeners ask hasUsersChanged and the
 * other checks, and the flags are cleared afterwards. While setFireEvent(false) is in effect,
 * notifications are held back and bits keep accumulating, so a compound update such as
 * setCurrentGroup delivers a single event. The current user and the current group id are loaded
 * lazily from preferences on first read.
 */
package com.elvivan.brown.common;

import android.content.SharedPreferences;
import android.location.Location;
import android.util.Base64;
import android.util.Log;

import com.elvivan.brown.Brown;
import com.elvivan.brown.model.Group;
import com.elvivan.brown.model.Place;
import com.elvivan.brown.model.User;
import com.elvivan.brown.util.Helper;
import com.elvivan.brown.util.ModelChangeListener;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Model {
	/**
	 * Each flag is a distinct power of two, so several kinds of change can be combined in one
	 * event.
	 */
	public static final int FLAG_USERS = 1;
	public static final int FLAG_GROUPS = 2;
	public static final int FLAG_PLACES = 4;
	public static final int FLAG_FRIENDS_LIST = 8;
	public static final String CURRENT_GROUP_ID = "currentGroupId";

	private static Model sInstance;

	public interface UserUpdatedInterface {
		void onUserUpdated(User user);
	}

	private List<ModelChangeListener> fListeners = new ArrayList<ModelChangeListener>();
	private String fCurrentUserId = null;
	private List<Group> fGroups;
	private Map<Long, Group> fGroupIndex;
	private Map<String, User> fUserIndex;
	private Map<Long, Place> fPlaceIndex;
	private List<Place> fPlaces;
	/**
	 * When false, fireEvent does nothing and the accumulated flags are kept for the next event.
	 */
	private boolean fFireEvent = true;
	private int fFlag;
	/**
	 * Long.MIN_VALUE means "not yet read from preferences"; -1, the stored default, means no
	 * group.
	 */
	private long fCurrentGroupId = Long.MIN_VALUE;
	private Set<String> fFriends;

	public static Model getInstance() {
		if (sInstance == null) {
			sInstance = new Model();
		}

		return sInstance;
	}

	private Model() {
		// Starts as an immutable empty list; indexOf on it returns -1, so updateGroup never writes
		// into it.
		fGroups = Collections.emptyList(); 
		fGroupIndex = new HashMap<Long, Group>();
		fUserIndex = new HashMap<String, User>();
		fFriends = new HashSet<String>();
	}

	public void addListener(ModelChangeListener e) {
		fListeners.add(e);
	}

	public void removeListener(ModelChangeListener e) {
		fListeners.remove(e);
	}

	public void clearListener() {
		fListeners.clear();
	}

	public List<Group> getGroups() {
		// Returns a copy, so callers can change their list without touching the model's.
		return new ArrayList<Group>(fGroups);
	}

	public void setGroups(List<Group> groups) {
		// The index is rebuilt from scratch; if two groups share an id, the later one wins in the
		// index while both stay in the list, which is kept as given rather than copied.
		fGroupIndex.clear();
		for (Group group : groups) {
			fGroupIndex.put(group.getGroupId(), group);
		}
		
		this.fGroups = groups;
		addFlag(FLAG_GROUPS);
		fireEvent();
	}

	public Group getGroup(long groupId) {
		return fGroupIndex.get(groupId);
	}

	public Group getCurrentGroup() {
		return getGroup(getCurrentGroupId());
	}
	
	public List<Place> getCurrentPlaces() {
		return fPlaces;
	}

	public void setCurrentPlaces(List<Place> places) {
		fPlaces = places;
		// A null list also drops the index, so getPlace returns null for every id.
		if (places != null) {
			Map<Long, Place> index = new HashMap<Long, Place>();
			
			for (Place p : places) {
				index.put(p.getPlaceId(), p);
			}
			
			fPlaceIndex = index;
		} else {
			fPlaceIndex = null;
		}
		
		addFlag(FLAG_PLACES);
		fireEvent();
	}

	public void setCurrentGroupId(long groupId) {
		// The preference is written even when the id is unchanged. Places are only reloaded for a
		// new, non-negative id; a negative one (no group) keeps none.
		SharedPreferences.Editor edit = Brown.getInstance().getPreference().edit();
		edit.putLong(CURRENT_GROUP_ID, groupId);
		edit.commit();
		
		if (fCurrentGroupId != groupId) {
			fPlaceIndex = null;
			addFlag(FLAG_PLACES);
			
			if (groupId >= 0) {
				Helper.BROWN.updateCurrentPlaces(groupId, true);	
			} else {
				fPlaces = null;
			}
		}
		
		fCurrentGroupId = groupId;
		addFlag(FLAG_GROUPS);
		fireEvent();
	}

	public void setCurrentGroup(Group group) {
		// Suppressing events across both calls lets their flags (GROUPS, plus PLACES when the id
		// changed) accumulate, so listeners get one combined event. The group must be non-null.
		setFireEvent(false);
		setCurrentGroupId(group.getGroupId());
		updateGroup(group);
		setFireEvent(true);
		addFlag(FLAG_GROUPS);
		fireEvent();
	}

	public void updateUsers(List<User> users) {
		// Merges into the existing index, unlike setUsers, which replaces it; updateMyLocation
		// then overrides the current user's location with the device fix.
		for (User user : users) {
			fUserIndex.put(user.getUserId(), user);
		}
		
		updateMyLocation();
		
		addFlag(FLAG_USERS);
		fireEvent();
	}
	
	public void updateMyLocation() {
		/*
		 * 현재 위치가 있으면 현재 사용자의 위치정보에 반영한다.
		 */
		User user = getCurrentUser();
		Location deviceLocation = Helper.BROWN.getLocation();
		if (user != null && deviceLocation != null) {
			// Only the longitude, latitude and time are copied from the device fix.
			com.elvivan.brown.model.Location userLocation = new com.elvivan.brown.model.Location();
			userLocation.setLongitude(deviceLocation.getLongitude());
			userLocation.setLatitude(deviceLocation.getLatitude());
			userLocation.setTime(deviceLocation.getTime());
			
			user.setLocation(userLocation);
		}
	}

	public void setUsers(List<User> users) {
		Map<String, User> userIndex = new HashMap<String, User>();
		for (User user : users) {
			userIndex.put(user.getUserId(), user);
		}
		fUserIndex = userIndex;
		
		updateMyLocation();
		
		addFlag(FLAG_USERS);
		fireEvent();
	}

	public List<User> getCurrentGroupUsers() {
		return getGroupUsers(getCurrentGroupId());
	}

	public User getUser(String userId) {
		return fUserIndex.get(userId);
	}

	public User getCurrentUser() {
		// Lazy load: the "user" preference holds a Base64 string of a Java-serialized User. If
		// reading fails, a warning is logged and fCurrentUserId stays null, so the next call tries
		// again. With no stored user, the lookup uses a null key and returns null.
		if (fCurrentUserId == null) {
			String userData = Helper.BROWN.getPreference("user", null);
			if (userData == null) {
				fCurrentUserId = null;
			} else {
				ObjectInputStream ois = null;
				try {
					ois = new ObjectInputStream(new ByteArrayInputStream(Base64.decode(userData, Base64.DEFAULT)));
					User currentUser = (User)ois.readObject();
					fCurrentUserId = currentUser.getUserId();
					fUserIndex.put(fCurrentUserId, currentUser);	
				} 
				catch(Exception e) {
					Log.w("BROWN", "the stored user could not be read", e);
				} finally {
					try {
						ois.close();
					} catch(Exception ignore) {}	
				}
			}
		}
		
		return fUserIndex.get(fCurrentUserId);
	}

	public void setCurrentUser(User user) {
		try {
			// A null user signs out by clearing the stored value and dropping that user from the
			// index. Otherwise the user is serialized and stored, the alarm is updated and the
			// index entry is replaced. An IOException is rethrown unchecked.
			if (user == null) {
				Helper.BROWN.setPreference("user", null);
				fUserIndex.remove(fCurrentUserId);
				fCurrentUserId = null;
			} else {
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				ObjectOutputStream oos = new ObjectOutputStream(baos);		
				oos.writeObject(user);
				oos.close();
				Helper.BROWN.setPreference("user", Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT));
				Helper.BROWN.updateAlarm();
				fCurrentUserId = user.getUserId();
				fUserIndex.put(fCurrentUserId, user);
			}
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		
		updateMyLocation();
		
		addFlag(FLAG_USERS);
		fireEvent();
	}

	public long getCurrentGroupId() {
		if (fCurrentGroupId == Long.MIN_VALUE) {
			// A stored non-negative id also starts a places load, once, on this first read.
			fCurrentGroupId = Brown.getInstance().getPreference().getLong(CURRENT_GROUP_ID, -1);
			if (fCurrentGroupId >= 0) Helper.BROWN.updateCurrentPlaces(fCurrentGroupId);
		}

		return fCurrentGroupId;
	}

	public void updateUser(User newUser) {
		if (newUser == null) return;

		fUserIndex.put(newUser.getUserId(), newUser);
		
		updateMyLocation();
		
		addFlag(FLAG_USERS);
		fireEvent();
	}

	public void updateGroup(Group newGroup) {
		if (newGroup == null) {
			return;
		}

		fGroupIndex.put(newGroup.getGroupId(), newGroup);

		// indexOf relies on Group.equals; only a group already in the list is replaced, and a new
		// group goes into the index only.
		int index = fGroups.indexOf(newGroup);
		if (index >= 0) {
			fGroups.set(index, newGroup);
		}

		addFlag(FLAG_GROUPS);
		fireEvent();
	}

	private void addFlag(int flag) {
		fFlag |= flag;
	}

	private void clearFlag() {
		fFlag = 0;
	}

	public void fireEvent() {
		fireEvent(fFlag);
	}
	
	public void fireEvent(int flags) {
		if (fFireEvent) {
			// The given flags replace the accumulated ones, so listeners see exactly these; all
			// bits are cleared after every listener has run.
			fFlag = flags;
			for (ModelChangeListener listener : fListeners){
				listener.onModelChanged(this);
			}
			clearFlag();
		}
	}

	public void setFireEvent(boolean fireEvent) {
		this.fFireEvent = fireEvent;
	}

	public boolean hasUsersChanged() {
		return (fFlag & FLAG_USERS) == FLAG_USERS;
	}

	public boolean hasGroupsChanged() {
		return (fFlag & FLAG_GROUPS) == FLAG_GROUPS;
	}
	
	public boolean hasPlacesChanged() {
		return (fFlag & FLAG_PLACES) == FLAG_PLACES;
	}

	public boolean hasListener() {
		return (fListeners.size() > 0);
	}

	/**
	 * 그룹원을 정렬하는 방법
	 * 
	 * 1. 나
	 * 2. 나머지는 joinTime 기준
	 * @param groupId
	 * @return
	 */
	public List<User> getGroupUsers(final Long groupId) {
		List<User> list = new ArrayList<User>();
		for (User user : fUserIndex.values()) {
			if (user.isMemberOfGroup(groupId)) {
				list.add(user);
			}
		}

		return sortUser(list, groupId);
	}
	
	/**
	 * Sorts the given list in place and returns the same list. If there is no current user, nobody
	 * is pinned first.
	 */
	public List<User> sortUser(List<User> users, final long groupId) {
		final User currentUser = getCurrentUser();
		final String currentUserId = (currentUser == null) ? null : currentUser.getUserId();
		
		Collections.sort(users, new Comparator<User>() {
			@Override
			public int compare(User user, User other) {
				/*
				 * 나를 최우선으로
				 */
				boolean isUserMe = user.getUserId().equals(currentUserId);
				boolean isOtherMe = other.getUserId().equals(currentUserId);
				if (isUserMe) {
					return -1;
				}
				if (isOtherMe) {
					return 1;
				}

				/*
				 * joinTime을 기준으로 정렬
				 */
				long uTime = user.getJoinTimeForGroup(groupId);
				long oTime = other.getJoinTimeForGroup(groupId);
				
				// Descending join time: with times 100 and 200, the comparison of 100 against 200
				// returns 1, so the member who joined at 200 comes first.
				return uTime <= oTime  ? (uTime < oTime) ? 1 : 0 : -1;
			}
		});

		return users;
	}

	public Place getPlace(long placeId) {
		if (fPlaceIndex == null) {
			return null;
		} else {
			return fPlaceIndex.get(placeId);
		}
	}

	public void setFriendsList(Set<String> friends) {
		// A null set becomes an empty one, so isFriends never dereferences null.
		if (friends == null) {
			this.fFriends = Collections.emptySet();
		} else {
			this.fFriends = friends;
		}
		
		addFlag(FLAG_FRIENDS_LIST);
		fireEvent();
	}

	public boolean isFriends(String accountId) {
		return fFriends.contains(accountId);
	}
	
	public boolean hasFriendsListChanged() {
		return (fFlag & FLAG_FRIENDS_LIST) == FLAG_FRIENDS_LIST;
	}	

	public boolean hasLoaded() {
		// Counts as loaded only with a current user and at least one group.
		return getCurrentUser() != null && fGroups != null && !fGroups.isEmpty();
	}
}
