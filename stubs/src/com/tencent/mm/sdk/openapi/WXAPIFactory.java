// Stand-in for the WeChat open SDK and the WeChat app: sendReq(SendAuth.Req) answers as WeChat would,
// opening the app's .wxapi.WXEntryActivity with a SendAuth.Resp carrying a new one-time code for this
// phone's WeChat user (made once, kept in prefs "wx_standin"): "user.nonce"; handleIntent reads that reply back.
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.util.Log;

import com.tencent.mm.sdk.constants.ConstantsAPI;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;

import java.util.UUID;

/**
 * Unlike the WeChat SDK, which hands requests to the WeChat app, sendReq answers only a
 * SendAuth.Req, and only when com.tencent.mm is installed. It starts this app's
 * .wxapi.WXEntryActivity with ERR_OK, the request's state and a code made of the kept user hex, a
 * dot and fresh hex. handleIntent turns those extras back into a SendAuth.Resp.
 */
public class WXAPIFactory {

    private WXAPIFactory() {
    }

    public static IWXAPI createWXAPI(Context context, String appId) {
        return new WXApi(context, appId);
    }

    private static class WXApi implements IWXAPI {
        private final Context mContext;
        private String mAppId;

        WXApi(Context context, String appId) {
            mContext = context;
            mAppId = appId;
        }

        public boolean registerApp(String appId) {
            mAppId = appId;
            return isWXAppInstalled();
        }

        public boolean isWXAppInstalled() {
            try {
                mContext.getPackageManager().getPackageInfo("com.tencent.mm", 0);
                return true;
            } catch (PackageManager.NameNotFoundException e) {
                return false;
            }
        }

        public boolean sendReq(BaseReq req) {
            if (!isWXAppInstalled() || !(req instanceof SendAuth.Req)) {
                return false;
            }
            Log.d("WXAPI", "sendReq auth for " + mAppId);
            String pkg = mContext.getPackageName();
            Intent intent = new Intent();
            intent.setClassName(pkg, pkg + ".wxapi.WXEntryActivity");
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("type", req.getType());
            intent.putExtra("errCode", BaseResp.ErrCode.ERR_OK);
            SharedPreferences prefs = mContext.getSharedPreferences("wx_standin", Context.MODE_PRIVATE);
            String user = prefs.getString("user", null);
            if (user == null) {
                user = hex(UUID.randomUUID());
                prefs.edit().putString("user", user).commit();
            }
            intent.putExtra("code", user + "." + hex(UUID.randomUUID()));
            intent.putExtra("state", ((SendAuth.Req) req).state);
            mContext.startActivity(intent);
            return true;
        }

        public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
            if (intent == null || intent.getIntExtra("type", 0) != ConstantsAPI.COMMAND_SENDAUTH) {
                return false;
            }
            SendAuth.Resp resp = new SendAuth.Resp();
            resp.errCode = intent.getIntExtra("errCode", BaseResp.ErrCode.ERR_OK);
            resp.code = intent.getStringExtra("code");
            resp.state = intent.getStringExtra("state");
            handler.onResp(resp);
            return true;
        }

        private static String hex(UUID uuid) {
            return uuid.toString().replace("-", "");
        }
    }
}
