/*
 * Loads the phone-binding page with the tk extra appended as a URL-encoded query value, and shows
 * a progress bar while pages load. When a navigation reaches the done path, it returns
 * RESULT_CODE_LOGIN to the caller and closes; other navigations load normally.
 */
package com.letv.superbackup.activity;

import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.letv.superbackup.R;
import com.letv.superbackup.utils.LoginUtils;

/**
 * 绑定手机（实名认证）页。绑定完成后页面跳到 /ledisk/sso/identify/done，
 * 此时返回 LoginUtils.RESULT_CODE_LOGIN，由 LoginActivity 完成登录。
 */
public class IdentifyWebViewActivity extends BaseActivity {

    private static final String IDENTIFY_URL = "http://sso.cloudbackup.example/ledisk/sso/identify?tk=";
    private static final String DONE_PATH = "/ledisk/sso/identify/done";

    private ProgressBar mProgressBar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webview);
        mProgressBar = (ProgressBar) findViewById(R.id.webview_progressBar);
        WebView webView = (WebView) findViewById(R.id.webView_view);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Matched on the path alone, so query parameters on the done URL make no
                // difference.
                if (!DONE_PATH.equals(Uri.parse(url).getPath())) {
                    return false;
                }
                // Set before finish so the calling activity receives this code in its result
                // callback.
                setResult(LoginUtils.RESULT_CODE_LOGIN);
                finish();
                return true;
            }
        });
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                mProgressBar.setProgress(newProgress);
                // Hidden once a page reports 100 percent, and shown again when the next page
                // starts loading.
                mProgressBar.setVisibility(newProgress == 100 ? View.GONE : View.VISIBLE);
            }
        });
        webView.loadUrl(IDENTIFY_URL + Uri.encode(getIntent().getStringExtra("tk")));
    }
}
