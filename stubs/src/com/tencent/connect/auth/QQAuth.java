// Stand-in for the Tencent QQ open SDK: the app's QQ auth handle.
package com.tencent.connect.auth;

import android.content.Context;

public class QQAuth {

    private final String mAppId;

    private QQAuth(String appId) {
        mAppId = appId;
    }

    public static QQAuth createInstance(String appId, Context context) {
        return new QQAuth(appId);
    }
}
