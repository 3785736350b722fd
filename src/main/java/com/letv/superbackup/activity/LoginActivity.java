/*
 * Handles sign-in for the backup app: on every resume it checks the stored login state, and it
 * offers four ways to sign in: account and password, QQ, Weibo and WeChat. When an existing
 * session is found, or a server login succeeds through LoginUtils, the screen opens
 * SelectWhatToBackupActivity and closes itself. Password and SSO logins run asynchronously through
 * RestClient, and the nested JsonHttpResponseHandler classes decide whether to continue. Password
 * logins that need extra identity verification park the server response in mJSONObject and finish
 * later in onActivityResult. Weibo SSO only completes if onActivityResult passes the result to the
 * stored SsoHandler.
 */
package com.letv.superbackup.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.letv.superbackup.BackupManager;
import com.letv.superbackup.R;
import com.letv.superbackup.database.BackupTable;
import com.letv.superbackup.database.RetoreTable;
import com.letv.superbackup.model.BackupPhotoAgent;
import com.letv.superbackup.protocol.RestClient;
import com.letv.superbackup.utils.AppConstants;
import com.letv.superbackup.utils.BackupAnimationUtils;
import com.letv.superbackup.utils.ChannelUtil;
import com.letv.superbackup.utils.LetvPackageUtil;
import com.letv.superbackup.utils.LoginTypeFitterUtil;
import com.letv.superbackup.utils.LoginUtils;
import com.letv.superbackup.utils.NetworkUtils;
import com.letv.superbackup.utils.SharedPreferencesHelper;
import com.letv.superbackup.utils.ToastLogUtil;
import com.letv.superbackup.utils.Tools;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WeiboAuth;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.auth.sso.SsoHandler;
import com.sina.weibo.sdk.exception.WeiboException;
import com.tencent.connect.auth.QQAuth;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;
import com.umeng.analytics.AnalyticsConfig;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONObject;

/**
 * Doubles as the click listener for every login button registered in initView.
 */
public class LoginActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Holds the most recently created instance so other code can reach it; onDestroy clears it
     * only when it still points to this object, so an older copy being destroyed never wipes a
     * newer one.
     */
    public static LoginActivity instance = null;
    /**
     * Filled by AuthListener.onComplete when Weibo authorization returns.
     */
    private Oauth2AccessToken mAccessToken;
    /**
     * Static, but initQQ rebuilds it on every loginQQ call.
     */
    private static QQAuth mQQAuth;
    /** QQ登陆用到的类 */
    private Tencent mTencent;
    private EditText mUserName;
    private EditText mPassword;
    private Context mContext;
    /** 服务器返回的数据 */
    private JSONObject mJSONObject;
    /**
     * Stays null until LoginSina runs, which is why onActivityResult checks it before forwarding
     * results.
     */
    private SsoHandler mSsoHandler;
    private WeiboAuth mWeiboAuth;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login_mian);
        // Sets the analytics channel before any MobclickAgent event in this screen is recorded.
        AnalyticsConfig.setChannel(ChannelUtil.getChannel(this));
        instance = this;
        mContext = this;
        if (getIntent().getBooleanExtra(LoginTypeFitterUtil.LOGOUT_FINISH, false)) {
            finish();
        }
        initView();
        initTitle();
    }

    /**
     * Runs on every onResume and picks one of three outcomes: forward to the backup screen, wipe
     * local state, or hand off to LoginTypeFitterUtil.jumpForLetvLogin. The already-logged-in
     * branch returns early when fitter user info exists. When that info is empty it calls
     * jumpForLetvLogin and then still continues to the loginstatus check below.
     */
    private void initLogin() {
        if (LoginUtils.getInstance().isLogined()) {
            if (LoginTypeFitterUtil.isFitterLetvClient() && LoginTypeFitterUtil.isAppInstalled(this)) {
                // An empty map means the fitter client has no user data, so no token or id is
                // stored.
                Map<String, String> userInfoMap = LoginTypeFitterUtil.getUserInfo(this);
                if (!userInfoMap.isEmpty()) {
                    String userId = userInfoMap.get("userId");
                    String token = userInfoMap.get("token");
                    // Stores the token and user id under the keys "mLtevSsotk" and "mLtevUid", and
                    // commits both before getMoreUserInfo runs.
                    SharedPreferencesHelper.getEditor().putString("mLtevSsotk", token);
                    SharedPreferencesHelper.getEditor().putString("mLtevUid", userId);
                    SharedPreferencesHelper.getEditor().commit();
                    LoginTypeFitterUtil.getMoreUserInfo(this, null);
                    Intent intent = new Intent(LoginActivity.this, SelectWhatToBackupActivity.class);
                    startActivity(intent);
                    finish();
                    return;
                } else {
                    LoginTypeFitterUtil.jumpForLetvLogin(this);
                }
            }
            // The default is true, so a missing "loginstatus" key counts as a request to clear.
            // For example, when the key is absent, getBoolean returns true and the wipe branch
            // runs, which then writes false.
            boolean isClearLoginStatus = SharedPreferencesHelper.getSharedPreferences().getBoolean("loginstatus", true);
            if (!isClearLoginStatus) {
                Intent intent = new Intent(LoginActivity.this, SelectWhatToBackupActivity.class);
                startActivity(intent);
                finish();
            } else {
                // Deletes both local tables and every preference, and commits the wipe before the
                // flags below are written, so those flags remain after the clear.
                RetoreTable.delete();
                BackupTable.delete();
                SharedPreferencesHelper.getEditor().clear();
                SharedPreferencesHelper.getEditor().commit();
                if (LoginUtils.getInstance().isLePhone()) {
                    SharedPreferencesHelper.getEditor().putBoolean("isLetvlogout", true);

                }
                SharedPreferencesHelper.getEditor().putBoolean("loginstatus", false);
                SharedPreferencesHelper.getEditor().commit();

                // This local variable hides the mTencent field; the call logs out the QQ session
                // kept by a fresh SDK instance.
                Tencent mTencent = Tencent.createInstance("YOUR_QQ_APP_ID", LoginActivity.this);
                mTencent.logout(LoginActivity.this);
                // Empties the in-memory backup list and raises stopFlag on the shared photo agent.
                BackupManager.getInstance().getBackupList().clear();
                BackupPhotoAgent.getInstance().stopFlag = true;
            }
        } else {
            // Not logged in: this mirrors the fitter-client path above but has no fallback to the
            // loginstatus check.
            if (LoginTypeFitterUtil.isFitterLetvClient() && LoginTypeFitterUtil.isAppInstalled(this)) {
                Map<String, String> userInfoMap = LoginTypeFitterUtil.getUserInfo(this);
                if (!userInfoMap.isEmpty()) {
                    String userId = userInfoMap.get("userId");
                    String token = userInfoMap.get("token");
                    SharedPreferencesHelper.getEditor().putString("mLtevSsotk", token);
                    SharedPreferencesHelper.getEditor().putString("mLtevUid", userId);
                    SharedPreferencesHelper.getEditor().commit();
                    LoginTypeFitterUtil.getMoreUserInfo(this, null);
                    Intent intent = new Intent(LoginActivity.this, SelectWhatToBackupActivity.class);
                    startActivity(intent);
                    finish();
                } else {
                    LoginTypeFitterUtil.jumpForLetvLogin(this);
                }
            }
        }
    }

    private void initTitle() {
        ((TextView) findViewById(R.id.left_title)).setText("登录");
        findViewById(R.id.right_btn_img).setVisibility(View.GONE);
    }

    /**
     * Registers this activity as the click listener for the three social buttons, the login button
     * and the retrieve-password button, and caches the two input fields that login() reads.
     */
    private void initView() {

        findViewById(R.id.qq_login).setOnClickListener(this);
        findViewById(R.id.sina_login).setOnClickListener(this);
        findViewById(R.id.weixin_login).setOnClickListener(this);
        mUserName = (EditText) findViewById(R.id.et_user_info_input);
        mPassword = (EditText) findViewById(R.id.et_user_pwd);
        findViewById(R.id.btn_login).setOnClickListener(this);
        findViewById(R.id.btn_get_pwd).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // When checkNetWork returns false, the click is dropped for every button.
        if (checkNetWork()) {
            Intent intent;
            switch (v.getId()) {
            case R.id.left_lay:
                finish();
                break;
            case R.id.right_btn:
                MobclickAgent.onEvent(mContext, "dobackup");
                break;
            case R.id.qq_login:
                MobclickAgent.onEvent(mContext, "aqq");
                if (NetworkUtils.isNetworkAvailable(this)) {
                    // With either QQ package installed, the SDK login is used; otherwise
                    // AuthLoginActivity opens the web OAuth page, with the URL and title passed as
                    // extras.
                    if (LetvPackageUtil.isAvilible(mContext, "com.tencent.mobileqq") || LetvPackageUtil.isAvilible(mContext, "com.tencent.qqlite")) {
                        loginQQ();
                    } else {
                        intent = new Intent(LoginActivity.this, AuthLoginActivity.class);
                        intent.putExtra(AppConstants.TITLE_URL, "https://sso.cloudbackup.example/oauth/appqq?display=mobile&plat=cloud");
                        intent.putExtra(AppConstants.TITLE_NAME, this.getResources().getString(R.string.login_qq_title_txt));
                        startActivity(intent);
                    }
                }
                break;
            case R.id.sina_login:
                MobclickAgent.onEvent(mContext, "aweibo");
                if (NetworkUtils.isNetworkAvailable(this)) {
                    // With the Weibo app present, LoginSina runs SSO; otherwise the same web
                    // fallback is used with the Weibo URL and title.
                    if (LetvPackageUtil.isAvilible(mContext, "com.sina.weibo")) {
                        LoginSina();
                    } else {
                        intent = new Intent(LoginActivity.this, AuthLoginActivity.class);
                        intent.putExtra(AppConstants.TITLE_URL, "https://sso.cloudbackup.example/oauth/appsina?display=mobile&plat=cloud");
                        intent.putExtra(AppConstants.TITLE_NAME, this.getResources().getString(R.string.login_sina_title_txt));
                        startActivity(intent);
                    }
                }
                break;
            case R.id.weixin_login:
                MobclickAgent.onEvent(mContext, "aweixin");
                // Creates and registers the API object on every tap; the auth request is sent only
                // when WeChat is installed and the network is up.
                IWXAPI api = WXAPIFactory.createWXAPI(LoginActivity.this, "YOUR_WECHAT_APP_ID");
                api.registerApp("YOUR_WECHAT_APP_ID");
                if (api.isWXAppInstalled()) {
                    if (NetworkUtils.isNetworkAvailable(this)) {
                        SendAuth.Req req = new SendAuth.Req();
                        req.scope = "snsapi_userinfo";
                        req.state = "login_state";
                        api.sendReq(req);
                    }
                } else {
                    // This toast appears only when WeChat is missing; with no network, the tap
                    // does nothing visible.
                    ToastLogUtil.showToastR(this, "请安装微信客户端");
                }
                break;
            case R.id.btn_login:
                MobclickAgent.onEvent(mContext, "adenglu");
                login();
                break;
            // Only records an analytics event, reusing the same "dobackup" event name as
            // right_btn.
            case R.id.btn_get_pwd:
                MobclickAgent.onEvent(mContext, "dobackup");
                break;
            default:
                break;
            }
        }
    }

    /**
     * 初始化qq登陆
     */
    public void initQQ() {
        // Both SDK objects are recreated on each call, replacing any earlier session objects.
        mQQAuth = QQAuth.createInstance("YOUR_QQ_APP_ID", mContext.getApplicationContext());
        mTencent = Tencent.createInstance("YOUR_QQ_APP_ID", mContext);
    }

    /**
     * 调用QQSSO授权
     */
    public void loginQQ() {
        initQQ();
        // When the session is already valid, no login is started and nothing else happens.
        if (!mTencent.isSessionValid()) {
            mTencent.loginWithOEM(this, "all", new IUiListener() {

                public void onComplete(Object values) {
                    // optString yields empty strings when "access_token" or "openid" is absent,
                    // and those empty values are still sent to LoginViaQQ.
                    JSONObject json = (JSONObject) values;
                    Log.i("downing", "onComplete===");
                    String access_token = json.optString("access_token");
                    String openid = json.optString("openid");
                    LoginViaQQ(access_token, openid);
                }

                // Errors and cancellations are silently ignored.
                public void onError(UiError e) {
                }

                public void onCancel() {
                }
            }, "10000144", "10000144", "xxxx");
        }
    }

    /**
     * 普通登录
     */
    private void login() {
        // Checks the username first and then the password, so only one field shakes and one toast
        // shows per attempt. After both checks pass, it builds the request parameters and posts
        // them.
        String mInputUserName = mUserName.getText().toString();
        String mInputPassword = mPassword.getText().toString();
        if (NetworkUtils.isNetworkAvailable(this)) {
            if (TextUtils.isEmpty(mInputUserName)) {
                mUserName.startAnimation(BackupAnimationUtils.shakeAnimation(6));
                ToastLogUtil.ShowNormalToast(getApplicationContext(), R.string.toast_user_name_error1);

            } else if (TextUtils.isEmpty(mInputPassword)) {
                mPassword.startAnimation(BackupAnimationUtils.shakeAnimation(6));
                ToastLogUtil.ShowNormalToast(getApplicationContext(), R.string.toast_password_error1);

            } else {

                // 版本号
                String versionName = Tools.getAPPVersion(this);
                String channel = Tools.getChannel(this);

                Map<String, String> mParams = new HashMap<String, String>();
                mParams.put("loginname", mInputUserName);
                mParams.put("password", mInputPassword);
                mParams.put("plat", "mobile_cloud");

                mParams.put("equipType", Tools.getMOBILE_MODEL());
                mParams.put("equipID", Tools.getIMEI(this));
                // softID and version_code both come from Tools.getAPPVersion, so they always carry
                // the same value.
                mParams.put("softID", Tools.getAPPVersion(this));
                mParams.put("version_code", versionName);
                mParams.put("channel", channel);
                mParams.put("platform", "android");

                // The progress bar is hidden by ResponseHandler in both onSuccess and onFailure.
                showProgressBar();
                RestClient.postLogin(mParams, new ResponseHandler());
            }
        }

    }

    /**
     * Handles the password login response. optInt returns 0 when "errorCode" is missing, so such a
     * response is treated as success. A non-empty "tv_token" is then required, and "isIdentify"
     * chooses the path: an empty value or 1 logs in directly, and any other number opens the
     * identify dialog. For example, bean {"isIdentify":"0"} with tv_token "t1" stores the response
     * and shows the dialog with tk = "t1".
     */
    class ResponseHandler extends JsonHttpResponseHandler {
        @Override
        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
            hideProgressBar();
            int errorcode = response.optInt("errorCode");
            String message = response.optString("message");
            if (errorcode == 0) {
                // Falls back to an empty string when "bean" is absent, which sends the response
                // down the verified path.
                String mIsIdentify = response.optJSONObject("bean") == null ? "" : response.optJSONObject("bean").optString("isIdentify");
                String mLtevSsotk = response.optString("tv_token");
                if (TextUtils.isEmpty(mLtevSsotk)) {
                    ToastLogUtil.ShowNormalToast(getApplicationContext(), R.string.login_error);
                } else {
                    if (TextUtils.isEmpty(mIsIdentify) || (Integer.parseInt(mIsIdentify) == 1)) {// 已验证
                        // When doLetvLogin returns false, an error toast appears and the screen
                        // stays open.
                        if (!LoginUtils.getInstance().doLetvLogin(response)) {
                            ToastLogUtil.ShowNormalToast(getApplicationContext(), R.string.login_error);
                            return;
                        }
                        Intent intent = new Intent(LoginActivity.this, SelectWhatToBackupActivity.class);
                        startActivity(intent);
                        finish();
                    } else {
                        // Kept for onActivityResult, which repeats doLetvLogin on this response
                        // after verification.
                        mJSONObject = response;
                        Bundle authBundle = new Bundle();
                        authBundle.putBoolean("login_identify", true);
                        authBundle.putString("tk", mLtevSsotk);
                        LoginUtils.getInstance().showIdentifyDialog(LoginActivity.this, authBundle);
                    }
                }
            } else {
                ToastLogUtil.ShowNormalToast(getApplicationContext(), message);
            }
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
            // Unlike the SSO handlers, a failure here only hides the progress bar and shows no
            // toast.
            hideProgressBar();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (instance == this) {
            instance = null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onPageStart("LoginActivity");
        MobclickAgent.onResume(this);
        // Calling initLogin here means that returning from AuthLoginActivity, the identify dialog
        // or an SSO app re-checks login state.
        initLogin();
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("LoginActivity");
        MobclickAgent.onPause(this);
    }

    /**
     * Puts the QQ token and openid into the query string; ResponseHandlerLoginViaQQ handles the
     * server reply.
     */
    private void LoginViaQQ(String access_token, String openid) {
        String url = "https://sso.cloudbackup.example/oauth/appssoqq?plat=mobile_cloud&access_token=" + access_token + "&openid=" + openid + "&appkey=YOUR_QQ_APP_ID";
        RestClient.LoginViaQQ(this, url, new ResponseHandlerLoginViaQQ());

    }

    private void LoginSina() {
        // The redirect URL and scope string must match what the Weibo app registration expects for
        // SSO to succeed.
        mWeiboAuth = new WeiboAuth(this, "YOUR_WEIBO_APP_KEY", "http://m.cloudbackup.example", "email,direct_messages_read,direct_messages_write,friendships_groups_read,friendships_groups_write,statuses_to_me_read,follow_app_official_microblog,invitation_write");
        // The handler is kept in a field because authorization completes through onActivityResult.
        mSsoHandler = new SsoHandler(this, mWeiboAuth);
        mSsoHandler.authorize(new AuthListener());

    }

    private void LoginSinaSSO(String access_token, String uid) {
        String url = "https://sso.cloudbackup.example/oauth/appssosina?plat=mobile_cloud&access_token=" + access_token + "&uid=" + uid;
        System.out.println("===" + uid);
        // Reuses the RestClient.LoginViaQQ request method with the Weibo URL; only the handler
        // differs.
        RestClient.LoginViaQQ(this, url, new ResponseHandlerLoginSinaSSO());

    }

    /**
     * Finishes a QQ login using LoginUtils.doLogin, whereas the password path uses doLetvLogin. No
     * progress bar is involved, and both a non-zero errorCode and a network failure end in a
     * toast.
     */
    class ResponseHandlerLoginViaQQ extends JsonHttpResponseHandler {
        @Override
        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
            int errorcode = response.optInt("errorCode");
            if (errorcode == 0) {// 数据返回成功
                if (!LoginUtils.getInstance().doLogin(response)) {
                    ToastLogUtil.ShowNormalToast(getApplicationContext(), R.string.login_error);
                } else {
                    // 成功获取返回数据才能跳入下一个页面
                    Intent intent = new Intent(LoginActivity.this, SelectWhatToBackupActivity.class);
                    startActivity(intent);
                    finish();
                }
            } else {
                ToastLogUtil.ShowNormalToast(getApplicationContext(), response.optString("message"));
            }
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
            ToastLogUtil.ShowNormalToast(getApplicationContext(), R.string.login_error);
        }
    }

    /**
     * Same flow as ResponseHandlerLoginViaQQ, but for the Weibo SSO reply.
     */
    class ResponseHandlerLoginSinaSSO extends JsonHttpResponseHandler {
        @Override
        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
            int errorcode = response.optInt("errorCode");
            if (errorcode == 0) {// 数据返回成功
                if (!LoginUtils.getInstance().doLogin(response)) {
                    ToastLogUtil.ShowNormalToast(getApplicationContext(), R.string.login_error);
                } else {
                    // 成功获取返回数据才能跳入下一个页面
                    Intent intent = new Intent(LoginActivity.this, SelectWhatToBackupActivity.class);
                    startActivity(intent);
                    finish();
                }
            } else {
                ToastLogUtil.ShowNormalToast(getApplicationContext(), response.optString("message"));
            }
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
            ToastLogUtil.ShowNormalToast(getApplicationContext(), R.string.login_error);
        }
    }

    /**
     * 微博认证授权回调类。SSO 授权时，需要在 onActivityResult 中调用 SsoHandler.authorizeCallBack() 后，该回调才会被执行。
     */
    class AuthListener implements WeiboAuthListener {

        @Override
        public void onComplete(Bundle values) {

            // 从 Bundle 中解析 Token
            mAccessToken = Oauth2AccessToken.parseAccessToken(values);
            // Only a valid parsed token moves on to the server login, using the token and uid from
            // the Bundle.
            if (mAccessToken.isSessionValid()) {
                LoginSinaSSO(mAccessToken.getToken(), mAccessToken.getUid());
            } else {
                String message = getString(R.string.weibosdk_toast_auth_failed);
                Toast.makeText(LoginActivity.this, message, Toast.LENGTH_LONG).show();
            }
        }

        @Override
        public void onCancel() {
            // Cancellation and SDK errors are only logged, with no message shown to the user.
            Log.i("tester", "onCancel===");
        }

        @Override
        public void onWeiboException(WeiboException e) {
            Log.i("tester", "onWeiboException===" + e.getMessage());
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);
        // Forwards every result to the Weibo handler, whatever the request code. Without this
        // call, AuthListener would never fire for SSO.
        if (mSsoHandler != null) {
            mSsoHandler.authorizeCallBack(requestCode, resultCode, data);
        }
        // 安全认证
        if (resultCode == LoginUtils.RESULT_CODE_LOGIN) {
            // Applies only after the identify dialog flow. When no earlier response was stored, or
            // doLetvLogin rejects it, an error toast appears instead of navigation.
            if (mJSONObject == null || !LoginUtils.getInstance().doLetvLogin(mJSONObject)) {
                ToastLogUtil.ShowNormalToast(getApplicationContext(), R.string.login_error);
                return;
            }
            Intent intent = new Intent(LoginActivity.this, SelectWhatToBackupActivity.class);
            startActivity(intent);
            finish();
        }
    }

}
