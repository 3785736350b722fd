/*
 * Reacts to login and logout broadcasts. On login it clears stored preferences, both backup and
 * restore tables and the in-memory backup list, and tells the photo agent to stop. It then saves
 * the new user id and token from the intent extras and asks for more user info. Logout is handed
 * to LoginTypeFitterUtil.doLogout.
 */
package com.letv.superbackup.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;

import com.letv.superbackup.BackupManager;
import com.letv.superbackup.database.BackupTable;
import com.letv.superbackup.database.RetoreTable;
import com.letv.superbackup.model.BackupPhotoAgent;
import com.letv.superbackup.utils.LoginTypeFitterUtil;
import com.letv.superbackup.utils.LoginUtils;
import com.letv.superbackup.utils.SharedPreferencesHelper;

public class LetvLoginStatusReceiver extends BroadcastReceiver {
    public static final String LOGIN_ACTION = "com.letv.android.client.login";
    public static final String LOGOUT_ACTION = "com.letv.android.client.logout";

    @Override
    public void onReceive(Context context, Intent intent) {
        // A broadcast with no intent or no action is ignored.
        if (intent == null || intent.getAction() == null) {
            return;
        }
        String action = intent.getAction();
        if (TextUtils.equals(action, LOGIN_ACTION)) {
            SharedPreferences.Editor editor = SharedPreferencesHelper.getEditor();
            // The old token key is removed and committed before the wider clear below.
            editor.remove("mLtevSsotk");
            editor.commit();
            SharedPreferencesHelper.getEditor().clear();
            SharedPreferencesHelper.getEditor().commit();
            //清除乐视云相关的kv例如进度，大小
            RetoreTable.delete();
            BackupTable.delete();

            // 标记乐视登陆时是否登出
            if (LoginUtils.getInstance().isLePhone()) {
                // The logout flag is written only when isLePhone() is true, and only after the
                // clear above.
                SharedPreferencesHelper.getEditor().putBoolean("isLetvlogout", true);
                SharedPreferencesHelper.getEditor().commit();
            }
            //清空当前备份列表
            BackupManager.getInstance().getBackupList().clear();
            //停止备份所有照片
            BackupPhotoAgent.getInstance().stopFlag = true;
            
            // 获取相关字段
            Bundle bundle = intent.getExtras();
            // With no extras the method returns once everything has been cleared, so no token or
            // user id is stored.
            if (bundle == null) {
                return;
            }
            // A missing key is stored as an empty string, not null.
            String userId = bundle.getString("userId", "");
            String token = bundle.getString("token", "");
            // 保存
            SharedPreferencesHelper.getEditor().putString("mLtevSsotk", token);
            SharedPreferencesHelper.getEditor().putString("mLtevUid", userId);
            SharedPreferencesHelper.getEditor().commit();
            LoginTypeFitterUtil.getMoreUserInfo(context, null);
        } else if (TextUtils.equals(action, LOGOUT_ACTION)) {
            LoginTypeFitterUtil.doLogout(context);
        }
    }
}
