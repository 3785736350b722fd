/*
 * Handles callbacks from the WeChat SDK and turns a WeChat authorization into a login for the
 * backup service. On creation it registers the app and hands the launching intent to the SDK,
 * which calls back onReq or onResp. A successful share shows a toast. Any other successful
 * response goes through two HTTP requests in order: ResponseHandlerLoginWXTK receives the access
 * token and openid, and ResponseHandlerLoginLetv then performs the service login and opens the
 * backup selection screen.
 */
package com.letv.superbackup.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.letv.superbackup.R;
import com.letv.superbackup.activity.SelectWhatToBackupActivity;
import com.letv.superbackup.protocol.RestClient;
import com.letv.superbackup.utils.LoginUtils;
import com.letv.superbackup.utils.ToastLogUtil;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.tencent.mm.sdk.constants.ConstantsAPI;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import org.apache.http.Header;
import org.json.JSONObject;

public class WXEntryActivity extends Activity implements View.OnClickListener, IWXAPIEventHandler {

    private IWXAPI api;

    private TextView commonDialogSure;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initView();
        // initWeiXin runs after initView so the SDK callbacks find the views already set up.
        initWeiXin();
    }

    private void initWeiXin() {
        api = WXAPIFactory.createWXAPI(this, "YOUR_WX_APP_ID");
        api.registerApp("YOUR_WX_APP_ID");

        // Passing this as the handler routes the SDK's parsed intent to onReq or onResp below.
        api.handleIntent(getIntent(), this);
    }

    private void initView() {

    }

    @Override
    public void onClick(View v) {

    }

    @Override
    public void onReq(BaseReq req) {
        switch (req.getType()) {
        case ConstantsAPI.COMMAND_GETMESSAGE_FROM_WX:
            Log.i("jdoe", "onReq==COMMAND_GETMESSAGE_FROM_WX");
            break;
        case ConstantsAPI.COMMAND_SHOWMESSAGE_FROM_WX:
            Log.i("jdoe", "onReq==COMMAND_SHOWMESSAGE_FROM_WX");
            break;
        default:
            break;
        }
    }

    @Override
    public void onResp(BaseResp resp) {
        String result;

        // Only ERR_OK and ERR_USER_CANCEL trigger any action; every other error code skips to
        // finish() with no message.
        switch (resp.errCode) {
        case BaseResp.ErrCode.ERR_OK:
            if (ConstantsAPI.COMMAND_SENDMESSAGE_TO_WX == resp.getType()) {
                result = "分享成功";
                Toast.makeText(this, result, Toast.LENGTH_LONG).show();
            } else {
                // Any other successful response is the result of a login authorization
                SendAuth.Resp authResp = (SendAuth.Resp) resp;
                // The authorization code starts a two-request chain: first code to token, then
                // token to service login.
                getAccessToken(authResp.code);
            }
            break;
        case BaseResp.ErrCode.ERR_USER_CANCEL:
            // Only a cancelled share shows a toast; a cancelled authorization closes the activity
            // silently.
            if (ConstantsAPI.COMMAND_SENDMESSAGE_TO_WX == resp.getType()) {
                result = "分享取消";
                Toast.makeText(this, result, Toast.LENGTH_LONG).show();
            }
            break;
        default:
            break;
        }
        // finish() runs on every path, including right after the token request starts, so the HTTP
        // callbacks complete after the activity has closed and still use WXEntryActivity.this for
        // toasts and startActivity.
        finish();
    }
    
    private void LoginViaWX(String access_token, String openid){
        // access_token and openid come from ResponseHandlerLoginWXTK and are appended as query
        // parameters.
        String url = "https://sso.backup-vendor.example/oauth/appssoweixin?plat=mobile_cloud&access_token=" + access_token  + "&openid=" + openid;
        RestClient.LoginViaQQ(this, url, new ResponseHandlerLoginLetv());
    }

    private void getAccessToken(String code) {
        // Exchanges the one-time authorization code using grant_type=authorization_code; the JSON
        // reply goes to ResponseHandlerLoginWXTK.
        String url = "https://api.weixin.qq.com/sns/oauth2/access_token?appid="
                + "YOUR_WX_APP_ID"
                + "&secret="
                + "YOUR_WX_APP_SECRET"
                + "&code="
                + code
                + "&grant_type=authorization_code";
        RestClient.LoginViaQQ(this, url, new ResponseHandlerLoginWXTK());
    }

    class ResponseHandlerLoginLetv extends JsonHttpResponseHandler {
        @Override
        public void onSuccess(int statusCode, Header[] headers,
                JSONObject response) {
            // optInt returns 0 when errorCode is absent, so a reply without that key is treated as
            // success; a nonzero code shows nothing.
            int errorcode = response.optInt("errorCode");

            if (errorcode == 0) {
                // doLogin receives the whole response object; if it returns false, a login_error
                // toast is shown instead of moving on.
                if (!LoginUtils.getInstance().doLogin(response)) {
                    ToastLogUtil.ShowNormalToast(
                            WXEntryActivity.this.getApplicationContext(),
                            R.string.login_error);
                } else {
                    Intent intent = new Intent(WXEntryActivity.this,
                            SelectWhatToBackupActivity.class);
                    WXEntryActivity.this.startActivity(intent);
                }
            }
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, Throwable error, JSONObject errorResponse) {
            ToastLogUtil.ShowNormalToast(
                    WXEntryActivity.this.getApplicationContext(),
                    R.string.login_error);
        }
    }

    class ResponseHandlerLoginWXTK extends JsonHttpResponseHandler {
        
        @Override
        public void onSuccess(int statusCode, Header[] headers,
                JSONObject response) {
            String access_token = response.optString("access_token");
            String openid = response.optString("openid");
            // optString returns "" for missing keys, so the chain stops silently unless both
            // values are present.
            if(!access_token.isEmpty() &&  !openid.isEmpty()){
                LoginViaWX(access_token, openid);
            }
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, Throwable error,
                JSONObject errorResponse) {
            // A failed token request shows the same login_error toast as a failed service login.
            ToastLogUtil.ShowNormalToast(
                    WXEntryActivity.this.getApplicationContext(),
                    R.string.login_error);
        }
    }
}
