/*
 * Login helpers built around another app's login and user-info provider. getUserInfo reads the
 * user id and token from that app's content provider and caches them in SharedPreferences, and
 * jumpForLetvLogin starts that app's login screen for a result. doLogout clears the cached
 * preferences, both local tables, the in-memory backup list and open screens. getMoreUserInfo
 * sends a signed GET request and hands the JSON reply to LoginUtils before notifying a listener.
 */
package com.letv.superbackup.utils;

import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.letv.superbackup.App;
import com.letv.superbackup.BackupManager;
import com.letv.superbackup.activity.BaseActivity;
import com.letv.superbackup.activity.SelectWhatToBackupActivity;
import com.letv.superbackup.activity.UserInfoActivity;
import com.letv.superbackup.database.BackupTable;
import com.letv.superbackup.database.RetoreTable;
import com.letv.superbackup.interfaces.OnGetUserInfoCompleteListener;
import com.letv.superbackup.model.BackupPhotoAgent;
import com.letv.superbackup.protocol.LetvSign;
import com.loopj.android.http.JsonHttpResponseHandler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONObject;

/**
 * @description 登录方式辅助工具类
 */
public class LoginTypeFitterUtil {
	
	public static final String LOGIN_TYPE = "normal";
	public static final String TYPE = "letv";
	public static final String LOGOUT_FINISH = "logout_finish";
	public static final String TAG = "LoginTypeFitterUtil";
	
	
	
	/**
	 * Returns a map holding "userId" and "token" from the provider's first row and also stores
	 * them in preferences as "mLtevSsotk" and "mLtevUid". With no rows, a null cursor or any
	 * exception it returns Collections.emptyMap(), which is immutable, so callers must not add to
	 * it.
	 */
	public static Map<String, String> getUserInfo(Context context) {
		//userId,token
		ContentResolver cr = context.getContentResolver();
	    Uri uri = Uri.parse("content://com.letv.android.client.provider.userinfoprovider/userinfo");
	    Cursor cursor = null;
	    String userId = null;
	    String token = null;
		try {
		    cursor = cr.query(uri, null, null, null, null);
		    if(cursor != null && cursor.getCount()!=0){
		    	cursor.moveToFirst();
		        userId = cursor.getString(cursor.getColumnIndex("userId"));
		        token = cursor.getString(cursor.getColumnIndex("token"));
		        Map<String, String> userInfoMap = new HashMap<String, String>();
		        userInfoMap.put("userId", userId);
		        userInfoMap.put("token", token);
		        SharedPreferencesHelper.getEditor().putString("mLtevSsotk",token);
		        SharedPreferencesHelper.getEditor().putString("mLtevUid",userId);
		        SharedPreferencesHelper.getEditor().commit();
		        return userInfoMap;
		    }

		} catch (Exception e) {
		    e.printStackTrace();
		} finally {
		    if (cursor != null) {
		    	cursor.close();
		    }
		}
		return Collections.emptyMap();
	}

	public static void jumpForLetvLogin(BaseActivity activity) {
		ComponentName comp = new ComponentName("com.letv.android.client",
				"com.letv.android.client.activity.LetvLoginActivity");
		// An explicit component is set, so only that activity can receive the intent; its result
		// returns to the caller's onActivityResult with request code 0.
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setComponent(comp);
		intent.putExtra("back", true);
		activity.startActivityForResult(intent, 0);
	}
	
	/**
	 * Lists every installed package and checks for one fixed package name; a null list gives
	 * false.
	 */
	public static boolean isAppInstalled(Context context) {
		final PackageManager packageManager = context.getPackageManager();
		List<PackageInfo> pinfo = packageManager.getInstalledPackages(0);
		List<String> pName = new ArrayList<String>();
		if (pinfo != null) {
			for (int i = 0; i < pinfo.size(); i++) {
				String pn = pinfo.get(i).packageName;
				pName.add(pn);
			}
		}

		return pName.contains("com.letv.android.client");
	}
	
	public static void doLogout(Context context) {
		SharedPreferences.Editor edit = SharedPreferencesHelper.getEditor();
		edit.remove("mLtevSsotk");
		edit.commit();
		// The whole preference file is cleared, not just the token removed above.
		SharedPreferencesHelper.getEditor().clear();
		SharedPreferencesHelper.getEditor().commit();
		RetoreTable.delete();
		BackupTable.delete();
		if (LoginUtils.getInstance().isLePhone()) {
			// This flag is written after the clear so that the clear does not erase it.
			SharedPreferencesHelper.getEditor().putBoolean("isLetvlogout", true);
			SharedPreferencesHelper.getEditor().commit();
		}
		BackupManager.getInstance().getBackupList().clear();
		// Sets the photo agent's stopFlag and finishes any open instance of the two screens, so
		// nothing keeps running for the logged-out user.
		BackupPhotoAgent.getInstance().stopFlag = true;
		if (SelectWhatToBackupActivity.instance != null) {
			SelectWhatToBackupActivity.instance.finish();
		}
		if (UserInfoActivity.instance != null) {
			UserInfoActivity.instance.finish();
		}
	}
	
	//登陆方式是否适配乐视云版本
	public static boolean isFitterLetvClient(){
		// With LOGIN_TYPE "normal" and TYPE "letv" this returns false; it becomes true only if
		// both constants hold the same text.
		return TextUtils.equals(LOGIN_TYPE, TYPE );
	}
	
	
	public static void getMoreUserInfo(Context context, OnGetUserInfoCompleteListener getUserInfoCompleteListener){
		Map<String,String> params = LetvSign.commonParams(context);
		params.put("uid", LoginUtils.getInstance().getUID());
		// The common parameters plus uid are signed by LetvSign and appended as the query string,
		// and the request runs on the shared async client.
		String url = AppConstants.DISK_USER_INFO + "?"+LetvSign.signForParams(params,context);
		App.getInstance().getAsyncHttpClient().get(context, url, new ResponseHandler(getUserInfoCompleteListener));
	}
	
	 /**
	  * Passes a successful JSON reply to LoginUtils, then calls the listener, if one was given.
	  */
	 static class ResponseHandler extends JsonHttpResponseHandler{
		 OnGetUserInfoCompleteListener listener = null;
		 public ResponseHandler(OnGetUserInfoCompleteListener getUserInfoCompleteListener) {
			 listener = getUserInfoCompleteListener;
		}

		@Override
		public void onSuccess(int statusCode, Header[] headers,
				JSONObject response) {
			// Any exception is swallowed, so the listener is not called when parsing fails.
			try {
				LoginUtils.getInstance().getUserInfo(response);
				if(listener!=null){
					listener.onGetUserInfoComplete();
				}
			} catch (Exception e) {
			}
		}
		/**
		 * Does nothing, so on a failed request the listener is never notified.
		 */
		@Override
		public void onFailure(int statusCode, Header[] headers,
				Throwable throwable, JSONObject errorResponse) {
			
		}

	}
	
}
