/*
 * Holds shared string constants: the login and user-info endpoint URLs, with DISK_USER_INFO built
 * on DISK_BASE_URL, a default token value and three tag keys for title data.
 */
package com.letv.superbackup.utils;

public class AppConstants {
    public static final String LOGIN_URL = "http://cloud.backup.example/ledisk/sso/clientLogin";
    public static final String QQ_LOGIN_URL = "http://sso.backup.example/oauth/appqq?display=mobile&plat=cloud";
    public static final String SINA_LOGIN_URL = "http://sso.backup.example/oauth/appsina?display=mobile&plat=cloud";
    
    public static final String DISK_BASE_URL = "http://cloud.backup.example/";
    public static final String DISK_USER_INFO = DISK_BASE_URL + "ledisk/sso/getuserinfobyid";

    public static final String DEFAULT_TOKEN = "-1";

    public static final String TITLE_NAME = "title_name_tag";
    public static final String TITLE_URL = "title_url_tag";
    public static final String TITLE_CLASSIFICATION = "title_classification_tag";

}
