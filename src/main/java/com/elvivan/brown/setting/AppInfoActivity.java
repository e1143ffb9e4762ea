/*
 * Runs the app info screen, which shows the installed and latest version, an about text, and rows
 * that open the about page and the terms, privacy and legal pages. onCreate binds every view field
 * first, then calls addEvent to wire the rows and updateVersionInfo to fill the version texts.
 * Both of those calls read the fields, so they must run after binding. Version values come from
 * the Brown singleton, and page addresses come from Helper.getProperty keys that are read at click
 * time.
 */
package com.elvivan.brown.setting;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.elvivan.brown.Brown;
import com.elvivan.brown.common.BaseActivity;
import com.elvivan.brown.login.ServiceGuideActivity;
import com.elvivan.brown.util.Helper;
import com.linecorp.inhouse.linewru.R;

public class AppInfoActivity extends BaseActivity {

	private TextView fCurrentVersion;
	private TextView fLatestVersion;
	private TextView fAboutText;
	/**
	 * Shared Brown singleton; updateVersionInfo reads the current and latest version from it.
	 */
	private Brown BROWN = Brown.getInstance();
	private View fLegal;
	private View fPrivacy;
	private View fTerms;
	private View fAbout;
	private View fLatestArrow;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.appinfo_activity);
		
		fTerms = findViewById(R.id.appinfo_terms);
		fPrivacy = findViewById(R.id.appinfo_privacy);
		fLegal = findViewById(R.id.appinfo_legal);
		
		fCurrentVersion = (TextView)findViewById(R.id.appinfo_current_version_text);
		fLatestVersion = (TextView)findViewById(R.id.appinfo_latest_version_text);
		
		fAbout = findViewById(R.id.appinfo_about);
		
		fAboutText = (TextView)findViewById(R.id.about);
		// app_about is a format string, and the app_fnm string fills its placeholder.
		fAboutText.setText(getString(R.string.app_about, getString(R.string.app_fnm)));
		
		fLatestArrow = findViewById(R.id.appinfo_latest_arrow);
		
		// Keep these calls after the findViewById calls, because both dereference the bound
		// fields.
		addEvent();
		updateVersionInfo();
	}

	@Override
	protected void onStart() {
		super.onStart();
		Helper.gaScreen(R.string.ga_scr_set_appInfo);
	}
	
	private void updateVersionInfo() {
		fCurrentVersion.setText(BROWN.getVersion());
		String latestVersion = BROWN.getLatestVersion();
		
		// A null latest version is shown as an empty string.
		if(latestVersion != null) {
			fLatestVersion.setText(latestVersion);
		} else {
			fLatestVersion.setText("");
		}

		// Helper.needToAppUpdate receives the latest version even when it is null. When it returns
		// true, the arrow is shown and tapping the latest version text becomes the way to update.
		// Otherwise no click listener is attached to that text.
		if(Helper.needToAppUpdate(BROWN.getVersion(), latestVersion)) {
			fLatestArrow.setVisibility(View.VISIBLE);
			fLatestVersion.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					String packageName = Brown.getInstance().getApplication().getPackageName();
					// The market scheme opens the store listing for this app's own package name,
					// taken from the application object.
					Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse ("market://details?id=" + packageName));
				    startActivity(intent);
					
				}
			});
		} else {
			fLatestArrow.setVisibility(View.GONE);
		}
	}
	
	@Override
	protected void addEvent() {
		super.addEvent();
		
		fAbout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The about address is looked up on each tap and is opened by any app that handles
				// ACTION_VIEW for that URI.
				String url = Helper.getProperty("about_url");
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse(url));
				startActivity(i);
			}
		});
		
		fTerms.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// startWebView from BaseActivity receives the page address and the title to show,
				// and the same pattern repeats for privacy and legal.
				startWebView(Helper.getProperty("lan_term_url"), getString(R.string.agree_tos));
			}
		});
		
		fPrivacy.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				startWebView(Helper.getProperty("lan_privacy_url"), getString(R.string.agree_pp));
			}
		});
		
		fLegal.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				startWebView(Helper.getProperty("lan_legal_url"), getString(R.string.info_ln));
			}
		});
	}

	/**
	 * Opens ServiceGuideActivity with showStartButton set to false, so the guide is shown as
	 * information only.
	 */
	protected void startServiceGuide() {
		Intent intent = new Intent(this, ServiceGuideActivity.class);
		intent.putExtra("showStartButton", false);
		startActivity(intent);
	}
}
