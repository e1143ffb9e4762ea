/*
 * Static toolkit shared by the app's screens and services, built around the Brown and Model
 * singletons that are captured when the class loads. Its parts cover map coordinate conversion and
 * distance formatting, group notifications whose inbox history is serialized into preferences,
 * composite group avatars drawn synchronously from member photos, reverse geocoding with a shared
 * LRU cache, camera and gallery image intake, Material dialogs, Wi-Fi and location-setting checks,
 * and Analytics events. Class loading reads resources through BROWN.getApplication() in field
 * initializers and the static block, so the application object must exist before any member is
 * touched. The analytics methods share mutable static state that links each hit to the screen and
 * event that came before it.
 */
package com.elvivan.brown.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff.Mode;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.location.Address;
import android.location.Geocoder;
import android.media.ExifInterface;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.provider.Settings;
import android.provider.Settings.SettingNotFoundException;
import android.support.v4.util.LruCache;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.GravityEnum;
import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.MaterialDialog.ButtonCallback;
import com.afollestad.materialdialogs.MaterialDialog.ListCallback;
import com.afollestad.materialdialogs.Theme;
import com.github.kevinsawicki.http.HttpRequest;
import com.github.kevinsawicki.http.HttpRequest.HttpRequestException;
import com.google.android.gms.analytics.HitBuilders.EventBuilder;
import com.google.android.gms.analytics.HitBuilders.ScreenViewBuilder;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.elvivan.brown.Brown;
import com.elvivan.brown.common.Model;
import com.elvivan.brown.common.RoundImageView;
import com.elvivan.brown.common.TimeBomb;
import com.elvivan.brown.common.UserRoundImageView;
import com.elvivan.brown.main.MainActivity;
import com.elvivan.brown.model.AccountProvider;
import com.elvivan.brown.model.Group;
import com.elvivan.brown.model.Location;
import com.elvivan.brown.model.User;
import com.elvivan.brown.receiver.NotificationReceiver;
import com.elvivan.brown.util.SquareImageLoader.OnImageLoadedListener;
import com.elvivan.brown.util.SquareImageLoader.SquareBitmapDecoder;
import com.linecorp.inhouse.linewru.R;
import com.naver.maroon.referencing.CRSHelper;
import com.naver.maroon.referencing.datum.Ellipsoid;
import com.naver.maroon.referencing.datum.GeodeticDatum;
import com.naver.maroon.util.GeometryHelper;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.Point;
import com.vividsolutions.jts.io.WKTReader;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import jp.naver.common.android.notice.commons.StringUtils;

public class Helper {

    /**
     * Radius used by the private offset transform to turn metre-like polynomial offsets into
     * degrees; no other method reads it.
     */
    private static final double RADIUS = 6378245.0;

    /**
     * Squared eccentricity paired with RADIUS in the private transform to scale the latitude and
     * longitude offsets.
     */
    private static final double ECCENTRICITY_SQUARED = 0.00669342162296594323;

    /**
     * WGS84 semi-major axis in metres; the Mercator conversions below use it as the sphere radius.
     */
    public static final double SEMI_MAJOR = Ellipsoid.WGS84.getSemiMajorAxis();
    public static final double SEMI_MINOR = Ellipsoid.WGS84.getSemiMinorAxis();

    /**
     * Tolerance in degrees for geodeticToCartesian's longitude wrap, so a value a hair past 180 is
     * not flipped to -180.
     */
    public static final double EPS = 1E-7;

    public static final Brown BROWN = Brown.getInstance();

    public static final Model MODEL = Model.getInstance();

    public static final Handler HANDLER = new Handler(Looper.getMainLooper());

    /**
     * Captured once at class load, so dp() does not follow a density change made after the class
     * is initialized.
     */
    public static final float DENSITY = BROWN.getApplication().getResources().getDisplayMetrics().density;

    public static final Gson GSON = new GsonBuilder().create();

    /**
     * One worker with a queue of 30: one task runs and up to 30 wait, so the 32nd pending
     * submission is rejected, which the geocoding methods catch and report through HANDLER.
     */
    public static final ThreadPoolExecutor SINGLE_THREAD_POOL_NEW = 
            new ThreadPoolExecutor(1, 1, 10, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(30));
    
    /**
     * Two core threads grow to four only once the 30-slot queue is full, so up to 34 tasks can be
     * held and the next one is rejected.
     */
    public static final ThreadPoolExecutor BLOCKING_THREAD_POOL_NEW = 
            new ThreadPoolExecutor(2, 4, 10, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(30));

    /**
     * The default sizeOf counts each entry as 1, so this keeps the 100 most recent addresses; full
     * and trimmed results share it through different key suffixes.
     */
    private static LruCache<String, String> GEOCODING_LRU = new LruCache<String, String>(100);
    
    /**
     * Polygon read from the raw geo resource in the static block; it stays null if parsing failed,
     * and transform(double, double) then returns its input unchanged.
     */
    private static Geometry CHINA;

    public static final Map<String, Integer> DEFAULT_PROFILE_IMAGES;

    public static final Map<String, Integer> RESOURCE_PROFILE_IMAGES;

    public static final List<String> RANDOM_PROFILE_IMAGES;

    /**
     * Tracker comes from the Brown singleton, so every Analytics hit below goes to the same
     * tracker instance.
     */
    public static Tracker getTracker() {
        return BROWN.getTracker();
    }
    
    public static void loadImage(URI uri, OnImageLoadedListener listener) {
        loadImage(uri, listener, null);
    }

    public static void loadImage(URI uri, OnImageLoadedListener listener, SquareBitmapDecoder decoder) {
        BROWN.getImageLoader().loadImage(uri, listener, decoder);
    }

    /**
     * Rounds to the nearest pixel: with DENSITY 1.5, dp(1.3) gives round(1.95) = 2 and dp(16)
     * gives 24.
     */
    public static int dp(float dp) {
        return Math.round(DENSITY * dp);
    }

    public static List<User> toUsers(JsonElement je) {
        // The anonymous TypeToken subclass keeps the List<User> generic type at runtime so Gson
        // builds User objects instead of maps.
        return GSON.fromJson(je, new TypeToken<List<User>>() {
        }.getType());
    }

    /**
     * Logs the Base64 SHA digest of each signing certificate under the BROWN tag; lookup and
     * digest failures are swallowed, so nothing is logged in those cases.
     */
    public static void showHashKey(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            for (Signature signature : info.signatures) {
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                Log.d("BROWN", Base64.encodeToString(md.digest(), Base64.DEFAULT));
            }
        } catch (NameNotFoundException e) {
        } catch (NoSuchAlgorithmException e) {
        }
    }

    /**
     * With no current user the method returns at once and neither callback runs. Otherwise an
     * invite key is generated for the group; a supplied asyncListener gets the raw result, and
     * with none a share chooser is opened from the activity.
     */
    public static void invite(final Activity activity, final Group group, final AsyncListener<Map<String, Object>> asyncListener) {
        User user = MODEL.getCurrentUser();
        if (user != null) {
            Task.generateInviteKey(group, new AsyncListener<Map<String, Object>>() {
                @Override
                public void onResult(Map<String, Object> resultMap) {
                    if (asyncListener != null) {
                        asyncListener.onResult(resultMap);
                    } else {
                        Context context = BROWN.getApplication();
                        String appName = context.getString(R.string.app_fnm);

                        StringBuffer sb = new StringBuffer();

                        String message = context.getString(R.string.inv_msg_chat, appName);
                        // Plural for quantity 1 is used, so the text always states a one-day
                        // expiry whatever the key's real lifetime.
                        String expire = context.getResources().getQuantityString(R.plurals.tm_dayexp_plural, 1, 1);
                        sb.append(message + expire);
                        sb.append("\n");
                        
                        Object objShortUrl = resultMap.get("shortUrl");
                        // A string shortUrl wins; otherwise the link is built from the api_server
                        // property plus the inviteKey query parameter.
                        if (objShortUrl != null && objShortUrl instanceof String) {
                            sb.append((String) objShortUrl);
                        } else {
                            sb.append(getProperty("api_server")).append("/web/invite");
                            sb.append("?inviteKey=").append((String) resultMap.get("inviteKey"));
                        }

                        activity.startActivity(ShareHelper.selectIntent(activity, sb.toString()));
                    }
                }

                @Override
                public void onError(Exception exception) {
                    if (asyncListener != null) {
                        asyncListener.onError(exception);
                    } else {
                        toast(exception);
                    }
                }
            });
        }
    }

    public static void toast(Throwable t) {
        toast(t, 0);
    }

    /**
     * A null throwable does nothing. Network-type errors and unrecognised ones show the generic
     * network message, and BrownException codes map to specific limit or duplicate messages;
     * unknown codes append the exception message after a line break.
     */
    public static void toast(Throwable t, float bottomMargin) {
        if (t != null) {
            Log.e("BROWN", "", t);
            if (t instanceof HttpRequestException) {
                toast(BROWN.getApplication().getString(R.string.com_msg_netok), bottomMargin);
            } else if (t instanceof IOException) {
                toast(BROWN.getApplication().getString(R.string.com_msg_netok), bottomMargin);
            } else if (t instanceof SocketTimeoutException) {
                toast(BROWN.getApplication().getString(R.string.com_msg_netok), bottomMargin);
            } else if (t instanceof SocketException) {
                toast(BROWN.getApplication().getString(R.string.com_msg_netok), bottomMargin);
            } else if (t instanceof BrownException) {
                Context context = BROWN.getApplication();
                BrownException be = (BrownException) t;
                switch(be.getErrorCode()) {
                case MEMBER_NUMBER_EXCEED:
                    toast(context.getString(R.string.ls_cnt_limit), bottomMargin);
                    break;
                case PLACE_NUMBER_EXCEED:
                    toast(context.getString(R.string.pla_add_limit), bottomMargin);
                    break;
                case DUPLICATED_PLACE_NAME:
                    toast(context.getString(R.string.pla_name_dup), bottomMargin);
                    break;
                case DUPLICATED_PLACE_COORDINATE:
                    toast(context.getString(R.string.pla_loc_dup), bottomMargin);
                    break;
                case GROUP_MODIFICATION_EXCEPTION:
                    toast(context.getString(R.string.tm_msg_chlimit), bottomMargin);
                    break;
                case GROUP_NUMBER_EXCEED:
                    toast(context.getString(R.string.rm_cnt_limit), bottomMargin);
                    break;
                default:
                    toast(context.getString(R.string.com_msg_netok) + "\n" + be.getMessage(), bottomMargin);
                }
            } else {
                toast(BROWN.getApplication().getString(R.string.com_msg_netok), bottomMargin);
            }
        }
    }

    public static String getProperty(String key) {
        return BROWN.getProperty(key);
    }

    /**
     * Inverse spherical Mercator: in holds x and y in metres, out gets longitude and latitude in
     * degrees. x equal to SEMI_MAJOR times pi/2 gives 90 degrees longitude, and y 0 gives latitude
     * 0. A supplied out array is filled and returned.
     */
    public static double[] cartesianToGeodetic(double[] in, double[] out) {
        if (out == null) {
            out = new double[2];
        }

        out[0] = Math.toDegrees(in[0] / SEMI_MAJOR);
        out[1] = Math.toDegrees(Math.atan(Math.sinh((in[1]) / SEMI_MAJOR)));

        return out;
    }

    /**
     * Forward spherical Mercator from longitude and latitude in degrees into metres on the WGS84
     * semi-major radius, reusing out when it is given.
     */
    public static double[] geodeticToCartesian(double[] in, double[] out) {
        if (out == null) {
            out = new double[2];
        }

        double lon = in[0];
        // Latitudes past a pole are folded back and the longitude moved to the far meridian. Input
        // (10, 100): (100+90)%360 = 190 > 180, so lat becomes 170 and lon 190, giving out latitude
        // 80 and, after wrapping, longitude -170.
        double lat = (in[1] + 90.0) % 360;
        if (lat > 180.0) {
            lat = 360.0 - lat;
            lon += 180.0;
        } else if (lat < 0.0) {
            lat = -lat;
            lon += 180.0;
        }

        out[1] = lat - 90.0;

        // After this, lon lies strictly between -360 and 360, so one step of plus or minus 360
        // brings it into about -180 to 180.
        lon %= 360;
        if (lon > 180.0 || lon < -180.0) {
            System.currentTimeMillis();
        }
        if (lon - 180.0 > EPS) {
            lon -= 360.0;
        } else if (lon + 180.0 < -EPS) {
            lon += 360.0;
        }

        out[0] = lon;

        /*
         * The projected y-coordinate is only defined while latitude does not
         * approach +/- 90 degrees, so latitude is clamped to about -85.05 to
         * 85.05 degrees.
         */
        if (out[1] > 85.05112877764515) {
            out[1] = 85.05112877764515;
        }
        if (out[1] < -85.05112877764515) {
            out[1] = -85.05112877764515;
        }

        // x is the longitude in radians times the radius and y is ln(tan(pi/4 + lat/2)) times the
        // radius, so latitude 0 maps to y = 0.
        out[0] = Math.toRadians(out[0]) * SEMI_MAJOR;
        out[1] = Math.log(Math.tan(Math.PI / 4.0 + (Math.toRadians(out[1]) / 2.0))) * SEMI_MAJOR;

        return out;
    }

    /**
     * Member names are joined with commas in list order; each user's name must be non-null because
     * toString() is called on it.
     */
    public static String joinGroupName(Group group, List<User> users) {
        List<String> names = new ArrayList<String>();
        for (User u : users) {
            names.add(u.getName().toString());
        }
        return StringUtils.join(names, ",");
    }

    /**
     * A stored group name wins; otherwise the display name is built from the members Model holds
     * for the group.
     */
    public static String getGroupName(Group group) {
        List<User> groupUsers = MODEL.getGroupUsers(group.getGroupId());
        return group.getName() != null ? group.getName() : joinGroupName(group, groupUsers);
    }

    public static int getDimenValue(int res, Context ctx) {
        // getDimension returns pixels as a float, and the cast truncates toward zero.
        return (int) ctx.getResources().getDimension(res);
    }

    /**
     * Whole hours by integer division; 3,725,000 ms gives 1.
     */
    public static long getRemainHour(long millisUntilFinished) {
        return (long) (Math.floor(millisUntilFinished / (60 * 60 * 1000)));
    }

    public static long getRemainMinute(long millisUntilFinished) {
        // Minutes left after removing whole hours; 3,725,000 ms leaves 125,000 ms, giving 2.
        return (long) Math.floor((millisUntilFinished - (getRemainHour(millisUntilFinished) * (60 * 60 * 1000))) / (60 * 1000));
    }

    public static long getRemainSecond(long millisUntilFinished) {
        // Seconds left after hours and minutes; 3,725,000 ms leaves 5,000 ms, giving 5, so the
        // three string forms read 01, 02 and 05.
        return (long) Math.floor((millisUntilFinished - (getRemainHour(millisUntilFinished) * (60 * 60 * 1000)) - getRemainMinute(millisUntilFinished)
                * (60 * 1000)) / 1000);
    }

    public static String getRemainHourString(long millisUntilFinished) {
        // Integer format with at least two digits pads single digits with zero; it follows the
        // default locale, so grouping separators can appear from 1000 up.
        NumberFormat numformat = NumberFormat.getIntegerInstance();
        numformat.setMinimumIntegerDigits(2);
        return numformat.format(Helper.getRemainHour(millisUntilFinished));
    }

    public static String getRemainMinuteString(long millisUntilFinished) {
        NumberFormat numformat = NumberFormat.getIntegerInstance();
        numformat.setMinimumIntegerDigits(2);
        return numformat.format(Helper.getRemainMinute(millisUntilFinished));
    }

    public static String getRemainSecondString(long millisUntilFinished) {
        NumberFormat numformat = NumberFormat.getIntegerInstance();
        numformat.setMinimumIntegerDigits(2);
        return numformat.format(Helper.getRemainSecond(millisUntilFinished));
    }

    public static boolean isInfiniteTime(Group currentGroup) {
        return currentGroup.getExpiry() == TimeBomb.INFINITE ? true : false;
    }

    public static String getFormattedDistance(double dist) {
        // Kilometres unless the unit_km preference is explicitly false, since it defaults to true.
        return !BROWN.getPreference("unit_km", true) ? getMileDistance(dist) : getKmDistance(dist);
    }

    /**
     * NaN gives an empty string. Below 1000 the value is truncated and shown in metres (850.7
     * gives 850m); otherwise it is divided by 1000 and shown with one decimal (1234 gives 1.2km).
     * Separators follow the default locale.
     */
    private static String getKmDistance(double dist) {
        String distance = "";
        if (!Double.isNaN(dist)) {
            DecimalFormat df = new DecimalFormat("#,##0.#");
            if (dist < 1000) {
                distance = String.format("%s%s", df.format((int) (dist)), "m");
            } else {
                distance = String.format("%s%s", df.format((dist) / 1000), "km");
            }
        }
        return distance;
    }

    /**
     * The value is scaled by 0.0006214 and labelled in miles, and results under one are shown as
     * whole feet: 500 gives 0.3107, then (int)(0.3107 * 5280) = 1640, shown as 1,640ft. NaN gives
     * an empty string.
     */
    private static String getMileDistance(double dist) {
        String distance = "";
        if (!Double.isNaN(dist)) {
            DecimalFormat df = new DecimalFormat("#,##0.#");

            dist = dist * 0.0006214;
            if (dist < 1) {
                distance = String.format("%s%s", df.format((int) (dist * 5280)), "ft");
            } else {
                distance = String.format("%s%s", df.format(dist), "mile");
            }
        }
        return distance;
    }

    /**
     * Foreground and interactive shows a toast and vibrates; otherwise only the group's badge
     * count changes, and this part runs whatever enabled is. A system notification follows only
     * when the notification preference (default on) and enabled are both true.
     */
    public static void noti(boolean enabled, final String groupName, final String message, final long groupId, int gaLabelId) {
        if (BROWN.isForegroundAndInteractive()) {
            toast(groupName + ":\n" + message);
            Vibrator v = (Vibrator) BROWN.getApplication().getSystemService(Context.VIBRATOR_SERVICE);
            // Pattern is wait 300 ms, vibrate 200 ms, wait 100 ms; repeat index -1 plays it once.
            v.vibrate(new long[] { 300, 200, 100 }, -1);
        } else {
            BROWN.updateBadgeCount(groupId);
        }

        if (BROWN.getPreference("notification", true) && enabled) {
            final Group group = MODEL.getGroup(groupId);
            final List<User> users = MODEL.getGroupUsers(groupId);

            // Without the group or its members no avatar can be made, so the notification is
            // posted straight away with the app icon.
            if (group != null && users != null && !users.isEmpty()) {

                if (gaLabelId != 0) {
                    Helper.gaShow(R.string.ga_cat_pushNotification, gaLabelId);
                }
                    // A stored group image is loaded and cut to a circle; on failure the
                    // notification still goes out with a null bitmap. In this branch the
                    // notification is posted from the loader callback, not before this method
                    // returns.
                    String imageUrl = group.getImageUrl();
                    if (imageUrl != null) {
						loadImage(URI.create(imageUrl), new OnImageLoadedListener() {
                            @Override
                            public void onImageLoaded(URI uri, Bitmap bitmap) {
                                noti(Helper.getRoundImage(bitmap), groupName, message, group.getGroupId());
                            }

                            @Override
                            public void onError(URI uri, Throwable t) {
                                noti(null, groupName, message, group.getGroupId());
                            }
                        });
                    } else {
                        // Without a stored image, the composite member avatar is built by the
                        // decoder below at 256 px, keyed so that it changes when members or their
                        // image URLs change.
                        String uri = getDefaultGroupImageKey(group.getGroupId(), 256, users);
                        loadImage(URI.create(uri), new OnImageLoadedListener() {
                            @Override
                            public void onImageLoaded(URI uri, Bitmap bitmap) {
                                noti(bitmap, groupName, message, group.getGroupId());
                            }

                            @Override
                            public void onError(URI uri, Throwable t) {
                                noti(null, groupName, message, group.getGroupId());
                            }
                        }, new SquareBitmapDecoder() {
                            private AtomicBoolean fHasError = new AtomicBoolean(false);
                            @Override
                            public Bitmap decodeBitmap() {
                                // Runs on whatever thread the loader calls it from and needs a
                                // current user in Model at that time.
                                return Helper.createDefaultGroupImageInCurrentThread(MODEL.getCurrentUser().getUserId(), users, 256, fHasError);
                            }
                            @Override
                            public boolean hasError() {
                                return fHasError.get();
                            }
                        });
                    }
            } else {
                noti(null, groupName, message, groupId);
            }
        }
    }


    /**
     * Posts or replaces the system notification for one group, keeping a persisted history of its
     * messages. A null bitmap falls back to the app icon.
     */
    @SuppressLint("NewApi")
    public static void noti(Bitmap bitmap, String groupName, String message, long groupId) {
        // History is read, extended and written back to preferences before building, so it keeps
        // growing across calls until something else clears that preference key.
        ArrayList<NotiMessage> notiMessages = getNotiMessagesForGroup(groupId);
        if (notiMessages == null) {
            notiMessages = new ArrayList<NotiMessage>();
        }
        NotiMessage notiMessage = new NotiMessage(message, System.currentTimeMillis());
        notiMessages.add(notiMessage);
        setNotiMessagesForGroup(groupId, notiMessages);

        // Clicking opens MainActivity with the group id and launchMode extras; dismissing
        // broadcasts notiActionDelete to NotificationReceiver with the group id.
        Intent clickIntent = new Intent(BROWN.getApplication(), MainActivity.class);
        clickIntent.setAction("notiActionClick");
        clickIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        clickIntent.putExtra("groupId", groupId);
        clickIntent.putExtra("launchMode", true);
        Intent deleteIntent = new Intent(BROWN.getApplication(), NotificationReceiver.class);
        deleteIntent.setAction("notiActionDelete");
        deleteIntent.putExtra("groupId", groupId);

        Context context = BROWN.getApplication();
        String appName = context.getString(R.string.app_fnm);

        // Build the notification object
        int id = (int) groupId;
        Notification.Builder nb = new Notification.Builder(context);
        nb.setContentTitle(groupName);
        nb.setContentText(message);
        nb.setSubText(appName);

        nb.setTicker(message);
        nb.setSmallIcon(R.drawable.status_bar_icon_48);
        nb.setWhen(notiMessage.getTime());

        // The group id cut to int serves as the notification id and as both PendingIntent request
        // codes, so a later call for the same group replaces its notification and intents.
        nb.setDeleteIntent(PendingIntent.getBroadcast(BROWN.getApplication(), id, deleteIntent, PendingIntent.FLAG_ONE_SHOT));
        nb.setContentIntent(PendingIntent.getActivity(context, id, clickIntent, PendingIntent.FLAG_ONE_SHOT));

        // automatically clear item when user tap contentIntent
        nb.setAutoCancel(true);
        // setShowWhen exists only from API 17, hence the version check.
        if (Build.VERSION.SDK_INT >= 17) {
            nb.setShowWhen(true);
        }

        nb.setDefaults(Notification.DEFAULT_SOUND);
        nb.setVibrate(new long[] { 300, 200, 100 });

        if (bitmap != null) {
            nb.setLargeIcon(bitmap);
        } else {
            nb.setLargeIcon(APP_ICON);
        }

        // Show the latest messages, newest first
        Notification.InboxStyle style = new Notification.InboxStyle(nb);
        style.setBigContentTitle(groupName);
        // Lines are added from newest backwards and capped at size; with 10 messages, messages 10
        // down to 4 are shown and the summary reads the app name followed by +3.
        int size = 7;
        int count = 0;
        for(int i = notiMessages.size() - 1; i >= 0; i--) {
            if (count++ < size) {
                style.addLine(notiMessages.get(i).toString());
            } else {
                break;
            }
        }
        int left = notiMessages.size() - size;
        if (left > 0) {
            style.setSummaryText(appName + " +" + left);
        } else {
            style.setSummaryText(appName);
        }
        nb.setStyle(style);

        Notification n = nb.build();
        NotificationManager notificationManager = (NotificationManager) BROWN.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(id, n);
    }

    /**
     * Returns null when nothing is stored under notiMessages.<groupId> or when the stored text
     * cannot be deserialized; the cast is unchecked.
     */
    public static ArrayList<NotiMessage> getNotiMessagesForGroup(long groupId) {
        String notiMessages = BROWN.getPreference("notiMessages." + groupId, null);
        return (ArrayList<NotiMessage>) toSerializedObject(notiMessages);
    }
    
    public static void setNotiMessagesForGroup(long groupId, ArrayList<NotiMessage> nms) {
        BROWN.setPreference("notiMessages." + groupId, toSerializedString(nms));
    }
    
    /**
     * Java serialization, then Base64 with the DEFAULT flag, which inserts line breaks. Null input
     * or any failure returns null.
     */
    public static String toSerializedString(java.io.Serializable obj) {
        String str = null;
        try {
            if (obj != null) {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                ObjectOutputStream oos = new ObjectOutputStream(baos);
                oos.writeObject(obj);
                oos.close();
                byte[] b = baos.toByteArray();
                str = Base64.encodeToString(b, Base64.DEFAULT);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return str;
    }

    /**
     * Reverses toSerializedString; null input returns null, and any decode, stream or class
     * failure is printed and also returns null.
     */
    public static java.io.Serializable toSerializedObject(String str) {
        java.io.Serializable obj = null;
        try {
            if (str == null) {
                obj = null;
            } else {
                byte[] b = Base64.decode(str, Base64.DEFAULT);
                ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(b));
                Object read = ois.readObject();
                ois.close();
                obj = (java.io.Serializable) read;
            }
        } catch (Exception e) {
            e.printStackTrace();
            obj = null;
        }
        return obj;
    }

    /**
     * Each getDistance overload passes latitude then longitude of both points to CRSHelper on the
     * WGS84 datum, so they differ only in how the coordinates are read.
     */
    public static double getDistance(Location l1, android.location.Location l2) {
        return CRSHelper.getDistanceInMeter(GeodeticDatum.WGS84, l1.getLatitude(), l1.getLongitude(), l2.getLatitude(), l2.getLongitude());
    }

    public static double getDistance(android.location.Location l1, Location l2) {
        return CRSHelper.getDistanceInMeter(GeodeticDatum.WGS84, l1.getLatitude(), l1.getLongitude(), l2.getLatitude(), l2.getLongitude());
    }

    public static double getDistance(Location l1, Location l2) {
        return CRSHelper.getDistanceInMeter(GeodeticDatum.WGS84, l1.getLatitude(), l1.getLongitude(), l2.getLatitude(), l2.getLongitude());
    }

    public static double getDistance(android.location.Location l1, android.location.Location l2) {
        return CRSHelper.getDistanceInMeter(GeodeticDatum.WGS84, l1.getLatitude(), l1.getLongitude(), l2.getLatitude(), l2.getLongitude());
    }

    /**
     * Argument order is lat1, lon1, lat2, lon2; swapping latitude and longitude gives a wrong
     * distance with no error.
     */
    public static double getDistance(double lat1, double lon1, double lat2, double lon2) {
        return CRSHelper.getDistanceInMeter(GeodeticDatum.WGS84, lat1, lon1, lat2, lon2);
    }

    public static double getDistance(LatLng l1, LatLng l2) {
        return CRSHelper.getDistanceInMeter(GeodeticDatum.WGS84, l1.latitude, l1.longitude, l2.latitude, l2.longitude);
    }

    public static void loadUserStatusMarkerImage(final User user, Group currentGroup, final OnImageLoadedListener listener) {
        // The marker layout is measured unconstrained and laid out at its natural size before the
        // photo is set, so its bitmap size is fixed here.
        final View view = View.inflate(BROWN.getApplication(), R.layout.user_marker, null);
        ViewGroup.LayoutParams llp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        view.setLayoutParams(llp);
        view.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());

        UserRoundImageView imageView = (UserRoundImageView) view.findViewById(R.id.user_photo);
        imageView.setUser(user, currentGroup, new OnImageLoadedListener() {
            @Override
            public void onImageLoaded(URI uri, Bitmap src) {
                // Once the photo is in, the whole laid-out marker view is drawn into an ARGB
                // bitmap of the measured size and that bitmap is passed on instead of the loaded
                // image.
                Bitmap bitmap = Bitmap.createBitmap(view.getMeasuredWidth(), view.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bitmap);
                view.draw(canvas);
                listener.onImageLoaded(uri, bitmap);
            }

            @Override
            public void onError(URI uri, Throwable t) {
                listener.onError(uri, t);
            }
        });
    }

    /**
     * A user disabled for the current group gets the pause icon; otherwise the icon depends on
     * status, and any other status returns 0, which callers must treat as no icon.
     * getStatusDrawable follows the same rules with the 02 drawable variants.
     */
    public static int getRoundedStatusDrawable(User user, Group currentGroup) {
        int drawable = 0;
        if (currentGroup != null && !user.isEnabledForGroup(currentGroup.getGroupId())) {
            drawable = R.drawable.wru_map_ic_pause;
        } else {
            switch (user.getStatus()) {
            case Offline:
                drawable = R.drawable.wru_map_ic_caution;
                break;
            case Driving:
                drawable = R.drawable.wru_map_ic_vehicle;
                break;
            case Walking:
                drawable = R.drawable.wru_map_ic_walking;
                break;
            default:
            }
        }
        return drawable;
    }

    public static int getStatusDrawable(User user, Group currentGroup) {
        int drawable = 0;
        if (currentGroup != null && !user.isEnabledForGroup(currentGroup.getGroupId())) {
            drawable = R.drawable.wru_map_ic_pause02;
        } else {
            switch (user.getStatus()) {
            case Offline:
                drawable = R.drawable.wru_map_ic_caution02;
                break;
            case Driving:
                drawable = R.drawable.wru_map_ic_vehicle02;
                break;
            case Walking:
                drawable = R.drawable.wru_map_ic_walking02;
                break;
            default:
            }
        }
        return drawable;
    }

    /**
     * False unless the hard-coded package is installed, both users are non-null and both use the
     * same specific account provider; then the answer is Model's friendship check on the target's
     * account id. The result is a boxed Boolean.
     */
    public static Boolean isLineChatAvailable(final User currentUser, final User targetUser) {
        if (!isAppInstalled("jp.naver.line.android")) {
            return false;
        } else if (currentUser == null ||
                   targetUser == null ||
                   currentUser.getAccountProvider() != AccountProvider.Line ||
                   targetUser.getAccountProvider() != AccountProvider.Line) {
            return false;
        } else {
            return MODEL.isFriends(targetUser.getAccountId());
        }
    }

    public static boolean isAppInstalled(String packageName) {
        boolean installed = false;
        // Scans the full installed-application list linearly on each call.
        List<ApplicationInfo> packages = BROWN.getApplication().getPackageManager().getInstalledApplications(PackageManager.GET_META_DATA);
        for (ApplicationInfo packageInfo : packages) {
            if (packageInfo.packageName.equals(packageName)) {
                installed = true;
                break;
            }
        }
        return installed;
    }
    
    /**
     * A null group clears the view; a stored image URL is used as is; otherwise a composite avatar
     * is requested under a key from getDefaultGroupImageKey, with a decoder that draws it from
     * member photos.
     */
    public static void setDefaultGroupImage(RoundImageView imageView, Group group, final List<User> users) {
        if (group == null) {
            imageView.setUrl(null);
        } else {
            String imageUrl = group.getImageUrl();
            if (imageUrl != null) {
                imageView.setUrl(imageUrl);
            } else {
                String url = getDefaultGroupImageKey(group.getGroupId(), 256, users);
                imageView.setUrl(url, new SquareBitmapDecoder() {
                    
                    // Per-decoder flag that member image loads set on failure, so hasError can
                    // report after decodeBitmap whether the composite is incomplete.
                    private AtomicBoolean fHasError = new AtomicBoolean(false);
                    
                    @Override
                    public Bitmap decodeBitmap() {
                        return Helper.createDefaultGroupImageInCurrentThread(MODEL.getCurrentUser().getUserId(), users, 256, fHasError);
                    }
                    
                    @Override
                    public boolean hasError() {
                        return fHasError.get();
                    }
                });
            }
        }
    }
    
    /**
     * A light-grey filled oval is drawn first and the bitmap is then painted in SRC_IN mode, so
     * only pixels inside the oval survive; a non-square input gives an ellipse. Null returns null.
     */
    static public Bitmap getRoundImage(Bitmap bitmap) {
        Bitmap bi;
        if (bitmap == null) {
            bi = null;
        } else {
            bi = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(bi);
            final Paint p = new Paint();
            p.setFilterBitmap(true);
            p.setAntiAlias(true);
            p.setColor(Color.LTGRAY);
            p.setStyle(Paint.Style.FILL);
            final RectF rect = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
            c.drawOval(rect, p);
            p.setXfermode(new PorterDuffXfermode(Mode.SRC_IN));
            c.drawBitmap(bitmap, 0, 0, p);
        }
        return bi;
    }
    
    /**
     * Builds a circular avatar from up to four member photos, loading them on the calling thread.
     * imageSize must be 32 to 1024 inclusive and users non-empty, or BrownException is thrown.
     */
    public static Bitmap createDefaultGroupImageInCurrentThread(String userId, List<User> users, int imageSize, final AtomicBoolean hasError) {
        if (imageSize < 32 || imageSize > 1024) {
            throw new BrownException(ErrorCode.INVALID_PARAMETER, "Invalid image size! it must be 32 ~ 1024)");
        }
        
        int size = users.size();
        if (size == 0) {
            throw new BrownException(ErrorCode.INVALID_PARAMETER, "There is no member in the group!");
        }

        // Splits the list into the caller's own entry and everyone else, so the caller's photo can
        // go in a fixed slot.
        Iterator<User> iter = users.iterator();
        User me = null;
        List<User> others = new ArrayList<User>(4);
        while(iter.hasNext()) {
            User user = iter.next();
            if (user.getUserId().equals(userId)) {
                me = user;
            } else {
                others.add(user);
            }
        }
        if (me == null) {
            // With a null userId, no member matches and the last other member stands in as me; it
            // also stays in others, but the layouts below never draw that entry twice.
            if (userId == null && others.size() > 0) {
                me = others.get(others.size() - 1);
            } else {
                throw new BrownException(ErrorCode.INVALID_USER, "This user is not a member of the group!");
            }
        }

        int x,y,canvasSize;
        x=y=0;
        canvasSize=imageSize;
        int lineWidth = 2;
        Bitmap bi = Bitmap.createBitmap(imageSize, imageSize, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bi);
        final Paint p = new Paint();
        p.setFilterBitmap(true);
        p.setAntiAlias(true);
        p.setColor(Color.LTGRAY);
        p.setStyle(Paint.Style.FILL);
        final RectF rect = new RectF(x, y, x+canvasSize, y+canvasSize);
        c.drawOval( rect, p);
        // The paint switches to a 2-pixel stroke so the CLEAR lines below cut thin transparent
        // gaps through the grey disc between tiles.
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(lineWidth);

        // At 256 px the half size is 128, so quadrant tiles are 128 by 128 and half tiles 128 by
        // 256.
        int halfImageSize = canvasSize / 2;
        Rect dest = new Rect();
        if(size == 1) {
            // SRC_IN makes each photo appear only where the grey disc remains, keeping the round
            // outline and the divider gaps.
            p.setXfermode(new PorterDuffXfermode(Mode.SRC_IN));
            dest.set(x, y, x+canvasSize, y+canvasSize);
            Helper.drawProfileImage(c, p, me.getImageUrl(),dest, hasError);
        } else if(size == 2){
            p.setXfermode(new PorterDuffXfermode(Mode.CLEAR));
            c.drawLine(halfImageSize, y, halfImageSize, y+canvasSize, p);
            p.setXfermode(new PorterDuffXfermode(Mode.SRC_IN));
            dest.set(x, y, x + halfImageSize, y+canvasSize);
            Helper.drawProfileImage(c, p, others.get(0).getImageUrl(), dest, hasError);
            dest.set(x+halfImageSize, y, x+canvasSize, y+canvasSize);
            Helper.drawProfileImage(c, p, me.getImageUrl(), dest, hasError);
        } else if(size == 3) {
            p.setXfermode(new PorterDuffXfermode(Mode.CLEAR));
            c.drawLine(x + halfImageSize, y, x + halfImageSize, y + canvasSize , p);
            c.drawLine(x + halfImageSize, y + halfImageSize, x+canvasSize, y+halfImageSize, p);
            p.setXfermode(new PorterDuffXfermode(Mode.SRC_IN));
            dest.set(x, y, x+halfImageSize, y+canvasSize);
            Helper.drawProfileImage(c, p, others.get(0).getImageUrl(), dest, hasError);
            dest.set(x + halfImageSize, y, x+canvasSize, y+halfImageSize);
            Helper.drawProfileImage(c, p, others.get(1).getImageUrl(), dest, hasError);
            dest.set(x + halfImageSize, y+halfImageSize, x+canvasSize, y+canvasSize);
            Helper.drawProfileImage(c, p, me.getImageUrl(), dest, hasError);
        } else if(size == 4) {
            p.setXfermode(new PorterDuffXfermode(Mode.CLEAR));
            c.drawLine(x + halfImageSize, y, x+halfImageSize, y+canvasSize , p);
            c.drawLine(x, y + halfImageSize, x+canvasSize, y+halfImageSize, p);
            p.setXfermode(new PorterDuffXfermode(Mode.SRC_IN));
            dest.set(x ,y, x+halfImageSize, y+halfImageSize);
            Helper.drawProfileImage(c, p, others.get(0).getImageUrl(),dest, hasError);
            dest.set(x, y + halfImageSize, x+halfImageSize, y+canvasSize);
            Helper.drawProfileImage(c, p, others.get(1).getImageUrl(),dest, hasError);
            dest.set(x + halfImageSize, y, x+canvasSize, y+halfImageSize);
            Helper.drawProfileImage(c, p, others.get(2).getImageUrl(),dest, hasError);
            dest.set(x + halfImageSize, y+halfImageSize, x+canvasSize, y+canvasSize);
            Helper.drawProfileImage(c, p, me.getImageUrl(),dest, hasError);
        } else {
            p.setXfermode(new PorterDuffXfermode(Mode.CLEAR));
            c.drawLine(x + halfImageSize, y, x+halfImageSize, y+canvasSize , p);
            c.drawLine(x, y + halfImageSize, x+canvasSize, y+halfImageSize, p);
            p.setXfermode(new PorterDuffXfermode(Mode.SRC_IN));
            dest.set(x ,y, x+halfImageSize, y+halfImageSize);
            Helper.drawProfileImage(c, p, others.get(0).getImageUrl(),dest, hasError);
            dest.set(x, y + halfImageSize, x+halfImageSize, y+canvasSize);
            Helper.drawProfileImage(c, p, others.get(1).getImageUrl(),dest, hasError);
            dest.set(x + halfImageSize, y, x+canvasSize, y+halfImageSize);
            Helper.drawProfileImage(c, p, others.get(2).getImageUrl(),dest, hasError);
            dest.set(x + halfImageSize, y+halfImageSize, x+canvasSize, y+canvasSize);
            Helper.drawProfileImage(c, p, others.get(3).getImageUrl(),dest, hasError);
        }
        
        return bi;
    }
    /**
     * Loads one photo synchronously and draws it into dest with the shared paint; a failed load
     * leaves the tile grey and sets hasError.
     */
    private static void drawProfileImage(final Canvas c, final Paint p, final String imageUrl, Rect dest, final AtomicBoolean hasError) {
        // One-slot array, because the anonymous listener cannot assign a local variable; this
        // works only because loading completes before loadImageInCurrentThread returns.
        final Bitmap[] result = new Bitmap[1];
        BROWN.getImageLoader().loadImageInCurrentThread(URI.create(imageUrl), true, new OnImageLoadedListener() {
            @Override
            public void onImageLoaded(URI uri, Bitmap bitmap) {
                result[0] = bitmap;
            }

            @Override
            public void onError(URI uri, Throwable t) {
                hasError.set(true);
            }
        }, null);
        
        final Bitmap bitmap = result[0];
        
        if (bitmap == null) {
            hasError.set(true);
        } else {
            final int dw = dest.width();
            final int dh = dest.height();
            // The photo is scaled so its larger side matches the tile's larger side. A 100 by 100
            // photo in a 128 by 256 tile gets s = 2.56, becomes 256 by 256, is shifted 64 px left,
            // and is then clipped to the tile.
            final int d = Math.max(dw, dh);
            float s = Math.min((float) d / (float) bitmap.getWidth(), (float) d / (float) bitmap.getHeight());

            Matrix m = new Matrix();
            m.postScale(s, s);
            m.postTranslate(dest.left + (dw - (float) bitmap.getWidth() * s) / 2, dest.top + (dh - (float) bitmap.getHeight() * s) / 2);
            
            // The save and restore pair confines the clip to this tile, so later tiles can draw
            // outside it.
            c.save();
            c.clipRect(dest);
            c.drawBitmap(bitmap, m, p);
            c.restore();
        }
    }

    public static String getStaticMapImageKey(String query) {
        // The key holds only the query's 32-bit hashCode, so two queries with equal hashes share
        // one cached image.
        return "local:staticMap?key=" + query.hashCode();
    }
    
    /**
     * Hashes "groupId_size_url1,url2,..." in member order, so group 5 at 256 px with image URLs a
     * and b hashes "5_256_a,b"; a new member, a changed photo URL or a new order gives a new key.
     * A null groupId is written as "null".
     */
    public static String getDefaultGroupImageKey(Long groupId, int size, List<User> groupUsers) {
        StringBuffer sb = new StringBuffer(String.valueOf(groupId)).append("_").append(size).append("_");
        int i = 0;
        for(User u : groupUsers)  {
            if (i++ > 0) {
                sb.append(",");
            }
            sb.append(u.getImageUrl());
        }
        return "local:defaultGroupImage?key=" + sb.toString().hashCode();
    }

    public static void reverseGeocoding(final double lon, final double lat, final AsyncListener<String> listener) {
            reverseGeocodingFull(lon, lat, listener);
    }

    public static void reverseGeocodingFull(final double lon, final double lat, final AsyncListener<String> listener) {
        // Coordinates are rounded to three decimals with the default locale for the cache key, so
        // 126.97812 becomes 126.978 and nearby points reuse one cached address.
        DecimalFormat format = new DecimalFormat("#.###");
        String longitude = format.format(lon);
        String latitude = format.format(lat);
        String key = longitude + "," + latitude + "," + "full";
        String addr = GEOCODING_LRU.get(key);
        if (addr != null) {
            // A cache hit calls the listener synchronously on the caller's thread; a miss answers
            // later from onPostExecute on the main thread.
            listener.onResult(addr);
        } else {
            AsyncTask<Void, Void, String> at = new AsyncTask<Void, Void, String>() {
                private Exception fException;

                @Override
                protected String doInBackground(Void... params) {
                    try {
                        Geocoder geocoder = new Geocoder(BROWN.getApplication(), Locale.getDefault());
                        // Asks the platform Geocoder for at most one address in the default
                        // locale.
                        List<Address> result = geocoder.getFromLocation(lat, lon, 1);
                        final String s;
                        if (result != null && result.size() != 0) {
                            Address address = result.get(0);
                            // A single address line is used alone; several lines are trimmed and
                            // joined with single spaces.
                            if (address.getMaxAddressLineIndex() == 0) {
                                s = address.getAddressLine(0).trim();
                            } else {
                                StringBuffer sb = new StringBuffer();
                                for(int i=0; i<=address.getMaxAddressLineIndex(); i++) {
                                    if (sb.length() > 0) sb.append(" ");
                                    sb.append(address.getAddressLine(i).trim());
                                }
                                s = sb.toString();
                            }
                            if (s == null || s.isEmpty()) {
                                return null;
                            } else {
                                return s;
                            }
                        } else {
                            return null;
                        }
                    } catch (Exception ex) {
                        // The exception is kept so onPostExecute can route it to onError;
                        // doInBackground then returns null.
                        fException = ex;
                    }
                    return null;
                }

                @Override
                protected void onPostExecute(final String result) {
                    if (fException != null) {
                        listener.onError(fException);
                    } else {
                        // Null results reach onResult but are not cached, so the next call for
                        // that spot asks again.
                        if (result != null) {
                            GEOCODING_LRU.put(key, result);
                        }
                        listener.onResult(result);
                    }
                }
            };
            try {
                at.executeOnExecutor(SINGLE_THREAD_POOL_NEW);
            } catch (final Exception ex) {
                HANDLER.post(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) {
                            listener.onError(ex);
                        }
                    }
                });
            }
        }
    }

    /**
     * Like reverseGeocodingFull but asks the app's own API server and builds a short,
     * country-specific address. Its cache entries end in trim, so they never collide with full
     * results.
     */
    public static void reverseGeocodingTrim(final double lon, final double lat, final AsyncListener<String> listener) {
        DecimalFormat format = new DecimalFormat("#.###");
        String longitude = format.format(lon);
        String latitude = format.format(lat);
        String key = longitude + "," + latitude + "," + "trim";
        String addr = GEOCODING_LRU.get(key);
        if (addr != null) {
            listener.onResult(addr);
        } else {
            AsyncTask<Void, Void, String> at = new AsyncTask<Void, Void, String>() {
                private Exception fException;

                @Override
                protected String doInBackground(Void... params) {
                    try {
                        // The request uses the unrounded coordinates while the cache key is
                        // rounded, so the first answer fetched within a 0.001-degree cell is
                        // reused for the whole cell.
                        StringBuffer sb = new StringBuffer(Helper.getProperty("api_server") + "/api/getAddress?sensor=false&location_type=ROOFTOP");
                        sb.append("&latlng=").append(lat).append(",").append(lon);
                        sb.append("&language=").append(Locale.getDefault().getLanguage());
                        
                        HttpRequest req = HttpRequest.get(sb.toString());
                        req.header("Access-Token", BROWN.getAccessToken());
                        req.header("Auth-Key", BROWN.getAuthKey());
                        // The body is read as UTF-8 and must be a JSON object with a results
                        // array; a malformed body throws and is reported through onError.
                        JsonArray ja = new JsonParser().parse(req.body("utf-8")).
                                getAsJsonObject().getAsJsonArray("results");
                        final String s;
                        if (ja != null && ja.size() != 0) {
                            JsonObject result = ja.get(0).getAsJsonObject();
                            JsonArray addressComponents = result.getAsJsonArray("address_components");
                            String country = null;
                            int size = addressComponents.size();
                            List<String> address = new ArrayList<String>(size);
                            Map<String, String> map = new HashMap<String, String>();
                            // Only the first type of each component is used. The country's short
                            // name is kept apart, other types map to their long names (a repeated
                            // type keeps its last value), and every long name is listed in
                            // response order.
                            for(int i=0; i<size; i++) {
                                JsonObject jo = addressComponents.get(i).getAsJsonObject();
                                // A component missing short_name, long_name or types throws here,
                                // and the whole lookup ends in onError.
                                String shortName = jo.get("short_name").getAsString();
                                String longName = jo.get("long_name").getAsString();
                                String type = jo.get("types").getAsJsonArray().get(0).getAsString();
                                if ("country".equals(type)) {
                                    country = shortName;
                                } else {
                                    map.put(type, longName);
                                }
                                address.add(longName);
                            }
                            
                            StringBuffer formattedAddress = new StringBuffer();
                            if ("jp".equalsIgnoreCase(country)) {
                                // 일본: sublocality_level_1 ~ level_5를 이어 붙이고, level_3 이후는 - 로 구분한다.
                                String level1 = map.get("sublocality_level_1");
                                String level2 = map.get("sublocality_level_2");
                                String level3 = map.get("sublocality_level_3");
                                String level4 = map.get("sublocality_level_4");
                                String level5 = map.get("sublocality_level_5");
                                // With levels A, B, 1, 2 and 3 the result is AB1-2-3; with level 3
                                // absent it is AB2-3, since a dash goes before level 5 whenever
                                // level 4 was present.
                                if (level1 != null) formattedAddress.append(level1);
                                if (level2 != null) formattedAddress.append(level2);
                                if (level3 != null) formattedAddress.append(level3);
                                if (level4 != null) {
                                    if (level3 != null) formattedAddress.append("-");
                                    formattedAddress.append(level4);
                                }
                                if (level5 != null) {
                                    if (level3 != null || level4 != null) formattedAddress.append("-");
                                    formattedAddress.append(level5);
                                }
                            } else if ("tw".equalsIgnoreCase(country) || "id".equalsIgnoreCase(country) || "kr".equalsIgnoreCase(country) || "cn".equalsIgnoreCase(country)) {
                                // 대만, 인도네시아, 한국, 중국: 순서를 거꾸로 하고 공백으로 구분한다.
                                if (address.size() >= 2) {
                                    // Components arrive most specific first, so these countries
                                    // show the second component before the first.
                                    formattedAddress.append(address.get(1));
                                    formattedAddress.append(" ");
                                    formattedAddress.append(address.get(0));
                                } else if (address.size() == 1) {
                                    formattedAddress.append(address.get(0));
                                } else {
                                    // No components gives null straight away; it reaches onResult
                                    // as null and is not cached.
                                    return null; 
                                }
                            } else {
                                // 그 외 국가
                                if (address.size() >= 2) {
                                    formattedAddress.append(address.get(0));
                                    formattedAddress.append(" ");
                                    formattedAddress.append(address.get(1));
                                } else if (address.size() == 1) {
                                    formattedAddress.append(address.get(0));
                                } else {
                                    return null; 
                                }
                            }
                            
                            // An empty result, which happens in the Japanese branch when no
                            // sublocality levels are present, becomes null.
                            s = formattedAddress.length() > 0 ? formattedAddress.toString() : null;
                        } else {
                            s = null;
                        }
                        return s; 
                    } catch (Exception ex) {
                        fException = ex;
                    }
                    return null;
                }

                @Override
                protected void onPostExecute(final String result) {
                    if (fException != null) {
                        listener.onError(fException);
                    } else {
                        if (result != null) {
                            GEOCODING_LRU.put(key, result);
                        }
                        listener.onResult(result);
                    }
                }
            };
            try {
                at.executeOnExecutor(SINGLE_THREAD_POOL_NEW);
            } catch (final Exception ex) {
                HANDLER.post(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) {
                            listener.onError(ex);
                        }
                    }
                });
            }
        }
    }

    /**
     * True only when latest is a higher dotted version than current; either being null gives
     * false.
     */
    public static boolean needToAppUpdate(String current, String latest) {
        boolean retVal = false;
        if (current != null && latest != null) {
            String[] vals1 = current.split("\\.");
            String[] vals2 = latest.split("\\.");
            int i = 0;
            // set index to first non-equal ordinal or length of shortest version string
            while (i < vals1.length && i < vals2.length && vals1[i].equals(vals2[i])) {
                i++;
            }
            // compare first non-equal ordinal number
            int compare = 0;
            if (i < vals1.length && i < vals2.length) {
                // The first differing parts are compared as integers, so 1.2.10 against 1.2.9
                // compares 10 with 9 and returns false. A non-numeric part at that position throws
                // NumberFormatException.
                int diff = Integer.valueOf(vals1[i]).compareTo(Integer.valueOf(vals2[i]));
                compare = Integer.signum(diff);
            } else {
                // the strings are equal or one string is a substring of the other
                // e.g. "1.2.3" = "1.2.3" or "1.2.3" < "1.2.3.4"
                compare = Integer.signum(vals1.length - vals2.length);
            }

            retVal = compare < 0 ? true : false;
        }
        return retVal;
    }

    public static void picture(Activity activity) {
        // The camera writes its result to Brown's temp image file; request code 200 is what
        // handleCameraResult looks for.
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(BROWN.getTempImageFile()));
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        activity.startActivityForResult(intent, 200);
    }

    public static int exifToDegree(int exifOrientation) {
        // Only the three rotation tags map to degrees; normal, undefined and mirrored orientations
        // give 0.
        return (exifOrientation == ExifInterface.ORIENTATION_ROTATE_90) ? 90
                : (exifOrientation == ExifInterface.ORIENTATION_ROTATE_180) ? 180
                        : (exifOrientation == ExifInterface.ORIENTATION_ROTATE_270) ? 270 : 0;
    }

    /**
     * Code 200 reads the camera's temp file and code 300 the picked gallery item. Other codes,
     * cancelled results or a missing data intent leave uri null, and the listener is then never
     * called.
     */
    public static void handleCameraResult(int requestCode, int resultCode, Intent data, final OnImageLoadedListener onImageLoadedListener) {
        URI uri = null;
        try {
            if (requestCode == 200 && resultCode == Activity.RESULT_OK) {
                uri = URI.create(Uri.fromFile(BROWN.getTempImageFile()).toString());
            } else if (requestCode == 300 && resultCode == Activity.RESULT_OK && data != null) {
                String url = data.getData().toString();
                try {
                    // new File(URI) accepts only file: URIs, so content: URIs from the gallery
                    // throw and fall through to the raw URI.
                    File file = new File(URI.create(url));
                    if (file.exists()) {
                        uri = URI.create(Uri.fromFile(file).toString());
                    } else {
                        uri = URI.create(url);
                    }
                } catch (Exception ex) {
                    uri = URI.create(url);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        if (uri != null) {
            try {
                // The loader's callbacks are forwarded unchanged; an exception thrown while
                // starting the load is only logged, and the listener is not told.
                BROWN.getImageLoader().loadImage(uri, false, new OnImageLoadedListener() {
                    @Override
                    public void onImageLoaded(URI uri, Bitmap bitmap) {
                        onImageLoadedListener.onImageLoaded(uri, bitmap);
                    }

                    @Override
                    public void onError(URI uri, Throwable t) {
                        onImageLoadedListener.onError(uri, t);
                    }
                }, null);
            } catch(Exception e) {
                Log.d("BROWN", "", e);
            }
        }
    }

    /**
     * Scales the shorter side to size without upscaling, then centre-crops to a size by size
     * square. An 800 by 600 source at size 300 gives r = 0.5, a 400 by 300 image, and a shift of
     * 50 px left. A 200 px source at size 300 keeps r = 1 and returns 200 by 200.
     */
    public static Bitmap transformToSquareImage(Bitmap source, int rotation, int size) {
        Bitmap bitmap;
        if (source != null) {
            int minSize = Math.min(source.getWidth(), source.getHeight());
            float r = (float) size / minSize;
            if (r > 1) {
                r = 1;
                size = minSize;
            }
            int w = Math.round(source.getWidth() * r);
            int h = Math.round(source.getHeight() * r);
            bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            Paint p = new Paint();
            p.setFilterBitmap(true);

            Matrix m = new Matrix();
            // Rotation is about the source centre and happens before scaling, while the crop shift
            // is computed from the unrotated width and height.
            m.postRotate(rotation, source.getWidth() / 2, source.getHeight() / 2);
            m.postScale(r, r);
            // Integer division on the negated difference, so an odd excess rounds toward zero: w -
            // size = 101 gives a shift of -50.
            m.postTranslate(-(w - size) / 2, -(h - size) / 2);
            canvas.drawBitmap(source, m, p);
        } else {
            bitmap = null;
        }
        return bitmap;
    }

    public static void library(Activity activity) {
        // Gallery pick with request code 300, which handleCameraResult matches.
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        intent.setType("image/*");
        activity.startActivityForResult(Intent.createChooser(intent, "Select File"), 300);
    }

    /**
     * Copies in 10 KiB chunks until end of stream and flushes once; neither stream is closed here.
     */
    public static void copy(InputStream is, OutputStream os) throws IOException {
        byte[] buffer = new byte[10 * 1024];
        int read;
        while ((read = is.read(buffer)) != -1) {
            os.write(buffer, 0, read);
        }
        os.flush();
    }

    public static void handleLineChatting(final Activity activity, final String userId) {
        // Fetches a user ticket for the given user, then opens it through the hard-coded chat URI
        // scheme; a failure to start the activity, such as no app handling the scheme, becomes a
        // toast.
        Task.getLineUserTicket(MODEL.getUser(userId), new AsyncListener<String>() {
            @Override
            public void onResult(final String result) {
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("line://ti/p/" + result));
                    activity.startActivity(intent);
                } catch (final Exception ex) {
                    toast(ex);
                }
            }

            @Override
            public void onError(Exception exception) {
                toast(exception);
            }
        });
    }

    public static CharSequence toString(int resId, Object... formatArgs) {
        return BROWN.getApplication().getString(resId, formatArgs);
    }

    public static String getLanguage() {
        return Locale.getDefault().getLanguage();
    }

    /**
     * Offsets a longitude and latitude pair by two polynomials centred on longitude 105 and
     * latitude 35, scaled to degrees by the local radii of curvature. Points outside the bounding
     * box are copied unchanged. dest is reused when given.
     */
    private static double[] transform(double[] src, double[] dest) {
        if (dest == null) {
            dest = new double[2];
        }
        if (outOfChina(src[1], src[0])) {
            dest[0] = src[0];
            dest[1] = src[1];
        } else {
            double dLat = transformLat(src[0] - 105.0, src[1] - 35.0);
            double dLon = transformLon(src[0] - 105.0, src[1] - 35.0);
            double radLat = src[1] / 180d * Math.PI;
            double magic = Math.sin(radLat);
            magic = 1 - ECCENTRICITY_SQUARED * magic * magic;
            double sqrtMagic = Math.sqrt(magic);
            dLat = (180d * dLat) / ((RADIUS * (1 - ECCENTRICITY_SQUARED)) / (magic * sqrtMagic) * Math.PI);
            dLon = (180d * dLon) / (RADIUS / sqrtMagic * Math.cos(radLat) * Math.PI);
            dest[0] = src[0] + dLon;
            dest[1] = src[1] + dLat;
        }
        return dest;
    }

    private static boolean outOfChina(double lat, double lon) {
        // Cheap bounding-box test on latitude and longitude; the exact polygon test happens in the
        // public transform.
        return (lon < 72.004 || lon > 137.8347) || (lat < 0.8293 || lat > 55.8271);
    }

    private static double transformLat(double x, double y) {
        double ret = -100d + 2d * x + 3d * y + 0.2d * y * y + 0.1d * x * y + 0.2d * Math.sqrt(Math.abs(x));
        ret += (20d * Math.sin(6d * x * Math.PI) + 20d * Math.sin(2d * x * Math.PI)) * 2d / 3d;
        ret += (20d * Math.sin(y * Math.PI) + 40d * Math.sin(y / 3d * Math.PI)) * 2d / 3d;
        ret += (160d * Math.sin(y / 12d * Math.PI) + 320d * Math.sin(y * Math.PI / 30d)) * 2d / 3d;
        return ret;
    }

    private static double transformLon(double x, double y) {
        double ret = 300d + x + 2d * y + 0.1d * x * x + 0.1d * x * y + 0.1d * Math.sqrt(Math.abs(x));
        ret += (20d * Math.sin(6d * x * Math.PI) + 20d * Math.sin(2d * x * Math.PI)) * 2d / 3d;
        ret += (20d * Math.sin(x * Math.PI) + 40d * Math.sin(x / 3d * Math.PI)) * 2d / 3d;
        ret += (150d * Math.sin(x / 12d * Math.PI) + 300d * Math.sin(x / 30d * Math.PI)) * 2d / 3d;
        return ret;
    }

    public static double[] transform(double longitude, double latitude) {
        // The box test runs first so most points skip the more costly polygon containment test; a
        // missing polygon disables the shift entirely.
        if (CHINA == null || outOfChina(latitude, longitude)) {
            return new double[] { longitude, latitude };
        }

        Point point = GeometryHelper.createPoint(longitude, latitude);
        
        if (CHINA.contains(point)) {
            return transform(new double[] { longitude, latitude }, null);
        }
        
        // Points inside the bounding box but outside the polygon are returned unchanged.
        return new double[] { longitude, latitude };
    }
    
    static {
        // Parses the raw geo resource as WKT; any read or parse error leaves the polygon null
        // instead of failing class loading.
        Geometry geo = null;
        try {
            InputStreamReader reader = new InputStreamReader(BROWN.getApplication().getResources().openRawResource(R.raw.geo), "utf-8");
            geo = (new WKTReader()).read(reader);
            reader.close();
        } catch (Exception e) {
            geo = null;
        }
        CHINA = geo;

        DEFAULT_PROFILE_IMAGES = new HashMap<String, Integer>();
        DEFAULT_PROFILE_IMAGES.put("res:/profile_images/boss.png", R.drawable.wru_profile_thumb_boss);
        DEFAULT_PROFILE_IMAGES.put("res:/profile_images/brown.png", R.drawable.wru_profile_thumb_brown);
        DEFAULT_PROFILE_IMAGES.put("res:/profile_images/cony.png", R.drawable.wru_profile_thumb_cony);
        DEFAULT_PROFILE_IMAGES.put("res:/profile_images/edward.png", R.drawable.wru_profile_thumb_edward);
        DEFAULT_PROFILE_IMAGES.put("res:/profile_images/james.png", R.drawable.wru_profile_thumb_james);
        DEFAULT_PROFILE_IMAGES.put("res:/profile_images/jessica.png", R.drawable.wru_profile_thumb_jessica);
        DEFAULT_PROFILE_IMAGES.put("res:/profile_images/leonard.png", R.drawable.wru_profile_thumb_leonard);
        DEFAULT_PROFILE_IMAGES.put("res:/profile_images/moon.png", R.drawable.wru_profile_thumb_moon);
        DEFAULT_PROFILE_IMAGES.put("res:/profile_images/sally.png", R.drawable.wru_profile_thumb_sally);

        // Resource map is the default set plus the plain default image, so it can resolve every
        // res:/ key the default map can.
        RESOURCE_PROFILE_IMAGES = new HashMap<String, Integer>(DEFAULT_PROFILE_IMAGES);
        RESOURCE_PROFILE_IMAGES.put("res:/profile_images/default.png", R.drawable.wru_profile_img_basic);

        // Shuffled once at class load, so the random order stays fixed for the life of the
        // process.
        RANDOM_PROFILE_IMAGES = new ArrayList<String>(DEFAULT_PROFILE_IMAGES.keySet());
        Collections.shuffle(RANDOM_PROFILE_IMAGES);

        // Assigned here although the field is declared further down; the later declaration has no
        // initializer, so this value stands, and adding one there would overwrite it.
        APP_ICON = BitmapFactory.decodeResource(BROWN.getApplication().getResources(), R.drawable.app_icon);
    }

    public static void toast(String msg) {
        toast(msg, 0);
    }

    /**
     * Uses the custom common_toast layout at the bottom of the screen, with bottomMargin in dp
     * applied as bottom padding of the toast view.
     */
    public static void toast(String msg, float bottomMargin) {
        View toastView = View.inflate(BROWN.getApplication(), R.layout.common_toast, null);

        TextView text = (TextView) toastView.findViewById(R.id.text);
        text.setText(msg);

        Toast toast = new Toast(BROWN.getApplication());
        toast.setGravity(Gravity.BOTTOM, 0, 0);
        toast.setDuration(Toast.LENGTH_SHORT);
        toastView.setPadding(0, 0, 0, dp(bottomMargin));
        toast.setView(toastView);
        toast.show();
    }

    /**
     * Options are take photo (0) and gallery (1), plus delete (2) only when onDeleteAction is
     * non-null, so index 2 cannot be chosen without an action. Choices lead to picture or library,
     * whose results come back through handleCameraResult.
     */
    public static void selectImage(final Activity activity, final Runnable onDeleteAction) {
        DialogFragment frag = new DialogFragment() {
            @Override
            public Dialog onCreateDialog(Bundle savedInstanceState) {
                super.onCreateDialog(savedInstanceState);
                final String[] items;
                if (onDeleteAction != null) {
                    items = new String[] { activity.getString(R.string.profile_top),
                            activity.getString(R.string.profile_album), activity.getString(R.string.com_btn_del) };
                } else {
                    items = new String[] { activity.getString(R.string.profile_top), activity.getString(R.string.profile_album) };
                }
                MaterialDialog.Builder builder = new MaterialDialog.Builder(getActivity());
                builder.theme(Theme.LIGHT);
                
                builder.forceStacking(true);
                builder.btnStackedGravity(GravityEnum.CENTER);
                builder.items(items);
                builder.itemsGravity(GravityEnum.CENTER);
                builder.negativeText(activity.getString(R.string.com_btn_cancel));
                
                builder.callback(new ButtonCallback() {
                    @Override
                    public void onNegative(MaterialDialog dialog) {
                        Helper.gaClick(R.string.ga_cat_commonCamera, R.string.ga_lbl_cancel);
                        super.onNegative(dialog);
                    }
                });
                
                builder.itemsCallback(new ListCallback() {
                    @Override
                    public void onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
                        // The dialog is dismissed before the action starts, so the camera or
                        // gallery opens with no dialog left behind.
                        dialog.dismiss();
                        switch (which) {
                        case 0:
                            Helper.gaClick(R.string.ga_cat_commonCamera, R.string.ga_lbl_takeShot);
                            picture(activity);
                            break;
                        case 1:
                            Helper.gaClick(R.string.ga_cat_commonCamera, R.string.ga_lbl_openLibrary);
                            library(activity);
                            break;
                        case 2:
                            Helper.gaClick(R.string.ga_cat_commonCamera, R.string.ga_lbl_delete);
                            if (onDeleteAction != null) {
                                onDeleteAction.run();
                            }
                            break;
                        default:
                        }
                    }
                });

                return builder.build();
            }
            
            @Override
            public void onCancel(DialogInterface dialog) {
                Helper.gaClick(R.string.ga_cat_commonCamera, R.string.ga_lbl_cancel);
                super.onCancel(dialog);
            }
        };
        frag.show(activity.getFragmentManager(), "dialog");
    }

    /**
     * Shows buttons as a centred list; the chosen index goes to listener, which must be non-null.
     * cancelListener may be null and runs for both the cancel button and a cancel by back or
     * outside touch.
     */
    public static void select(final Activity activity, final String[] buttons, final OnClickListener listener, final OnCancelListener cancelListener) {
        DialogFragment frag = new DialogFragment() {
            @Override
            public Dialog onCreateDialog(Bundle savedInstanceState) {
                super.onCreateDialog(savedInstanceState);
                MaterialDialog.Builder builder = new MaterialDialog.Builder(getActivity());
                builder.theme(Theme.LIGHT);
                
                builder.forceStacking(true);
                builder.btnStackedGravity(GravityEnum.CENTER);
                builder.items(buttons);
                builder.itemsGravity(GravityEnum.CENTER);
                builder.negativeText(activity.getString(R.string.com_btn_cancel));
                
                builder.callback(new ButtonCallback() {
                    @Override
                    public void onNegative(MaterialDialog dialog) {
                        if (cancelListener != null) {
                            cancelListener.onCancel(dialog);
                        }
                        super.onNegative(dialog);
                    }
                });
                
                builder.itemsCallback(new ListCallback() {
                    @Override
                    public void onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
                        listener.onClick(dialog, which);
                        dialog.dismiss();
                    }
                });

                return builder.build();
            }
            
            @Override
            public void onCancel(DialogInterface dialog) {
                if (cancelListener != null) {
                    cancelListener.onCancel(dialog);
                }
                super.onCancel(dialog);
            }
        };
        frag.show(activity.getFragmentManager(), "dialog");
    }

    public static void alert(final Activity activity, final String message) {
        alert(activity, message, (Runnable) null);
    }

    /**
     * Runs action both on the positive button and when the dialog is cancelled, so callers get one
     * continuation either way; a null buttonText shows the OK string.
     */
    public static void alert(final Activity activity, final String message, final Runnable action) {
        alert(activity, message, null, action);
    }

    public static void alert(final Activity activity, final String message, final String buttonText, final Runnable action) {
        DialogFragment frag = new DialogFragment() {
            @Override
            public Dialog onCreateDialog(Bundle savedInstanceState) {
                super.onCreateDialog(savedInstanceState);
                MaterialDialog.Builder builder = new MaterialDialog.Builder(getActivity());
                builder.theme(Theme.LIGHT);
                builder.content(message);
                if (buttonText != null) {
                    builder.positiveText(buttonText);
                } else {
                    builder.positiveText(activity.getString(R.string.com_btn_ok));
                }
                builder.callback(new ButtonCallback() {
                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        dialog.dismiss();
                        if (action != null) {
                            action.run();
                        }
                    }
                });
                return builder.build();
            }
            
            @Override
            public void onCancel(DialogInterface dialog) {
                if (action != null) {
                    action.run();
                }
                super.onCancel(dialog);
            }
        };
        frag.show(activity.getFragmentManager(), "dialog");
    }

    public static void confirm(final Activity activity, final String message, final ConfirmListener confirmListener) {
        confirm(activity, null, message, null, confirmListener);
    }

    public static void confirm(final Activity activity, final String message, final String okText, final ConfirmListener confirmListener) {
        confirm(activity, null, message, okText, confirmListener);
    }

    public static void confirm(final Activity activity, final String title, final String message, final String okText, final ConfirmListener confirmListener) {
        confirm(activity, title, message, okText, null, confirmListener);
    }

    /**
     * Null title, okText or cancelText fall back to no title, OK and Cancel. confirmListener must
     * be non-null, since onCancel is called for both the negative button and a cancel by back or
     * outside touch.
     */
    public static void confirm(final Activity activity, final String title, final String message, final String okText, final String cancelText, final ConfirmListener confirmListener) {
        DialogFragment frag = new DialogFragment() {
            @Override
            public Dialog onCreateDialog(Bundle savedInstanceState) {
                super.onCreateDialog(savedInstanceState);
                MaterialDialog.Builder builder = new MaterialDialog.Builder(getActivity());
                builder.theme(Theme.LIGHT);
                if (title != null) {
                    builder.title(title);
                }
                builder.content(message);
                if (okText != null) {
                    builder.positiveText(okText);
                } else {
                    builder.positiveText(activity.getString(R.string.com_btn_ok));
                }
                if (cancelText != null) {
                    builder.negativeText(cancelText);
                } else {
                    builder.negativeText(activity.getString(R.string.com_btn_cancel));
                }
                builder.callback(new ButtonCallback() {
                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        confirmListener.onConfirm();
                        dialog.dismiss();
                    }
                    @Override
                    public void onNegative(MaterialDialog dialog) {
                        confirmListener.onCancel();
                        dialog.dismiss();
                    }
                });
                return builder.build();
            }
            
            @Override
            public void onCancel(DialogInterface dialog) {
                confirmListener.onCancel();
                super.onCancel(dialog);
            }
        };
        frag.show(activity.getFragmentManager(), "dialog");
    }
    
    public static boolean hasScanAlwaysAvailableOption() {
        // The scan-always-available setting exists from API 18.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 ? true : false;
    }
    
    @SuppressLint("NewApi")
    public static boolean isScanAlwaysAvailableOn(Context context) {
        boolean scanAlwaysAvailable = false;
        if (hasScanAlwaysAvailableOption()) {
            WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            scanAlwaysAvailable = wifi.isScanAlwaysAvailable();
        }
        return scanAlwaysAvailable;
    }
    
    public static boolean isWifiOn(Context context) {
        WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        int wifiState = wifi.getWifiState();
        // A Wi-Fi radio that is still enabling already counts as on.
        return wifiState == WifiManager.WIFI_STATE_ENABLING || wifiState == WifiManager.WIFI_STATE_ENABLED ? true : false;
    }
    
    public static void turnOnWifi(Context context) {
        ((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(true);
    }
    
    @SuppressLint("InlinedApi")
    public static void turnOnScanAlwaysAvailable(Activity activity) {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            Intent intent = new Intent();
            intent.setAction(WifiManager.ACTION_REQUEST_SCAN_ALWAYS_AVAILABLE);
            // Request code 2002 returns the result of the system scan-always prompt to the
            // activity; below API 18 nothing is started.
            activity.startActivityForResult(intent, 2002);
        }
    }

    protected static void turnOnConsent(Activity activity) {
        Intent intent = new Intent( Settings.ACTION_LOCATION_SOURCE_SETTINGS );
        // Opens the system location settings with request code 2001.
        activity.startActivityForResult(intent, 2001);
    }
    
    public static boolean isOnTethering(Context context) {
        boolean tethering = false;
        try {
            WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            // Calls the hidden isWifiApEnabled through reflection; any failure, such as the method
            // not existing, is swallowed and reported as not tethering.
            Method method = wifi.getClass().getDeclaredMethod("isWifiApEnabled");
            method.setAccessible(true);
            tethering = (Boolean) method.invoke(wifi);
        } catch (Throwable ignore) {
            
        }
        return tethering;
    }
    
    @SuppressLint("NewApi")
    public static boolean isLocationConsentOn(Context context) {
        // From KitKat on, the location mode decides; a missing setting leaves mode 0, which equals
        // LOCATION_MODE_OFF and counts as off. Earlier versions count location as on when any
        // provider is allowed.
        boolean consent = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            int locationMode = 0;
            try {
                locationMode = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE);
            } catch (SettingNotFoundException e) {
                e.printStackTrace();
            }
            if(locationMode == Settings.Secure.LOCATION_MODE_OFF) {
                consent = false;
            }
        } else {
            String locationProviders = Settings.Secure.getString(context.getContentResolver(),Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
            if(TextUtils.isEmpty(locationProviders)) {
                consent = false;
            }
        }
        return consent;
    }
    
    @SuppressLint("NewApi")
    public static boolean isLocationConsentHigh(Context context) {
        // From KitKat on, only high-accuracy mode counts; earlier versions need both the gps and
        // network providers in the allowed list.
        boolean consent = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            int locationMode = 0;
            try {
                locationMode = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE);
            } catch (SettingNotFoundException e) {
            }
            if(locationMode != Settings.Secure.LOCATION_MODE_HIGH_ACCURACY) {
                consent = false;
            }
        } else {
            String locationProviders = Settings.Secure.getString(context.getContentResolver(),Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
            if(!(locationProviders.matches(".*gps.*") && locationProviders.matches(".*network.*"))) {
                consent = false;
            }
        }
        return consent;
    }

    /**
     * True only when location is on at high accuracy, the device is not tethering, and either
     * scan-always-available is on (API 18 and up) or Wi-Fi is on (older). Every other case shows
     * one settings prompt and returns false.
     */
    public static boolean handleLocationAlert(final Activity activity) {
        boolean result = false;
        if (isLocationConsentOn(activity) && isLocationConsentHigh(activity)) {
            // Tethering is checked first because it occupies the Wi-Fi radio; confirming tries to
            // switch Wi-Fi back on.
            if (isOnTethering(activity)) {
                confirm(activity, activity.getString(R.string.loc_off_set), activity.getString(R.string.go_set), new ConfirmListener() {
                    @Override
                    public void onConfirm() {
                        Helper.turnOnWifi(activity);
                    }
                });
            } else if (hasScanAlwaysAvailableOption()) {
                if(!isScanAlwaysAvailableOn(activity)) {
                    confirm(activity, activity.getString(R.string.loc_off_set), activity.getString(R.string.go_set), new ConfirmListener() {
                        @Override
                        public void onConfirm() {
                            Helper.turnOnScanAlwaysAvailable(activity);
                        }
                    });
                } else {
                    result = true;
                }
            } else if (!isWifiOn(activity)) {
                confirm(activity, activity.getString(R.string.loc_wifi_set), activity.getString(R.string.com_btn_on), new ConfirmListener() {
                    @Override
                    public void onConfirm() {
                        Helper.turnOnWifi(activity);
                    }
                });
                return result;
            } else {
                result = true;
            }
        } else {
            confirm(activity, activity.getString(R.string.loc_off_set), activity.getString(R.string.go_set), new ConfirmListener() {
                @Override
                public void onConfirm() {
                    Helper.turnOnConsent(activity);
                }
            });
        }
        return result;
    }

    private static Bitmap APP_ICON;
    
    /**
     * Google Analytics
     */
    
    private static String sPrevScreen;
    /**
     * Analytics state: the screen before the current one, a summary of the last event, and the
     * current screen. Every screen and event hit sends the previous screen and the previous event
     * as custom dimensions 2 and 3.
     */
    private static String sPrevAction;
    private static String sRecentScreen;
    
    public static void gaScreen(int id) {
        Tracker tracker = getTracker();
        String screenName = BROWN.getApplication().getString(id);
        // The previous screen changes only when the name differs from the current one, so A, B, B
        // reports A as previous on both B hits.
        if (screenName != null && !screenName.equals(sRecentScreen)) {
            sPrevScreen = sRecentScreen;
        }
        tracker.setScreenName(screenName);
        
        ScreenViewBuilder b = new ScreenViewBuilder();
        User user = Helper.MODEL.getCurrentUser();
        if (user != null && user.getAccountProvider() != null) {
            // Dimension 1 carries the account provider's enum name when a user is signed in.
            b.setCustomDimension(1, user.getAccountProvider().name());
        }
        if (sPrevScreen != null) {
            b.setCustomDimension(2, sPrevScreen);
        }
        if (sPrevAction != null) {
            b.setCustomDimension(3, sPrevAction);
        }
        tracker.send(b.build());

        sRecentScreen = screenName;
        
        Log.d("GALOG", "Screen: " + screenName);
    }
    
    public static void gaBack() {
        // No label is sent, since labelId 0 means none.
        gaEvent(R.string.ga_cat_common, R.string.ga_act_back, 0);
    }

    public static void gaClick(int catId, String label) {
        Application context = BROWN.getApplication();
        gaEvent(context.getString(catId), context.getString(R.string.ga_act_click), label);
    }
    
    public static void gaClick(int catId, int labelId) {
        gaEvent(catId, R.string.ga_act_click, labelId);
    }

    public static void gaLaunch(int catId, int labelId) {
        gaEvent(catId, R.string.ga_act_launch, labelId);
    }


    public static void gaShow(int catId, int labelId) {
        gaEvent(catId, R.string.ga_act_show, labelId);
    }

    public static void gaSelect(int catId, int labelId) {
        gaEvent(catId, R.string.ga_act_select, labelId);
    }

    public static void gaOpen(int catId, int labelId) {
        gaEvent(catId, R.string.ga_act_open, labelId);
    }

    public static void gaClose(int catId, int labelId) {
        gaEvent(catId, R.string.ga_act_close, labelId);
    }

    public static void gaDelete(int catId, int labelId) {
        gaEvent(catId, R.string.ga_act_delete, labelId);
    }

    public static void gaEvent(int catId, int actionId, int labelId) {
        Application context = BROWN.getApplication();

        String label = null;
        // A labelId of 0 means the event has no label.
        if (labelId != 0) {
            label = context.getString(labelId);
        }
        
        gaEvent(context.getString(catId), context.getString(actionId), label);
    }

    /**
     * Sends the event with the previous screen and the previous event attached, then records this
     * event as cat_action_label, skipping null parts, so usage, click and ok become
     * usage_click_ok; the next hit reports it.
     */
    public static void gaEvent(String cat, String action, String label) {
        Tracker tracker = getTracker();

        EventBuilder b = new EventBuilder();

        User user = Helper.MODEL.getCurrentUser();
        if (user != null && user.getAccountProvider() != null) {
            b.setCustomDimension(1, user.getAccountProvider().name());
        }
        if (sPrevScreen != null) {
            b.setCustomDimension(2, sPrevScreen);
        }
        if (sPrevAction != null) {
            b.setCustomDimension(3, sPrevAction);
        }

        b.setCategory(cat);
        b.setAction(action);
        if (label != null) {
            b.setLabel(label);
        }
        tracker.send(b.build());

        StringBuffer sb = new StringBuffer();
        if (cat != null) {
            sb.append(cat);
        }
        if (action != null) {
            if (sb.length() > 0) {
                sb.append("_");
            }
            sb.append(action);
        }
        if (label != null) {
            if (sb.length() > 0) {
                sb.append("_");
            }
            sb.append(label);
        }
        if (sb.length() > 0) {
            sPrevAction = sb.toString();
        }
        
        Log.d("GALOG", String.format("Event: c=%s, a=%s, l=%s", cat, action, label));
    }
    
    /**
     * -1 means no expiry, as in isInfiniteTime. Other values are whole hours with the rest dropped,
     * so 7,200,000 ms and 8,000,000 ms both give "2H".
     */
    public static void gaTimerSetting(long time) {
        if (time == -1l) {
            gaEvent(R.string.ga_cat_usage, R.string.ga_act_timerSetting, R.string.ga_lbl_always);
        } else {
            Application context = BROWN.getApplication();
            int hour = (int) (time / (60 * 60 * 1000));
            // The hour count goes out as a raw label such as 2H, while the unlimited case uses the
            // always resource label.
            String timeLeft = hour + "H";
            gaEvent(context.getString(R.string.ga_cat_usage), context.getString(R.string.ga_act_timerSetting), timeLeft);
        }
    }
}
