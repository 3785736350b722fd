/*
 * Keeps per-key boolean silent-install flags in a private preferences file named upgrade_setting,
 * reached through a lazily created singleton. getSharedPref opens the file once and caches it for
 * the setter and getter, so the first call needs a non-null context or it throws.
 */
package com.letv.superbackup.upgrade.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class SharePref {

    private static final String UPGRADE = "upgrade_setting";

    private static SharePref sp;
    private SharedPreferences sharedPref;

    public static synchronized SharePref getInstance() {
        if (sp == null) {
            sp = new SharePref();
        }
        return sp;
    }

    public SharedPreferences getSharedPref(Context context) {
        if (sharedPref == null) {
            if (context == null) {
                throw new RuntimeException("sharePref初始化异常，context为null");
            } else {
                sharedPref = context.getSharedPreferences(UPGRADE, Context.MODE_PRIVATE);
            }
        }
        return this.sharedPref;
    }

    public void setSlientInstall(Context context, String key, boolean isSilentInstall) {
        SharedPreferences pref = getSharedPref(context);
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean(key, isSilentInstall);
        editor.commit();
    }
    public boolean getIsSilentInstall(Context context, String key) {
        SharedPreferences pref = getSharedPref(context);
        // A key that was never set reads as false, so installs default to non-silent.
        boolean isSilentInstall = pref.getBoolean(key, false);
        return isSilentInstall;
    }
}
