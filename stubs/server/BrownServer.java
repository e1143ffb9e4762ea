// Replacement for the app's backend, for local runs and tests: an in-memory HTTP server (JDK com.sun.net.httpserver) on 127.0.0.1 serving the app API, image upload and hosting, short invite links, the geocoding/Places/static map stand-ins, the lan pages and the notice feed.
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;

public final class BrownServer {
	private static final String API_PREFIX = "/api/";
	private static final String STATIC_MAP = "/api/getStaticMapImage";
	private static BrownServer instance;

	private final HttpServer http;
	private final int port;
	private final Store store = new Store();
	private final PlaceBook book = new PlaceBook();
	private final Map<String, byte[]> images = new ConcurrentHashMap<String, byte[]>();
	private final List<JsonObject> notices = new ArrayList<JsonObject>();
	private String latestVersion = "1.2.0";
	private long nextNotice = 1;

	public static void main(final String[] args) throws Exception {
		synchronized (BrownServer.class) {
			instance = start();
		}
		System.out.println("BrownServer listening on http://127.0.0.1:" + instance.port);
		new CountDownLatch(1).await();
	}

	/** Starts the server in this JVM unless something already answers on the port; null when another process (or class loader) serves it. */
	public static synchronized BrownServer ensureStarted() {
		if (instance == null) {
			try (Socket s = new Socket()) {
				s.connect(new InetSocketAddress("127.0.0.1", port()), 500);
				return null;
			} catch (final IOException e) {
				instance = start();
			}
		}
		return instance;
	}

	private static int port() {
		return Integer.getInteger("brown.port", 18771);
	}

	/** Started from a daemon thread so the server's own threads never keep a JVM alive. */
	private static BrownServer start() {
		final Object[] made = new Object[1];
		final Thread t = new Thread(() -> {
			try {
				made[0] = new BrownServer(port());
			} catch (final IOException e) {
				made[0] = e;
			}
		});
		t.setDaemon(true);
		t.start();
		try {
			t.join();
		} catch (final InterruptedException e) {
			throw new IllegalStateException(e);
		}
		if (made[0] instanceof IOException) {
			throw new UncheckedIOException((IOException) made[0]);
		}
		return (BrownServer) made[0];
	}

	private BrownServer(final int port) throws IOException {
		this.port = port;
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 50);
		http.setExecutor(Executors.newCachedThreadPool(r -> {
			final Thread t = new Thread(r, "brown-server");
			t.setDaemon(true);
			return t;
		}));
		http.createContext("/", this::handle);
		http.start();
	}

	public int getPort() {
		return port;
	}

	public synchronized void stop() {
		http.stop(0);
		synchronized (BrownServer.class) {
			if (instance == this) {
				instance = null;
			}
		}
	}

	/** Takes (and clears) the events recorded for a user: {event, payload JSON, target pushId}. */
	public List<String[]> takePushes(final String userId) {
		return store.takePushes(userId);
	}

	/** The userId of an account by provider ("Line"/"Facebook") and the account id the client logs in with, or null. */
	public String findUserId(final String accountProvider, final String accountId) {
		return store.findUserId(accountProvider, accountId);
	}

	/** Forgets all accounts, groups, places, alarms, invitations, pushes, images and notices. */
	public synchronized void reset() {
		store.reset();
		images.clear();
		notices.clear();
		latestVersion = "1.2.0";
	}

	public synchronized void setLatestVersion(final String version) {
		latestVersion = version;
	}

	/** A popup notice of a type such as "system", "maintenance" or "forceupdate"; returns its id. */
	public synchronized long addNotice(final String type, final String title, final String body) {
		return add(type, null, title, body);
	}

	/** A board entry of a category such as "notice"; returns its id. */
	public synchronized long addBoardItem(final String category, final String title, final String body) {
		return add(null, category, title, body);
	}

	private long add(final String type, final String category, final String title, final String body) {
		final JsonObject n = new JsonObject();
		n.addProperty("id", nextNotice++);
		if (type != null) {
			n.addProperty("type", type);
		}
		if (category != null) {
			n.addProperty("category", category);
		}
		n.addProperty("title", title);
		n.addProperty("body", body);
		n.addProperty("time", System.currentTimeMillis());
		notices.add(n);
		return n.get("id").getAsLong();
	}

	private void handle(final HttpExchange ex) throws IOException {
		try {
			final String path = ex.getRequestURI().getRawPath();
			final Map<String, String> q = query(ex.getRequestURI().getRawQuery());
			final byte[] body = ex.getRequestBody().readAllBytes();
			final String authKey = ex.getRequestHeaders().getFirst("Auth-Key");
			if (path.equals("/auth/login.json")) {
				final Object[] login = store.login(new String(body, StandardCharsets.UTF_8), Boolean.parseBoolean(q.get("force")));
				ex.getResponseHeaders().set("Auth-Key", (String) login[1]);
				json(ex, 200, envelope((JsonElement) login[0]));
			} else if (path.startsWith(STATIC_MAP)) {
				store.auth(authKey);
				staticMap(ex, path.substring(STATIC_MAP.length()), ex.getRequestURI().getRawQuery());
			} else if (path.equals("/api/getAddress")) {
				store.auth(authKey);
				json(ex, 200, book.geocode(q.get("latlng")));
			} else if (path.startsWith(API_PREFIX) && path.endsWith(".json")) {
				final String name = path.substring(API_PREFIX.length(), path.length() - 5);
				final JsonElement result = store.call(name, authKey, q, new String(body, StandardCharsets.UTF_8), "http://127.0.0.1:" + port);
				if (result == null) {
					text(ex, 404, "text/plain", "no such call: " + name);
				} else {
					json(ex, 200, name.equals("getLineUserTickets") ? result : envelope(result));
				}
			} else if (path.startsWith("/obs/upload/")) {
				upload(ex, path.substring("/obs/upload/".length()), body, authKey);
			} else if (path.startsWith("/obs/image/")) {
				final byte[] image = images.get(path.substring("/obs/image/".length()));
				send(ex, image == null ? 404 : 200, "image/jpeg", image == null ? new byte[0] : image);
			} else if (path.startsWith("/s/") || path.equals("/web/invite")) {
				final Store.Invitation inv = path.startsWith("/s/") ? store.invitationForCode(path.substring(3)) : null;
				final String key = inv != null ? inv.inviteKey : q.get("inviteKey");
				if (key == null) {
					text(ex, 404, "text/plain", "unknown invite link");
				} else {
					ex.getResponseHeaders().set("Location", "linewru://invite?" + (inv == null ? "" : "groupId=" + inv.groupId + "&") + "inviteKey=" + key);
					ex.sendResponseHeaders(302, -1);
				}
			} else if (path.endsWith("/textsearch/json")) {
				json(ex, 200, book.textSearch(q.get("query"), q.get("location")));
			} else if (path.endsWith("/queryautocomplete/json")) {
				json(ex, 200, book.autocomplete(q.get("input"), q.get("location")));
			} else if (path.endsWith("/details/json")) {
				json(ex, 200, book.details(q.get("placeid")));
			} else if (path.startsWith("/lan/")) {
				page(ex, path.substring(5).replace(".html", ""), q.get("lang"));
			} else if (path.startsWith("/notice/")) {
				notice(ex, path.substring(8), q);
			} else {
				text(ex, 404, "text/plain", "not found");
			}
		} catch (final Store.ApiError e) {
			final JsonObject m = new JsonObject();
			m.addProperty("codeName", e.codeName);
			if (e.getMessage() != null) {
				m.addProperty("cause", e.getMessage());
			}
			json(ex, 422, envelope(m));
		} catch (final RuntimeException e) {
			text(ex, 500, "text/plain", String.valueOf(e));
		} finally {
			ex.close();
		}
	}

	/** The static map query, leniently: center=lat,lng&zoom=Z&size=WxH&scale=S, after "?" or glued to the path. */
	private void staticMap(final HttpExchange ex, final String rest, final String rawQuery) throws IOException {
		String raw = rest.replaceFirst("^[/?&]+", "");
		if (rawQuery != null) {
			raw = raw + "&" + rawQuery;
		}
		final Map<String, String> q = query(raw);
		final double[] center = PlaceBook.latLng(q.getOrDefault("center", "0,0"));
		final String[] size = q.getOrDefault("size", "256x256").split("x");
		final int zoom = Math.max(0, Math.min(21, integer(q.get("zoom"), 15)));
		final int scale = Math.max(1, Math.min(4, integer(q.get("scale"), 1)));
		final int w = Math.max(1, Math.min(1024, integer(size[0], 256)));
		final int h = Math.max(1, Math.min(1024, integer(size.length > 1 ? size[1] : null, w)));
		send(ex, 200, "image/png", book.staticMap(center == null ? 0 : center[0], center == null ? 0 : center[1], zoom, w, h, scale));
	}

	private void upload(final HttpExchange ex, final String target, final byte[] body, final String authKey) throws IOException {
		store.auth(authKey);
		if (body.length == 0 || !(target.startsWith("user/") || target.startsWith("group/"))) {
			text(ex, 400, "text/plain", "nothing to store");
			return;
		}
		final String hash;
		try {
			final StringBuilder sb = new StringBuilder();
			for (final byte b : MessageDigest.getInstance("SHA-1").digest(body)) {
				sb.append(String.format("%02x", b));
			}
			hash = sb.toString();
		} catch (final Exception e) {
			throw new IllegalStateException(e);
		}
		images.put(hash, body);
		ex.getResponseHeaders().set("x-obs-hash", hash);
		ex.getResponseHeaders().set("x-obs-oid", target + "/" + hash);
		json(ex, 200, new JsonObject());
	}

	private void page(final HttpExchange ex, final String name, final String lang) throws IOException {
		final Map<String, String[]> pages = new HashMap<String, String[]>();
		pages.put("term", new String[] { "Terms of Use", "By using this app you agree to share your location only with the groups you join. You can stop sharing or leave a group at any time." });
		pages.put("privacy", new String[] { "Privacy Policy", "The app stores your profile name, photo, battery level and last location for the members of your groups. Unregistering deletes them." });
		pages.put("legal", new String[] { "Legal Notice", "This app uses Gson, http-request, JTS and material-dialogs under their own licences." });
		pages.put("about", new String[] { "About", "Share where you are with the people you choose, for as long as you choose, and see them all on one map." });
		pages.put("help", new String[] { "Help", "Create a group from the left menu, invite friends with the share link, and add places to be told when members arrive or leave." });
		final String[] p = pages.get(name);
		if (p == null) {
			text(ex, 404, "text/plain", "no page " + name);
			return;
		}
		text(ex, 200, "text/html; charset=utf-8", "<!DOCTYPE html><html lang=\"" + (lang == null ? "en" : lang.replaceAll("[^A-Za-z-]", "")) + "\"><head><meta charset=\"utf-8\"><title>" + p[0] + "</title></head><body><h1>" + p[0] + "</h1><p>" + p[1] + "</p></body></html>");
	}

	private synchronized void notice(final HttpExchange ex, final String name, final Map<String, String> q) throws IOException {
		if (name.equals("appInfo.json")) {
			final JsonObject o = new JsonObject();
			o.addProperty("version", latestVersion);
			o.addProperty("marketUrl", "market://details?id=com.linecorp.inhouse.linewru");
			json(ex, 200, o);
		} else if (name.equals("notices.json")) {
			final List<String> types = q.get("types") == null || q.get("types").isEmpty() ? null : Arrays.asList(q.get("types").split(","));
			final JsonArray a = new JsonArray();
			for (final JsonObject n : notices) {
				if (n.has("type") && (types == null || types.contains(n.get("type").getAsString()))) {
					a.add(item(n, true));
				}
			}
			json(ex, 200, a);
		} else if (name.equals("board.json") || name.equals("newCount.json")) {
			final List<JsonObject> board = new ArrayList<JsonObject>();
			for (final JsonObject n : notices) {
				if (n.has("category") && n.get("category").getAsString().equals(q.getOrDefault("category", "notice"))) {
					board.add(0, n);
				}
			}
			final JsonObject o = new JsonObject();
			if (name.equals("board.json")) {
				final int offset = Math.max(0, integer(q.get("offset"), 0));
				final int limit = Math.max(0, integer(q.get("limit"), 10));
				final JsonArray items = new JsonArray();
				for (int i = offset; i < board.size() && i < offset + limit; i++) {
					items.add(item(board.get(i), false));
				}
				o.addProperty("total", board.size());
				o.add("items", items);
			} else {
				final long since = q.get("since") == null ? 0 : Long.parseLong(q.get("since"));
				o.addProperty("count", board.stream().filter(n -> n.get("time").getAsLong() > since).count());
			}
			json(ex, 200, o);
		} else {
			text(ex, 404, "text/plain", "not found");
		}
	}

	private static JsonObject item(final JsonObject n, final boolean withType) {
		final JsonObject o = n.deepCopy();
		o.remove("category");
		if (!withType) {
			o.remove("type");
		}
		return o;
	}

	private static JsonObject envelope(final JsonElement message) {
		final JsonObject o = new JsonObject();
		o.add("message", message);
		return o;
	}

	private static Map<String, String> query(final String raw) {
		final Map<String, String> map = new HashMap<String, String>();
		if (raw != null) {
			for (final String pair : raw.split("&")) {
				final int eq = pair.indexOf('=');
				if (!pair.isEmpty()) {
					map.put(decode(eq < 0 ? pair : pair.substring(0, eq)), decode(eq < 0 ? "" : pair.substring(eq + 1)));
				}
			}
		}
		return map;
	}

	private static String decode(final String s) {
		try {
			return URLDecoder.decode(s, "UTF-8");
		} catch (final Exception e) {
			return s;
		}
	}

	private static int integer(final String s, final int fallback) {
		try {
			return (int) Double.parseDouble(s.trim());
		} catch (final RuntimeException e) {
			return fallback;
		}
	}

	private void json(final HttpExchange ex, final int status, final JsonElement json) throws IOException {
		text(ex, status, "application/json; charset=utf-8", store.gson.toJson(json));
	}

	private static void text(final HttpExchange ex, final int status, final String type, final String text) throws IOException {
		send(ex, status, type, text.getBytes(StandardCharsets.UTF_8));
	}

	private static void send(final HttpExchange ex, final int status, final String type, final byte[] bytes) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		if (bytes.length > 0) {
			ex.getResponseBody().write(bytes);
		}
	}
}
