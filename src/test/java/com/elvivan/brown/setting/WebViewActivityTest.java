/*
 * Checks that links on the registration, app-info and settings screens open WebViewActivity on the
 * right server page, and that each page is live. Each case clicks a link and takes either the web
 * view's last loaded URL or the URL extra of the started intent. It then fetches that URL over
 * HTTP and looks for the expected title tag in the body.
 */
package com.elvivan.brown.setting;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import com.elvivan.brown.AppTestBase;
import com.elvivan.brown.common.HeaderView;
import com.elvivan.brown.login.RegistrationActivity;
import com.elvivan.brown.util.Helper;
import com.github.kevinsawicki.http.HttpRequest;
import com.linecorp.inhouse.linewru.R;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class WebViewActivityTest extends AppTestBase {
	/** The terms text on registration opens the terms page of the server in the app's web view, titled and in the phone's language. */
	@Test
	public void termsFromRegistrationOpenInTheWebView() {
		signedIn("alice");
		final RegistrationActivity reg = Robolectric.buildActivity(RegistrationActivity.class).setup().get();
		reg.findViewById(R.id.myprofile_term_text).performClick();
		final WebViewActivity web = next(reg, WebViewActivity.class);
		// Robolectric runs in English by default, so the terms link gets "?lang=en" added to the
		// configured URL.
		final String url = Helper.getProperty("lan_term_url") + "?lang=en";
		assertEquals(url, shadowOf((WebView) web.findViewById(R.id.webview)).getLastLoadedUrl());
		assertEquals(web.getString(R.string.agree_tos), ((HeaderView) web.findViewById(R.id.header)).getTitleText().getText().toString());
		assertPage(url, "Terms of Use");
	}

	/** Privacy (registration), legal (app info) and help (settings) each open their own page, which the server serves. */
	@Test
	public void privacyLegalAndHelpPages() {
		signedIn("alice");
		assertPage(opened(Robolectric.buildActivity(RegistrationActivity.class).setup().get(), R.id.myprofile_privacy_text), "Privacy Policy");
		final AppInfoActivity info = Robolectric.buildActivity(AppInfoActivity.class).setup().get();
		assertPage(opened(info, R.id.appinfo_privacy), "Privacy Policy");
		assertPage(opened(info, R.id.appinfo_legal), "Legal Notice");
		assertPage(opened(info, R.id.appinfo_terms), "Terms of Use");
		assertPage(opened(Robolectric.buildActivity(SettingActivity.class).setup().get(), R.id.setting_help), "Help");
	}

	/**
	 * Clicks a view and returns the URL extra of the activity it started. getNextStartedActivity
	 * hands out started intents in order, so repeated calls on one activity each see their own
	 * click. A click that starts nothing gives null and fails with a NullPointerException.
	 */
	private static String opened(final Activity from, final int view) {
		from.findViewById(view).performClick();
		final Intent i = shadowOf(from).getNextStartedActivity();
		assertEquals(WebViewActivity.class.getName(), i.getComponent().getClassName());
		return i.getStringExtra("URL");
	}

	/**
	 * Needs the server reachable: any status other than 200, or a body without this exact title
	 * tag, fails the test.
	 */
	private static void assertPage(final String url, final String title) {
		final HttpRequest page = HttpRequest.get(url);
		assertEquals(200, page.code());
		assertTrue(page.body().contains("<title>" + title + "</title>"));
	}
}
