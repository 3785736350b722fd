// Stand-in for the Tencent QQ open SDK and the QQ app's authorisation: loginWithOEM answers as the
// QQ app would, with this device's openid (made once, kept in prefs "qq_standin") and a new token.
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.UUID;

/**
 * Unlike the QQ SDK, loginWithOEM opens no QQ login. It posts to the main thread a result with ret
 * 0, the kept openid, a fresh uppercase hex token and expires_in 7776000 seconds, storing that
 * token and its expiry just before calling the listener.
 */
public class Tencent {

    private static final long EXPIRES_IN = 7776000L;

    private final String mAppId;
    private String mAccessToken;
    private long mExpiresTime;

    private Tencent(String appId) {
        mAppId = appId;
    }

    public static Tencent createInstance(String appId, Context context) {
        return new Tencent(appId);
    }

    public boolean isSessionValid() {
        return mAccessToken != null && System.currentTimeMillis() < mExpiresTime;
    }

    public void logout(Context context) {
        mAccessToken = null;
        mExpiresTime = 0;
    }

    public void loginWithOEM(Activity activity, String scope, final IUiListener listener,
            String registerChannel, String installChannel, String businessId) {
        SharedPreferences prefs = activity.getSharedPreferences("qq_standin", Context.MODE_PRIVATE);
        String openid = prefs.getString("openid", null);
        if (openid == null) {
            openid = hex(UUID.randomUUID());
            prefs.edit().putString("openid", openid).commit();
        }
        final JSONObject json = new JSONObject();
        try {
            json.put("ret", 0);
            json.put("openid", openid);
            json.put("access_token", hex(UUID.randomUUID()));
            json.put("expires_in", EXPIRES_IN);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        Log.d("Tencent", "loginWithOEM app " + mAppId + " scope " + scope);
        // 与真实 SDK 一样，结果异步回到主线程
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                mAccessToken = json.optString("access_token");
                mExpiresTime = System.currentTimeMillis() + EXPIRES_IN * 1000;
                listener.onComplete(json);
            }
        });
    }

    private static String hex(UUID uuid) {
        return uuid.toString().replace("-", "").toUpperCase();
    }
}
