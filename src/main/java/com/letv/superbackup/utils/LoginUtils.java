/*
 * Keeps the signed-in user's session in the app's shared preferences and reads it back. Login
 * replies arrive as JSON and are parsed by doLetvLogin, doLogin and getUserInfo. On devices whose
 * account manager knows the "com.letv" type, isLoginLePhone and doLePhoneInfo fetch the token from
 * the system account on a worker thread and then write it on the UI thread. All writes go through
 * the one Editor from SharedPreferencesHelper and reach storage only at a commit. isLogined,
 * getSSoTk, getUID, getHeadUrl and getUserName read the same keys back, so a key renamed on one
 * side must be renamed on the other.
 */
package com.letv.superbackup.utils;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AuthenticatorDescription;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;

import com.letv.superbackup.App;
import com.letv.superbackup.activity.BaseActivity;
import com.letv.superbackup.activity.IdentifyWebViewActivity;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 自动登陆合并管理类
 */
public class LoginUtils {

	/**
	 * Request code used when showIdentifyDialog starts the identify screen for a result; the
	 * caller's onActivityResult must check for this same value.
	 */
	public static final int RESULT_CODE_LOGIN = 1001;

	/**
	 * Matched against installed authenticators in isLePhone, used to list accounts in
	 * isLoginLePhone, and passed to addAccount.
	 */
	public static final String ACCOUNT_TYPE = "com.letv";
	/**
	 * Token type asked for in doLePhoneInfo and passed to addAccount.
	 */
	public static final String AUTH_TOKEN_TYPE_LETV = "tokenTypeLetv";

	/**
	 * Created lazily by getInstance and kept for the life of the process.
	 */
	private static LoginUtils mInstance;

	/**
	 * Set by doLePhoneInfo's worker thread before it posts the Runnable that stores it under
	 * mLtevSsotk; starts empty.
	 */
	String mToken = "";

	private LoginUtils() {
	}

	/**
	 * synchronized so that two threads making the first call cannot create two instances.
	 */
	public static synchronized LoginUtils getInstance() {
		if (mInstance == null) {
			mInstance = new LoginUtils();
		}
		return mInstance;
	}

	/**
	 * Checks only that an authenticator for ACCOUNT_TYPE is registered, not that an account is
	 * signed in, which is what isLoginLePhone checks. With no authenticators the loop does not run
	 * and the result is false.
	 */
	public boolean isLePhone() {
		boolean isLePhone = false;
		AuthenticatorDescription[] accountDescriptions = AccountManager.get(
				App.getInstance()).getAuthenticatorTypes();
		for (AuthenticatorDescription description : accountDescriptions) {
			if (ACCOUNT_TYPE.equals(description.type)) {
				isLePhone = true;
				break;
			}
		}
		return isLePhone;
	}

	/**
	 * Only the first account of the type is used. With none it returns false and starts no thread;
	 * otherwise it returns doLePhoneInfo's result, which is true as soon as the fetch has started.
	 */
	public boolean isLoginLePhone(Activity activity) {
		Log.i("LoginDebug", "isLoginLePhone");
		AccountManager am = AccountManager.get(App.getInstance());
		Account[] accounts = am.getAccountsByType(ACCOUNT_TYPE);
		if (accounts != null && accounts.length > 0) {
			return doLePhoneInfo(activity, am, accounts[0]);
		}
		return false;
	}

	// 获取lephone信息
	public boolean doLePhoneInfo(final Activity activity,
			final AccountManager am, final Account account) {
		// Read on the caller's thread before the worker starts. It is a JSON string whose
		// nickname, uid, username and picture fields are parsed later on the UI thread.
		final String bean = am.getUserData(account, "UserInfo");
		// blockingGetAuthToken must not run on the main thread, so it runs here. The method
		// returns true before the token is known, so true means only that the fetch has started.
		new Thread() {
			@Override
			public void run() {
				super.run();
				try {
					// Blocks until the authenticator answers. On cancel, authenticator error or
					// I/O error, control goes to the catch blocks below, which only print the
					// trace, so nothing is stored.
					mToken = am.blockingGetAuthToken(account, AUTH_TOKEN_TYPE_LETV, true);
					// mToken is assigned before this Runnable is posted, so the UI thread sees the
					// fetched value when it writes the preferences.
					activity.runOnUiThread(new Runnable() {

						@Override
						public void run() {
							try {
								// No UserInfo data, or a JSONException here, skips all five
								// writes. Missing fields become "" through optString.
								if (bean == null) {
									return;
								}
								JSONObject jsonBean = new JSONObject(bean);
								String nickName = jsonBean
										.optString("nickname");
								String uid = jsonBean
										.optString("uid");
								String userName = jsonBean
										.optString("username");
								String userPicture = jsonBean
										.optString("picture");
								// These are the same keys that doLogin writes, so after the commit
								// isLogined turns true when the token is non-empty.
								SharedPreferencesHelper.getEditor().putString("mLtevSsotk", mToken);
								SharedPreferencesHelper.getEditor().putString("mLtevUid", uid);
								SharedPreferencesHelper.getEditor().putString("mLetvUserName", userName);
								SharedPreferencesHelper.getEditor().putString("mLetvPicture", userPicture);
								SharedPreferencesHelper.getEditor().putString("mLetvNickName", nickName);
								// One commit writes all five puts together, along with any earlier
								// puts left uncommitted on the shared editor.
								SharedPreferencesHelper.getEditor().commit();
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					});

				} catch (OperationCanceledException e) {
					e.printStackTrace();
				} catch (AuthenticatorException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}.start();
		return true;
	}

	/**
	 * Hands account creation for ACCOUNT_TYPE to its authenticator. The activity is passed so the
	 * authenticator can launch its own screens. The result comes back through callback, and with a
	 * null handler AccountManager runs that callback on the main thread. The options bundle goes
	 * to the authenticator unchanged.
	 */
	public synchronized void addAccount(Activity activity,
			AccountManagerCallback<Bundle> callback) {
		AccountManager am = AccountManager.get(App.getInstance());

		Bundle options = new Bundle();
		options.putString(AccountManager.KEY_PASSWORD, "leuipass");
		options.putBoolean("loginFinish", true);

		am.addAccount(ACCOUNT_TYPE, AUTH_TOKEN_TYPE_LETV, null, options,
				activity, callback, null);
	}

	/**
	 * Handles a TV login reply and reads the token from tv_token. A missing errorCode counts as 0,
	 * since optInt defaults to 0, so it is taken as success. A reply without a bean returns false
	 * and stores nothing.
	 */
	public boolean doLetvLogin(JSONObject jsonObject) {
		int mLtevStatus;
		int mLtevErrorCode;
		String mLtevSsotk;
		String mLtevUid;
		String mLetvNickName;
		String mLetvPicture;
		String mLetvIsIdentify;
		JSONObject bean;
		// Status is stored as it is; only errorCode decides success.
		mLtevStatus = jsonObject.optInt("status");
		mLtevErrorCode = jsonObject.optInt("errorCode");
		if (mLtevErrorCode == 0) {
			// Stored under mLtevSsotk, the same key that doLogin fills from sso_tk, so isLogined
			// and getSSoTk work the same after either login.
			mLtevSsotk = jsonObject.optString("tv_token");
			bean = jsonObject.optJSONObject("bean");
			if (bean == null) {
				return false;
			}
			mLtevUid = bean.optString("uid");
			mLetvPicture = bean.optString("picture");

			mLetvNickName = bean.optString("nickname");

			mLetvIsIdentify = bean.optString("isIdentify");
			SharedPreferencesHelper.getEditor().putString("mLetvPicture", mLetvPicture);
			SharedPreferencesHelper.getEditor().putInt("mLtevStatus", mLtevStatus);
			SharedPreferencesHelper.getEditor().putString("mLtevSsotk", mLtevSsotk);
			SharedPreferencesHelper.getEditor().putString("mLtevUid", mLtevUid);
			SharedPreferencesHelper.getEditor().putString("mLetvPicture", mLetvPicture);
			SharedPreferencesHelper.getEditor().putString("mLetvNickName", mLetvNickName);
			SharedPreferencesHelper.getEditor().putString("mLetvIsIdentify", mLetvIsIdentify);
			// Nothing above reaches storage until this commit, and an early return leaves no puts
			// pending from this call.
			SharedPreferencesHelper.getEditor().commit(); 
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Same rule as doLetvLogin, but the token comes from sso_tk. It also stores the user_connect
	 * fields, as empty values when the bean has no user_connect.
	 */
	public boolean doLogin(JSONObject jsonObject) {
		int mLtevStatus;
		int mLtevErrorCode;
		String mLtevSsotk;
		String mLtevUid;
		String mLetvUserName;
		String mLetvNickName;
		String mLetvEmail;
		String mLetvMobile;
		String mLetvPicture;
		String mLetvIsIdentify;
		JSONObject bean;
		mLtevStatus = jsonObject.optInt("status");
		mLtevErrorCode = jsonObject.optInt("errorCode");
		if (mLtevErrorCode == 0) {
			mLtevSsotk = jsonObject.optString("sso_tk");
			bean = jsonObject.optJSONObject("bean");
			if (bean == null) {
				return false;
			}
			mLtevUid = bean.optString("uid");
			mLetvUserName = bean.optString("username");

			mLetvNickName = bean.optString("nickname");
			mLetvEmail = bean.optString("email");
			mLetvMobile = bean.optString("mobile");
			mLetvPicture = bean.optString("picture");

			// Using an empty object instead of skipping the writes makes every connect key get
			// overwritten. Strings become "" and addtime becomes 0, so no value from an earlier
			// account is left behind.
			JSONObject user_connect = bean.optJSONObject("user_connect");
			if (user_connect == null) {
				user_connect = new JSONObject();
			}
			String mLetvConnectid = user_connect.optString("connectid");
			String mLetvConnectUid = user_connect.optString("uid");
			String mLetvOauthUid = user_connect.optString("oauth_uid");
			String mLetvConnectNickname = user_connect.optString("nickname");
			String mLetvConnectAppId = user_connect.optString("appid");
			String mLetvConnectConfig = user_connect.optString("config");
			String mLetvConnectFrom = user_connect.optString("from");
			// optLong gives 0 when addtime is missing or cannot be read as a number.
			long mLetvConnectAddTime = user_connect.optLong("addtime");
			String mLetvConnectAvatar = user_connect.optString("avatar");

			// 是否实名认证结果
			mLetvIsIdentify = bean.optString("isIdentify");

			SharedPreferencesHelper.getEditor().putInt("mLtevStatus", mLtevStatus);
			SharedPreferencesHelper.getEditor().putString("mLtevSsotk", mLtevSsotk);
			SharedPreferencesHelper.getEditor().putString("mLtevUid", mLtevUid);
			SharedPreferencesHelper.getEditor().putString("mLetvUserName", mLetvUserName);
			SharedPreferencesHelper.getEditor().putString("mLetvNickName", mLetvNickName);
			SharedPreferencesHelper.getEditor().putString("mLetvEmail", mLetvEmail);
			SharedPreferencesHelper.getEditor().putString("mLetvMobile", mLetvMobile);
			SharedPreferencesHelper.getEditor().putString("mLetvPicture", mLetvPicture);
			SharedPreferencesHelper.getEditor().putString(
					"mLetvConnectid", mLetvConnectid);
			SharedPreferencesHelper.getEditor().putString(
					"mLetvConnectUid", mLetvConnectUid);
			SharedPreferencesHelper.getEditor().putString(
					"mLetvOauthUid", mLetvOauthUid);
			SharedPreferencesHelper.getEditor().putString(
					"mLetvConnectNickname",
					mLetvConnectNickname);
			SharedPreferencesHelper.getEditor().putString(
					"mLetvConnectAppId", mLetvConnectAppId);
			SharedPreferencesHelper.getEditor().putString(
					"mLetvConnectConfig",
					mLetvConnectConfig);
			SharedPreferencesHelper.getEditor().putString(
					"mLetvConnectFrom", mLetvConnectFrom);
			SharedPreferencesHelper.getEditor().putLong(
					"mLetvConnectAddTime",
					mLetvConnectAddTime);
			// getHeadUrl prefers this avatar over mLetvPicture whenever it is stored non-empty.
			SharedPreferencesHelper.getEditor().putString(
					"mLetvConnectAvatar",
					mLetvConnectAvatar);

			// 实名认证
			SharedPreferencesHelper.getEditor().putString(
					"mLetvIsIdentify", mLetvIsIdentify);

			SharedPreferencesHelper.getEditor().commit();
			return true;
		} else {
			return false;
		}
	}
	/**
	 * Refreshes only profile fields and never touches mLtevSsotk, so it cannot sign the user in or
	 * out. A nonzero errorCode or a missing bean returns false and writes nothing.
	 */
	public boolean getUserInfo(JSONObject jsonObject) {
		int mLtevStatus;
		int mLtevErrorCode;
		String mLtevUid;
		String mLetvUserName;
		String mLetvNickName;
		String mLetvEmail;
		String mLetvMobile;
		String mLetvPicture;
		String mLastModifyPwdTime;
		JSONObject bean;

		mLtevStatus = jsonObject.optInt("status");
		mLtevErrorCode = jsonObject.optInt("errorCode");

		if (mLtevErrorCode == 0) {
			bean = jsonObject.optJSONObject("bean");
			if (bean == null) {
				return false;
			}
			mLtevUid = bean.optString("uid");
			mLetvUserName = bean.optString("username");

			mLetvNickName = bean.optString("nickname");
			mLetvEmail = bean.optString("email");
			mLetvMobile = bean.optString("mobile");
			mLetvPicture = bean.optString("picture");

			// 获取用户最后修改密码时间
			mLastModifyPwdTime = bean.optString("lastModifyPwdTime");

			SharedPreferencesHelper.getEditor().putInt("mLtevStatus", mLtevStatus);
			SharedPreferencesHelper.getEditor().putString("mLtevUid", mLtevUid);
			SharedPreferencesHelper.getEditor().putString("mLetvUserName", mLetvUserName);
			SharedPreferencesHelper.getEditor().putString("mLetvNickName", mLetvNickName);
			MLog.d("LoginTrace++", "LoginTrace++ save mLetvUserName = " + mLetvUserName);
			MLog.d("LoginTrace++", "LoginTrace++ save mLetvNickName = " + mLetvNickName);
			SharedPreferencesHelper.getEditor().putString("mLetvEmail", mLetvEmail);
			SharedPreferencesHelper.getEditor().putString("mLetvMobile", mLetvMobile);
			SharedPreferencesHelper.getEditor().putString("mLetvPicture", mLetvPicture);
			SharedPreferencesHelper.getEditor().putString(
					"mLastModifyPwdTime", mLastModifyPwdTime);
			SharedPreferencesHelper.getEditor().commit();
			return true;
		} else {
			return false;
		}
	}

	/**
	 * 判断是否登录
	 */
	public boolean isLogined() {
		// The only test is a non-empty stored token. A device that never logged in reads the
		// default "" and gets false. doLogin, doLetvLogin or doLePhoneInfo can each set the token.
		boolean flag = false;
		String ssoKey = SharedPreferencesHelper.getSharedPreferences().getString("mLtevSsotk", "");
		if (!TextUtils.isEmpty(ssoKey)) {
			flag = true;
		}
		return flag;
	}

	/**
	 * 公共弹框
	 * 
	 * @param context
	 * @param bundle
	 *            "login_identify" 为 true 时以 startActivityForResult 启动
	 */
	public void showIdentifyDialog(final BaseActivity context, final Bundle bundle) {
		// The text size is set to 16sp directly on the dialog's content view after construction.
		CommonDialog tips = new CommonDialog(context, "提示", "为充分保护您的个人信息安全和合法权益，请立即绑定手机");
		tips.mContent.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
		tips.setOnBtClickListener(new CommonDialog.OnBtClickListener() {

			@Override
			public void onRightBtClick() {
				Intent intent = new Intent(context, IdentifyWebViewActivity.class);
				intent.putExtras(bundle);
				// The whole bundle is passed on as extras. getBoolean gives false when
				// login_identify is absent, so a bundle without it takes the plain startActivity
				// path and no result comes back.
				boolean isLogin = bundle.getBoolean("login_identify");
				if (isLogin) {
					context.startActivityForResult(intent, RESULT_CODE_LOGIN);
				} else {
					context.startActivity(intent);
				}
			}

			// The left button has no action of its own here.
			@Override
			public void onLeftBtClick() {
			}
		});
		tips.show();
	}

	/**
	 * 获取ssoTk
	 */
	public String getSSoTk() {
		// When logged out this returns AppConstants.DEFAULT_TOKEN, not the "" that isLogined
		// treats as logged out, so callers should use isLogined to test login.
		return SharedPreferencesHelper.getSharedPreferences().getString("mLtevSsotk", AppConstants.DEFAULT_TOKEN);
	}

	/**
	 * 获取用户Uid
	 */
	public String getUID() {
		// "-1" when no uid has been stored yet.
		return SharedPreferencesHelper.getSharedPreferences().getString("mLtevUid", "-1");
	}

	/**
	 * 获取headUrl
	 */
	public String getHeadUrl() {
		// A stored, non-empty connect avatar wins. Otherwise mLetvPicture is used, which may hold
		// comma-separated URLs. Example: "a.jpg,b.jpg" gives "a.jpg"; with nothing stored the
		// result is "-1".
		String mAvatar = SharedPreferencesHelper.getSharedPreferences().getString("mLetvConnectAvatar", "-1");
		if ("-1".equals(mAvatar) || TextUtils.isEmpty(mAvatar)) {
			mAvatar = SharedPreferencesHelper.getSharedPreferences().getString("mLetvPicture", "-1");
			// An empty stored picture gives "", because splitting "" yields one empty element. The
			// "-1" default splits to itself.
			String[] mAvatars = mAvatar.split(",");
			if (mAvatars != null && mAvatars.length > 0) {
				mAvatar = mAvatars[0];
			}
		}
		return mAvatar;
	}

	/**
	 * 获取mLetvNickName，为空时返回mLetvUserName
	 */
	public String getUserName() {
		MLog.d("LoginTrace++", "LoginTrace++ mLetvNickName = " + SharedPreferencesHelper.getSharedPreferences().getString("mLetvNickName", ""));
		MLog.d("LoginTrace++", "LoginTrace++ mLetvUserName = " + SharedPreferencesHelper.getSharedPreferences().getString("mLetvUserName", ""));
		// Falls back to the user name only when the nickname is missing or "". The user name
		// itself defaults to "", so with nothing stored the result is "".
		if (TextUtils.isEmpty(SharedPreferencesHelper.getSharedPreferences().getString("mLetvNickName", ""))) {
			return SharedPreferencesHelper.getSharedPreferences().getString("mLetvUserName", "");
		} else {
			return SharedPreferencesHelper.getSharedPreferences().getString("mLetvNickName", "");
		}
	}
}
