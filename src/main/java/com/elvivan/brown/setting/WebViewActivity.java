/*
 * Shows a page in a WebView, taking the address from the "URL" intent extra and the header title
 * from "TITLE". An optional "gaKey" extra names the screen logged in onStart; 0, which is also the
 * value when the extra is absent, skips logging.
 */
package com.elvivan.brown.setting;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.elvivan.brown.common.BaseActivity;
import com.elvivan.brown.common.HeaderView;
import com.elvivan.brown.util.Helper;
import com.linecorp.inhouse.linewru.R;

public class WebViewActivity extends BaseActivity {
    private WebView fWebview;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initContentView();
        // show runs after initContentView because it uses the fWebview field assigned there.
        show();
    }

    @Override
    protected void onStart() {
        super.onStart();
        int gaKey = getIntent().getIntExtra("gaKey", 0);
        if (gaKey != 0) {
            Helper.gaScreen(gaKey);
        }
    }

    private void initContentView() {
        setContentView(R.layout.webview_activity);
        fWebview = ((WebView) findViewById(R.id.webview));
        addEvent();
    }

    public void show() {
        String url = getIntent().getStringExtra("URL");
        String title = getIntent().getStringExtra("TITLE");
        ((HeaderView)findViewById(R.id.header)).getTitleText().setText(title);
        // A plain WebViewClient keeps link navigation inside this WebView instead of handing it to
        // another app.
        fWebview.setWebViewClient(new WebViewClient());
        // JavaScript and DOM storage are enabled before loadUrl so they already apply to the first
        // page.
        fWebview.getSettings().setJavaScriptEnabled(true);
        fWebview.getSettings().setDomStorageEnabled(true);
        fWebview.loadUrl(url);
    }

}
