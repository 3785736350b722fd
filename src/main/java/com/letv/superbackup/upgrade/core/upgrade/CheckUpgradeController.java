/*
 * Builds a GET request from the app id, app key, channel and installed version code, and turns the
 * JSON reply into an UpgradeInfo, throwing on HTTP, server or parse errors.
 */
package com.letv.superbackup.upgrade.core.upgrade;

import android.content.Context;

import com.github.kevinsawicki.http.HttpRequest;
import com.letv.superbackup.upgrade.bean.UpgradeInfo;
import com.letv.superbackup.upgrade.utils.UpgradeHttpConstants;
import com.letv.superbackup.utils.ChannelUtil;

import org.json.JSONObject;

import java.io.IOException;
import java.net.URLEncoder;

/**
 * 向升级服务器查询有没有新版本。
 */
public class CheckUpgradeController {
    /** 应用自己发起的检查（启动时），没有新版本时不提示 */
    public static final int CHECK_BY_SELF = 0;
    /** setUpgradeState 的取值：检查失败（网络或回复有误） */
    public static final int CHECK_FAILED = -1;

    /**
     * 在后台线程调用。GET UPGRADE_BASE_URL?appId=&appKey=&channel=&versionCode=，回复
     * {"errorCode":0,"data":{"upgrade":0|1|2,"versionCode":..,"versionName":"..","description":"..","url":"..","fileSize":..}}。
     */
    static UpgradeInfo check(Context context, String appId, String appKey) throws Exception {
        // The version of the installed package, read from the package manager.
        int versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        String channel = ChannelUtil.getChannel(context);
        String url = UpgradeHttpConstants.UPGRADE_BASE_URL + "?appId=" + encode(appId) + "&appKey=" + encode(appKey)
                + "&channel=" + encode(channel) + "&versionCode=" + versionCode;
        HttpRequest request = HttpRequest.get(url).connectTimeout(10000).readTimeout(10000);
        // ok() accepts only status 200, so any other code throws.
        if (!request.ok()) {
            throw new IOException("HTTP " + request.code());
        }
        JSONObject json = new JSONObject(request.body());
        // A reply without errorCode defaults to CHECK_FAILED, -1, so it is rejected like a nonzero
        // code.
        if (json.optInt("errorCode", CHECK_FAILED) != 0) {
            throw new IOException("errorCode " + json.opt("errorCode"));
        }
        // data must be present, since getJSONObject throws JSONException otherwise; the fields
        // inside fall back to 0 or empty strings.
        JSONObject data = json.getJSONObject("data");
        UpgradeInfo info = new UpgradeInfo();
        info.upgrade = data.optInt("upgrade", UpgradeInfo.UPGRADE_NONE);
        info.versionCode = data.optInt("versionCode");
        info.versionName = data.optString("versionName");
        info.description = data.optString("description");
        info.url = data.optString("url");
        info.fileSize = data.optLong("fileSize");
        return info;
    }

    private static String encode(String value) throws IOException {
        // Null becomes an empty value, so a null channel yields channel= with nothing after it.
        return value == null ? "" : URLEncoder.encode(value, "UTF-8");
    }
}
