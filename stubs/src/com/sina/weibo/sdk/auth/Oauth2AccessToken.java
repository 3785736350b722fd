// Stand-in for the Sina Weibo SDK: the OAuth2 token read from an authorisation's Bundle.
package com.sina.weibo.sdk.auth;

import android.os.Bundle;
import android.text.TextUtils;

/**
 * Reads uid, access_token and expires_in seconds from the Bundle; a missing, zero or unparsable
 * expires_in leaves the session invalid.
 */
public class Oauth2AccessToken {

    private String mUid = "";
    private String mAccessToken = "";
    private long mExpiresTime;

    public static Oauth2AccessToken parseAccessToken(Bundle bundle) {
        Oauth2AccessToken token = new Oauth2AccessToken();
        if (bundle != null) {
            token.mUid = bundle.getString("uid", "");
            token.mAccessToken = bundle.getString("access_token", "");
            try {
                long expiresIn = Long.parseLong(bundle.getString("expires_in", "0"));
                if (expiresIn != 0) {
                    token.mExpiresTime = System.currentTimeMillis() + expiresIn * 1000;
                }
            } catch (NumberFormatException e) {
                token.mExpiresTime = 0;
            }
        }
        return token;
    }

    public boolean isSessionValid() {
        return !TextUtils.isEmpty(mAccessToken) && System.currentTimeMillis() < mExpiresTime;
    }

    public String getToken() {
        return mAccessToken;
    }

    public String getUid() {
        return mUid;
    }
}
