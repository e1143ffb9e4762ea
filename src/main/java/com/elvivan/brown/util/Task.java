/*
 * Wraps the app's JSON HTTP API, the Google Places web service and the LINE SDK friend list in
 * static calls that do their network work on background AsyncTasks and report back through an
 * AsyncListener. A static initializer installs a process-wide HttpRequest connection factory with
 * fixed timeouts and, in dev builds, a TLS socket factory and hostname verifier, so every
 * HttpRequest made anywhere goes through it. Most API calls send the Access-Token and Auth-Key
 * held by the Brown singleton. They pass the response to parseMessage, which unwraps its "message"
 * field, stores any Auth-Key header the server returns for later calls, and turns status 422 into
 * a BrownException. The methods whose names end in InCurrentThread do the same kind of work
 * synchronously and block the calling thread.
 */
package com.elvivan.brown.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Base64;
import android.util.Log;

import com.github.kevinsawicki.http.HttpRequest;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.elvivan.brown.Brown;
import com.elvivan.brown.model.AccountProvider;
import com.elvivan.brown.model.Alarm;
import com.elvivan.brown.model.Group;
import com.elvivan.brown.model.Invitation;
import com.elvivan.brown.model.Location;
import com.elvivan.brown.model.Place;
import com.elvivan.brown.model.User;

import java.io.IOException;
import java.io.Serializable;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;

import jp.line.android.sdk.LineSdkContext;
import jp.line.android.sdk.LineSdkContextManager;
import jp.line.android.sdk.api.ApiRequestFuture;
import jp.line.android.sdk.api.FutureStatus;
import jp.line.android.sdk.model.Users;
import jp.naver.common.android.notice.commons.StringUtils;

/**
 * Most public methods share one shape: an anonymous AsyncTask whose doInBackground does the
 * request and stores any exception in fException, and whose onPostExecute calls exactly one of
 * listener.onError or listener.onResult depending on that field, not on whether the result is
 * null. If scheduling the task itself throws, the error is posted through Helper.HANDLER instead
 * of being thrown to the caller.
 */
public class Task {
	/**
	 * Shared session state: every authenticated request reads the access token and auth key from
	 * here, and parseMessage and getStaticMapImageInCurrentThread write a new auth key back
	 * whenever a 200 response carries an Auth-Key header, so the order in which responses arrive
	 * decides which key the next request sends.
	 */
	private static final Brown BROWN = Brown.getInstance();

	static {
		// Built once while the class initializes and captured by both connection factory overloads
		// below, so all dev HTTPS connections share one socket factory.
		final SSLSocketFactory SSL_FACTORY;
		try {
			final SSLContext context = SSLContext.getInstance("TLS");
			// Passing null key managers and trust managers makes the context use the platform's
			// installed defaults; only the random source is given explicitly.
			context.init(null, null, new SecureRandom());
			SSL_FACTORY = context.getSocketFactory();
		} catch (final GeneralSecurityException e) {
			// Because this runs in a static initializer, throwing here makes class initialization
			// fail, so this call and any later use of Task in the process fail with a linkage
			// error, not just one request.
			final IOException ioException = new IOException("Security exception configuring SSL context");
			ioException.initCause(e);
			throw new HttpRequest.HttpRequestException(ioException);
		}

		// Delegates each check to whatever default verifier HttpsURLConnection holds at the moment
		// verify is called, not to the one present when this object was built.
		final HostnameVerifier HOSTNAME_VERIFIER = new HostnameVerifier() {
			@Override
			public boolean verify(final String hostname, final SSLSession session) {
				return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
			}
		};
		// Enable keep alive
		HttpRequest.keepAlive(true);
		// Set factory
		HttpRequest.setConnectionFactory(new HttpRequest.ConnectionFactory() {
			// HttpRequest.setConnectionFactory is static, so this factory applies to every
			// HttpRequest in the process, including the Places API and short URL requests below
			// that carry no app headers.
			@Override
			public HttpURLConnection create(final URL url, final Proxy proxy) throws IOException {
				final HttpURLConnection conn = (HttpURLConnection) url.openConnection(proxy);
				// Timeout for establishing connections, in milliseconds. Default
				// timeout is zero (interpreted as an infinite timeout).
				conn.setConnectTimeout(20000);
				// Timeout for reading, in milliseconds.
				conn.setReadTimeout(5000);
				// The custom socket factory and verifier are installed only in dev builds;
				// otherwise the connection keeps the settings HttpsURLConnection gives it by
				// default.
				if (BROWN.isDevVersion()) {
					// Plain http connections have no SSL setters, so the cast is guarded and they
					// are returned unchanged.
					if (conn instanceof HttpsURLConnection) {
						final HttpsURLConnection https = (HttpsURLConnection) conn;
						https.setSSLSocketFactory(SSL_FACTORY);
						https.setHostnameVerifier(HOSTNAME_VERIFIER);
					}
				}
				return conn;
			}

			// The no-proxy overload repeats the proxy overload step for step; a change to timeouts
			// or the dev TLS setup has to be made in both or the two paths will differ.
			@Override
			public HttpURLConnection create(final URL url) throws IOException {
				final HttpURLConnection conn = (HttpURLConnection) url.openConnection();
				// With these values a server that accepts the connection but sends nothing for 5
				// seconds ends in a read timeout, which HttpRequest surfaces as an exception and
				// the calling task hands to listener.onError.
				conn.setConnectTimeout(20000);
				conn.setReadTimeout(5000);
				if (BROWN.isDevVersion()) {
					if (conn instanceof HttpsURLConnection) {
						final HttpsURLConnection https = (HttpsURLConnection) conn;
						https.setSSLSocketFactory(SSL_FACTORY);
						https.setHostnameVerifier(HOSTNAME_VERIFIER);
					}
				}
				return conn;
			}
		});
	}

	/**
	 * Signs in by posting the user as JSON to /auth/login.json with only the access token header,
	 * since no auth key is assumed yet. On success the listener gets a two-element array: index 0
	 * is the User parsed from the response, index 1 the image URL taken from the caller's user
	 * object. Any Auth-Key the server sends is stored by parseMessage, so calls made after the
	 * listener fires send it.
	 */
	public static void login(final User user, final String accessToken, final boolean force, final AsyncListener<Object[]> listener) {
		// Runs synchronously on the calling thread before the request is even queued.
		BROWN.updateUserStatus(user);
		final AsyncTask<Void, Void, Object[]> at = new AsyncTask<Void, Void, Object[]>() {
			// Written only in doInBackground and read only in onPostExecute; AsyncTask's ordering
			// of those two callbacks is what makes the worker's write visible to the UI-thread
			// read without extra synchronization.
			private Exception fException = null;

			@Override
			protected Object[] doInBackground(final Void... params) {
				try {
					Log.d("BROWN", "login");
					final HashMap<String, Object> queryParams = new HashMap<String, Object>();
					// Sent as the text "true" or "false" in the query string.
					queryParams.put("force", String.valueOf(force));
					// The third argument URL-encodes queryParams into the query string; the body
					// carries only the JSON user.
					final HttpRequest req = HttpRequest.post(Helper.getProperty("api_server") + "/auth/login.json", queryParams, true);
					req.header("Access-Token", accessToken);
					req.contentType("application/json", "utf-8");
					req.send(Helper.GSON.toJson(user));
					// Read from the object the caller passed in, not from the server reply, so
					// index 1 holds whatever the client had, possibly null.
					final String accountImageUrl = user.getImageUrl();
					final User parsedUser = parseMessage(req, User.class);
					return new Object[] { parsedUser, accountImageUrl };
				} catch (final Exception e) {
					fException = e;
					Log.e("BROWN", "", e);
					// A null return alone does not mean failure; onPostExecute decides by
					// fException, so a successful response whose "message" is missing also arrives
					// as a null result through onResult.
					return null;
				}
			}

			@Override
			protected void onPostExecute(final Object[] result) {
				if (fException != null) {
					listener.onError(fException);
				} else {
					listener.onResult(result);
				}
			}
		};
		try {
			at.executeOnExecutor(Helper.BLOCKING_THREAD_POOL_NEW);
		} catch (final Exception e) {
			// Posting keeps error delivery asynchronous like the normal path, so the listener is
			// never called from inside this method when scheduling fails.
			Helper.HANDLER.post(new Runnable() {
				@Override
				public void run() {
					if (listener != null) {
						listener.onError(e);
					}
				}
			});
		}
	}

	/**
	 * Posts the whole user as JSON to /api/updateUser.json with both auth headers and delivers the
	 * User the server returns.
	 */
	public static void updateUser(final User user, final AsyncListener<User> listener) {
		BROWN.updateUserStatus(user);
		final AsyncTask<Void, Void, User> at = new AsyncTask<Void, Void, User>() {
			private Exception fException = null;

			@Override
			protected User doInBackground(final Void... params) {
				try {
					Log.d("BROWN", "updateUser");
					final HashMap<String, Object> queryParams = new HashMap<String, Object>();
					// The map is empty, so no query string is added and the URL stays as built.
					final HttpRequest req = HttpRequest.post(Helper.getProperty("api_server") + "/api/updateUser.json", queryParams, true);
					req.header("Access-Token", BROWN.getAccessToken());
					req.header("Auth-Key", BROWN.getAuthKey());
					req.contentType("application/json", "utf-8");
					req.send(Helper.GSON.toJson(user));
					return parseMessage(req, User.class);
				} catch (final Exception e) {
					fException = e;
					Log.e("BROWN", "", e);
					return null;
				}
			}

			@Override
			protected void onPostExecute(final User result) {
				if (fException != null) {
					listener.onError(fException);
				} else {
					listener.onResult(result);
				}
			}
		};
		try {
			at.executeOnExecutor(Helper.BLOCKING_THREAD_POOL_NEW);
		} catch (final Exception e) {
			Helper.HANDLER.post(new Runnable() {
				@Override
				public void run() {
					if (listener != null) {
						listener.onError(e);
					}
				}
			});
		}
	}

	/**
	 * Reports the device state with a GET: location fields only when the user has a location, and
	 * the charging flag and battery level every time; the listener gets the Boolean the server
	 * puts in "message".
	 */
	public static void reportStatus(final User user, final AsyncListener<Boolean> listener) {
		BROWN.updateUserStatus(user);
		final AsyncTask<Void, Void, Boolean> at = new AsyncTask<Void, Void, Boolean>() {
			private Exception fException;

			@Override
			protected Boolean doInBackground(final Void... params) {
				try {
					Log.d("BROWN", "reportStatus");
					final String baseUrl = Helper.getProperty("api_server") + "/api/reportStatus.json";
					final HashMap<String, Object> queryParams = new HashMap<String, Object>();
					final Location location = user.getLocation();
					// Without a location the request still goes out, carrying only the two battery
					// fields.
					if (location != null) {
						queryParams.put("time", location.getTime());
						queryParams.put("longitude", location.getLongitude());
						queryParams.put("latitude", location.getLatitude());
						queryParams.put("speed", location.getSpeed());
					}
					queryParams.put("chargingBattery", Boolean.valueOf(user.isChargingBattery()));
					queryParams.put("battery", user.getBattery());
					// With encoding on, each map value is added to the query string through its
					// string form, for example the battery value and the charging Boolean as
					// "true" or "false".
					final HttpRequest req = HttpRequest.get(baseUrl, queryParams, true);
					req.header("Access-Token", BROWN.getAccessToken());
					req.header("Auth-Key", BROWN.getAuthKey());
					return parseMessage(req, Boolean.class);
				} catch (final Exception e) {
					fException = e;
					Log.e("BROWN", "", e);
					return null;
				}
			}

			@Override
			protected void onPostExecute(final Boolean result) {
				if (fException != null) {
					listener.onError(fException);
				} else {
					listener.onResult(result);
				}
			}
		};
		try {
			at.executeOnExecutor(Helper.BLOCKING_THREAD_POOL_NEW);
		} catch (final Exception e) {
			Helper.HANDLER.post(new Runnable() {
				@Override
				public void run() {
					if (listener != null) {
						listener.onError(e);
					}
				}
			});
		}
	}

	/**
	 * Sends the same device state as reportStatus, plus the notify flag and the group choice, to
	 * /api/sync.json and splits the returned "message" object into its "groups" and "users" lists
	 * inside a SyncResult.
	 */
	public static void sync(final User user, final Long groupId, final boolean notify, final AsyncListener<SyncResult> listener) {
		BROWN.updateUserStatus(user);
		final AsyncTask<Void, Void, SyncResult> at = new AsyncTask<Void, Void, SyncResult>() {
			private Exception fException;

			@Override
			protected SyncResult doInBackground(final Void... params) {
				try {
					Log.d("BROWN", "sync notify = " + notify);
					final String baseUrl = Helper.getProperty("api_server") + "/api/sync.json";
					final HashMap<String, Object> queryParams = new HashMap<String, Object>();
					// The query depends on groupId: with groupId 7 it carries groupId=7 and no
					// includeGroups; with null it carries includeGroups=true and no groupId.
					// notify is sent in both cases.
					if (groupId != null) {
						queryParams.put("groupId", groupId);
					}
					queryParams.put("notify", notify);
					// 現在地情報
					final Location location = user.getLocation();
					if (location != null) {
						queryParams.put("time", location.getTime());
						queryParams.put("longitude", location.getLongitude());
						queryParams.put("latitude", location.getLatitude());
						queryParams.put("speed", location.getSpeed());
					}
					if (groupId == null) {
						queryParams.put("includeGroups", true);
					}
					queryParams.put("chargingBattery", Boolean.valueOf(user.isChargingBattery()));
					queryParams.put("battery", user.getBattery());
					final HttpRequest req = HttpRequest.get(baseUrl, queryParams, true);
					req.header("Access-Token", BROWN.getAccessToken());
					req.header("Auth-Key", BROWN.getAuthKey());
					// The untyped parseMessage returns the raw "message" element; if it is not a
					// JSON object, getAsJsonObject throws and the exception goes to
					// listener.onError.
					final JsonObject jo = parseMessage(req).getAsJsonObject();
					// The anonymous TypeToken subclass keeps the generic List<Group> type at
					// runtime so Gson builds Group elements. A missing "groups" key yields a null
					// list rather than an exception, and the same holds for "users".
					final List<Group> groups = Helper.GSON.fromJson(jo.get("groups"), new TypeToken<List<Group>>() {
					}.getType());
					final List<User> users = Helper.GSON.fromJson(jo.get("users"), new TypeToken<List<User>>() {
					}.getType());
					return new SyncResult(groups, users);
				} catch (final Exception e) {
					fException = e;
					Log.e("BROWN", "", e);
					return null;
				}
			}

			@Override
			protected void onPostExecute(final SyncResult result) {
				if (fException != null) {
					listener.onError(fException);
				} else {
					listener.onResult(result);
				}
			}
		};
		try {
			at.executeOnExecutor(Helper.BLOCKING_THREAD_POOL_NEW);
		} catch (final Exception e) {
			Helper.HANDLER.post(new Runnable() {
				@Override
				public void run() {
					if (listener != null) {
						listener.onError(e);
					}
				}
			});
		}
	}

	/**
	 * Turns location sharing on or off for one group with a GET carrying groupId and enabled;
	 * unlike the status calls it does not touch the user status first.
	 */
	public static void updateSharingStatus(final long groupId, final boolean enabled, final AsyncListener<Boolean> listener) {
		final AsyncTask<Void, Void, Boolean> at = new AsyncTask<Void, Void, Boolean>() {
			private Exception fException;

			@Override
			protected Boolean doInBackground(final Void... params) {
				try {
					Log.d("BROWN", "updateSharingStatus");
					final String baseUrl = Helper.getProperty("api_server") + "/api/updateSharingStatus.json";
					final HashMap<String, Object> queryParams = new HashMap<String, Object>();
					queryParams.put("groupId", groupId);
					queryParams.put("enabled", enabled);
					final HttpRequest req = HttpRequest.get(baseUrl, queryParams, true);
					req.header("Access-Token", BROWN.getAccessToken());
					req.header("Auth-Key", BROWN.getAuthKey());
					return parseMessage(req, Boolean.class);
				} catch (final Exception e) {
					fException = e;
					Log.e("BROWN", "", e);
					return null;
				}
			}

			@Override
			protected void onPostExecute(final Boolean result) {
				if (fException != null) {
					listener.onError(fException);
				} else {
					listener.onResult(result);
				}
			}
		};
		try {
			at.executeOnExecutor(Helper.BLOCKING_THREAD_POOL_NEW);
		} catch (final Exception e) {
			Helper.HANDLER.post(new Runnable() {
				@Override
				public void run() {
					if (listener != null) {
						listener.onError(e);
					}
				}
			});
		}
	}

	/**
	 * Looks up an invitation by key and delivers a two-element array: index 0 the Invitation,
	 * index 1 the member list.
	 */
	public static void getInvitationWithMembers(final String inviteKey, final AsyncListener<Serializable[]> listener) {
		final AsyncTask<Void, Void, Serializable[]> at = new AsyncTask<Void, Void, Serializable[]>() {
			private Exception fException = null;

			@Override
			protected Serializable[] doInBackground(final Void... params) {
				try {
					Log.d("BROWN", "getInvitationWithMembers");
					final HashMap<String, Object> queryParams = new HashMap<String, Object>();
					queryParams.put("inviteKey", inviteKey);
					// The invite key travels in the query string; nothing is sent as a body, so
					// the POST goes out with an empty one.
					final HttpRequest req = HttpRequest.post(Helper.getProperty("api_server") + "/api/getInvitationWithMembers.json", queryParams, true);
					req.header("Access-Token", BROWN.getAccessToken());
					req.header("Auth-Key", BROWN.getAuthKey());
					final JsonObject jo = parseMessage(req).getAsJsonObject();
					final Invitation invitation = Helper.GSON.fromJson(jo.get("invitation"), Invitation.class);
					// An ArrayList is requested instead of a List so the value can be stored in
					// the Serializable array returned below.
					final ArrayList<User> members = Helper.GSON.fromJson(jo.get("members"), new TypeToken<ArrayList<User>>() {
					}.getType());
					return new Serializable[] { invitation, members };
				} catch (final Exception e) {
					fException = e;
					Log.e("BROWN", "", e);
					return null;
				}
			}

			@Override
			protected void onPostExecute(final Serializable[] result) {
				if (fException != null) {
					listener.onError(fException);
				} else {
					listener.onResult(result);
				}
			}
		};
		try {
			at.executeOnExecutor(Helper.BLOCKING_THREAD_POOL_NEW);
		} catch (final Exception e) {
			Helper.HANDLER.post(new Runnable() {
				@Override
				public void run() {
					if (listener != null) {
						listener.onError(e);
					}
				}
			});
		}
	}

	/**
	 * Asks the server for an invite key, for an existing group when one is given or with no
	 * groupId when group is null. The listener gets a map with the keys "inviteKey", "shortUrl"
	 * and "group".
	 */
	public static void generateInviteKey(final Group group, final AsyncListener<Map<String, Object>> listener) {
		final AsyncTask<Void, Void, Map<String, Object>> at = new AsyncTask<Void, Void, Map<String, Object>>() {
			private Exception fException = null;

			@Override
			protected Map<String, Object> doInBackground(final Void... params) {
				try {
					Log.d("BROWN", "generateInviteKey");
					final HashMap<String, Object> queryParams = new HashMap<String, Object>();
					if (group != null) {
						queryParams.put("groupId", group.getGroupId());
					}
					final HttpRequest req = HttpRequest.post(Helper.getProperty("api_server") + "/api/generateInviteKey.json", queryParams, true);
					req.header("Access-Token", BROWN.getAccessToken());
					req.header("Auth-Key", BROWN.getAuthKey());
					final JsonObject jo = parseMessage(req).getAsJsonObject();
					// The group in the result is the one the server returned under "group" when
					// present; otherwise it is the caller's object, which is null when no group
					// was passed and the server sent none.
					Group newGroup = group;
					if (jo.has("group")) {
						newGroup = Helper.GSON.fromJson(jo.get("group"), Group.class);
					}
					final Map<String, Object> map = new HashMap<String, Object>();
					// A reply without "inviteKey" or "shortUrl" makes jo.get return null and the
					// following call throw, which is reported through onError.
					map.put("inviteKey", jo.get("inviteKey").getAsString());
					map.put("shortUrl", jo.get("shortUrl").getAsString());
					map.put("group", newGroup);
					return map;
				} catch (final Exception e) {
					fException = e;
					Log.e("BROWN", "", e);
					return null;
				}
			}

			@Override
			protected void onPostExecute(final Map<String, Object> result) {
				if (fException != null) {
					listener.onError(fException);
				} else {
					listener.onResult(result);
				}
			}
		};
		try {
			at.executeOnExecutor(Helper.BLOCKING_THREAD_POOL_NEW);
		} catch (final Exception e) {
			Helper.HANDLER.post(new Runnable() {
				@Override
				public void run() {
					if (listener != null) {
						listener.onError(e);
					}
				}
			});
		}
	}

	/**
	 * Fetches one group with a GET on groupId and converts "message" to a Group; failures reach
	 * the listener without going through Log.
	 */
	public static void getGroup(final Long groupId, final AsyncListener<Group> listener) {
		final AsyncTask<Void, Void, Group> at = new AsyncTask<Void, Void, Group>() {
			private Exception fException = null;

			@Override
			protected Group doInBackground(final Void... params) {
				try {
					Log.d("BROWN", "getGroup");
					final String baseUrl = Helper.getProperty("api_server") + "/api/getGroup.json";
					final Map<String, Object> queryParams = new HashMap<String, Object>();
					queryParams.put("groupId", groupId);
					final HttpRequest req = HttpRequest.get(baseUrl, queryParams, true);
					req.header("Access-Token", BROWN.getAccessToken());
					req.header("Auth-Key", BROWN.getAuthKey());
					// A TypeToken for a plain class gives the same Type as Group.class.
					return parseMessage(req, new TypeToken<Group>() {
					}.getType());
				} catch (final Exception e) {
					fException = e;
					return null;
				}
			}

			@Override
			protected void onPostExecute(final Group result) {
				if (fException != null) {
					listener.onError(fException);
				} else {
					listener.onResult(result);
				}
			}
		};
		try {
			at.executeOnExecutor(Helper.BLOCKING_THREAD_POOL_NEW);
		} catch (final Exception e) {
			Helper.HANDLER.post(new Runnable() {
				@Override
				public void run() {
					if (listener != null) {
						listener.onError(e);
					}
				}
			});
		}
	}

	/**
	 * Fetches all groups visible to the current session as a list; the request carries no query
	 * parameters of its own.
	 */
	public static void getGroups(final AsyncListener<List<Group>> listener) {
		final AsyncTask<Void, Void, List<Group>> at = new AsyncTask<Void, Void, List<Group>>() {
			private Exception fException = null;

			@Override
			protected List<Group> doInBackground(final Void... params) {
				try {
					Log.d("BROWN", "getGroups");
					final String baseUrl = Helper.getProperty("api_server") + "/api/getGroups.json";
					final Map<String, Object> queryParams = new HashMap<String, Object>();
					final HttpRequest req = HttpRequest.get(baseUrl, queryParams, true);
					req.header("Access-Token", BROWN.getAccessToken());
					req.header("Auth-Key", BROWN.getAuthKey());
					return parseMessage(req, new TypeToken<List<Group>>() {
					}.getType());
				} catch (final Exception e) {
					fException = e;
					return null;
				}
			}

			@Override
			protected void onPostExecute(final List<Group> result) {
				if (fException != null) {
					listener.onError(fException);
				} else {
					listener.onResult(result);
				}
			}
		};
		try {
			at.executeOnExecutor(Helper.BLOCKING_THREAD_POOL_NEW);
		} catch (final Exception e) {
			Helper.HANDLER.post(new Runnable() {
				@Override
				public void run() {
					if (listener != null) {
						listener.onError(e);
					}
				}
			});
		}
	}

	/**
	 * Runs getStaticMapImageInCurrentThread on the pool and delivers the Bitmap, which can be null
	 * if the bytes could not be decoded.
	 */
	public static void getStaticMapImage(final String query, final AsyncListener<Bitmap> listener) {
		final AsyncTask<Void, Void, Bitmap> at = new AsyncTask<Void, Void, Bitmap>() {
			private Exception fException = null;

			@Override
			protected Bitmap doInBackground(final Void... params) {
				try {
					Log.d("BROWN", "getStaticMapImage");
					return getStaticMapImageInCurrentThread(query);
				} catch (final Exception e) {
					fException = e;
					Log.e("BROWN", "", e);
					return null;
				}
			}

			@Override
			protected void onPostExecute(final Bitmap result) {
				if (fException != null) {
					listener.onError(fException);
				} else {
					listener.onResult(result);
				}
			}
		};
		try {
			at.executeOnExecutor(Helper.BLOCKING_THREAD_POOL_NEW);
		} catch (final Exception e) {
			Helper.HANDLER.post(new Runnable() {
				@Override
				public void run() {
					if (listener != null) {
						listener.onError(e);
					}
				}
			});
		}
	}

	/**
	 * Blocks the calling thread while it downloads and decodes a map image. It does not use
	 * parseMessage: any status other than 200 becomes a plain RuntimeException, so a 422 here
	 * never turns into a BrownException. It returns whatever BitmapFactory gives for the bytes,
	 * null if they are not an image.
	 */
	public static Bitmap getStaticMapImageInCurrentThread(final String query) {
		final String baseUrl = Helper.getProperty("api_server") + "/api/getStaticMapImage";
		// The query is appended unchanged, so the caller must supply its own "?" and any
		// percent-encoding.
		final HttpRequest req = HttpRequest.post(baseUrl + query);
		req.header("Access-Token", BROWN.getAccessToken());
		req.header("Auth-Key", BROWN.getAuthKey());
		// Calling ok() sends the request and reads the status; the auth key below is stored only
		// after a 200.
		if (!req.ok()) {
			throw new RuntimeException("can't load staticmap image");
		}
		// This path bypasses parseMessage, so it stores a rotated auth key itself to keep the
		// session in step with the other calls.
		final String authKey = req.header("Auth-Key");
		if (authKey != null) {
			BROWN.setAuthKey(authKey);
		}
		// Read whole, which closes the stream.
		final byte[] image = req.bytes();
		return BitmapFactory.decodeByteArray(image, 0, image.length);
	}

	/**
	 * Creates a group by posting a JSON Group to /api/createGroup.json and delivers the Group the
	 * server returns.
	 */
	public static void createGroup(final String name, final Bitmap bitmap, final AsyncListener<Group> listener) {
		final AsyncTask<Void, Void, Group> at = new AsyncTask<Void, Void, Group>() {
			private Exception fException = null;

			@Override
			protected Group doInBackground(final Void... params) {
				try {
					Log.d("BROWN", "createGroup");
					final String baseUrl = Helper.getProperty("api_server") + "/api/createGroup.json";
					final Map<String, Object> queryParams = new HashMap<String, Object>();
					final HttpRequest req = HttpRequest.post(baseUrl, queryParams, true);
					req.header("Access-Token", BROWN.getAccessToken());
					req.header("Auth-Key", BROWN.getAuthKey());
					req.contentType("application/json", "utf-8");
					// The posted group carries only the name; its second constructor argument is
					// null.
					req.send(Helper.GSON.toJson(new Group(name, null)));
					return parseMessage(req, Group.class);
				} catch (final Exception e) {
					fException = e;
					Log.e("BROWN", "", e);
					return null;
				}
			}

			@Override
			protected void onPostExecute(final Group result) {
				if (fException != null) {
					listener.onError(fException);
				} else {
					listener.onResult(result);
				}
			}
		};
		try {
			at.executeOnExecutor(Helper.BLOCKING_THREAD_POOL_NEW);
		} catch (final Exception e) {
			Helper.HANDLER.post(new Runnable() {
				@Override
				public void run() {
					if (listener != null) {
						listener.onError(e);
					}
				}
			});
		}
	}

	/**
	 * Joins a group by invite key with a GET that also carries the same location and battery
	 * fields as the status calls; the listener gets the server's Boolean.
	 */
	public static void joinGroup(final User user, final String inviteKey, final AsyncListener<Boolean> listener) {
		BROWN.updateUserStatus(user);
		final AsyncTask<Void, Void, Boolean> at = new AsyncTask<Void, Void, Boolean>() {
			private Exception fException = null;

			@Override
			protected Boolean doInBackground(final Void... params) {
				try {
					Log.d("BROWN", "joinGroup");
					final String baseUrl = Helper.getProperty("api_server") + "/api/joinGroup.json";
					final HashMap<String, Object> queryParams = new HashMap<String, Object>();
					queryParams.put("inviteKey", inviteKey);
					final Location location = user.getLocation();
					if (location != null) {
						queryParams.put("longitude", location.getLongitude());
						queryParams.put("latitude", location.getLatitude());
						queryParams.put("time", location.getTime());
						queryParams.put("speed", location.getSpeed());
					}
					queryParams.put("battery", user.getBattery());
					queryParams.put("chargingBattery", Boolean.valueOf(user.isChargingBattery()));
					final HttpRequest req = HttpRequest.get(baseUrl, queryParams, true);
					req.header("Access-Token", BROWN.getAccessToken());
					req.header("Auth-Key", BROWN.getAuthKey());
					return parseMessage(req, Boolean.class);
				} catch (final Exception e) {
					fException = e;
					Log.e("BROWN", "", e);
					return null;
				}
			}

			@Override
			protected void onPostExecute(final Boolean result) {
				if (fException != null) {
					listener.onError(fException);
				} else {
					listener.onResult(result);
				}
			}
		};
		try {
			at.executeOnExecutor(Helper.BLOCKING_THREAD_POOL_NEW);
		} catch (final Exception e) {
			Helper.HANDLER.post(new Runnable() {
				@Override
				public void run() {
					if (listener != null) {
						listener.onError(e);
					}
				}
			});
		}
	}

	/**
	 * Runs in two stages: reverse geocoding of the place's coordinates first, then, inside its
	 * success callback, the POST of the place as JSON. The address has to be written before
	 * serialization, which is why the request is only built in onResult. A geocoding failure is
	 * passed straight to the listener and no request is sent.
	 */
	public static void createPlace(final Place newPlace, final AsyncListener<Place> listener) {
		Helper.reverseGeocoding(newPlace.getLongitude(), newPlace.getLatitude(), new AsyncListener<String>() {

			@Override
			public void onResult(final String result) {
				Log.d("BROWN", "reverseGeocoding");
				// This writes into the caller's own Place, so the caller sees the new address even
				// if the later request fails.
				newPlace.setAddress(result);

				final AsyncTask<Void, Void, Place> at = new AsyncTask<Void, Void, Place>() {
					private Exception fException = null;

					@Override
					protected Place doInBackground(final Void... params) {
						try {
							Log.d("BROWN", "createPlace");
							final String baseUrl = Helper.getProperty("api_server") + "/api/createPlace.json";
							final HttpRequest req = HttpRequest.post(baseUrl);
							req.header("Access-Token", BROWN.getAccessToken());
							req.header("Auth-Key", BROWN.getAuthKey());
							req.contentType("application/json", "utf-8");
							req.send(Helper.GSON.toJson(newPlace));
							return parseMessage(req, Place.class);
						} catch (final Exception e) {
							fException = e;
							Log.e("BROWN", "", e);
							return null;
						}
					}

					@Override
					protected void onPostExecute(final Place result) {
						if (fException != null) {
							listener.onError(fException);
						} else {
							listener.onResult(result);
						}
					}
				};
				// Scheduling happens inside the geocoding callback, on whatever thread
				// Helper.reverseGeocoding uses to call onResult.
				try {
					at.executeOnExecutor(Helper.BLOCKING_THREAD_POOL_NEW);
				} catch (final Exception e) {
					Helper.HANDLER.post(new Runnable() {
						@Override
						public void run() {
							if (listener != null) {
								listener.onError(e);
							}
						}
					});
				}
			}

			// Geocoding errors are forwarded unchanged; no request is made and the place keeps its
			// previous address.
			@Override
			public void onError(final Exception exception) {
				listener.onError(exception);
			}
		});
	}

	/**
	 * Same two-stage flow as createPlace, geocode then POST, but against /api/updatePlace.json;
	 * the caller's Place is likewise changed before the request goes out.
	 */
	public static void updatePlace(final Place updatedPlace, final AsyncListener<Place> listener) {
		Helper.reverseGeocoding(updatedPlace.getLongitude(), updatedPlace.getLatitude(), new AsyncListener<String>() {

			@Override
			public void onResult(final String result) {
				Log.d("BROWN", "reverseGeocoding");
				updatedPlace.setAddress(result);

				final AsyncTask<Void, Void, Place> at = new AsyncTask<Void, Void, Place>() {
					private Exception fException = null;

					@Override
					protected Place doInBackground(final Void... params) {
						try {
							Log.d("BROWN", "updatePlace");
							final String baseUrl = Helper.getProperty("api_server") + "/api/updatePlace.json";
							final HashMap<String, Object> queryParams = new HashMap<String, Object>();
							final HttpRequest req = HttpRequest.post(baseUrl, queryParams, true);
							req.header("Access-Token", BROWN.getAccessToken());
							req.header("Auth-Key", BROWN.getAuthKey());
							req.contentType("application/json", "utf-8");
							req.send(Helper.GSON.toJson(updatedPlace));
							return parseMessage(req, Place.class);
						} catch (final Exception e) {
							fException = e;
							Log.e("BROWN", "", e);
							return null;
						}
					}

					@Override
					protected void onPostExecute(final Place result) {
						if (fException != null) {
							listener.onError(fException);
						} else {
							listener.onResult(result);
						}
					}
				};
				try {
					at.executeOnExecutor(Helper.BLOCKING_THREAD_POOL_NEW);
				} catch (final Exception e) {
					Helper.HANDLER.post(new Runnable() {
						@Override
						public void run() {
							if (listener != null) {
								listener.onError(e);
							}
						}
					});
				}
			}

			@Override
			public void onError(final Exception exception) {
				listener.onError(exception);
			}
		});
	}

	/**
	 * Deletes a place with a GET on placeId and delivers the server's Boolean.
	 */
	public static void deletePlace(final long placeId, final AsyncListener<Boolean> listener) {
		final AsyncTask<Void, Void, Boolean> at = new AsyncTask<Void, Void, Boolean>() {
			private Exception fException = null;

			@Override
			protected Boolean doInBackground(final Void... params) {
				try {
					Log.d("BROWN", "deletePlace");
					final String baseUrl = Helper.getProperty("api_server") + "/api/deletePlace.json";
					final HashMap<String, Object> queryParams = new HashMap<String, Object>();
					queryParams.put("placeId", placeId);
					final HttpRequest req = HttpRequest.get(baseUrl, queryParams, true);
					req.header("Access-Token", BROWN.getAccessToken());
					req.header("Auth-Key", BROWN.getAuthKey());
					req.contentType("application/json", "utf-8");
					return parseMessage(req, Boolean.class);
				} catch (final Exception e) {
					fException = e;
					Log.e("BROWN", "", e);
					return null;
				}
			}

			@Override
			protected void onPostExecute(final Boolean result) {
				if (fException != null) {
					listener.onError(fException);
				} else {
					listener.onResult(result);
				}
			}
		};
		try {
			at.executeOnExecutor(Helper.BLOCKING_THREAD_POOL_NEW);
		} catch (final Exception e) {
			Helper.HANDLER.post(new Runnable() {
				@Override
				public void run() {
					if (listener != null) {
						listener.onError(e);
					}
				}
			});
		}
	}

	/**
	 * Lists a group's places with a GET on groupId; the response is converted to Place elements
	 * through the TypeToken.
	 */
	public static void getPlaces(final long groupId, final AsyncListener<List<Place>> listener) {
		final AsyncTask<Void, Void, List<Place>> at = new AsyncTask<Void, Void, List<Place>>() {
			private Exception fException = null;

			@Override
			protected List<Place> doInBackground(final Void... params) {
				try {
					Log.d("BROWN", "getPlaces");
					final String baseUrl = Helper.getProperty("api_server") + "/api/getPlaces.json";
					final HashMap<String, Object> queryParams = new HashMap<String, Object>();
					queryParams.put("groupId", groupId);
					final HttpRequest req = HttpRequest.get(baseUrl, queryParams, true);
					req.header("Access-Token", BROWN.getAccessToken());
					req.header("Auth-Key", BROWN.getAuthKey());
					req.header("Access-Token", BROWN.getAccessToken());
					req.header("Auth-Key", BROWN.getAuthKey());
					req.contentType("application/json", "utf-8");
					return parseMessage(req, new TypeToken<List<Place>>() {
					}.getType());
				} catch (final Exception e) {
					fException = e;
					Log.e("BROWN", "", e);
					return null;
				}
			}

			@Override
			protected void onPostExecute(final List<Place> result) {
				if (fException != null) {
					listener.onError(fException);
				} else {
					listener.onResult(result);
				}
			}
		};
		try {
			at.executeOnExecutor(Helper.BLOCKING_THREAD_POOL_NEW);
		} catch (final Exception e) {
			Helper.HANDLER.post(new Runnable() {
				@Override
				public void run() {
					if (listener != null) {
						listener.onError(e);
					}
				}
			});
		}
	}

	/**
	 * Fetches the alarms for one place in one group and delivers a two-element array: index 0 the
	 * Boolean from "hasActiveAlarm", index 1 the Alarm list.
	 */
	public static void getAlarms(final long groupId, final long placeId, final AsyncListener<Object[]> listener) {
		final AsyncTask<Void, Void, Object[]> at = new AsyncTask<Void, Void, Object[]>() {
			private Exception fException = null;

			@Override
			protected Object[] doInBackground(final Void... params) {
				try {
					Log.d("BROWN", "getAlarms");
					final String baseUrl = Helper.getProperty("api_server") + "/api/getAlarms.json";
					final HashMap<String, Object> queryParams = new HashMap<String, Object>();
					queryParams.put("groupId", groupId);
					queryParams.put("placeId", placeId);
					final HttpRequest req = HttpRequest.get(baseUrl, queryParams, true);
					req.header("Access-Token", BROWN.getAccessToken());
					req.header("Auth-Key", BROWN.getAuthKey());
					req.contentType("application/json", "utf-8");

					final JsonObject jo = parseMessage(req).getAsJsonObject();
					// If "hasActiveAlarm" is missing, jo.get returns null and getAsBoolean throws,
					// so the whole call fails through onError instead of defaulting to false.
					final boolean hasActiveAlarm = jo.get("hasActiveAlarm").getAsBoolean();
					final List<Alarm> alarms = Helper.GSON.fromJson(jo.get("alarms"), new TypeToken<List<Alarm>>() {
					}.getType());
					return new Object[] { hasActiveAlarm, alarms };
				} catch (final Exception e) {
					fException = e;
					Log.e("BROWN", "", e);
					return null;
				}
			}

			@Override
			protected void onPostExecute(final Object[] result) {
				if (fException != null) {
					listener.onError(fException);
				} else {
					listener.onResult(result);
				}
			}
		};
		try {
			at.executeOnExecutor(Helper.BLOCKING_THREAD_POOL_NEW);
		} catch (final Exception e) {
			Helper.HANDLER.post(new Runnable() {
				@Override
				public void run() {
					if (listener != null) {
						listener.onError(e);
					}
				}
			});
		}
	}

	/**
	 * Leaves a group with a GET on groupId and delivers the server's Boolean.
	 */
	public static void leaveGroup(final Long groupId, final AsyncListener<Boolean> listener) {
		final AsyncTask<Void, Void, Boolean> at = new AsyncTask<Void, Void, Boolean>() {
			private Exception fException = null;

			@Override
			protected Boolean doInBackground(final Void... params) {
				try {
					Log.d("BROWN", "leaveGroup");
					final String baseUrl = Helper.getProperty("api_server") + "/api/leaveGroup.json";
					final HashMap<String, Object> queryParams = new HashMap<String, Object>();
					queryParams.put("groupId", groupId);
					final HttpRequest req = HttpRequest.get(baseUrl, queryParams, true);
					req.header("Access-Token", BROWN.getAccessToken());
					req.header("Auth-Key", BROWN.getAuthKey());
					return parseMessage(req, Boolean.class);
				} catch (final Exception e) {
					fException = e;
					Log.e("BROWN", "", e);
					return null;
				}
			}

			@Override
			protected void onPostExecute(final Boolean result) {
				if (fException != null) {
					listener.onError(fException);
				} else {
					listener.onResult(result);
				}
			}
		};
		try {
			at.executeOnExecutor(Helper.BLOCKING_THREAD_POOL_NEW);
		} catch (final Exception e) {
			Helper.HANDLER.post(new Runnable() {
				@Override
				public void run() {
					if (listener != null) {
						listener.onError(e);
					}
				}
			});
		}
	}

	/**
	 * Posts the whole group as JSON to /api/updateGroup.json and delivers the Group the server
	 * sends back.
	 */
	public static void updateGroup(final Group group, final AsyncListener<Group> listener) {
		final AsyncTask<Void, Void, Group> at = new AsyncTask<Void, Void, Group>() {
			private Exception fException = null;

			@Override
			protected Group doInBackground(final Void... params) {
				try {
					Log.d("BROWN", "updateGroup");
					final String url = Helper.getProperty("api_server") + "/api/updateGroup.json";
					// A null parameter map adds no query string, so this is a plain POST to the
					// URL.
					final HttpRequest req = HttpRequest.post(url, null, true);
					req.header("Access-Token", BROWN.getAccessToken());
					req.header("Auth-Key", BROWN.getAuthKey());
					req.contentType("application/json", "utf-8");
					req.send(Helper.GSON.toJson(group));
					return parseMessage(req, Group.class);
				} catch (final Exception e) {
					fException = e;
					Log.e("BROWN", "error", e);
				}
				// Reached only after the catch block has run, since the try block returns on
				// success.
				return null;
			}

			@Override
			protected void onPostExecute(final Group result) {
				if (fException != null) {
					listener.onError(fException);
				} else {
					listener.onResult(result);
				}
			}
		};
		try {
			at.executeOnExecutor(Helper.BLOCKING_THREAD_POOL_NEW);
		} catch (final Exception e) {
			Helper.HANDLER.post(new Runnable() {
				@Override
				public void run() {
					if (listener != null) {
						listener.onError(e);
					}
				}
			});
		}
	}

	/**
	 * Returns the raw "message" element of a 200 response, or null when the body has no such key.
	 * Any other status makes the request fail: 422 bodies carry a "message" object with "codeName"
	 * and an optional "cause" and become a BrownException; all other statuses become a
	 * RuntimeException whose text is the body. Unlike the typed overload, this one never posts a
	 * logout for INVALID_AUTH_KEY.
	 */
	private static JsonElement parseMessage(final HttpRequest req) throws Exception {
		final JsonParser jp = new JsonParser();
		// ok() is true only for status 200; a 201 or 204 falls through to the last branch and is
		// thrown as a RuntimeException.
		if (req.ok()) {
			final String authKey = req.header("Auth-Key");
			if (authKey != null) {
				BROWN.setAuthKey(authKey);
			}
			final String body = req.body();
			// The body must be a JSON object; for {"message":true} this returns the primitive
			// true, and for a JSON array body getAsJsonObject throws.
			return jp.parse(body).getAsJsonObject().get("message");
		} else if (req.code() == 422) {
			final JsonElement je = jp.parse(req.body()).getAsJsonObject().get("message");
			final JsonObject jo = je.getAsJsonObject();
			final String codeName = jo.get("codeName").getAsString();
			String cause = null;
			if (jo.has("cause")) {
				cause = jo.get("cause").getAsString();
			}
			// ErrorCode.valueOf throws IllegalArgumentException for a codeName the enum lacks, so
			// an unknown server code surfaces as that exception, not as a BrownException.
			throw new BrownException(ErrorCode.valueOf(codeName), cause);
		} else {
			throw new RuntimeException(req.body());
		}
	}

	/**
	 * Does the same as the untyped overload but also converts "message" with Gson into the
	 * requested type, for example {"message":true} with Boolean.class gives Boolean.TRUE. T is
	 * inferred from the assignment and not checked against type, so a mismatch shows up as a
	 * ClassCastException in the caller's doInBackground, where it is caught like any other
	 * failure.
	 */
	private static <T> T parseMessage(final HttpRequest req, final Type type) throws Exception {
		final JsonParser jp = new JsonParser();
		if (req.ok()) {
			final String authKey = req.header("Auth-Key");
			if (authKey != null) {
				BROWN.setAuthKey(authKey);
			}
			final String body = req.body();
			final JsonElement je = jp.parse(body).getAsJsonObject().get("message");
			return Helper.GSON.fromJson(je, type);
		} else if (req.code() == 422) {
			final JsonElement je = jp.parse(req.body()).getAsJsonObject().get("message");
			final JsonObject jo = je.getAsJsonObject();
			final String codeName = jo.get("codeName").getAsString();
			String cause = null;
			if (jo.has("cause")) {
				cause = jo.get("cause").getAsString();
			}
			final ErrorCode code = ErrorCode.valueOf(codeName);
			// An invalid auth key also ends the session: the logout is posted to Helper.HANDLER so
			// it runs on that handler's thread instead of the worker, and it is queued before the
			// exception below leaves this method. The listener still receives the BrownException.
			if (code == ErrorCode.INVALID_AUTH_KEY) {
				Helper.HANDLER.post(new Runnable() {
					@Override
					public void run() {
						BROWN.logout();
					}
				});
			}
			throw new BrownException(code, cause);
		} else {
			throw new RuntimeException(req.body());
		}
	}

	/**
	 * Bans users from a group with a GET whose targetUserIds parameter is the list joined with
	 * commas, and delivers the user list the server returns.
	 */
	public static void banUser(final Long groupId, final List<String> deleteUserIds, final AsyncListener<List<User>> listener) {
		final AsyncTask<Void, Void, List<User>> at = new AsyncTask<Void, Void, List<User>>() {
			private Exception fException = null;

			@Override
			protected List<User> doInBackground(final Void... params) {
				try {
					Log.d("BROWN", "banUser");
					final String baseUrl = Helper.getProperty("api_server") + "/api/banUsers.json";
					final Map<String, Object> queryParams = new HashMap<String, Object>();
					queryParams.put("groupId", groupId);
					queryParams.put("targetUserIds", StringUtils.join(deleteUserIds, ","));
					final HttpRequest req = HttpRequest.get(baseUrl, queryParams, true);
					req.header("Access-Token", BROWN.getAccessToken());
					req.header("Auth-Key", BROWN.getAuthKey());
					return parseMessage(req, new TypeToken<List<User>>() {
					}.getType());
				} catch (final Exception e) {
					fException = e;
					return null;
				}
			}

			@Override
			protected void onPostExecute(final List<User> result) {
				if (fException != null) {
					listener.onError(fException);
				} else {
					listener.onResult(result);
				}
			}
		};
		try {
			at.executeOnExecutor(Helper.BLOCKING_THREAD_POOL_NEW);
		} catch (final Exception e) {
			Helper.HANDLER.post(new Runnable() {
				@Override
				public void run() {
					if (listener != null) {
						listener.onError(e);
					}
				}
			});
		}
	}

	/**
	 * Posts the whole alarm list as one JSON array to /api/updateAlarms.json and delivers the
	 * server's Boolean.
	 */
	public static void updateAlarms(final List<Alarm> alarms, final AsyncListener<Boolean> listener) {
		final AsyncTask<Void, Void, Boolean> at = new AsyncTask<Void, Void, Boolean>() {
			private Exception fException = null;

			@Override
			protected Boolean doInBackground(final Void... params) {
				try {
					Log.d("BROWN", "updateAlarms");
					final String url = Helper.getProperty("api_server") + "/api/updateAlarms.json";
					final HttpRequest req = HttpRequest.post(url, null, true);
					req.header("Access-Token", BROWN.getAccessToken());
					req.header("Auth-Key", BROWN.getAuthKey());
					req.contentType("application/json", "utf-8");
					req.send(Helper.GSON.toJson(alarms));
					return parseMessage(req, Boolean.class);
				} catch (final Exception e) {
					fException = e;
					Log.e("BROWN", "error", e);
				}
				return null;
			}

			@Override
			protected void onPostExecute(final Boolean result) {
				if (fException != null) {
					listener.onError(fException);
				} else {
					listener.onResult(result);
				}
			}
		};
		try {
			at.executeOnExecutor(Helper.BLOCKING_THREAD_POOL_NEW);
		} catch (final Exception e) {
			Helper.HANDLER.post(new Runnable() {
				@Override
				public void run() {
					if (listener != null) {
						listener.onError(e);
					}
				}
			});
		}
	}

	/**
	 * Fetches a LINE user ticket for another user. Both the current user and the target must use
	 * AccountProvider.Line; if either is missing or not Line, the listener's onError is called at
	 * once on the calling thread, not through a handler, and nothing is scheduled.
	 */
	public static void getLineUserTicket(final User targetUser, final AsyncListener<String> listener) {
		final User currentUser = Helper.MODEL.getCurrentUser();
		if (currentUser == null || targetUser == null || (currentUser.getAccountProvider() != AccountProvider.Line)
					|| (targetUser.getAccountProvider() != AccountProvider.Line)) {
			listener.onError(new Exception("Invalid AccountProvider"));
			return;
		}

		final AsyncTask<Void, Void, String> at = new AsyncTask<Void, Void, String>() {
			private Exception fException = null;

			@Override
			protected String doInBackground(final Void... params) {
				try {
					Log.d("BROWN", "getLineUserTicket");
					final Map<String, Object> queryParams = new HashMap<String, Object>();
					queryParams.put("userId", targetUser.getUserId());
					final HttpRequest req = HttpRequest.get(Helper.getProperty("api_server") + "/api/getLineUserTickets.json", queryParams, true);
					req.header("Access-Token", BROWN.getAccessToken());
					req.header("Auth-Key", BROWN.getAuthKey());
					// This reply is read without parseMessage: its status is not checked, no auth
					// key is stored, and the body must be a JSON array whose first object has
					// "userTicket". An empty array throws an index exception, and an object body
					// throws in getAsJsonArray; both reach onError.
					return new JsonParser().parse(req.body()).getAsJsonArray().get(0).getAsJsonObject().get("userTicket").getAsString();
				} catch (final Exception e) {
					fException = e;
					Log.e("BROWN", "error", e);
					return null;
				}
			}

			@Override
			protected void onPostExecute(final String result) {
				if (fException != null) {
					listener.onError(fException);
				} else {
					listener.onResult(result);
				}
			}
		};
		try {
			at.executeOnExecutor(Helper.BLOCKING_THREAD_POOL_NEW);
		} catch (final Exception e) {
			Helper.HANDLER.post(new Runnable() {
				@Override
				public void run() {
					if (listener != null) {
						listener.onError(e);
					}
				}
			});
		}
	}

	/**
	 * Fetches user records for the given ids with a GET whose targetUserIds parameter is the ids
	 * joined with commas.
	 */
	public static void getUsers(final List<String> requestUserId, final AsyncListener<List<User>> listener) {
		final AsyncTask<Void, Void, List<User>> at = new AsyncTask<Void, Void, List<User>>() {
			private Exception fException = null;

			@Override
			protected List<User> doInBackground(final Void... params) {
				try {
					Log.d("BROWN", "getUsers");
					final String baseUrl = Helper.getProperty("api_server") + "/api/getUsers.json";
					final Map<String, Object> queryParams = new HashMap<String, Object>();
					queryParams.put("targetUserIds", StringUtils.join(requestUserId, ","));
					final HttpRequest req = HttpRequest.get(baseUrl, queryParams, true);
					req.header("Access-Token", BROWN.getAccessToken());
					req.header("Auth-Key", BROWN.getAuthKey());
					return parseMessage(req, new TypeToken<List<User>>() {
					}.getType());
				} catch (final Exception e) {
					fException = e;
					return null;
				}
			}

			@Override
			protected void onPostExecute(final List<User> result) {
				if (fException != null) {
					listener.onError(fException);
				} else {
					listener.onResult(result);
				}
			}
		};
		try {
			at.executeOnExecutor(Helper.BLOCKING_THREAD_POOL_NEW);
		} catch (final Exception e) {
			Helper.HANDLER.post(new Runnable() {
				@Override
				public void run() {
					if (listener != null) {
						listener.onError(e);
					}
				}
			});
		}
	}

	/**
	 * Uploads raw JPEG bytes to the given URL and reports the image's address as the
	 * "obs_akamai_url" property followed by the x-obs-hash response header. The status code is
	 * only logged; success is decided by that header alone. With the property "P" and the header
	 * "h" the listener receives "Ph", so the property must carry any separator itself.
	 */
	private static void uploadImageToObs(final String baseUrl, final String imageInfo, final byte[] imageByteArray, final AsyncListener<String> listener) {
		final AsyncTask<Void, Void, String> at = new AsyncTask<Void, Void, String>() {
			private Exception fException = null;

			@Override
			protected String doInBackground(final Void... params) {
				try {
					Log.d("BROWN", "uploadImageToObs");
					final Map<String, Object> queryParams = new HashMap<String, Object>();
					// NO_WRAP keeps the Base64 text on one line, since a header value cannot
					// contain the line breaks the default flags insert.
					final String obsHeader = Base64.encodeToString(imageInfo.getBytes("utf-8"), Base64.NO_WRAP);
					Log.d("BROWN", "base64 :: " + obsHeader);
					final HttpRequest req = HttpRequest.post(baseUrl, queryParams, true);
					req.header("Access-Token", BROWN.getAccessToken());
					req.header("Auth-Key", BROWN.getAuthKey());
					req.header("x-obs-params", obsHeader);
					req.contentType("image/jpeg", "utf-8");
					req.send(imageByteArray);
					// code() completes the exchange, so the response headers read next belong to
					// this upload.
					Log.d("BROWN", "response code :: " + req.code());
					Log.d("BROWN", "x-obs-hash :: " + req.header("x-obs-hash"));
					Log.d("BROWN", "x-obs-oid :: " + req.header("x-obs-oid"));
					return req.header("x-obs-hash");
				} catch (final Exception e) {
					fException = e;
					Log.e("BROWN", "", e);
					return null;
				}
			}

			@Override
			protected void onPostExecute(final String result) {
				// A missing x-obs-hash header, or one holding the text "null", counts as a failed
				// upload even when the request itself completed, and is reported as one.
				if (fException != null || result == null || result.equals("null")) {
					listener.onError(fException != null ? fException : new IOException("no x-obs-hash"));
				} else {
					listener.onResult(Helper.getProperty("obs_akamai_url") + result);
				}
			}
		};
		try {
			at.executeOnExecutor(Helper.BLOCKING_THREAD_POOL_NEW);
		} catch (final Exception e) {
			Helper.HANDLER.post(new Runnable() {
				@Override
				public void run() {
					if (listener != null) {
						listener.onError(e);
					}
				}
			});
		}
	}

	/**
	 * Uploads a group image to the group upload URL followed by the group id, with an info block
	 * naming the file after that id; for group id 42 the name is "42.jpg". The id is concatenated
	 * into the JSON text as is.
	 */
	public static void uploadGroupProfileImage(final User user, final Group group, final byte[] imageByteArray, final AsyncListener<String> listener) {
		final String baseUrl = Helper.getProperty("obs_group_profile_upload_url") + group.getGroupId();
		final String imageInfo = "{ \"ver\":\"2.0\", \"type\":\"image\", \"name\":\"" + group.getGroupId() + ".jpg\" }";
		uploadImageToObs(baseUrl, imageInfo, imageByteArray, listener);
	}

	/**
	 * Same as the group upload, keyed by user id: the URL ends with the id and the file is named
	 * after it.
	 */
	public static void uploadUserProfileImage(final User user, final byte[] imageByteArray, final AsyncListener<String> listener) {
		final String baseUrl = Helper.getProperty("obs_user_profile_upload_url") + user.getUserId();
		final String imageInfo = "{ \"ver\":\"2.0\", \"type\":\"image\", \"name\":\"" + user.getUserId() + ".jpg\" }";
		uploadImageToObs(baseUrl, imageInfo, imageByteArray, listener);
	}

	/**
	 * Unregisters the account with a GET to /api/unregister.json and delivers the server's
	 * Boolean.
	 */
	public static void unregister(final AsyncListener<Boolean> listener) {
		final AsyncTask<Void, Void, Boolean> at = new AsyncTask<Void, Void, Boolean>() {
			private Exception fException = null;

			@Override
			protected Boolean doInBackground(final Void... params) {
				try {
					Log.d("BROWN", "unregister");
					final HttpRequest req = HttpRequest.get(Helper.getProperty("api_server") + "/api/unregister.json", null, true);
					req.header("Access-Token", BROWN.getAccessToken());
					req.header("Auth-Key", BROWN.getAuthKey());
					return parseMessage(req, Boolean.class);
				} catch (final Exception e) {
					fException = e;
				}
				return null;
			}

			@Override
			protected void onPostExecute(final Boolean result) {
				if (fException != null) {
					listener.onError(fException);
				} else {
					listener.onResult(result);
				}
			}
		};
		try {
			at.executeOnExecutor(Helper.BLOCKING_THREAD_POOL_NEW);
		} catch (final Exception e) {
			Helper.HANDLER.post(new Runnable() {
				@Override
				public void run() {
					if (listener != null) {
						listener.onError(e);
					}
				}
			});
		}
	}

	/**
	 * When there is no current user or the user does not use LINE, this returns without calling
	 * the listener at all, so callers get no callback in that case.
	 */
	public static void updateFriendsList(final AsyncListener<Users> listener) {
		final User user = Helper.MODEL.getCurrentUser();
		if (user == null || AccountProvider.Line != user.getAccountProvider()) {
			// NOP
			return;
		}
		final AsyncTask<Void, Void, Users> at = new AsyncTask<Void, Void, Users>() {
			private Exception fException = null;

			@Override
			protected Users doInBackground(final Void... params) {
				try {
					Log.d("BROWN", "updateFriendsList");
					final LineSdkContext line = LineSdkContextManager.getSdkContext();
					final ApiRequestFuture<Users> future = line.getApiClient().getFriends(0, Integer.MAX_VALUE, null);
					// A null future becomes an exception with no message, so the failure still
					// reaches onError.
					if (future == null) {
						throw new RuntimeException();
					}
					// await blocks the pool thread until the SDK call finishes, which is why it
					// runs inside doInBackground.
					future.await();
					// Only FAILED counts as an error; any other final status returns the response
					// object, which may be null.
					if (future.getStatus() == FutureStatus.FAILED) {
						throw new RuntimeException(future.getCause());
					}
					return future.getResponseObject();
				} catch (final Exception e) {
					fException = e;
				}
				return null;
			}

			@Override
			protected void onPostExecute(final Users result) {
				if (fException != null) {
					listener.onError(fException);
				} else {
					listener.onResult(result);
				}
			}
		};
		try {
			at.executeOnExecutor(Helper.BLOCKING_THREAD_POOL_NEW);
		} catch (final Exception e) {
			Helper.HANDLER.post(new Runnable() {
				@Override
				public void run() {
					if (listener != null) {
						listener.onError(e);
					}
				}
			});
		}
	}

	/**
	 * Runs getSearchPlacesInCurrentThread on the pool and delivers its list.
	 */
	public static void searchPlaces(final LatLng center, final String query, final AsyncListener<List<PlaceResult>> listener) {
		final AsyncTask<Void, Void, List<PlaceResult>> at = new AsyncTask<Void, Void, List<PlaceResult>>() {
			private Exception fException = null;

			@Override
			protected List<PlaceResult> doInBackground(final Void... params) {
				try {
					Log.d("BROWN", "searchPlaces");
					return getSearchPlacesInCurrentThread(center, query);
				} catch (final Exception e) {
					fException = e;
				}
				return null;
			}

			@Override
			protected void onPostExecute(final List<PlaceResult> result) {
				if (fException != null) {
					listener.onError(fException);
				} else {
					listener.onResult(result);
				}
			}
		};
		try {
			at.executeOnExecutor(Helper.BLOCKING_THREAD_POOL_NEW);
		} catch (final Exception e) {
			Helper.HANDLER.post(new Runnable() {
				@Override
				public void run() {
					if (listener != null) {
						listener.onError(e);
					}
				}
			});
		}
	}

	/**
	 * Runs getSearchPlacesAutoCompleteInCurrentThread on the pool and delivers its list.
	 */
	public static void getAutoCompletePredictions(final LatLng center, final String query, final AsyncListener<List<PlaceAutoCompleteResult>> listener) {
		final AsyncTask<Void, Void, List<PlaceAutoCompleteResult>> at = new AsyncTask<Void, Void, List<PlaceAutoCompleteResult>>() {
			private Exception fException = null;

			@Override
			protected List<PlaceAutoCompleteResult> doInBackground(final Void... params) {
				try {
					Log.d("BROWN", "getAutoCompletePredictions");
					return getSearchPlacesAutoCompleteInCurrentThread(center, query);
				} catch (final Exception e) {
					fException = e;
				}
				return null;
			}

			@Override
			protected void onPostExecute(final List<PlaceAutoCompleteResult> result) {
				if (fException != null) {
					listener.onError(fException);
				} else {
					listener.onResult(result);
				}
			}
		};
		try {
			at.executeOnExecutor(Helper.BLOCKING_THREAD_POOL_NEW);
		} catch (final Exception e) {
			Helper.HANDLER.post(new Runnable() {
				@Override
				public void run() {
					if (listener != null) {
						listener.onError(e);
					}
				}
			});
		}
	}

	/**
	 * Loads one place from the Places details endpoint in the current language and builds a
	 * PlaceResult from it. The reply's status is not read: a reply without "result" or "geometry"
	 * makes a get return null, the next call throws, and the error reaches onError.
	 */
	public static void getPlaceById(final String googlePlaceId, final AsyncListener<PlaceResult> listener) {

		final AsyncTask<Void, Void, PlaceResult> at = new AsyncTask<Void, Void, PlaceResult>() {
			private Exception fException = null;

			@Override
			protected PlaceResult doInBackground(final Void... params) {
				try {
					Log.d("BROWN", "getPlaceById");
					final StringBuffer sb = new StringBuffer(Helper.getProperty("places_api_url") + "/details/json?language=");
					sb.append(Helper.getLanguage());
					// The place id is appended as is; passing true to HttpRequest.get below
					// encodes the assembled URL as a whole.
					sb.append("&placeid=").append(googlePlaceId);
					sb.append("&key=YOUR_GOOGLE_API_KEY");
					final HttpRequest req = HttpRequest.get(sb.toString(), true);
					final JsonParser jp = new JsonParser();
					final JsonObject result = jp.parse(req.body("utf-8")).getAsJsonObject().get("result").getAsJsonObject();
					final JsonObject location = result.get("geometry").getAsJsonObject().get("location").getAsJsonObject();
					final PlaceResult placeResult = new PlaceResult();
					placeResult.setPlaceId(result.get("place_id").getAsString());
					placeResult.setName(result.get("name").getAsString());
					// The address prefers "vicinity" and falls back to "formatted_address"; with
					// only the latter present, that full address is used.
					if (result.has("vicinity")) {
						placeResult.setAddress(result.get("vicinity").getAsString());
					} else {
						placeResult.setAddress(result.get("formatted_address").getAsString());
					}
					placeResult.setLatLng(new LatLng(location.get("lat").getAsDouble(), location.get("lng").getAsDouble()));
					return placeResult;
				} catch (final Exception e) {
					fException = e;
				}
				return null;
			}

			@Override
			protected void onPostExecute(final PlaceResult result) {
				if (fException != null) {
					listener.onError(fException);
				} else {
					listener.onResult(result);
				}
			}
		};
		try {
			at.executeOnExecutor(Helper.BLOCKING_THREAD_POOL_NEW);
		} catch (final Exception e) {
			Helper.HANDLER.post(new Runnable() {
				@Override
				public void run() {
					if (listener != null) {
						listener.onError(e);
					}
				}
			});
		}
	}

	/**
	 * Blocks the calling thread while it asks the Places autocomplete endpoint for predictions and
	 * maps each one to a PlaceAutoCompleteResult. An empty "predictions" array gives an empty
	 * list, and a prediction with an empty "terms" array throws and ends the whole call.
	 */
	public static List<PlaceAutoCompleteResult> getSearchPlacesAutoCompleteInCurrentThread(final LatLng center, final String query) throws Exception {
		final StringBuffer sb = new StringBuffer(Helper.getProperty("places_api_url") + "/queryautocomplete/json?language=");
		sb.append(Helper.getLanguage());
		if (center != null) {
			// The bias point is written latitude first, for example "&location=35.0,139.0",
			// followed by a 2000 metre radius; without a center no location bias is sent.
			sb.append("&location=").append(center.latitude);
			sb.append(",").append(center.longitude);
			sb.append("&radius=2000");
		}
		// The input is encoded as a parameter value, so "&", "+" and "#" stay part of it.
		sb.append("&input=").append(URLEncoder.encode(query, "utf-8"));
		sb.append("&key=YOUR_GOOGLE_API_KEY");
		// Encoding is off because the input is already percent-encoded above; turning it on would
		// encode the escapes again, so "%26" would become "%2526".
		final HttpRequest req = HttpRequest.get(sb.toString(), false);
		final JsonParser jp = new JsonParser();
		final JsonObject jo = jp.parse(req.body("utf-8")).getAsJsonObject();
		final JsonArray ja = jo.get("predictions").getAsJsonArray();
		final List<PlaceAutoCompleteResult> list = new ArrayList<PlaceAutoCompleteResult>();
		for (final JsonElement je : ja) {
			final JsonObject item = je.getAsJsonObject();
			final String address = item.get("description").getAsString();
			String placeId = null;
			final JsonArray terms = item.get("terms").getAsJsonArray();
			// Predictions without "place_id" keep a null id, so callers must handle a null before
			// looking a result up by id.
			if (item.has("place_id")) {
				placeId = item.get("place_id").getAsString();
			}

			// The title is the first term's value; the full "description" becomes the address.
			final String title = terms.get(0).getAsJsonObject().get("value").getAsString();

			final PlaceAutoCompleteResult result = new PlaceAutoCompleteResult();
			result.setName(title);
			result.setPlaceId(placeId);
			result.setAddress(address);
			// The whole query is stored as the matched text; the matched ranges from the reply are
			// not read.
			result.setMatchedSubstrings(query);
			list.add(result);
		}
		return list;
	}

	/**
	 * Blocks the calling thread while it runs a Places text search and maps each result to a
	 * PlaceResult with id, position, name and formatted address. Each result must carry all of
	 * these fields; one missing field throws and ends the whole search, and an empty "results"
	 * array gives an empty list.
	 */
	public static List<PlaceResult> getSearchPlacesInCurrentThread(final LatLng center, final String query) throws Exception {
		final StringBuffer sb = new StringBuffer(Helper.getProperty("places_api_url") + "/textsearch/json?language=");
		sb.append(Helper.getLanguage());
		if (center != null) {
			sb.append("&location=").append(center.latitude);
			sb.append(",").append(center.longitude);
			sb.append("&radius=2000");
		}
		// The query is encoded as a parameter value, so "&", "+" and "#" stay part of it.
		sb.append("&query=").append(URLEncoder.encode(query, "utf-8"));
		sb.append("&key=YOUR_GOOGLE_API_KEY");
		// Encoding is off because the query was already percent-encoded when it was appended.
		final HttpRequest req = HttpRequest.get(sb.toString(), false);
		final JsonParser jp = new JsonParser();
		final JsonObject jo = jp.parse(req.body("utf-8")).getAsJsonObject();
		final JsonArray ja = jo.get("results").getAsJsonArray();
		final List<PlaceResult> list = new ArrayList<PlaceResult>();
		for (final JsonElement je : ja) {
			final JsonObject item = je.getAsJsonObject();
			final String address = item.get("formatted_address").getAsString();
			final JsonObject loc = item.get("geometry").getAsJsonObject().get("location").getAsJsonObject();
			final LatLng location = new LatLng(loc.get("lat").getAsDouble(), loc.get("lng").getAsDouble());

			final PlaceResult pr = new PlaceResult();
			pr.setPlaceId(item.get("place_id").getAsString());
			pr.setLatLng(location);
			pr.setName(item.get("name").getAsString());
			pr.setAddress(address);
			pr.setMatchedSubstrings(query);
			list.add(pr);
		}
		return list;
	}

	/**
	 * Resolves a short invite URL by requesting it without following redirects and reading the
	 * invite key from the redirect's Location header.
	 */
	public static void getInviteKeyFromShortUrl(final Uri uri, final AsyncListener<String> listener) {
		final AsyncTask<Void, Void, String> at = new AsyncTask<Void, Void, String>() {
			private Exception fException = null;

			@Override
			protected String doInBackground(final Void... params) {
				try {
					Log.d("BROWN", "getInviteKeyFromShortUrl");
					final HttpRequest req = HttpRequest.get(uri.toString(), true);
					// HttpRequest opens the connection lazily, so this still applies even though
					// it is set after get(); if the redirect were followed, the Location header
					// would be gone from the final response.
					req.followRedirects(false);
					// A response without a Location header, or a Location with no query, makes
					// this line throw and the error goes to onError. getQuery returns the decoded
					// query.
					final String query = URI.create(req.header("Location")).getQuery();
					// The 10 added is the length of "inviteKey=", so the result starts just after
					// it and keeps everything that follows: "a=1&inviteKey=abc" gives "abc", and
					// "inviteKey=abc&x=1" gives "abc&x=1". If the marker is absent, lastIndexOf
					// gives -1 and the substring starts at index 9.
					return query.substring(query.lastIndexOf("inviteKey=") + 10);
				} catch (final Exception e) {
					fException = e;
					return null;
				}
			}

			@Override
			protected void onPostExecute(final String result) {
				if (fException != null) {
					listener.onError(fException);
				} else {
					listener.onResult(result);
				}
			}
		};
		try {
			at.executeOnExecutor(Helper.BLOCKING_THREAD_POOL_NEW);
		} catch (final Exception e) {
			Helper.HANDLER.post(new Runnable() {
				@Override
				public void run() {
					if (listener != null) {
						listener.onError(e);
					}
				}
			});
		}
	}
}
