/*
 * Common activity base that keeps the front activity in a static reference. A resume with no
 * tracked activity, or with this same one, counts as a return from background and refreshes
 * location, sync and places. It also owns one progress dialog, a slide-down network error banner
 * and two coach overlays, each added to the header's grandparent view. Tapping a coach overlay
 * saves a boolean in the app's shared preferences, so that overlay is not shown again.
 */
package com.elvivan.brown.common;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.elvivan.brown.Brown;
import com.elvivan.brown.model.Group;
import com.elvivan.brown.model.User;
import com.elvivan.brown.setting.WebViewActivity;
import com.elvivan.brown.util.AsyncListener;
import com.elvivan.brown.util.Helper;
import com.elvivan.brown.util.LanHelper;
import com.linecorp.inhouse.linewru.R;

import java.util.Locale;

import jp.naver.common.android.notice.util.LanguageUtil;

public class BaseActivity extends Activity {

	/**
	 * Holds at most one dialog; each show method dismisses the previous dialog before replacing
	 * it.
	 */
	private ProgressDialog fProgressDialog;
	private View fErrorMessageView;
	/**
	 * True while the banner slide runs; toggle calls made during it are ignored.
	 */
	private boolean fAnimatingErrorMessage;
	private int fMessageLayerHeight;

	private View fGroupCoach;
	private View fStartCoach;
	/**
	 * This key and the next record that the group coach or the share guide was tapped away.
	 */
	private String COACH_PREF_KEY = "COACH_PREF_KEY";
	private String START_SHARE_GUIDE_KEY = "START_SHARE_GUIDE_KEY";

	/**
	 * Cleared in onDestroy only by the activity it points to.
	 */
	private static Activity sCurrentActivity;

	public static Activity getCurrentActivity() {
		return sCurrentActivity;
	}

	public static void setCurrentActivity(Activity activity) {
		sCurrentActivity = activity;
	}

	@Override
	protected void onPause() {
		super.onPause();
		hideProgressLayer();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// A newer activity has usually resumed before this one is destroyed, so only the activity
		// still tracked clears the reference.
		if (sCurrentActivity == this) {
			setCurrentActivity(null);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		Helper.BROWN.clearBadgeCount();
		// Example: A opens B, so B is tracked; back in A, the tracked value is B and nothing
		// refreshes. A goes home and comes back, the tracked value is A, and the refresh runs.
		if (sCurrentActivity == null || sCurrentActivity == this) {
			onResumeFromBackground();
		}
		// Set after the check so the check sees the previous value.
		setCurrentActivity(this);
	}

	protected void onResumeFromBackground() {
		// Nothing refreshes without a current user; location updates and the places refresh also
		// need a current group.
		User currentUser = Helper.MODEL.getCurrentUser();
		if (currentUser != null) {
			Log.d("BROWN", "Resume from background");

			Group group = Helper.MODEL.getCurrentGroup();
			if (group != null) {
				Helper.BROWN.requestLocationUpdate();
			}

			Helper.BROWN.sync();

			if (group != null) {
				Helper.BROWN.updateCurrentPlaces(group.getGroupId(), true);
			}
		}
	}

	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// setStatusBarColor needs API 21, the draws-system-bar-backgrounds flag and a cleared
		// translucent-status flag to take effect.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ) {
			Window window = this.getWindow();
			window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			window.setStatusBarColor(this.getResources().getColor(R.color.com_purple));
		}
	}
	
	/**
	 * Subclasses call this once their layout holds the header; it wires the back button only if
	 * that header is a HeaderView.
	 */
	protected void addEvent() {
		View headerView = this.findViewById(R.id.header);
		if(headerView instanceof HeaderView) {
			((HeaderView) headerView).getBackButton().setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					Helper.gaClick(R.string.ga_cat_commonHeader, R.string.ga_lbl_back);
					// onBack runs before finish so subclasses act while the activity is alive;
					// this path skips onBackPressed and its analytics.
					onBack();					
					finish();
				}
			});
		}
	}
	
	protected void onBack() {}

	@Override
	public void onBackPressed() {
		Helper.gaBack();
		super.onBackPressed();
	}
	
	public void showProgressLayer() {
		if(fProgressDialog != null)
			fProgressDialog.dismiss();
		
		fProgressDialog = new ProgressDialog(this);
		fProgressDialog.show(ProgressDialog.PROGRESS_TYPE);
	}
	
	public void showProgressCompleteLayer() {
		if(fProgressDialog != null)
			fProgressDialog.dismiss();
		
		fProgressDialog = new ProgressDialog(this);
		fProgressDialog.show(ProgressDialog.COMPLETE_TYPE);
	}
	
	/**
	 * hideTime is in milliseconds; the delayed hide dismisses whatever dialog is current by then,
	 * even a newer one.
	 */
	public void showProgressCompleteLayer(int hideTime) {
		if(fProgressDialog != null)
			fProgressDialog.dismiss();
		
		fProgressDialog = new ProgressDialog(this);
		fProgressDialog.show(ProgressDialog.COMPLETE_TYPE);
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				hideProgressLayer();
			}
		}, hideTime);
	}
	
	public void hideProgressLayer() {
		if(fProgressDialog != null) {
			fProgressDialog.dismiss();
			fProgressDialog = null;
		}
	}
	
	/**
	 * Returns without effect while a slide runs or when the layout has no header view.
	 */
	public void toggleNetworkErrorMessage(boolean open) {
		if(fAnimatingErrorMessage) {
			return;
		}
		
		View header = findViewById(R.id.header);
		if(header == null) {
			return;
		}
		
		// The banner is inflated once, added to the header's grandparent and reused on later
		// calls.
		if(fErrorMessageView == null) {
			ViewGroup parent = (ViewGroup) header.getParent().getParent();
			View layout = getLayoutInflater().inflate(R.layout.network_error, null);
			parent.addView(layout);
			fErrorMessageView = findViewById(R.id.network_error_message);
		}
		
		ObjectAnimator anim = null;
		fMessageLayerHeight = Helper.dp(30.5f);
		// Each call first sets the banner to the hidden offset; open slides it from minus the
		// height to 0, close from 0 back up.
		fErrorMessageView.setTranslationY(-fMessageLayerHeight);
		fErrorMessageView.setPivotY(0.0f);
		
		if(open) {
			anim = ObjectAnimator.ofFloat(fErrorMessageView, "translationY", -fMessageLayerHeight, 0.0f);
		} else {
			anim = ObjectAnimator.ofFloat(fErrorMessageView, "translationY", 0.0f, -fMessageLayerHeight);
		}
		
		anim.setRepeatCount(0);

		AnimatorSet set = new AnimatorSet();
		set.setDuration(300);
		set.playTogether(anim);
		set.start();
		// Cleared only when the animation ends, which re-enables toggling.
		fAnimatingErrorMessage = true;
		set.addListener(new Animator.AnimatorListener() {
			@Override
			public void onAnimationStart(Animator animation) {}
			@Override
			public void onAnimationRepeat(Animator animation) {}
			@Override
			public void onAnimationEnd(Animator animation) {
				fAnimatingErrorMessage = false;
			}
			@Override
			public void onAnimationCancel(Animator animation) {}
		});
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Later getIntent calls return this intent instead of the one that created the activity.
		setIntent(intent);
	}
	
	protected void startWebView(String url, String title) {
		startWebView(url, title, R.string.ga_scr_set_lan);
	}
	
	protected void startWebView(String url, String title, int gaKey) {	
		Locale locale = Locale.getDefault();
		String languageCode = LanguageUtil.getLanguageCode(locale);
		// The lang parameter is appended with a question mark, so url must have no query; url
		// "help" with code "en" gives "help?lang=en".
		String localizedUrl = url + "?lang=" + languageCode;
		Intent intent = new Intent(this, WebViewActivity.class);
		intent.putExtra("gaKey", gaKey);
		intent.putExtra("URL", localizedUrl);
		intent.putExtra("TITLE", title);
		startActivity(intent);
	}

	/**
	 * Shows only when no group is selected (id -1), no guide is showing and it was never
	 * dismissed; a tap saves the dismissal and removes it.
	 */
	public void openShareButtonGuideLayer() {
		final long currentGroupId = Model.getInstance().getCurrentGroupId();
		if(fStartCoach != null || currentGroupId != -1) {
			return;
		}
		final SharedPreferences sp = Brown.getInstance().getPreference();
		final boolean coachDismissed = sp.getBoolean(START_SHARE_GUIDE_KEY, false);
		if(coachDismissed) {
			return;
		}
		View header = findViewById(R.id.header);
		final ViewGroup parent = (ViewGroup) header.getParent().getParent();
		fStartCoach = getLayoutInflater().inflate(R.layout.main_activity_newshare_coach, null);
		parent.addView(fStartCoach);

		fStartCoach.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SharedPreferences sp = Brown.getInstance().getPreference();
				SharedPreferences.Editor editor = sp.edit();
				editor.putBoolean(START_SHARE_GUIDE_KEY, true);
				editor.commit();
				parent.removeView(fStartCoach);
				fStartCoach = null;
			}
		});
	}

	/**
	 * Removes the guide without saving a dismissal, so it can appear again.
	 */
	public void closeShareButtonGuideLayer() {
		if(fStartCoach != null) {
			((ViewGroup) fStartCoach.getParent()).removeView(fStartCoach);
			fStartCoach = null;
		}
	}

	/**
	 * Inserted at child index 1 of the header's grandparent, where the share guide is appended
	 * last.
	 */
	public void openGroupCoachLayer() {
		if(fGroupCoach != null) {
			return;
		}

		SharedPreferences sp = Brown.getInstance().getPreference();
		final boolean coachDismissed = sp.getBoolean(COACH_PREF_KEY, false);

		if(coachDismissed) {
			return;
		}

		View header = findViewById(R.id.header);
		final ViewGroup parent = (ViewGroup) header.getParent().getParent();
		fGroupCoach = getLayoutInflater().inflate(R.layout.main_activity_group_coach, null);
		parent.addView(fGroupCoach, 1);

		fGroupCoach.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SharedPreferences sp = Brown.getInstance().getPreference();
				SharedPreferences.Editor editor = sp.edit();
				editor.putBoolean(COACH_PREF_KEY, true);
				editor.commit();
				parent.removeView(fGroupCoach);
				fGroupCoach = null;
			}
		});
	}



	public void closeGroupCoachLayer() {
		if(fGroupCoach != null) {
			((ViewGroup) fGroupCoach.getParent()).removeView(fGroupCoach);
			fGroupCoach = null;
		}
	}
	
	/**
	 * Delegates to LanHelper, which reports an Integer result to the listener.
	 */
	protected void checkToShowNoticeNewBadge(AsyncListener<Integer> listener) {
		LanHelper.requestNewNotice(listener);
	}
}
