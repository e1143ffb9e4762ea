// Stands in for the LINE notice SDK's NoticeBoardActivity: lists the board's entries from the replacement server, a page at a time.
package jp.naver.common.android.notice.board;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.github.kevinsawicki.http.HttpRequest;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.text.DateFormat;
import java.util.Date;

import jp.naver.common.android.notice.LineNotice;
import jp.naver.common.android.notice.res.NoticeLanguage;

public class NoticeBoardActivity extends Activity {
	private LinearLayout fList;
	private TextView fMore;
	private int fOffset;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		addHeader(root);
		fList = new LinearLayout(this);
		fList.setOrientation(LinearLayout.VERTICAL);
		final ScrollView scroll = new ScrollView(this);
		scroll.addView(fList);
		root.addView(scroll, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
		fMore = text(NoticeLanguage.getString("board_more"), 16, Typeface.BOLD);
		fMore.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				fList.removeView(fMore);
				load();
			}
		});
		setContentView(root);
		load();
	}

	/**
	 * The default header is the board title; subclasses put their own.
	 */
	public void addHeader(final LinearLayout parentLayout) {
		parentLayout.addView(text(getIntent().getStringExtra("headerTitle"), 20, Typeface.BOLD));
	}

	private void load() {
		final String url = getIntent().getStringExtra("url") + "&offset=" + fOffset + "&limit=" + getIntent().getIntExtra("listSize", 10);
		final long openedAt = System.currentTimeMillis();
		new Thread(new Runnable() {
			@Override
			public void run() {
				JSONObject page = null;
				try {
					final HttpRequest request = HttpRequest.get(url);
					if (!request.ok()) {
						throw new IOException("HTTP " + request.code() + " " + url);
					}
					page = new JSONObject(request.body());
				} catch (Exception e) {
					Log.w("LineNotice", url, e);
				}
				final JSONObject result = page;
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						show(result, openedAt);
					}
				});
			}
		}).start();
	}

	private void show(final JSONObject page, final long openedAt) {
		if (page == null) {
			fList.addView(text(NoticeLanguage.getString("board_error"), 14, Typeface.NORMAL));
			return;
		}
		if (fOffset == 0) {
			getSharedPreferences(LineNotice.PREFERENCES, Context.MODE_PRIVATE).edit()
					.putLong("board_opened_" + getIntent().getStringExtra("category"), openedAt).apply();
		}
		final JSONArray items = page.optJSONArray("items");
		final int count = items == null ? 0 : items.length();
		for (int i = 0; i < count; i++) {
			final JSONObject item = items.optJSONObject(i);
			fList.addView(text(item.optString("title"), 16, Typeface.BOLD));
			fList.addView(text(DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(new Date(item.optLong("time"))), 12, Typeface.NORMAL));
			fList.addView(text(item.optString("body"), 14, Typeface.NORMAL));
		}
		fOffset += count;
		if (fOffset == 0) {
			fList.addView(text(NoticeLanguage.getString("board_empty"), 14, Typeface.NORMAL));
		} else if (count > 0 && fOffset < page.optInt("total")) {
			fList.addView(fMore);
		}
	}

	private TextView text(final String text, final int size, final int style) {
		final TextView view = new TextView(this);
		view.setText(text);
		view.setTextSize(size);
		view.setTypeface(null, style);
		final int padding = (int) (12 * getResources().getDisplayMetrics().density);
		view.setPadding(padding, padding / 2, padding, padding / 2);
		return view;
	}
}
