/*
 * Handles the Facebook path of LoginActivity. A click on the Facebook button runs the SDK login if
 * no token is stored; updateToken then builds a User from the token and profile and sends it
 * through Task.login. Results go to fListener, and the progress layer shown for each step is
 * hidden on every outcome. A multi-device refusal is wrapped in a MultiDeviceException carrying
 * this helper, so the caller can retry through it.
 */
package com.elvivan.brown.util;

import android.content.Intent;
import android.view.View;

import com.elvivan.brown.Brown;
import com.elvivan.brown.login.LoginActivity;
import com.elvivan.brown.model.AccountProvider;
import com.elvivan.brown.model.Name;
import com.elvivan.brown.model.Platform;
import com.elvivan.brown.model.User;
import com.facebook.AccessToken;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.LoginManager;
import com.facebook.Profile;
import com.linecorp.inhouse.linewru.R;

/**
 * Runs Facebook login for LoginActivity and reports the server login result, or an error, to
 * fListener.
 */
public class FacebookLoginHelper implements LoginHelper {

    private final LoginActivity fActivity;
    private final AsyncListener<Object[]> fListener;

    /**
     * The button is wired at once, so the activity's layout with R.id.facebook_button must already
     * be set.
     */
    public FacebookLoginHelper(LoginActivity activity, AsyncListener<Object[]> listener) {

        fActivity = activity;
        fListener = listener;

        createLoginView();
    }

    public void createLoginView() {

        fActivity.findViewById(R.id.facebook_button).setOnClickListener(
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        Helper.gaClick(R.string.ga_cat_login, "facebook");
                        // Disabled before any asynchronous work, so a second tap cannot start a
                        // second login.
                        fActivity.setEnabledLoginButton(false);

                        // Without a stored token the SDK login runs first.
                        if (AccessToken.getCurrentAccessToken() == null) {
                            fActivity.showProgressLayer();
                            LoginManager.getInstance().logIn(new FacebookCallback<AccessToken>() {

                                @Override
                                public void onSuccess(AccessToken token) {
                                    // force false on this first attempt; a multi-device refusal is
                                    // reported below instead of being overridden.
                                    updateToken(false);
                                }

                                @Override
                                public void onError(FacebookException error) {
                                    fActivity.hideProgressLayer();
                                    // An SDK failure also clears Brown's session, so no
                                    // half-logged-in state remains.
                                    Helper.BROWN.resetAccountInfo();
                                    fListener.onError(error);
                                }
                            });
                        } else {
                            updateToken(false);
                        }
                    }
                });
    }

    /**
     * Logs in to the server with the Facebook token and profile. Without a token the account is
     * cleared and onError gets null.
     */
    @Override
    public void updateToken(final boolean force) {

        final AccessToken token = AccessToken.getCurrentAccessToken();

        if (token == null) {
            Helper.BROWN.resetAccountInfo();
            fListener.onError(null);
        } else {
            fActivity.showProgressLayer();

            Brown brown = Brown.getInstance();
            Profile profile = Profile.getCurrentProfile();

            User user = new User();
            user.setDeviceId(brown.getAndroidId());
            // The push id is the one updatePushId stored, or null if registration has not
            // succeeded.
            user.setPushId(brown.getPushId());
            user.setAccountProvider(AccountProvider.Facebook);
            user.setAccountId(token.getUserId());
            user.setPlatform(Platform.Android);
            user.setName(new Name(profile.getName()));

            // force is passed through to Task.login, and the Object[] it produces reaches
            // fListener unchanged.
            Task.login(user, token.getToken(), force, new AsyncListener<Object[]>() {

                @Override
                public void onResult(Object[] results) {

                    fActivity.hideProgressLayer();
                    fListener.onResult(results);
                }

                @Override
                public void onError(Exception exception) {

                    fActivity.hideProgressLayer();

                    // A multi-device refusal keeps the account info and hands back this helper.
                    if (exception instanceof BrownException
                            && ((BrownException) exception).getErrorCode() == ErrorCode.MULTI_DEVICE_LOGIN) {
                        fListener.onError(new MultiDeviceException(FacebookLoginHelper.this));
                    } else {
                        // Any other failure clears the session before the error is passed on.
                        Helper.BROWN.resetAccountInfo();
                        fListener.onError(exception);
                    }
                }
            });
        }
    }

    /**
     * Logs out of Facebook only. Brown's account info is not touched.
     */
    @Override
    public void resetToken() {

        // Clears the SDK token, so the next click runs the SDK login again.
        LoginManager.getInstance().logOut();
    }

    /**
     * The Facebook login starts no activity, so no result is consumed here.
     */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    public void onDestroy() {

    }
}
