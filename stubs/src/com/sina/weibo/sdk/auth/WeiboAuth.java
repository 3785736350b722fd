// Stand-in for the Sina Weibo SDK: the app's Weibo authorisation settings.
package com.sina.weibo.sdk.auth;

import android.content.Context;

public class WeiboAuth {

    private final String mAppKey;
    private final String mRedirectUrl;
    private final String mScope;

    public WeiboAuth(Context context, String appKey, String redirectUrl, String scope) {
        mAppKey = appKey;
        mRedirectUrl = redirectUrl;
        mScope = scope;
    }

    @Override
    public String toString() {
        return "appKey=" + mAppKey + " redirect=" + mRedirectUrl + " scope=" + mScope;
    }
}
