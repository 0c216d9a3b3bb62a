/*
 * Shows a web page whose URL and optional action bar title come from the "url" and "title" intent
 * extras, in a WebView with zoom, JavaScript and cache-first loading. Tapped links load in the
 * same WebView, and both the hardware Back key and the Up arrow step back through its history
 * before closing the activity.
 */
package com.zenlavan.chiyun.nest;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.zenlavan.chiyun.R;

public class DisplayWebUrlActivity extends BaseActivity {

    private WebView mWebView;
    private String mUrl = null;
    private static final String TAG="x.y.z."+ DisplayWebUrlActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help_center);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        Intent intent = getIntent();
        if(intent != null) {
            if (intent.hasExtra("title")) {
                getSupportActionBar().setTitle(intent.getStringExtra("title"));
            }
            if(intent.hasExtra("url")){
                mUrl = intent.getStringExtra("url");
            }
        }
        initViews();
    }

    private void initViews() {
        mWebView = findViewById(R.id.web_help_center);
        WebSettings webSettings= mWebView.getSettings();
        // A wide viewport with overview mode scales the page so its full width fits the screen.
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setDisplayZoomControls(true);
        webSettings.setSupportZoom(true);  //支持缩放
        webSettings.setBuiltInZoomControls(true); //设置内置的缩放控件。
        webSettings.setJavaScriptEnabled(true);
        // A cached copy is used whenever one exists, even if expired; the network is used only
        // when nothing is cached.
        webSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        // mUrl stays null when the intent has no "url" extra.
        mWebView.loadUrl(mUrl);
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return true;
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first pops the WebView's history; only when there is no page left does it fall
        // through to the default handling, which closes the activity.
        if (keyCode == KeyEvent.KEYCODE_BACK && mWebView.canGoBack()) {
            mWebView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case android.R.id.home:
                if (mWebView.canGoBack()) {
                    mWebView.goBack();
                } else {
                    finish();
                }
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
