/*
 * Runs the login screen: every resume shows maintenance, force-update and system notices, and once
 * they finish the notice listener either shows a pending error, opens the one-time service guide,
 * or calls start(). start() makes sure a push id exists, retrying through an alert on failure,
 * before load() tries to refresh the stored user's token silently with the LINE or Facebook
 * helper. Both helpers report to one shared listener, which routes to MainActivity or
 * RegistrationActivity, or on failure reveals the login buttons with a message. The buttons stay
 * hidden until showLoginView() decides automatic login cannot proceed.
 */
package com.elvivan.brown.login;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.elvivan.brown.Brown;
import com.elvivan.brown.common.BaseActivity;
import com.elvivan.brown.main.MainActivity;
import com.elvivan.brown.model.User;
import com.elvivan.brown.util.AsyncListener;
import com.elvivan.brown.util.ConfirmListener;
import com.elvivan.brown.util.FacebookLoginHelper;
import com.elvivan.brown.util.Helper;
import com.elvivan.brown.util.LineLoginHelper;
import com.elvivan.brown.util.LoginHelper;
import com.elvivan.brown.util.MultiDeviceException;
import com.linecorp.inhouse.linewru.R;

import java.io.IOException;

import jp.naver.common.android.notice.AbstractLineNoticeListener;
import jp.naver.common.android.notice.LineNotice;
import jp.naver.common.android.notice.LineNoticeConfig;
import jp.naver.common.android.notice.model.NoticeOption;
import jp.naver.common.android.notice.notification.model.NotificationData;
import jp.naver.common.android.notice.notification.model.NotificationType;

public class LoginActivity extends BaseActivity {
	private static final Brown BROWN = Brown.getInstance();

	private LineLoginHelper fLineHelper;
	private FacebookLoginHelper fFacebookHelper;

	/**
	 * Set through setToShowError() and cleared on the next notice finish, so the account-check
	 * alert appears only once per request.
	 */
	private boolean fShowError;
	private TextView fTextView;
	private View fButtonContainer;
	private View fLineButton;
	private View fFacebookButton;

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (fLineHelper != null) {
			fLineHelper.onDestroy();
		}
		if (fFacebookHelper != null) {
			fFacebookHelper.onDestroy();
		}

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login_activity);

		fButtonContainer = findViewById(R.id.buttonContainer);
		fLineButton = findViewById(R.id.line_button);
		fFacebookButton = findViewById(R.id.facebook_button);

		// Hidden so a returning user whose token refresh succeeds never sees the login buttons
		// flash.
		fButtonContainer.setVisibility(View.GONE);

	}

	@Override
	protected void onResume() {
		super.onResume();

		// show notice
		LineNoticeConfig.setListener(new AbstractLineNoticeListener() {
			@Override
			public void onFinishShowNotifications() {
				super.onFinishShowNotifications();
				if (fShowError) {
					fShowError = false;
					showLoginView();
					Helper.alert(LoginActivity.this, getString(R.string.acc_check_msg));
				} else {
					// Becomes true only in onActivityResult, after the guide returns result code
					// 1.
					boolean read = BROWN.getPreference("readServiceGuides", false);
					if (!read) {
						showServiceGuide();
					} else {
						start();
					}
				}
			}

			@Override
			public void onShowBanner(NotificationData notificationData) {

			}

			@Override
			public void onReceiveAppLink(String url) {
			}
		});
		NoticeOption option = new NoticeOption();
		option.addShowingType(NotificationType.maintenance);
		option.addShowingType(NotificationType.forceupdate);
		option.addShowingType(NotificationType.system);
		LineNotice.showNotices(true, option, null);
	}

	private void showServiceGuide() {
		Intent i = new Intent(this, ServiceGuideActivity.class);
		// 30041 is matched in onActivityResult to tell the guide's result apart from
		// login-provider results.
		startActivityForResult(i, 30041);
	}

	private void start() {
		// load() must not run without a push id; on failure the retry button calls start() again,
		// so the check repeats until it succeeds or the user leaves.
		if (BROWN.getPushId() == null) {
			showProgressLayer();
			BROWN.updatePushId(this, new AsyncListener<Void>() {
				@Override
				public void onResult(Void v) {
					hideProgressLayer();
					load();
				}

				@Override
				public void onError(Exception e) {
					hideProgressLayer();
					Helper.alert(LoginActivity.this, getString(R.string.com_msg_netok), getString(R.string.com_btn_retry), new Runnable() {
						@Override
						public void run() {
							start();
						}
					});
				}

			});
		} else {
			load();
		}
	}

	private void load() {
		User user = Helper.MODEL.getCurrentUser();

		// login response listener
		AsyncListener<Object[]> loginResponseListener = new AsyncListener<Object[]>() {
			@Override
			public void onResult(Object[] objs) {
				User user = (User) objs[0];
				String url = (String) objs[1];
				Helper.MODEL.setCurrentUser(user);
				BROWN.setLoginAccountImageUrl(url);
				// Both the server flag and the local "user.is.registered" preference, which
				// RegistrationActivity sets after a successful update, must be true; a
				// server-registered user whose local flag is false still goes to registration.
				if (user.isRegistered() && BROWN.getPreference("user.is.registered", false)) {
					moveToMain();
				} else {
					moveToRegistration();
				}
			}

			@Override
			public void onError(Exception e) {
				hideProgressLayer();
				showLoginView();
				// Confirming updateToken(true) takes over on this device; cancelling calls
				// resetToken() instead.
				if (e instanceof MultiDeviceException) {
					MultiDeviceException me = (MultiDeviceException) e;
					final LoginHelper lh = me.getLoginHelper();
					Helper.confirm(LoginActivity.this, getString(R.string.msg_new_device), new ConfirmListener() {
						@Override
						public void onConfirm() {
							lh.updateToken(true);
						}

						@Override
						public void onCancel() {
							lh.resetToken();
						}
					});
				} else if (e instanceof IOException) {
					Helper.toast(e);
				} else {
					Helper.alert(LoginActivity.this, getString(R.string.acc_check_msg));
				}
			}
		};

		// Created anew on every load() call, which happens after each notice finish on resume.
		fLineHelper = new LineLoginHelper(this, loginResponseListener);
		fFacebookHelper = new FacebookLoginHelper(this, loginResponseListener);
		if (user != null) {
			// The stored provider picks which helper refreshes the token; false is passed here,
			// while true is passed only after the new-device confirmation. An unknown provider or
			// no stored user shows the buttons.
			switch (user.getAccountProvider()) {
				case Line:
					fLineHelper.updateToken(false);
					break;
				case Facebook:
					fFacebookHelper.updateToken(false);
					break;
				default:
					showLoginView();
			}
		} else {
			showLoginView();
		}
	}

	private void moveToRegistration() {
		Intent i = getIntent();
		i.setClass(this, RegistrationActivity.class);
		// Flags reset to 0, so registration opens on top of login in the same task, unlike
		// moveToMain, which clears the task.
		i.setFlags(0);
		startActivity(i);
	}

	private void moveToMain() {
		Intent i = getIntent();
		i.setClass(this, MainActivity.class);
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		startActivity(i);
	}

	@Override
	protected void onNewIntent(final Intent intent) {
		// Keeps the newest intent so moveToMain and moveToRegistration forward its data rather
		// than the first launch's.
		setIntent(intent);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Result code 1 from the service guide means accepted; anything else closes login. Code
		// 9930 is ignored, and other codes go to Facebook first, then LINE, stopping at the first
		// helper that claims them.
		if (requestCode == 30041) {
			if (resultCode == 1) {
				BROWN.setPreference("readServiceGuides", true);
				start();
			} else {
				finish();
			}
		} else if (requestCode != 9930) {
			if (fFacebookHelper.onActivityResult(requestCode, resultCode, data)) {
				Log.d("BROWN", "facebook");
			} else if (fLineHelper.onActivityResult(requestCode, resultCode, data)) {
				Log.d("BROWN", "line");
			}
		}
	}

	public void setEnabledLoginButton(boolean b) {
		fLineButton.setEnabled(b);
		fFacebookButton.setEnabled(b);
	}

	private void showLoginView() {
		// The screen view is logged only when the container changes to visible, so repeated calls
		// do not count twice.
		if (fButtonContainer.getVisibility() != View.VISIBLE) {
			Helper.gaScreen(R.string.ga_scr_login);
		}
		fButtonContainer.setVisibility(View.VISIBLE);
		fLineButton.setEnabled(true);
		fFacebookButton.setEnabled(true);
	}

	public void setToShowError() {
		fShowError = true;
	}
}
