/*
 * Holds the app-wide state behind one static instance. initialize fills it from the Application,
 * and from then on the preferences, asset properties, image loader and analytics tracker are read
 * through it. The session calls (setAuthKey, resetAccountInfo, logout) and sync write server data
 * into Helper.MODEL, turning its events off while several setters run and firing once afterwards.
 * Location fixes flow from the single listener and from the providers' last known locations into
 * fLocation, which updateUserStatus copies onto a User before Task sends it. initialize must run
 * before any member that reads fApplication or fPreferences.
 */
package com.elvivan.brown;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Log;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.elvivan.brown.common.BaseActivity;
import com.elvivan.brown.common.Model;
import com.elvivan.brown.login.LoginActivity;
import com.elvivan.brown.main.MainActivity;
import com.elvivan.brown.model.Group;
import com.elvivan.brown.model.Invitation;
import com.elvivan.brown.model.Place;
import com.elvivan.brown.model.User;
import com.elvivan.brown.util.AsyncListener;
import com.elvivan.brown.util.Helper;
import com.elvivan.brown.util.SquareImageLoader;
import com.elvivan.brown.util.SyncResult;
import com.elvivan.brown.util.Task;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import jp.line.android.sdk.LineSdkContextManager;
import jp.line.android.sdk.model.AccessToken;

/**
 * The app's core: application, preferences, settings, session, device state and server sync.
 */
public class Brown {
	private static final String GCM_SENDER_ID = "YOUR_GCM_SENDER_ID";
	private static final String GA_TRACKING_ID = "YOUR_GA_TRACKING_ID";
	/**
	 * Minimum gap in milliseconds between two location syncs sent by requestLocationUpdate.
	 */
	private static final long LOCATION_SYNC_INTERVAL = 10000;

	/**
	 * The one instance. Helper, Task and the screens keep it in static fields, so initialize hands
	 * each new application to this same object.
	 */
	private static final Brown sInstance = new Brown();

	private Application fApplication;
	private SharedPreferences fPreferences;
	private final Properties fProperties = new Properties();
	private SquareImageLoader fImageLoader;
	private Tracker fTracker;
	private boolean fDevVersion;
	/**
	 * Set by setToForegroundMode and setToBackgroundMode, and read only together with the screen's
	 * interactive state.
	 */
	private boolean fForeground;
	/**
	 * Newest fix seen, from the listener or from getLocation's scan of last known locations; null
	 * until one arrives.
	 */
	private Location fLocation;
	/**
	 * True only while a location sync answer is being written into the model, so a
	 * requestLocationUpdate set off by that write sends nothing.
	 */
	private boolean fApplyingLocationSync;
	/**
	 * elapsedRealtime in milliseconds of the last location sync sent.
	 */
	private long fLastLocationSync;

	/**
	 * Receives the single updates that requestLocationUpdate asks for, on the main looper; it
	 * stores the fix, lets the model update the current user's location and fires a users event.
	 */
	private final LocationListener fLocationListener = new LocationListener() {
		@Override
		public void onLocationChanged(final Location location) {
			fLocation = location;
			Helper.MODEL.updateMyLocation();
			Helper.MODEL.fireEvent(Model.FLAG_USERS);
		}

		@Override
		public void onStatusChanged(final String provider, final int status, final Bundle extras) {
		}

		@Override
		public void onProviderEnabled(final String provider) {
		}

		@Override
		public void onProviderDisabled(final String provider) {
		}
	};

	/**
	 * Points the shared instance at the given application and resets the per-process state; a
	 * missing or unreadable brown.properties stops startup with a RuntimeException.
	 */
	public static void initialize(final Application app) {
		sInstance.fApplication = app;
		sInstance.fPreferences = app.getSharedPreferences("brown", Context.MODE_PRIVATE);
		// The FLAG_DEBUGGABLE bit in the application flags marks the dev build.
		sInstance.fDevVersion = (app.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
		sInstance.fForeground = false;
		sInstance.fLocation = null;
		// Starting one interval in the past lets the first requestLocationUpdate sync at once: at
		// elapsedRealtime 3000, 3000 - (-10000) = 13000, which is at least 10000.
		sInstance.fLastLocationSync = -LOCATION_SYNC_INTERVAL;
		try {
			final InputStream in = app.getAssets().open("brown.properties");
			// Cleared first because the same Properties object outlives a second initialize call.
			sInstance.fProperties.clear();
			sInstance.fProperties.load(in);
			in.close();
		} catch (final IOException e) {
			throw new RuntimeException(e);
		}
		sInstance.fImageLoader = new SquareImageLoader(app);
		sInstance.fTracker = GoogleAnalytics.getInstance(app).newTracker(GA_TRACKING_ID);
		Log.d("BROWN", "initialize " + app.getPackageName());
	}

	public static Brown getInstance() {
		return sInstance;
	}

	public Application getApplication() {
		if (fApplication == null) {
			// The host may create the manifest's receivers before BrownApplication.onCreate runs initialize.
			try {
				// ActivityThread.currentApplication is reached by reflection because it is not
				// public API; any failure gives null.
				return (Application) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
			} catch (final Exception e) {
				return null;
			}
		}
		return fApplication;
	}

	public SharedPreferences getPreference() {
		return fPreferences;
	}

	public String getPreference(final String key, final String defaultValue) {
		return fPreferences.getString(key, defaultValue);
	}

	public boolean getPreference(final String key, final boolean defaultValue) {
		return fPreferences.getBoolean(key, defaultValue);
	}

	public int getPreference(final String key, final int defaultValue) {
		return fPreferences.getInt(key, defaultValue);
	}

	/**
	 * A null value removes the key.
	 */
	public void setPreference(final String key, final String value) {
		// commit writes synchronously, so a read made right after sees the new value.
		fPreferences.edit().putString(key, value).commit();
	}

	public void setPreference(final String key, final boolean value) {
		fPreferences.edit().putBoolean(key, value).commit();
	}

	public void setPreference(final String key, final int value) {
		fPreferences.edit().putInt(key, value).commit();
	}

	public void deletePreferences() {
		fPreferences.edit().clear().commit();
	}

	/**
	 * Read from assets/brown.properties when the application starts.
	 */
	public String getProperty(final String key) {
		return fProperties.getProperty(key);
	}

	public String getVersion() {
		try {
			// Version name of the installed package; null if the package manager cannot find it.
			return fApplication.getPackageManager().getPackageInfo(fApplication.getPackageName(), 0).versionName;
		} catch (final PackageManager.NameNotFoundException e) {
			return null;
		}
	}

	/**
	 * Stored by LanHelper.requestLatestVersion.
	 */
	public String getLatestVersion() {
		return getPreference("latest_versioln", null);
	}

	/**
	 * A debuggable build is the dev build.
	 */
	public boolean isDevVersion() {
		return fDevVersion;
	}

	public String getAndroidId() {
		return Settings.Secure.getString(fApplication.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	public String getAuthKey() {
		return getPreference("authKey", null);
	}

	public void setAuthKey(final String authKey) {
		setPreference("authKey", authKey);
	}

	/**
	 * The token the signed-in SDK keeps (LINE, else Facebook); both keep it across restarts.
	 */
	public String getAccessToken() {
		final AccessToken line = LineSdkContextManager.getSdkContext().getAuthManager().getAccessToken();
		if (line != null) {
			return line.accessToken;
		}
		final com.facebook.AccessToken facebook = com.facebook.AccessToken.getCurrentAccessToken();
		return (facebook == null) ? null : facebook.getToken();
	}

	public void setLoginAccountImageUrl(final String url) {
		setPreference("loginAccountImageUrl", url);
	}

	/**
	 * Clears the session: current user, auth key and login image. The SDK logins are left alone.
	 */
	public void resetAccountInfo() {
		Helper.MODEL.setCurrentUser(null);
		setAuthKey(null);
		setLoginAccountImageUrl(null);
	}

	/**
	 * Ends the session, empties the model without firing (the screens are going away) and opens the
	 * login screen as a new task.
	 */
	public void logout() {
		Log.d("BROWN", "logout");
		final Model model = Helper.MODEL;
		model.setFireEvent(false);
		resetAccountInfo();
		model.setGroups(new ArrayList<Group>());
		model.setUsers(new ArrayList<User>());
		model.setCurrentPlaces(null);
		model.setCurrentGroupId(-1);
		model.setFireEvent(true);
		// Dropping the listeners leaves the model with no screen attached until the next screen
		// registers.
		model.clearListener();
		setPreference("pendingInvitations", null);
		clearBadgeCount();
		((NotificationManager) fApplication.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
		final Intent intent = new Intent(fApplication, LoginActivity.class);
		// NEW_TASK is needed to start an activity from the application context; CLEAR_TASK removes
		// the old screens from the back stack.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		fApplication.startActivity(intent);
	}

	@SuppressWarnings("unchecked")
	public ArrayList<Invitation> getPendingInvitations() {
		final ArrayList<Invitation> invitations = (ArrayList<Invitation>) Helper.toSerializedObject(getPreference("pendingInvitations", null));
		// A missing preference gives null here, which becomes an empty list; every change is
		// stored by serializing the whole list again.
		return (invitations == null) ? new ArrayList<Invitation>() : invitations;
	}

	public void addPendingInvitation(final Invitation invitation) {
		final ArrayList<Invitation> invitations = getPendingInvitations();
		// contains uses Invitation.equals, so an equal invitation is never stored twice.
		if (!invitations.contains(invitation)) {
			invitations.add(invitation);
			setPreference("pendingInvitations", Helper.toSerializedString(invitations));
		}
	}

	public void removePendingInvitation(final Invitation invitation) {
		final ArrayList<Invitation> invitations = getPendingInvitations();
		// The preference is written only when something was actually removed.
		if (invitations.remove(invitation)) {
			setPreference("pendingInvitations", Helper.toSerializedString(invitations));
		}
	}

	public void sync() {
		sync(null);
	}

	/**
	 * Loads all groups and their users. The model gets them in one combined event; the current user
	 * is stored again from the server's copy.
	 */
	public void sync(final AsyncListener<SyncResult> listener) {
		final User user = Helper.MODEL.getCurrentUser();
		// Without a current user there is nothing to sync; the listener, if any, gets an
		// IllegalStateException and Task is never called.
		if (user == null) {
			if (listener != null) {
				listener.onError(new IllegalStateException("no current user"));
			}
			return;
		}
		Task.sync(user, null, false, new AsyncListener<SyncResult>() {
			@Override
			public void onResult(final SyncResult result) {
				final Model model = Helper.MODEL;
				final User current = model.getCurrentUser();
				// A logout while the request ran leaves the model empty.
				if (current != null) {
					model.setFireEvent(false);
					// A null list in the result leaves the model's list as it was.
					if (result.getGroups() != null) {
						model.setGroups(result.getGroups());
					}
					if (result.getUsers() != null) {
						model.setUsers(result.getUsers());
						// The current user is replaced by the server's entry with the same id;
						// when the new list lacks that id, the old object stays.
						final User me = model.getUser(current.getUserId());
						model.setCurrentUser((me != null) ? me : current);
					}
					model.setFireEvent(true);
					model.fireEvent();
				}
				// Hidden on success and on error alike, so MainActivity's layer never stays up
				// after the first sync.
				hideMainProgressLayer();
				if (listener != null) {
					listener.onResult(result);
				}
			}

			@Override
			public void onError(final Exception e) {
				Log.d("BROWN", "sync failed: " + e);
				hideMainProgressLayer();
				if (listener != null) {
					listener.onError(e);
				}
			}
		});
	}

	/**
	 * MainActivity shows its progress layer when it starts and leaves it to the first sync.
	 */
	private void hideMainProgressLayer() {
		final Activity activity = BaseActivity.getCurrentActivity();
		if (activity instanceof MainActivity) {
			((MainActivity) activity).hideProgressLayer();
		}
	}

	/**
	 * Background answer to a doReport push.
	 */
	public void report() {
		final User user = Helper.MODEL.getCurrentUser();
		if (user == null) {
			return;
		}
		// The result is only logged; a failure changes no state.
		Task.reportStatus(user, new AsyncListener<Boolean>() {
			@Override
			public void onResult(final Boolean result) {
				Log.d("BROWN", "report " + result);
			}

			@Override
			public void onError(final Exception e) {
				Log.d("BROWN", "report failed: " + e);
			}
		});
	}

	public void updateCurrentPlaces(final long groupId) {
		updateCurrentPlaces(groupId, false);
	}

	/**
	 * Unforced calls only refresh the current group. Model.setCurrentGroupId forces the call before
	 * it stores the new id; the answer is applied only if its group is still current.
	 */
	public void updateCurrentPlaces(final long groupId, final boolean force) {
		// Example: with current group 5, an unforced call for 3 returns at once, while a forced
		// call for 3 fetches and applies the answer only if 3 is current by then. Negative ids
		// never fetch.
		if (groupId < 0 || (!force && groupId != Helper.MODEL.getCurrentGroupId())) {
			return;
		}
		Task.getPlaces(groupId, new AsyncListener<List<Place>>() {
			@Override
			public void onResult(final List<Place> places) {
				// Drops answers for a group the user left while the request ran.
				if (groupId == Helper.MODEL.getCurrentGroupId()) {
					Helper.MODEL.setCurrentPlaces(places);
				}
			}

			@Override
			public void onError(final Exception e) {
				Log.d("BROWN", "getPlaces failed: " + e);
			}
		});
	}

	/**
	 * Puts the device state on the user before Task sends it: last location, battery level and
	 * charging.
	 */
	public void updateUserStatus(final User user) {
		final Location location = getLocation();
		if (location != null) {
			// Converted into the app's own Location type (time, longitude, latitude, speed); with
			// no fix the user's location is left unchanged.
			user.setLocation(new com.elvivan.brown.model.Location(location.getTime(), location.getLongitude(), location.getLatitude(), location.getSpeed()));
		}
		// A null receiver returns the sticky ACTION_BATTERY_CHANGED broadcast without registering
		// anything.
		final Intent battery = fApplication.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
		if (battery != null) {
			final int level = battery.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
			final int scale = battery.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
			final int status = battery.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
			// Level as a percentage: level 45 on scale 50 gives 90; missing extras or a zero scale
			// give -1.
			user.setBattery((level < 0 || scale <= 0) ? -1 : level * 100 / scale);
			// A full battery counts as charging.
			user.setChargingBattery(status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL);
		}
	}

	/**
	 * Asks for one fresh fix (applied to the current user when it comes) and sends the current
	 * location to the server for the current group, asking its members to report. The map asks again
	 * while it redraws the answer; that call sends nothing, or the two would loop. Each fix it asks
	 * for redraws the map too, so the server is asked at most every 10 s.
	 */
	public void requestLocationUpdate() {
		final LocationManager manager = (LocationManager) fApplication.getSystemService(Context.LOCATION_SERVICE);
		// Best enabled provider for default criteria; with none, no fix is asked for, but the sync
		// below may still run.
		final String provider = manager.getBestProvider(new Criteria(), true);
		if (provider != null) {
			try {
				manager.requestSingleUpdate(provider, fLocationListener, Looper.getMainLooper());
			} catch (final SecurityException e) {
				Log.d("BROWN", "no location permission");
			}
		}
		final User user = Helper.MODEL.getCurrentUser();
		final long groupId = Helper.MODEL.getCurrentGroupId();
		// Example: last sync at 20000 ms and now 27000 gives 7000, which is below 10000, so
		// nothing is sent; at 30000 it is sent.
		if (user != null && groupId >= 0 && !fApplyingLocationSync && SystemClock.elapsedRealtime() - fLastLocationSync >= LOCATION_SYNC_INTERVAL) {
			fLastLocationSync = SystemClock.elapsedRealtime();
			Task.sync(user, groupId, true, new AsyncListener<SyncResult>() {
				@Override
				public void onResult(final SyncResult result) {
					if (result.getUsers() != null && Helper.MODEL.getCurrentUser() != null) {
						// updateUsers can lead back into requestLocationUpdate; the flag makes
						// that nested call skip the sync.
						fApplyingLocationSync = true;
						Helper.MODEL.updateUsers(result.getUsers());
						fApplyingLocationSync = false;
					}
				}

				@Override
				public void onError(final Exception e) {
					Log.d("BROWN", "location sync failed: " + e);
				}
			});
		}
	}

	/**
	 * The newest fix known: the last update received or the providers' last known location. Null
	 * when there is none.
	 */
	public Location getLocation() {
		final LocationManager manager = (LocationManager) fApplication.getSystemService(Context.LOCATION_SERVICE);
		// GPS first, then network; a last known fix newer than fLocation replaces it, so the
		// result is the newest of the three.
		for (final String provider : new String[] { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER }) {
			try {
				final Location last = manager.getLastKnownLocation(provider);
				if (last != null && (fLocation == null || last.getTime() > fLocation.getTime())) {
					fLocation = last;
				}
			} catch (final SecurityException e) {
				Log.d("BROWN", "no location permission");
			}
		}
		return fLocation;
	}

	/**
	 * Place alarms live on the server (enter and leave arrive as pushes), so nothing is armed here.
	 */
	public void updateAlarm() {
		Log.d("BROWN", "updateAlarm");
	}

	public void setToForegroundMode() {
		fForeground = true;
	}

	public void setToBackgroundMode() {
		fForeground = false;
	}

	public boolean isForegroundAndInteractive() {
		// isInteractive is false while the screen is off, so a foreground app with a dark screen
		// counts as not interactive.
		return fForeground && ((PowerManager) fApplication.getSystemService(Context.POWER_SERVICE)).isInteractive();
	}

	public GoogleCloudMessaging getGCM() {
		return GoogleCloudMessaging.getInstance(fApplication);
	}

	public String getPushId() {
		return getPreference("pushId", null);
	}

	/**
	 * Registers with GCM off the main thread and stores the id; the next login sends it with the
	 * user.
	 */
	public void updatePushId(final Context context, final AsyncListener<Void> listener) {
		final GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(context.getApplicationContext());
		new AsyncTask<Void, Void, String>() {
			// Set on the background thread and read in onPostExecute on the main thread.
			private Exception fException;

			@Override
			protected String doInBackground(final Void... params) {
				try {
					// register blocks on the network, so it runs on Helper's blocking pool rather
					// than the main thread.
					return gcm.register(GCM_SENDER_ID);
				} catch (final Exception e) {
					fException = e;
					Log.e("BROWN", "", e);
					return null;
				}
			}

			@Override
			protected void onPostExecute(final String pushId) {
				if (fException != null) {
					listener.onError(fException);
				} else {
					// The id is stored only on success, and the listener is called on the main
					// thread.
					setPreference("pushId", pushId);
					listener.onResult(null);
				}
			}
		}.executeOnExecutor(Helper.BLOCKING_THREAD_POOL_NEW);
	}

	/**
	 * Counts notifications that arrived while the app was not in front.
	 */
	public void updateBadgeCount(final long groupId) {
		// Example: a stored 2 becomes 3; a missing key starts from 0, so the first call stores 1.
		setPreference("badgeCount", getPreference("badgeCount", 0) + 1);
		Log.d("BROWN", "badge count up for group " + groupId);
	}

	public void clearBadgeCount() {
		setPreference("badgeCount", 0);
	}

	/**
	 * The one file the camera app writes to, so it sits in external storage.
	 */
	public File getTempImageFile() {
		// Fixed name, so each capture replaces the previous file.
		return new File(fApplication.getExternalCacheDir(), "temp_image.jpg");
	}

	public void deleteTempImageFile() {
		getTempImageFile().delete();
	}

	public SquareImageLoader getImageLoader() {
		return fImageLoader;
	}

	public Tracker getTracker() {
		return fTracker;
	}
}
