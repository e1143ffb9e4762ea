// Part of the replacement for the app's backend (see BrownServer): the in-memory accounts, groups, invitations, places, alarms and recorded pushes.
package server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class Store {
	static final int MAX_PLACES = 50;
	static final int MAX_MEMBERS = 50;
	static final int MAX_GROUPS = 20;
	static final long MINUTE = 60000L;
	static final long DAY = 24 * 60 * MINUTE;
	static final long WARN_BEFORE = 30 * MINUTE;
	static final long OFFLINE_AFTER = 30 * MINUTE;
	static final int ENTER = 1;
	static final int LEAVE = 2;
	static final int ACTIVE = 4;

	static final class ApiError extends RuntimeException {
		final String codeName;

		ApiError(final String codeName, final String cause) {
			super(cause);
			this.codeName = codeName;
		}
	}

	static final class Name {
		String familyName;
		String middleName;
		String givenName;
	}

	static final class Location {
		long time;
		double longitude;
		float speed;
		double latitude;
	}

	static final class GroupRef {
		Long groupId;
		boolean enabled;
		long joinTime;
	}

	static final class User {
		String userId;
		String platform;
		String accountProvider;
		String accountId;
		String deviceId;
		String pushId;
		Name name;
		String imageUrl;
		Location location;
		int battery = -1;
		boolean chargingBattery;
		String status = "Online";
		boolean registered;
		List<GroupRef> groupRefs = new ArrayList<GroupRef>();
		transient String authKey;
		transient String ticket;
		transient long lastSeen;
	}

	static final class Group {
		Long groupId;
		String name;
		String imageUrl;
		long expiry = -1;
		long remainTime = -1;
		boolean expiredOnServer;
		boolean timeLockedOnServer;
		String lastModifiedUserId;
		long lastNotifyTime;
		transient boolean warned;
		transient boolean expiredPushed;
	}

	static final class Place {
		Long placeId;
		Long groupId;
		String name;
		double longitude;
		double latitude;
		double radius;
		String address;
		String imageUrl;
		String ownerId;
		String lastModifiedUserId;
	}

	static final class Alarm {
		Long groupId;
		String ownerId;
		Long placeId;
		String userId;
		int alarmType;
		int lastState = LEAVE;
	}

	static final class Invitation {
		String requestUserId;
		Long groupId;
		Long expiryTime;
		String inviteKey;
	}

	final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
	private final SecureRandom random = new SecureRandom();
	private final Map<String, User> users = new LinkedHashMap<String, User>();
	private final Map<String, User> byKey = new HashMap<String, User>();
	private final Map<Long, Group> groups = new LinkedHashMap<Long, Group>();
	private final Map<Long, Place> places = new LinkedHashMap<Long, Place>();
	private final List<Alarm> alarms = new ArrayList<Alarm>();
	private final Map<String, Invitation> invitations = new HashMap<String, Invitation>();
	private final Map<String, String> shortCodes = new HashMap<String, String>();
	private final Map<String, List<String[]>> pushes = new HashMap<String, List<String[]>>();
	private long nextUser = 1;
	private long nextGroup = 1;
	private long nextPlace = 1;

	synchronized void reset() {
		users.clear();
		byKey.clear();
		groups.clear();
		places.clear();
		alarms.clear();
		invitations.clear();
		shortCodes.clear();
		pushes.clear();
	}

	/** Returns {user JSON, issued Auth-Key}. */
	synchronized Object[] login(final String body, final boolean force) {
		final User sent = parse(body, User.class);
		if (sent == null || sent.accountId == null || sent.accountId.isEmpty() || !("Line".equals(sent.accountProvider) || "Facebook".equals(sent.accountProvider))) {
			throw new ApiError("INVALID_PARAMETER", "accountProvider and accountId are required");
		}
		final String accountId = accountId(sent.accountProvider, sent.accountId);
		User u = findAccount(sent.accountProvider, accountId);
		if (u == null) {
			u = new User();
			u.userId = "u" + nextUser++;
			u.accountProvider = sent.accountProvider;
			u.accountId = accountId;
			u.name = sent.name;
			if (u.name == null) {
				u.name = new Name();
				u.name.familyName = u.userId;
			}
			u.imageUrl = sent.imageUrl;
			users.put(u.userId, u);
		} else if (u.deviceId != null && sent.deviceId != null && !u.deviceId.equals(sent.deviceId)) {
			if (!force) {
				throw new ApiError("MULTI_DEVICE_LOGIN", "the account is in use on another device");
			}
			push(u.userId, "multiDeviceLogin", new JsonObject(), u.pushId);
		}
		if (u.authKey != null) {
			byKey.remove(u.authKey);
		}
		if (sent.deviceId != null) {
			u.deviceId = sent.deviceId;
		}
		if (sent.pushId != null) {
			u.pushId = sent.pushId;
		}
		if (sent.platform != null) {
			u.platform = sent.platform;
		}
		applyUserStatus(u, sent);
		u.authKey = token(32);
		u.lastSeen = System.currentTimeMillis();
		byKey.put(u.authKey, u);
		return new Object[] { view(u, u), u.authKey };
	}

	synchronized User auth(final String authKey) {
		tick();
		final User u = authKey == null ? null : byKey.get(authKey);
		if (u == null) {
			throw new ApiError("INVALID_AUTH_KEY", "unknown Auth-Key");
		}
		u.lastSeen = System.currentTimeMillis();
		return u;
	}

	/** Runs one /api/<name>.json call for the Auth-Key owner; the result goes under "message" (bare for getLineUserTickets). */
	synchronized JsonElement call(final String name, final String authKey, final Map<String, String> q, final String body, final String baseUrl) {
		final User u = auth(authKey);
		switch (name) {
		case "sync":
			return sync(u, q);
		case "reportStatus":
			applyQuery(u, q);
			return new JsonPrimitive(true);
		case "updateSharingStatus":
			return updateSharingStatus(u, q);
		case "getInvitationWithMembers":
			return getInvitationWithMembers(u, q);
		case "generateInviteKey":
			return generateInviteKey(u, q, baseUrl);
		case "getGroup":
			return view(memberGroup(u, num(q, "groupId")));
		case "getGroups":
			return groupsOf(u);
		case "createGroup":
			return createGroup(u, parse(body, Group.class));
		case "joinGroup":
			return joinGroup(u, q);
		case "leaveGroup":
			leave(u, memberGroup(u, num(q, "groupId")));
			return new JsonPrimitive(true);
		case "banUsers":
			return banUsers(u, q);
		case "updateGroup":
			return updateGroup(u, parse(body, Group.class));
		case "getUsers":
			return getUsers(u, q);
		case "getLineUserTickets":
			return getLineUserTickets(q);
		case "updateUser":
			return updateUser(u, parse(body, User.class));
		case "unregister":
			unregister(u);
			return new JsonPrimitive(true);
		case "getPlaces":
			return getPlaces(u, q);
		case "createPlace":
			return savePlace(u, parse(body, Place.class), true);
		case "updatePlace":
			return savePlace(u, parse(body, Place.class), false);
		case "deletePlace":
			return deletePlace(u, q);
		case "getAlarms":
			return getAlarms(u, q);
		case "updateAlarms":
			return updateAlarms(u, parse(body, Alarm[].class));
		default:
			return null;
		}
	}

	private JsonElement sync(final User u, final Map<String, String> q) {
		applyQuery(u, q);
		final List<Group> list = new ArrayList<Group>();
		if (q.get("groupId") != null && !"true".equals(q.get("includeGroups"))) {
			final Group g = groups.get(num(q, "groupId"));
			if (g != null && ref(u, g.groupId) != null) {
				list.add(g);
			}
		} else {
			list.addAll(groupList(u));
		}
		final JsonArray gs = new JsonArray();
		final List<User> seen = new ArrayList<User>();
		seen.add(u);
		for (final Group g : list) {
			gs.add(view(g));
			for (final User m : members(g)) {
				if (!seen.contains(m)) {
					seen.add(m);
				}
				if (Boolean.parseBoolean(q.get("notify")) && m != u) {
					final JsonObject payload = new JsonObject();
					payload.addProperty("syncType", "doReport");
					payload.addProperty("groupId", g.groupId);
					push(m.userId, "sync", payload, m.pushId);
				}
			}
		}
		final JsonObject result = new JsonObject();
		result.add("groups", gs);
		result.add("users", views(seen, u));
		return result;
	}

	private JsonElement updateSharingStatus(final User u, final Map<String, String> q) {
		final Group g = memberGroup(u, num(q, "groupId"));
		ref(u, g.groupId).enabled = Boolean.parseBoolean(q.get("enabled"));
		pushSync(g, u);
		return new JsonPrimitive(true);
	}

	private JsonElement getInvitationWithMembers(final User u, final Map<String, String> q) {
		final Invitation inv = validInvitation(q.get("inviteKey"));
		final JsonObject result = new JsonObject();
		result.add("invitation", gson.toJsonTree(inv));
		result.add("members", views(members(groups.get(inv.groupId)), u));
		return result;
	}

	private JsonElement generateInviteKey(final User u, final Map<String, String> q, final String baseUrl) {
		final JsonObject result = new JsonObject();
		final Group g;
		if (q.get("groupId") == null || q.get("groupId").isEmpty()) {
			g = newGroup(u, null);
			result.add("group", view(g));
		} else {
			g = memberGroup(u, num(q, "groupId"));
		}
		final Invitation inv = new Invitation();
		inv.inviteKey = token(20);
		inv.groupId = g.groupId;
		inv.requestUserId = u.userId;
		inv.expiryTime = System.currentTimeMillis() + DAY;
		invitations.put(inv.inviteKey, inv);
		final String code = token(8);
		shortCodes.put(code, inv.inviteKey);
		result.addProperty("inviteKey", inv.inviteKey);
		result.addProperty("shortUrl", baseUrl + "/s/" + code);
		return result;
	}

	private JsonElement createGroup(final User u, final Group sent) {
		final Group g = newGroup(u, sent == null ? null : sent.name);
		if (sent != null) {
			g.imageUrl = sent.imageUrl;
			if (sent.remainTime > 0) {
				setTimer(g, u, System.currentTimeMillis() + Math.min(sent.remainTime, DAY));
			}
		}
		return view(g);
	}

	private JsonElement joinGroup(final User u, final Map<String, String> q) {
		final Invitation inv = validInvitation(q.get("inviteKey"));
		final Group g = groups.get(inv.groupId);
		if (ref(u, g.groupId) == null) {
			if (members(g).size() >= MAX_MEMBERS) {
				throw new ApiError("MEMBER_NUMBER_EXCEED", "the group has " + MAX_MEMBERS + " members");
			}
			if (u.groupRefs.size() >= MAX_GROUPS) {
				throw new ApiError("GROUP_NUMBER_EXCEED", "a user can be in " + MAX_GROUPS + " groups");
			}
			addRef(u, g);
			final JsonObject payload = payload(g, u);
			for (final User m : members(g)) {
				if (m != u) {
					push(m.userId, "joinGroup", payload, m.pushId);
				}
			}
		}
		applyQuery(u, q);
		return new JsonPrimitive(true);
	}

	private void leave(final User u, final Group g) {
		u.groupRefs.remove(ref(u, g.groupId));
		removeAlarms(g.groupId, u.userId);
		if (members(g).isEmpty()) {
			groups.remove(g.groupId);
			places.values().removeIf(p -> p.groupId.equals(g.groupId));
			alarms.removeIf(a -> a.groupId.equals(g.groupId));
			invitations.values().removeIf(i -> i.groupId.equals(g.groupId));
			shortCodes.values().removeIf(k -> !invitations.containsKey(k));
		} else {
			pushSync(g, u);
		}
	}

	private JsonElement banUsers(final User u, final Map<String, String> q) {
		final Group g = memberGroup(u, num(q, "groupId"));
		final String groupName = groupName(g);
		final List<User> everyone = members(g);
		final List<User> banned = new ArrayList<User>();
		for (final String id : list(q.get("targetUserIds"))) {
			final User t = users.get(id);
			if (t != null && t != u && ref(t, g.groupId) != null) {
				t.groupRefs.remove(ref(t, g.groupId));
				removeAlarms(g.groupId, t.userId);
				banned.add(t);
			}
		}
		for (final User t : banned) {
			final JsonObject payload = payload(g, u);
			payload.addProperty("groupName", groupName);
			payload.addProperty("bannedUserName", nameText(t.name));
			for (final User m : everyone) {
				if (m != u) {
					push(m.userId, "banUser", payload, m.pushId);
				}
			}
		}
		return views(members(g), u);
	}

	private JsonElement updateGroup(final User u, final Group sent) {
		if (sent == null || sent.groupId == null) {
			throw new ApiError("INVALID_PARAMETER", "groupId is required");
		}
		final Group g = memberGroup(u, sent.groupId);
		final long now = System.currentTimeMillis();
		if (g.expiry != -1 && now >= g.expiry) {
			throw new ApiError("GROUP_MODIFICATION_EXCEPTION", "the group has expired");
		}
		if (sent.remainTime > DAY) {
			throw new ApiError("GROUP_MODIFICATION_EXCEPTION", "a timer runs at most 24 hours");
		}
		// A copy that keeps its expiry leaves the timer alone; a timer change sends expiry -1 with the new remainTime.
		final long expiry = sent.expiry > 0 ? g.expiry : sent.remainTime > 0 ? now + sent.remainTime : -1;
		final boolean looksChanged = !same(g.name, sent.name) || !same(g.imageUrl, sent.imageUrl);
		g.name = sent.name;
		g.imageUrl = sent.imageUrl;
		if (expiry != g.expiry) {
			setTimer(g, u, expiry);
			final JsonObject payload = payload(g, null);
			payload.addProperty("expiryTime", expiry);
			for (final User m : members(g)) {
				if (m != u) {
					push(m.userId, "updateTimeBomb", payload, m.pushId);
				}
			}
		} else if (looksChanged) {
			pushSync(g, u);
		}
		return view(g);
	}

	private JsonElement getUsers(final User u, final Map<String, String> q) {
		final List<User> found = new ArrayList<User>();
		for (final String id : list(q.get("targetUserIds"))) {
			if (users.containsKey(id)) {
				found.add(users.get(id));
			}
		}
		return views(found, u);
	}

	private JsonElement getLineUserTickets(final Map<String, String> q) {
		final User t = users.get(q.get("userId"));
		if (t == null || !"Line".equals(t.accountProvider)) {
			throw new ApiError("INVALID_USER", "no LINE user " + q.get("userId"));
		}
		if (t.ticket == null) {
			t.ticket = token(24);
		}
		final JsonObject o = new JsonObject();
		o.addProperty("userTicket", t.ticket);
		final JsonArray a = new JsonArray();
		a.add(o);
		return a;
	}

	private JsonElement updateUser(final User u, final User sent) {
		if (sent == null) {
			throw new ApiError("INVALID_PARAMETER", "user is required");
		}
		final boolean looksChanged = (sent.name != null && !gson.toJson(sent.name).equals(gson.toJson(u.name))) || !same(u.imageUrl, sent.imageUrl);
		if (sent.name != null) {
			u.name = sent.name;
		}
		u.imageUrl = sent.imageUrl;
		u.registered = sent.registered;
		if (sent.pushId != null) {
			u.pushId = sent.pushId;
		}
		applyUserStatus(u, sent);
		if (looksChanged) {
			for (final Group g : groupList(u)) {
				pushSync(g, u);
			}
		}
		return view(u, u);
	}

	private void unregister(final User u) {
		for (final Group g : groupList(u)) {
			leave(u, g);
		}
		alarms.removeIf(a -> a.ownerId.equals(u.userId));
		users.remove(u.userId);
		byKey.remove(u.authKey);
		pushes.remove(u.userId);
	}

	private JsonElement getPlaces(final User u, final Map<String, String> q) {
		final Group g = memberGroup(u, num(q, "groupId"));
		final JsonArray a = new JsonArray();
		for (final Place p : places.values()) {
			if (p.groupId.equals(g.groupId)) {
				a.add(gson.toJsonTree(p));
			}
		}
		return a;
	}

	private JsonElement savePlace(final User u, final Place sent, final boolean create) {
		if (sent == null || sent.name == null || sent.name.isEmpty()) {
			throw new ApiError("INVALID_PARAMETER", "a place needs a name");
		}
		final Place p = create ? new Place() : places.get(sent.placeId);
		if (p == null) {
			throw new ApiError("INVALID_PARAMETER", "no place " + sent.placeId);
		}
		final Group g = memberGroup(u, create ? sent.groupId : p.groupId);
		int count = 0;
		for (final Place o : places.values()) {
			if (o.groupId.equals(g.groupId) && o != p) {
				count++;
				if (o.name.equals(sent.name)) {
					throw new ApiError("DUPLICATED_PLACE_NAME", sent.name);
				}
				if (o.latitude == sent.latitude && o.longitude == sent.longitude) {
					throw new ApiError("DUPLICATED_PLACE_COORDINATE", o.name);
				}
			}
		}
		if (create && count >= MAX_PLACES) {
			throw new ApiError("PLACE_NUMBER_EXCEED", "a group has at most " + MAX_PLACES + " places");
		}
		if (create) {
			p.placeId = nextPlace++;
			p.groupId = g.groupId;
			p.ownerId = u.userId;
			places.put(p.placeId, p);
		}
		p.name = sent.name;
		p.latitude = sent.latitude;
		p.longitude = sent.longitude;
		p.radius = sent.radius;
		p.address = sent.address;
		if (sent.imageUrl != null) {
			p.imageUrl = sent.imageUrl;
		}
		p.lastModifiedUserId = u.userId;
		pushPlace(g, u, p, create ? "addPlace" : "updatePlace");
		return gson.toJsonTree(p);
	}

	private JsonElement deletePlace(final User u, final Map<String, String> q) {
		final Place p = places.get(num(q, "placeId"));
		if (p == null) {
			throw new ApiError("INVALID_PARAMETER", "no place " + q.get("placeId"));
		}
		final Group g = memberGroup(u, p.groupId);
		places.remove(p.placeId);
		alarms.removeIf(a -> a.placeId.equals(p.placeId));
		pushPlace(g, u, p, "deletePlace");
		return new JsonPrimitive(true);
	}

	private JsonElement getAlarms(final User u, final Map<String, String> q) {
		final Place p = places.get(num(q, "placeId"));
		if (p == null) {
			throw new ApiError("INVALID_PARAMETER", "no place " + q.get("placeId"));
		}
		final Group g = memberGroup(u, p.groupId);
		final JsonArray a = new JsonArray();
		boolean active = false;
		for (final User m : members(g)) {
			if (m != u) {
				final Alarm alarm = alarm(u, p, m);
				active |= (alarm.alarmType & ACTIVE) != 0;
				a.add(gson.toJsonTree(alarm));
			}
		}
		final JsonObject result = new JsonObject();
		result.addProperty("hasActiveAlarm", active);
		result.add("alarms", a);
		return result;
	}

	private JsonElement updateAlarms(final User u, final Alarm[] sent) {
		if (sent != null) {
			for (final Alarm s : sent) {
				final Place p = s == null || s.placeId == null ? null : places.get(s.placeId);
				final User m = s == null ? null : users.get(s.userId);
				if (p != null && m != null && m != u && ref(u, p.groupId) != null && ref(m, p.groupId) != null) {
					alarm(u, p, m).alarmType = s.alarmType;
				}
			}
		}
		return new JsonPrimitive(true);
	}

	synchronized Invitation invitationForCode(final String code) {
		final String key = shortCodes.get(code);
		return key == null ? null : invitations.get(key);
	}

	synchronized List<String[]> takePushes(final String userId) {
		tick();
		final List<String[]> list = pushes.remove(userId);
		return list == null ? new ArrayList<String[]>() : list;
	}

	synchronized String findUserId(final String accountProvider, final String accountId) {
		final User u = findAccount(accountProvider, accountId(accountProvider, accountId));
		return u == null ? null : u.userId;
	}

	/** Records the timer pushes that are due: 30 minutes left, then expired. */
	private void tick() {
		final long now = System.currentTimeMillis();
		for (final Group g : groups.values()) {
			if (g.expiry != -1 && !g.expiredPushed && (now >= g.expiry || (!g.warned && now >= g.expiry - WARN_BEFORE))) {
				for (final User m : members(g)) {
					push(m.userId, now >= g.expiry ? "timeBombExpired" : "timeBombLeft", payload(g, null), m.pushId);
				}
				g.warned = true;
				g.expiredPushed = now >= g.expiry;
			}
		}
	}

	private void setTimer(final Group g, final User u, final long expiry) {
		g.expiry = expiry;
		g.warned = expiry == -1 || expiry - System.currentTimeMillis() <= WARN_BEFORE;
		g.expiredPushed = false;
		g.lastModifiedUserId = u.userId;
	}

	private Group newGroup(final User u, final String name) {
		if (u.groupRefs.size() >= MAX_GROUPS) {
			throw new ApiError("GROUP_NUMBER_EXCEED", "a user can be in " + MAX_GROUPS + " groups");
		}
		final Group g = new Group();
		g.groupId = nextGroup++;
		g.name = name;
		groups.put(g.groupId, g);
		addRef(u, g);
		return g;
	}

	private void addRef(final User u, final Group g) {
		final GroupRef r = new GroupRef();
		r.groupId = g.groupId;
		r.enabled = true;
		r.joinTime = System.currentTimeMillis();
		u.groupRefs.add(r);
	}

	private Invitation validInvitation(final String key) {
		final Invitation inv = key == null ? null : invitations.get(key);
		final Group g = inv == null ? null : groups.get(inv.groupId);
		if (g == null || System.currentTimeMillis() > inv.expiryTime || (g.expiry != -1 && System.currentTimeMillis() >= g.expiry)) {
			throw new ApiError("INVALID_PARAMETER", "the invitation is invalid or has expired");
		}
		return inv;
	}

	private Group memberGroup(final User u, final Long groupId) {
		final Group g = groupId == null ? null : groups.get(groupId);
		if (g == null || ref(u, groupId) == null) {
			throw new ApiError("INVALID_PARAMETER", "not a member of group " + groupId);
		}
		return g;
	}

	private static GroupRef ref(final User u, final Long groupId) {
		for (final GroupRef r : u.groupRefs) {
			if (r.groupId.equals(groupId)) {
				return r;
			}
		}
		return null;
	}

	private List<User> members(final Group g) {
		final List<User> list = new ArrayList<User>();
		for (final User u : users.values()) {
			if (ref(u, g.groupId) != null) {
				list.add(u);
			}
		}
		list.sort((a, b) -> Long.compare(ref(a, g.groupId).joinTime, ref(b, g.groupId).joinTime));
		return list;
	}

	private List<Group> groupList(final User u) {
		final List<Group> list = new ArrayList<Group>();
		for (final GroupRef r : u.groupRefs) {
			list.add(groups.get(r.groupId));
		}
		return list;
	}

	private JsonArray groupsOf(final User u) {
		final JsonArray a = new JsonArray();
		for (final Group g : groupList(u)) {
			a.add(view(g));
		}
		return a;
	}

	private Alarm alarm(final User owner, final Place p, final User m) {
		for (final Alarm a : alarms) {
			if (a.ownerId.equals(owner.userId) && a.placeId.equals(p.placeId) && a.userId.equals(m.userId)) {
				return a;
			}
		}
		final Alarm a = new Alarm();
		a.groupId = p.groupId;
		a.ownerId = owner.userId;
		a.placeId = p.placeId;
		a.userId = m.userId;
		a.lastState = inside(m, p) ? ENTER : LEAVE;
		alarms.add(a);
		return a;
	}

	private void removeAlarms(final Long groupId, final String userId) {
		alarms.removeIf(a -> a.groupId.equals(groupId) && (a.ownerId.equals(userId) || a.userId.equals(userId)));
	}

	/** Stores location and battery from a query and pushes enterPlace/leavePlace to owners of active alarms on this user. */
	private void applyQuery(final User u, final Map<String, String> q) {
		if (q.get("battery") != null) {
			u.battery = (int) num(q, "battery").longValue();
		}
		if (q.get("chargingBattery") != null) {
			u.chargingBattery = Boolean.parseBoolean(q.get("chargingBattery"));
		}
		if (q.get("time") != null && q.get("latitude") != null && q.get("longitude") != null) {
			final Location l = new Location();
			l.time = num(q, "time");
			l.latitude = real(q, "latitude");
			l.longitude = real(q, "longitude");
			l.speed = q.get("speed") == null ? 0 : (float) real(q, "speed");
			setLocation(u, l);
		}
	}

	private void applyUserStatus(final User u, final User sent) {
		u.battery = sent.battery;
		u.chargingBattery = sent.chargingBattery;
		if (Arrays.asList("Offline", "Online", "Walking", "Driving").contains(sent.status)) {
			u.status = sent.status;
		}
		if (sent.location != null && sent.location.time > 0) {
			setLocation(u, sent.location);
		}
	}

	private void setLocation(final User u, final Location l) {
		u.location = l;
		u.status = l.speed >= 5.5f ? "Driving" : l.speed >= 0.8f ? "Walking" : "Online";
		for (final Alarm a : alarms) {
			final Place p = places.get(a.placeId);
			final User owner = users.get(a.ownerId);
			if (a.userId.equals(u.userId) && p != null && owner != null) {
				final int state = inside(u, p) ? ENTER : LEAVE;
				if (state != a.lastState) {
					a.lastState = state;
					final GroupRef r = ref(u, p.groupId);
					if ((a.alarmType & ACTIVE) != 0 && (a.alarmType & state) != 0 && r != null && r.enabled) {
						final JsonObject payload = payload(groups.get(p.groupId), u);
						payload.addProperty("placeName", p.name);
						push(owner.userId, state == ENTER ? "enterPlace" : "leavePlace", payload, owner.pushId);
					}
				}
			}
		}
	}

	private static boolean inside(final User u, final Place p) {
		return u.location != null && u.location.time > 0 && PlaceBook.distance(u.location.latitude, u.location.longitude, p.latitude, p.longitude) <= p.radius;
	}

	private void pushPlace(final Group g, final User u, final Place p, final String event) {
		final JsonObject payload = payload(g, u);
		payload.addProperty("placeName", p.name);
		for (final User m : members(g)) {
			if (m != u) {
				push(m.userId, event, payload, m.pushId);
			}
		}
	}

	private void pushSync(final Group g, final User u) {
		final JsonObject payload = new JsonObject();
		payload.addProperty("syncType", "doSync");
		payload.addProperty("groupId", g.groupId);
		for (final User m : members(g)) {
			if (m != u) {
				push(m.userId, "sync", payload, m.pushId);
			}
		}
	}

	private JsonObject payload(final Group g, final User u) {
		final JsonObject o = new JsonObject();
		o.addProperty("groupId", g.groupId);
		o.addProperty("groupName", groupName(g));
		if (u != null) {
			o.addProperty("userName", nameText(u.name));
		}
		return o;
	}

	private void push(final String userId, final String event, final JsonObject payload, final String pushId) {
		pushes.computeIfAbsent(userId, k -> new ArrayList<String[]>()).add(new String[] { event, payload.toString(), pushId });
	}

	private String groupName(final Group g) {
		if (g.name != null) {
			return g.name;
		}
		final List<String> names = new ArrayList<String>();
		for (final User m : members(g)) {
			names.add(nameText(m.name));
		}
		return String.join(",", names);
	}

	static String nameText(final Name n) {
		final List<String> parts = new ArrayList<String>();
		for (final String s : new String[] { n.givenName, n.middleName, n.familyName }) {
			if (s != null) {
				parts.add(s);
			}
		}
		return String.join(" ", parts);
	}

	private JsonObject view(final Group g) {
		final long now = System.currentTimeMillis();
		g.remainTime = g.expiry == -1 ? -1 : Math.max(0, g.expiry - now);
		g.expiredOnServer = g.expiry != -1 && now >= g.expiry;
		return gson.toJsonTree(g).getAsJsonObject();
	}

	/** A user as seen by viewer: others get no device ids and only the group refs shared with viewer. */
	private JsonObject view(final User u, final User viewer) {
		final JsonObject o = gson.toJsonTree(u).getAsJsonObject();
		if (System.currentTimeMillis() - u.lastSeen > OFFLINE_AFTER) {
			o.addProperty("status", "Offline");
		}
		if (u != viewer) {
			o.remove("deviceId");
			o.remove("pushId");
			final JsonArray refs = new JsonArray();
			for (final GroupRef r : u.groupRefs) {
				if (ref(viewer, r.groupId) != null) {
					refs.add(gson.toJsonTree(r));
				}
			}
			o.add("groupRefs", refs);
		}
		return o;
	}

	private JsonArray views(final List<User> list, final User viewer) {
		final JsonArray a = new JsonArray();
		for (final User u : list) {
			a.add(view(u, viewer));
		}
		return a;
	}

	private User findAccount(final String provider, final String accountId) {
		for (final User u : users.values()) {
			if (u.accountProvider.equals(provider) && u.accountId.equals(accountId)) {
				return u;
			}
		}
		return null;
	}

	/** LINE accounts are kept as the MD5 hex of the mid, the form the app's friend list compares with. */
	private static String accountId(final String provider, final String sent) {
		if (!"Line".equals(provider)) {
			return sent;
		}
		try {
			final StringBuilder sb = new StringBuilder();
			for (final byte b : MessageDigest.getInstance("MD5").digest(sent.getBytes(StandardCharsets.UTF_8))) {
				sb.append(String.format("%02x", b));
			}
			return sb.toString();
		} catch (final NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	private <T> T parse(final String body, final Class<T> type) {
		try {
			return gson.fromJson(body, type);
		} catch (final JsonParseException e) {
			throw new ApiError("INVALID_PARAMETER", "malformed JSON body");
		}
	}

	private static Long num(final Map<String, String> q, final String key) {
		try {
			return Long.valueOf(q.get(key));
		} catch (final NumberFormatException e) {
			throw new ApiError("INVALID_PARAMETER", key + " must be a number");
		}
	}

	private static double real(final Map<String, String> q, final String key) {
		try {
			return Double.parseDouble(q.get(key));
		} catch (final RuntimeException e) {
			throw new ApiError("INVALID_PARAMETER", key + " must be a number");
		}
	}

	private static List<String> list(final String s) {
		final List<String> l = new ArrayList<String>();
		if (s != null) {
			for (final String part : s.split(",")) {
				if (!part.trim().isEmpty()) {
					l.add(part.trim());
				}
			}
		}
		return l;
	}

	private static boolean same(final Object a, final Object b) {
		return a == null ? b == null : a.equals(b);
	}

	private String token(final int length) {
		final String chars = "ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnopqrstuvwxyz23456789";
		final StringBuilder sb = new StringBuilder();
		for (int i = 0; i < length; i++) {
			sb.append(chars.charAt(random.nextInt(chars.length())));
		}
		return sb.toString();
	}
}
