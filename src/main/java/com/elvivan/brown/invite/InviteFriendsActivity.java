/*
 * Shows an invite screen with a tile for each messaging app that is installed or marked always
 * visible, plus copy-link and SMS buttons, and sends an invite message through whichever one the
 * user taps. onCreate first records which apps are installed, then builds the tiles from that
 * flag, then wires the two buttons. Every share path goes through shareWith: it shows a progress
 * layer, asks getInviteKey for an invite result, builds the text with makeInviteString, and hands
 * it to moveTo, shareWithCopy or shareWithSMS. The fNewShare flag, read from the launching intent
 * in onResume, decides whether the current group goes with the invite request.
 */
package com.elvivan.brown.invite;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elvivan.brown.common.BaseActivity;
import com.elvivan.brown.common.Model;
import com.elvivan.brown.model.Group;
import com.elvivan.brown.util.AsyncListener;
import com.elvivan.brown.util.ConfirmListener;
import com.elvivan.brown.util.Helper;
import com.linecorp.inhouse.linewru.R;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

public class InviteFriendsActivity extends BaseActivity {

	public static final Model MODEL = Model.getInstance();
	/**
	 * Each entry holds a display name, a package name, an icon, a label string, whether it is
	 * shown when not installed, and an analytics label; only the first entry is always visible,
	 * the other three appear only if findApp finds them installed.
	 */
	private AppInfo [] fAppList = {
			new AppInfo("LINE", "jp.naver.line.android", R.drawable.wru_profile_img_line, R.string.inv_app_line, true, R.string.ga_lbl_line)
			,new AppInfo("FACEBOOK", "com.facebook.orca", R.drawable.wru_profile_img_facebook, R.string.inv_app_fb, false, R.string.ga_lbl_facebookMessenger)
			,new AppInfo("WHATSAPP", "com.whatsapp", R.drawable.wru_profile_img_whatsapp, R.string.inv_app_wa, false, R.string.ga_lbl_whatsapp)
			,new AppInfo("WECHAT","com.tencent.mm", R.drawable.wru_profile_img_wechat, R.string.inv_app_wc, false, R.string.ga_lbl_weChat)
	};

	/**
	 * When true, getInviteKey drops the current group, so the invite is requested without one; it
	 * stays false unless the intent carries "newShare".
	 */
	private boolean fNewShare = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.invite_friends_activity);

		// findApp must run before setView, because setView decides which tiles to show from the
		// installed flags that findApp sets.
		findApp();
		setView();
		addEvent();
	}

	@Override
	protected void onStart() {
		super.onStart();
		Helper.gaScreen(R.string.ga_scr_invf);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Read on each resume rather than once in onCreate, so the flag follows whatever intent
		// the activity currently holds.
		fNewShare = getIntent().getBooleanExtra("newShare", false);
	}

	private void setView(){
		LinearLayout container = (LinearLayout)findViewById(R.id.sns_container);
		for (int i = 0; i < fAppList.length; i++) {
			AppInfo appInfo = fAppList[i];
			if (appInfo.isAlwaysVisible() || appInfo.isInstalled()) {
				View cell = getLayoutInflater().inflate(R.layout.invite_friends_cell, null, false);

				ImageView img = (ImageView) cell.findViewById(R.id.app_image);
				img.setImageResource(appInfo.getImageRes());

				TextView name = (TextView) cell.findViewById(R.id.app_name);
				name.setText(getString(appInfo.getNameRes()));

				// The AppInfo rides on the view tag, so the one click listener can tell which tile
				// was tapped.
				cell.setTag(appInfo);
				cell.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						AppInfo app = (AppInfo) v.getTag();
						Helper.gaClick(R.string.ga_cat_inviteFriends, app.getGALabelId());

						// A tile can be visible without its app installed (the always-visible
						// entry), so the click either shares directly or offers the store page
						// instead.
						if (app.isInstalled()) shareWith(app, null);
						else moveToAppStore(app);
					}
				});
				container.addView(cell);
			}

		}
	}

	protected void moveToAppStore(final AppInfo app) {
        Helper.confirm(this, getString(R.string.chat_retry_msg), getString(R.string.com_bt_install),
            new ConfirmListener() {
                @Override
                public void onConfirm() {
                    // The market: URI with the package name opens that app's listing in the
                    // device's app store.
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + app.getPackageName()));
                    startActivity(intent);
                }
            });
    }

	@Override
	protected void addEvent(){
		super.addEvent();
		findViewById(R.id.button_copy).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Helper.gaClick(R.string.ga_cat_inviteFriends, R.string.ga_lbl_copyLink);
				shareWith(null, "copy");
			}
		});
		findViewById(R.id.button_sms).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Helper.gaClick(R.string.ga_cat_inviteFriends, R.string.ga_lbl_sms);
				shareWith(null, "sms");
			}
		});
	}

	private void moveTo(final AppInfo appinfo, final String sendText){
	    Intent intent = new Intent(Intent.ACTION_SEND );
		intent.setType( "text/plain" );
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Pinning the package sends the text straight to the chosen app, and createChooser wraps
        // it with the invite title.
        intent.setPackage(appinfo.getPackageName());
        intent.putExtra(android.content.Intent.EXTRA_TEXT, sendText);
        startActivity(Intent.createChooser(intent, getString(R.string.rm_menu_inv)));
		// The screen closes right after the share is launched, so the user returns to the previous
		// screen afterwards.
		finish();

	}

	/**
	 * A non-null appinfo takes priority; only when it is null does type pick copy or SMS, and the
	 * progress layer is hidden on both the result and the error path.
	 */
	private void shareWith(final AppInfo appinfo, final String type){
		showProgressLayer();
		getInviteKey(new AsyncListener<Map<String, Object>>(){
			@Override
			public void onResult(Map<String, Object> resultMap) {
				Object objShortUrl = resultMap.get("shortUrl");
				String shortUrl = null;
				// shortUrl stays null when the key is missing or not a String, which makes
				// makeInviteString fall back to building a long URL from the invite key.
				if (objShortUrl != null && objShortUrl instanceof String) {
					shortUrl = (String) objShortUrl;
				}
				String inviteKey = (String) resultMap.get("inviteKey");
				Group group = (Group) resultMap.get("group");
				// When the response includes a group, it becomes the current group and the app
				// syncs before the message is sent.
				if (group != null) {
					Helper.MODEL.setCurrentGroupId(group.getGroupId());
					Helper.BROWN.sync();
				}
				String message = makeInviteString(shortUrl, inviteKey);
				if (appinfo != null) {
					// SNSに連携
					moveTo(appinfo, message);

				} else if (type == "copy") {
					// コピーに連携
					shareWithCopy(message);

				} else if (type == "sms") {
					// SMSに連携
					shareWithSMS(message);
				}
				hideProgressLayer();
			}

			@Override
			public void onError(Exception exception) {
				hideProgressLayer();
				Helper.toast(exception);
			}
		});
	}

	private void shareWithCopy(final String sendText){
        ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("text/plain", sendText);
        clipboard.setPrimaryClip(clip);
        Helper.alert(this, getString(R.string.cp_link_msg), getString(R.string.com_btn_ok), new Runnable() {
            @Override
            public void run() {
                finish();
            }
        });
	}

	private void findApp(){
		for (int i = 0; i < fAppList.length; i++) {
			// Each app's installed flag is refreshed from the device; tile visibility and click
			// behaviour both depend on it.
			fAppList[i].setInstalled(Helper.isAppInstalled(fAppList[i].getPackageName()));
		}
	}


	private AppInfo getAppInfo(String appName){
		for (int i = 0; i < fAppList.length; i++) {
			if(fAppList[i].getName().equals(appName)){
				return fAppList[i];
			}
		}
		return null;
	}

	private void shareWithSMS(String sendText){
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(Uri.parse("sms:"));
		intent.putExtra("sms_body", sendText);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(Intent.createChooser(intent, getString(R.string.rm_menu_inv)));
		finish();
	}

	/**
	 * 紹介文/必要事項を生成
	 */
	private String makeInviteString(String shortUrl, String inviteKey) {

		// The first line is the message, the sender name and the expiry text joined with spaces,
		// optionally prefixed by [BETA]; the second line is the link.
		StringBuffer sb = new StringBuffer();

		String appName = getString(R.string.app_fnm);

		String message = getString(R.string.inv_msg_chat, appName);
		String from = getString(R.string.inv_from, MODEL.getCurrentUser().getName().toString());
		// The quantity is 1, so the singular form of the plural resource is chosen, and the same 1
		// is passed as its format argument.
		String expire = getResources().getQuantityString(R.plurals.tm_dayexp_plural, 1, new Integer(1));
		if (Helper.BROWN.isDevVersion()) sb.append("[BETA]");
		sb.append(message + " " + from + " " + expire);
		sb.append("\n");


		if (shortUrl != null && !shortUrl.isEmpty()) {
			sb.append(shortUrl);
		} else {
			// With no short URL and an invite key of "ab c", the link becomes the api_server
			// property followed by "/web/invite?inviteKey=ab+c", because URLEncoder turns a space
			// into a plus.
			sb.append(Helper.getProperty("api_server")).append("/web/invite?inviteKey=");
			try {
				sb.append(URLEncoder.encode(inviteKey, "utf-8"));
			} catch (UnsupportedEncodingException e) {
				sb.append(inviteKey);
			}
		}

		return sb.toString();
	}

	/**
	 * 招待キーを取得します。
	 * @param listener
	 */
	private void getInviteKey(final AsyncListener<Map<String, Object>> listener) {
		// A current group id of -1 means there is no group, so null is sent in that case.
		Group group = (MODEL.getCurrentGroupId() == -1) ? null :  MODEL.getCurrentGroup();
		if (fNewShare) {
			group = null;
		}
		Helper.invite(new InviteFriendsActivity(), group, listener);
	}

	/**
	 * Holds the fixed description of one share target; only the installed flag changes after
	 * construction, and findApp sets it.
	 */
	private class AppInfo {
		private String name;
		private String packageName;
		private int drawableId;
		private int nameId;
		private boolean alwaysVisible;
		private boolean installed = false;

		private int fGALabelId = 0;

		AppInfo(String name, String packageName, int drawableId, int nameId, boolean alwaysVisible, int gaLabelId) {
			this.name = name;
			this.packageName = packageName;
			this.drawableId = drawableId;
			this.nameId = nameId;
			this.alwaysVisible = alwaysVisible;
			this.fGALabelId = gaLabelId;
		}



		public int getGALabelId() {
			return fGALabelId;
		}

		public boolean isAlwaysVisible() {
			return alwaysVisible;
		}

		public void setInstalled(boolean b) {
			installed = b;
		}

		public boolean isInstalled() {
			return installed;
		}

		public String getName() {
			return name;
		}

		public String getPackageName() {
			return packageName;
		}
		public int getImageRes() {
			return drawableId;
		}
		public int getNameRes() {
			return nameId;
		}
	}
}
