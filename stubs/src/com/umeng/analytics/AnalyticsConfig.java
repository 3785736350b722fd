// Stand-in for the Umeng analytics SDK: records nothing remote.
package com.umeng.analytics;

public class AnalyticsConfig {

    /** 渠道名，只写进本地日志 */
    static String sChannel;

    public static void setChannel(String channel) {
        sChannel = channel;
    }
}
