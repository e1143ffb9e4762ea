/*
 * Runs the LINE sign-in for LoginActivity and hands the outcome to the listener supplied with it.
 * The constructor wires the LINE button; a tap either reuses a stored LINE access token or starts
 * the SDK login, and both routes end in updateToken. updateToken fetches the LINE profile, builds
 * a User from it and passes that with the token to Task.login. It reports Object[] results, or an
 * exception that may be null, to the listener. A multi-device conflict arrives as a
 * MultiDeviceException holding this helper, so the receiver can call updateToken or resetToken on
 * it. Failures other than that case, cancellation and LINE SDK I/O errors clear stored account
 * info.
 */
package com.elvivan.brown.util;

import android.content.Intent;
import android.util.Log;
import android.view.View;

import com.elvivan.brown.Brown;
import com.elvivan.brown.login.LoginActivity;
import com.elvivan.brown.model.AccountProvider;
import com.elvivan.brown.model.Name;
import com.elvivan.brown.model.Platform;
import com.elvivan.brown.model.User;
import com.linecorp.inhouse.linewru.R;

import java.io.IOException;

import jp.line.android.sdk.LineSdkContext;
import jp.line.android.sdk.LineSdkContextManager;
import jp.line.android.sdk.api.ApiRequestFuture;
import jp.line.android.sdk.api.ApiRequestFutureListener;
import jp.line.android.sdk.login.LineAuthManager;
import jp.line.android.sdk.login.LineLoginFuture;
import jp.line.android.sdk.login.LineLoginFutureListener;
import jp.line.android.sdk.model.AccessToken;
import jp.line.android.sdk.model.Profile;

public class LineLoginHelper implements LoginHelper {

    private final LoginActivity fActivity;
    private final AsyncListener<Object[]> fListener;

    public LineLoginHelper(LoginActivity activity, AsyncListener<Object[]> listener) {

        fActivity = activity;
        fListener = listener;

        // Wiring happens at construction, so the activity's layout must already contain
        // R.id.line_button; otherwise findViewById returns null and this call throws.
        createLoginView();
    }

    public void createLoginView() {

        fActivity.findViewById(R.id.line_button).setOnClickListener(
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        Helper.gaClick(R.string.ga_cat_login, R.string.ga_lbl_line);
                        // Disabling blocks repeated taps while login runs; within this class only
                        // the cancel branch turns the button back on.
                        fActivity.setEnabledLoginButton(false);

                        LineSdkContext sdkContext = LineSdkContextManager.getSdkContext();
                        AccessToken token = sdkContext.getAuthManager().getAccessToken();

                        // Without a stored token the SDK login is started; with one, the profile
                        // request runs directly.
                        if (token == null) {
                            fActivity.showProgressLayer();
                            LineAuthManager authManager = sdkContext.getAuthManager();
                            LineLoginFuture future = authManager.login(fActivity);
                            future.addFutureListener(new LineLoginFutureListener() {

                                @Override
                                public void loginComplete(LineLoginFuture future) {

                                    // The login outcome is posted to Helper.HANDLER, so the
                                    // activity's views are updated on that handler's thread.
                                    Helper.HANDLER.post(new Runnable() {

                                        @Override
                                        public void run() {

                                            switch (future.getProgress()) {
                                                case SUCCESS:
                                                    updateToken(false);
                                                    break;
                                                // A cancelled login reports nothing to fListener;
                                                // the buttons come back for another try.
                                                case CANCELED:
                                                    fActivity.hideProgressLayer();
                                                    fActivity.setEnabledLoginButton(true);
                                                    break;
                                                // Any other outcome is a failure. An IOException is
                                                // passed to the listener after the progress layer is
                                                // hidden. Any other cause clears account info and
                                                // asks the activity to show its error state, without
                                                // notifying the listener.
                                                default:
                                                    Throwable cause = future.getCause();
                                                    if (cause instanceof IOException) {
                                                        Helper.HANDLER.post(new Runnable() {

                                                            @Override
                                                            public void run() {

                                                                fActivity.hideProgressLayer();
                                                                fListener.onError((IOException) cause);
                                                            }
                                                        });
                                                    } else {
                                                        Helper.BROWN.resetAccountInfo();
                                                        fActivity.setToShowError();
                                                    }
                                                    break;
                                            }
                                        }
                                    });
                                }
                            });
                        } else {
                            updateToken(false);
                        }
                    }
                });
    }

    @Override
    public void updateToken(final boolean force) {

        LineSdkContext sdkContext = LineSdkContextManager.getSdkContext();
        final AccessToken token = sdkContext.getAuthManager().getAccessToken();

        // With no token there is nothing to send: account info is cleared and the listener gets a
        // null error, so onError implementations must accept null.
        if (token == null) {
            Helper.BROWN.resetAccountInfo();
            fListener.onError(null);
        } else {
            // The progress layer appears only when a request is actually made, and every branch
            // below hides it before notifying the listener.
            fActivity.showProgressLayer();

            sdkContext.getApiClient().getMyProfile(new ApiRequestFutureListener<Profile>() {

                @Override
                public void requestComplete(ApiRequestFuture<Profile> future) {

                    Brown brown = Brown.getInstance();

                    switch (future.getStatus()) {
                        case SUCCESS:
                            Profile profile = future.getResponseObject();
                            Log.d("BROWN", "token.mid: " + token.mid + ", profile.mid: " + profile.mid);

                            // The account ID is the profile's mid, while device and push IDs come
                            // from the app singleton rather than from LINE.
                            User user = new User();
                            user.setDeviceId(brown.getAndroidId());
                            user.setPushId(brown.getPushId());
                            user.setAccountProvider(AccountProvider.Line);
                            user.setAccountId(profile.mid);
                            user.setPlatform(Platform.Android);
                            user.setImageUrl(profile.pictureUrl);
                            user.setName(new Name(profile.displayName));

                            // force is handed unchanged to Task.login; the button path always
                            // passes false.
                            Task.login(user, token.accessToken, force, new AsyncListener<Object[]>() {

                                @Override
                                public void onResult(Object[] results) {

                                    fActivity.hideProgressLayer();
                                    fListener.onResult(results);
                                }

                                @Override
                                public void onError(Exception exception) {

                                    fActivity.hideProgressLayer();

                                    // A MULTI_DEVICE_LOGIN error keeps stored account info and
                                    // wraps this helper in a MultiDeviceException. Every other
                                    // error, including those that are not a BrownException, clears
                                    // account info before being passed on.
                                    if (exception instanceof BrownException) {
                                        BrownException be = (BrownException) exception;

                                        if (be.getErrorCode() == ErrorCode.MULTI_DEVICE_LOGIN) {
                                            fListener.onError(new MultiDeviceException(LineLoginHelper.this));
                                        } else {
                                            Helper.BROWN.resetAccountInfo();
                                            fListener.onError(exception);
                                        }
                                    } else {
                                        Helper.BROWN.resetAccountInfo();
                                        fListener.onError(exception);
                                    }
                                }
                            });
                            break;
                        default:
                            // A failed profile request mirrors the login failure handling: an
                            // IOException is reported as it is, and any other cause clears account
                            // info and is reported as null.
                            Throwable cause = future.getCause();
                            if (cause instanceof IOException) {
                                Helper.HANDLER.post(new Runnable() {

                                    @Override
                                    public void run() {

                                        fActivity.hideProgressLayer();
                                        fListener.onError((IOException) cause);
                                    }
                                });
                            } else {
                                Helper.BROWN.resetAccountInfo();
                                Helper.HANDLER.post(new Runnable() {

                                    @Override
                                    public void run() {

                                        fActivity.hideProgressLayer();
                                        fListener.onError(null);
                                    }
                                });
                            }
                            break;
                    }
                }
            });
        }
    }

    /**
     * Ends the LINE session through the SDK's auth manager; the app's stored account info is left
     * untouched here.
     */
    @Override
    public void resetToken() {

        LineSdkContext sdkContext = LineSdkContextManager.getSdkContext();
        LineAuthManager authManager = sdkContext.getAuthManager();
        authManager.logout();
    }

    /**
     * Handles no activity results and always returns false.
     */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    public void onDestroy() {

    }
}
