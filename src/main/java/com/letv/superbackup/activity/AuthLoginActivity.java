/*
 * Hosts the web login page in a WebView and watches its navigations for the callback path. When
 * that path appears, the result query parameter is parsed as JSON and passed to
 * LoginUtils.doLogin. On success it moves to SelectWhatToBackupActivity and closes both this
 * screen and the login screen; otherwise it shows an error toast and stays.
 */
package com.letv.superbackup.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.letv.superbackup.R;
import com.letv.superbackup.utils.AppConstants;
import com.letv.superbackup.utils.LoginUtils;
import com.letv.superbackup.utils.ToastLogUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 未装 QQ/微博客户端时的网页授权登录。登录页最后跳到 /oauth/callback?result=...，
 * result 是与 appssoqq 接口同样格式的 JSON。
 */
public class AuthLoginActivity extends BaseActivity {

    private static final String CALLBACK_PATH = "/oauth/callback";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login_auth);
        ((TextView) findViewById(R.id.left_title)).setText(getIntent().getStringExtra(AppConstants.TITLE_NAME));
        WebView webView = (WebView) findViewById(R.id.web);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Uri uri = Uri.parse(url);
                // Only the path is compared; every other URL returns false, so the WebView loads
                // it itself.
                if (!CALLBACK_PATH.equals(uri.getPath())) {
                    return false;
                }
                onLoginResult(uri.getQueryParameter("result"));
                // Returning true keeps the WebView from loading the callback page.
                return true;
            }
        });
        webView.loadUrl(getIntent().getStringExtra(AppConstants.TITLE_URL));
    }

    private void onLoginResult(String result) {
        boolean logined = false;
        try {
            // A missing parameter, malformed JSON or a false doLogin all leave logined false and
            // lead to the toast.
            logined = result != null && LoginUtils.getInstance().doLogin(new JSONObject(result));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (!logined) {
            ToastLogUtil.ShowNormalToast(getApplicationContext(), R.string.login_error);
            return;
        }
        // 成功获取返回数据才能跳入下一个页面
        startActivity(new Intent(this, SelectWhatToBackupActivity.class));
        // The static LoginActivity.instance may be null when that screen is already gone.
        if (LoginActivity.instance != null) {
            LoginActivity.instance.finish();
        }
        finish();
    }
}
