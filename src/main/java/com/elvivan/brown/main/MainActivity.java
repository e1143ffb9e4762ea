/*
 * Hosts the main map screen through a MainViewController and routes every incoming intent: a group
 * id extra, a launch from a notification, and view links that can lead to the invitation screen.
 * Results from the invitation screen become updates to pending invitations, a group join, a change
 * of current group and a sync. While resumed with a signed-in user, it keeps the screen on
 * according to the "autoLock" preference, asks for a location update every 30 seconds and installs
 * a notice listener. onPause undoes the polling, the foreground mode and the listener, and a
 * resume with no current user logs out.
 */
package com.elvivan.brown.main;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.WindowManager;

import com.elvivan.brown.Brown;
import com.elvivan.brown.common.BaseActivity;
import com.elvivan.brown.common.Model;
import com.elvivan.brown.common.MySupportMapFragment;
import com.elvivan.brown.invite.InvitationActivity;
import com.elvivan.brown.model.Invitation;
import com.elvivan.brown.util.AsyncListener;
import com.elvivan.brown.util.Helper;
import com.elvivan.brown.util.Task;
import com.linecorp.inhouse.linewru.R;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import jp.naver.common.android.notice.AbstractLineNoticeListener;
import jp.naver.common.android.notice.LineNotice;
import jp.naver.common.android.notice.LineNoticeConfig;
import jp.naver.common.android.notice.notification.model.NotificationData;

public class MainActivity extends BaseActivity {
    /**
     * These are shared singletons that the handlers below use for syncing and for the app state.
     */
    public static final Brown BROWN = Brown.getInstance();
    public static final Model MODEL = Model.getInstance();
    /**
     * The invitation screen's request code. 1000100 is a separate one, routed in onActivityResult
     * to the member list handler.
     */
    protected static final int REQUEST_CODE_INVITATION = 11231;

    private MainViewController fMainViewController;
    /**
     * onRequestPermissionsResult compares incoming request codes against this value.
     */
    public static int REQUEST_LOCATION_PERMISSION = 123;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_activity);
        // setView must come before onNewIntent, because a launch from a notification calls
        // fMainViewController.resetView.
        setView();
        showProgressLayer();

        // The launching intent goes through the same routing as later intents delivered to this
        // running activity.
        onNewIntent(getIntent());

        BROWN.sync();


    }

    /**
     * On API 23 and above, both location permissions are requested when either one is denied.
     * Below 23, nothing is requested.
     */
    @SuppressLint("NewApi")
    private void checkLocationPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_DENIED
                    || checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_DENIED) {
                requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION /*펄미션1*/,
                                Manifest.permission.ACCESS_COARSE_LOCATION/*펄미션2*/},
                        REQUEST_LOCATION_PERMISSION /*요청코드*/);

            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The results follow the order of the requested array (fine, then coarse), so a sync
        // happens only when both are granted.
        if (requestCode == REQUEST_LOCATION_PERMISSION &&
                grantResults[0] == PackageManager.PERMISSION_GRANTED &&
                grantResults[1] == PackageManager.PERMISSION_GRANTED) {
            BROWN.sync();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        Helper.gaScreen(R.string.ga_scr_main);
    }

    /**
     * Each run schedules the next one 30000 ms later, so the updates repeat until onPause removes
     * the callback.
     */
    private Runnable fForegroundPush = new Runnable() {
        @Override
        public void run() {
            BROWN.requestLocationUpdate();
            Helper.HANDLER.postDelayed(fForegroundPush, 30000);
        }
    };

    @Override
    protected void onNewIntent(Intent intent) {
        // -2 marks an absent extra. Any other value, including -1, becomes the current group.
        long groupId = intent.getLongExtra("groupId", -2);
        if (groupId != -2) {
            MODEL.setCurrentGroupId(groupId);
        }
        boolean isLaunchByNoti = intent.getBooleanExtra("launchMode", false);
        if (isLaunchByNoti) {
            Helper.gaLaunch(R.string.ga_cat_common, R.string.ga_lbl_byNotification);
            // The groupId passed here may be the -2 marker when the notification intent carried no
            // group.
            Helper.setNotiMessagesForGroup(groupId, null);
            fMainViewController.resetView();

        }
        // Hosts: "home" clears the current group, "open" does nothing, "invite" uses the inviteKey
        // query or resolves the short URL, and the short-link host (setting short_url_host) always resolves it.
        if (Intent.ACTION_VIEW.equals(intent.getAction())) {
            Uri uri = intent.getData();
            if (uri.getHost().equals("home")) {
                MODEL.setCurrentGroupId(-1);
            } else if (uri.getHost().equals("open")) { // 아무 동작도 하지 않음 .
            } else if (uri.getHost().equals("invite")) {
                if (uri != null) {
                    String inviteKey = uri.getQueryParameter("inviteKey");
                    if (inviteKey != null) {
                        try {
                            // If decoding throws, the raw query value is kept and still used.
                            inviteKey = URLDecoder.decode(inviteKey, "utf-8");
                        } catch (UnsupportedEncodingException e) {
                            // ignore error
                        }
                        moveToInvitation(inviteKey);
                    } else {
                        // With no inviteKey query, the key is resolved from the link
                        // asynchronously. Both callbacks hide the progress layer, and a null key
                        // leaves the user on this screen.
                        showProgressLayer();
                        Task.getInviteKeyFromShortUrl(uri, new AsyncListener<String>() {
                            @Override
                            public void onResult(String keyInvite) {
                                hideProgressLayer();
                                if (keyInvite != null) {
                                    moveToInvitation(keyInvite);
                                }
                            }

                            @Override
                            public void onError(Exception e) {
                                hideProgressLayer();
                                Helper.toast(e, 88.0F);
                            }
                        });
                    }
                }

            } else if (uri.getHost().equals(Helper.getProperty("short_url_host"))) {
                // The flow matches the resolution path of the "invite" host.
                showProgressLayer();
                Task.getInviteKeyFromShortUrl(uri, new AsyncListener<String>() {
                    @Override
                    public void onResult(String keyInvite) {
                        hideProgressLayer();
                        if (keyInvite != null) {
                            moveToInvitation(keyInvite);
                        }
                    }

                    @Override
                    public void onError(Exception e) {
                        hideProgressLayer();
                        Helper.toast(e, 88.0F);
                    }
                });
            }
        }
    }

    private void moveToInvitation(String inviteKey) {
        Intent nextActivityIntent = new Intent(MainActivity.this, InvitationActivity.class);
        // CLEAR_TOP removes any activities stacked above an existing invitation screen before it
        // is shown.
        nextActivityIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        nextActivityIntent.putExtra("inviteKey", inviteKey);
        // The outcome comes back through onActivityResult under REQUEST_CODE_INVITATION.
        startActivityForResult(nextActivityIntent, REQUEST_CODE_INVITATION);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The screen-on flag is added or cleared on each resume, so a change to the preference
        // takes effect the next time the screen resumes.
        if (BROWN.getPreference("autoLock", false)) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        // Without a current user, none of the foreground setup below runs.
        if (MODEL.getCurrentUser() == null) {
            BROWN.logout();
        } else {
            fMainViewController.onResume();
            Helper.handleLocationAlert(this);
            BROWN.setToForegroundMode();
            // The first location request fires 30 seconds after resume, not right away.
            Helper.HANDLER.postDelayed(fForegroundPush, 30000);
            // The listener ignores banners and app links and keeps only the default behaviour when
            // notices finish.
            LineNoticeConfig.setListener(
                    new AbstractLineNoticeListener() {
                        @Override
                        public void onShowBanner(NotificationData data) {
                        }

                        @Override
                        public void onReceiveAppLink(final String url) {
                        }

                        @Override
                        public void onFinishShowNotifications() {
                            super.onFinishShowNotifications();
                        }
                    }
            );
            LineNotice.showNotices(true, null);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // This reverses the onResume setup: the controller pauses, background mode is set and the
        // repeating location request is cancelled.
        fMainViewController.onPause();
        BROWN.setToBackgroundMode();
        Helper.HANDLER.removeCallbacks(fForegroundPush);
        // The static notice listener set in onResume would keep this activity; resume sets it again.
        LineNoticeConfig.setListener(null);
    }

    @Override
    public void onBackPressed() {
        // The controller handles back first; the default back behaviour runs only when it returns
        // false.
        if (!fMainViewController.handleBackKey()) {
            super.onBackPressed();
        }
    }

    private void setView() {
        // The map fragment is looked up through the framework fragment manager and handed to the
        // controller along with the main container.
        MySupportMapFragment mapFragment = (MySupportMapFragment) getFragmentManager().findFragmentById(R.id.google_map);
        fMainViewController = new MainViewController(this, findViewById(R.id.main_container), mapFragment);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request codes other than these two are ignored here.
        if (requestCode == 1000100) {
            fMainViewController.handleMemberListResult(resultCode, data);
        } else if (requestCode == REQUEST_CODE_INVITATION) {
            handleInvitationResult(resultCode, data);
        }
    }

    private void acceptInvitation(final Invitation aInvitation) {
        showProgressLayer();
        // On a result, the view is reset, the invitation's group becomes current and a sync
        // follows. On an error, only a toast is shown.
        Task.joinGroup(MODEL.getCurrentUser(), aInvitation.getInviteKey(), new AsyncListener<Boolean>() {
            @Override
            public void onResult(Boolean ok) {
                hideProgressLayer();
                fMainViewController.resetView();
                MainActivity.MODEL.setCurrentGroupId(aInvitation.getGroupId());
                BROWN.sync();
            }

            @Override
            public void onError(Exception e) {
                hideProgressLayer();
                Helper.toast(e, 88.0F);
            }
        });
    }

    private void handleInvitationResult(int resultCode, Intent intent) {
        // Both extras are read up front. Each case uses only the one it needs. Leaving before the
        // invitation shows gives no data, and only the default sync follows.
        Invitation invitation = intent == null ? null : (Invitation) intent.getSerializableExtra("invitation");
        Invitation pendingInvitation = intent == null ? null : (Invitation) intent.getSerializableExtra("pendingInvitation");
        // -500 and -400 take the same steps. 100 drops the pending invitation and joins its group.
        // -300 stores the invitation as pending. -100 drops the pending one and selects the
        // invitation's group without joining.
        switch (resultCode) {
            case -500:
                BROWN.removePendingInvitation(pendingInvitation);
                fMainViewController.resetView();
                BROWN.sync();
                break;
            case 100:
                BROWN.removePendingInvitation(pendingInvitation);
                acceptInvitation(invitation);
                break;
            case -300:
                Helper.BROWN.addPendingInvitation(invitation);
                BROWN.sync();
                break;
            case -400:
                BROWN.removePendingInvitation(pendingInvitation);
                fMainViewController.resetView();
                BROWN.sync();
                break;
            case -100:
                BROWN.removePendingInvitation(pendingInvitation);
                fMainViewController.resetView();
                MODEL.setCurrentGroupId(invitation.getGroupId());
                BROWN.sync();
                break;
            default:
                BROWN.sync();
                break;
        }
    }

}
