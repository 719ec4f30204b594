package com.garteno.heartrate.ui.help;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.garteno.heartrate.R;

import app.core.BaseActivity;

/**
 * Shows the page of the "url" extra under the "title" extra; without them, the user guide.
 */
public class WebViewActivity extends BaseActivity {
    public static final String USER_GUIDE_URL = "https://app.example/user-guide.html";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        setContentView(webView);
        String url = getIntent().getStringExtra("url");
        String title = getIntent().getStringExtra("title");
        setTitle(title != null ? title : getString(R.string.nav_user_guide));
        // Links open in this view rather than in a browser.
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(url != null ? url : USER_GUIDE_URL);
    }
}
