/*
 * Drives each sign-in path of LoginActivity under Robolectric and checks both the screen that
 * follows and what the server at cloud.example knows about the stored token. Each test starts from
 * cleared shared preferences and a freshly set-up LoginActivity, acts through views or web forms,
 * then polls the main looper with TestSupport.idleUntil until SelectWhatToBackupActivity is
 * started. Stored account fields are read back through SharedPreferencesHelper, and serverUid asks
 * the server which user owns the token LoginUtils holds, so a sign-in passes only if client and
 * server agree. webEnd and http play a browser's part: they fetch the page a WebView was told to
 * load, post its form without following redirects, and hand the final Location to the activity's
 * WebViewClient.
 */
package com.letv.superbackup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.EditText;

import com.letv.superbackup.activity.AuthLoginActivity;
import com.letv.superbackup.activity.IdentifyWebViewActivity;
import com.letv.superbackup.activity.LoginActivity;
import com.letv.superbackup.activity.SelectWhatToBackupActivity;
import com.letv.superbackup.utils.CommonDialog;
import com.letv.superbackup.utils.LoginUtils;
import com.letv.superbackup.utils.SharedPreferencesHelper;
import com.letv.superbackup.wxapi.WXEntryActivity;
import com.loopj.android.http.JsonHttpResponseHandler;

import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/** Jobs 2-5: every way into the account, from LoginActivity to the main screen. */
@RunWith(RobolectricTestRunner.class)
public class SignInJobsTest {

	/**
	 * Rebuilt before every test; type() and install() act on it, so they always reach the current
	 * test's sign-in screen.
	 */
	private LoginActivity login;

	@Before
	public void setUp() {
		// Clearing first means any stored account field read later can only come from this test's
		// own sign-in.
		SharedPreferencesHelper.getEditor().clear().commit();
		// setup() takes the activity through create, start and resume, so its views and click
		// listeners exist before type() or performClick uses them.
		login = Robolectric.buildActivity(LoginActivity.class).setup().get();
	}

	@Test
	public void job2NameAndPassword() throws Exception {
		type("alice", "alice123");
		// Waits for the network reply to start the main screen, then requires LoginUtils to report
		// a signed-in user.
		mainScreenFrom(login);
		assertTrue(login.isFinishing());
		// The nickname comes from the stored sign-in reply; serverUid then confirms the stored
		// token belongs to account 10001 on the server.
		assertEquals("爱丽丝", prefs().getString("mLetvNickName", ""));
		assertEquals("10001", serverUid());
		// the server points the avatar back at the scheme it was asked on: the password went over https
		assertEquals("https://cloud.example/avatar/10001.png", prefs().getString("mLetvPicture", ""));
	}

	@Test
	public void emptyFieldsShakeWithoutRequestAndWrongPasswordShowsServerMessage() throws Exception {
		// An empty name must be rejected locally: the name field gets an animation set on it and a
		// toast appears.
		type("", "alice123");
		assertNotNull(login.findViewById(R.id.et_user_info_input).getAnimation());
		assertEquals("请输入用户名", ShadowToast.getTextOfLatestToast());
		// Same check for an empty password, this time on the password field.
		type("alice", "");
		assertNotNull(login.findViewById(R.id.et_user_pwd).getAnimation());
		assertEquals("请输入密码", ShadowToast.getTextOfLatestToast());
		// Relies on every sent request showing a loading dialog, so no dialog at all means neither
		// empty-field attempt reached the server.
		assertNull("no loading dialog: no request", ShadowDialog.getLatestDialog());
		type("alice", "wrong");
		// A wrong password does reach the server; the loop polls up to 10 s until the server's
		// error text is the latest toast, after which no screen may have been started and no user
		// stored.
		TestSupport.idleUntil(10, () -> "用户名或密码错误".equals(ShadowToast.getTextOfLatestToast()));
		assertNull(shadowOf(login).getNextStartedActivity());
		assertFalse(LoginUtils.getInstance().isLogined());
	}

	@Test
	public void unboundPhoneBindsOnTheIdentifyPageThenSignsIn() throws Exception {
		// This account signs in to a prompt dialog instead of the main screen; confirming it
		// starts the identify page for a result.
		type("bob", "bob123");
		TestSupport.idleUntil(10, () -> ShadowDialog.getLatestDialog() instanceof CommonDialog);
		ShadowDialog.getLatestDialog().findViewById(R.id.common_dialog_sure_tv).performClick();
		ShadowActivity.IntentForResult asked = shadowOf(login).getNextStartedActivityForResult();
		assertEquals(LoginUtils.RESULT_CODE_LOGIN, asked.requestCode);
		// Built from the very intent LoginActivity sent, so the identify page loads the URL
		// LoginActivity chose.
		IdentifyWebViewActivity identify = Robolectric.buildActivity(IdentifyWebViewActivity.class, asked.intent).setup().get();
		// Posting a phone number ends on a URL the page's client intercepts, which must finish the
		// identify activity.
		webEnd(identify.findViewById(R.id.webView_view), "phone=13800000000");
		assertTrue(identify.isFinishing());
		// The identify page's result code goes back to LoginActivity with the original intent, and
		// the sign-in continues from there.
		shadowOf(login).receiveResult(asked.intent, shadowOf(identify).getResultCode(), null);
		mainScreenFrom(login);
		assertEquals("10002", serverUid());
		// The server's record for the token now carries the posted phone, showing the binding
		// reached the server.
		assertEquals("13800000000", server("/ledisk/sso/getuserinfobyid").getJSONObject("bean").getString("mobile"));
	}

	@Test
	public void job3QqWithItsApp() throws Exception {
		// Registering com.tencent.mobileqq in the shadow package manager makes the click take the
		// app-based path rather than the web page.
		install("com.tencent.mobileqq");
		login.findViewById(R.id.qq_login).performClick();
		mainScreenFrom(login);
		// mLetvConnectFrom names the provider that signed in, and the locally stored uid must
		// equal the one the server holds for the token.
		assertEquals("qq", prefs().getString("mLetvConnectFrom", ""));
		assertEquals(prefs().getString("mLtevUid", ""), serverUid());
		assertTrue(prefs().getString("mLetvConnectAvatar", "").startsWith("https://"));
	}

	@Test
	public void job4WeiboWithItsApp() throws Exception {
		// Same flow as the previous test, with com.sina.weibo installed instead.
		install("com.sina.weibo");
		login.findViewById(R.id.sina_login).performClick();
		mainScreenFrom(login);
		assertEquals("sina", prefs().getString("mLetvConnectFrom", ""));
		assertEquals(prefs().getString("mLtevUid", ""), serverUid());
		assertTrue(prefs().getString("mLetvConnectAvatar", "").startsWith("https://"));
	}

	@Test
	public void qqOrWeiboWithoutTheAppSignsInOnTheWebPage() throws Exception {
		// With no provider package installed, the click starts AuthLoginActivity, whose intent is
		// taken on the next line.
		login.findViewById(R.id.sina_login).performClick();
		AuthLoginActivity auth = Robolectric.buildActivity(AuthLoginActivity.class, shadowOf(login).getNextStartedActivity()).setup().get();
		webEnd(auth.findViewById(R.id.web), "name=carol&password=carol123");
		// The main screen is started by the web-page activity, yet LoginActivity behind it must
		// finish as well.
		mainScreenFrom(auth);
		assertTrue(login.isFinishing());
		assertEquals("10003", serverUid());
		assertTrue(prefs().getString("mLetvConnectAvatar", "").startsWith("https://"));
	}

	@Test
	public void aSignInThatCannotBeStoredStaysOnTheSignInScreen() throws Exception {
		// the server says success but sends no bean
		Constructor<?> handler = Class.forName(LoginActivity.class.getName() + "$ResponseHandler").getDeclaredConstructor(LoginActivity.class);
		// ResponseHandler is a private inner class, so reflection builds it with the activity as
		// its outer instance to feed it a reply directly.
		handler.setAccessible(true);
		((JsonHttpResponseHandler) handler.newInstance(login)).onSuccess(200, null, new JSONObject("{\"errorCode\":0,\"tv_token\":\"tk\"}"));
		assertEquals("登录失败，请重试", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(login).getNextStartedActivity());
		assertFalse(login.isFinishing());
		assertFalse(LoginUtils.getInstance().isLogined());
		// doLogin must refuse a bean-less reply too and leave the user signed out.
		assertFalse(LoginUtils.getInstance().doLogin(new JSONObject("{\"errorCode\":0,\"sso_tk\":\"tk\"}")));
		assertFalse(LoginUtils.getInstance().isLogined());
		// the identify page's result reaches a sign-in screen made anew (e.g. after a rotation)
		ShadowToast.reset();
		LoginActivity again = Robolectric.buildActivity(LoginActivity.class).setup().get();
		// A newly built LoginActivity receives RESULT_CODE_LOGIN as both request and result code;
		// with nothing stored it must show the failure toast, start nothing and stay open.
		shadowOf(again).callOnActivityResult(LoginUtils.RESULT_CODE_LOGIN, LoginUtils.RESULT_CODE_LOGIN, null);
		assertEquals("登录失败，请重试", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(again).getNextStartedActivity());
		assertFalse(again.isFinishing());
		assertFalse(LoginUtils.getInstance().isLogined());
	}

	@Test
	public void connectReplyWithoutLinkOrAvatarSignsInAndShowsThePicture() throws Exception {
		String picture = "https://cloud.example/avatar/10001.png";
		String bean = "\"uid\":\"10001\",\"nickname\":\"爱丽丝\",\"picture\":\"" + picture + "\"";
		// user_connect here carries only from, with no link or avatar; the head URL must fall back
		// to the bean's picture.
		assertTrue(LoginUtils.getInstance().doLogin(new JSONObject("{\"errorCode\":0,\"sso_tk\":\"tk\",\"bean\":{" + bean + ",\"user_connect\":{\"from\":\"qq\"}}}")));
		assertEquals(picture, LoginUtils.getInstance().getHeadUrl());
		SharedPreferencesHelper.getEditor().clear().commit();
		// After clearing, a reply with no user_connect at all must still sign in and give the same
		// head URL.
		assertTrue(LoginUtils.getInstance().doLogin(new JSONObject("{\"errorCode\":0,\"sso_tk\":\"tk\",\"bean\":{" + bean + "}}")));
		assertEquals("10001", prefs().getString("mLtevUid", ""));
		assertEquals(picture, LoginUtils.getInstance().getHeadUrl());
	}

	@Test
	public void lePhoneAccountWithoutUserDataStoresNothing() throws Exception {
		AccountManager am = AccountManager.get(login);
		Account account = new Account("le", LoginUtils.ACCOUNT_TYPE);
		am.addAccountExplicitly(account, null, null);
		am.setAuthToken(account, LoginUtils.AUTH_TOKEN_TYPE_LETV, "tk");
		// An account of ACCOUNT_TYPE with a stored auth token but no user data is enough for
		// isLoginLePhone to return true.
		assertTrue(LoginUtils.getInstance().isLoginLePhone(login));
		// the token is fetched on a worker thread that then posts to the main looper
		for (int i = 0; i < 50; i++) {
			// Fifty rounds of idle plus 20 ms give the worker about one second; there is no event
			// to wait for, since success here is that nothing gets stored.
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		assertFalse(LoginUtils.getInstance().isLogined());
	}

	@Test
	public void job5WeChat() throws Exception {
		// Without com.tencent.mm installed the click only shows a toast and starts nothing.
		login.findViewById(R.id.weixin_login).performClick();
		assertEquals("请安装微信客户端", ShadowToast.getTextOfLatestToast());
		install("com.tencent.mm");
		login.findViewById(R.id.weixin_login).performClick();
		// WXEntryActivity is built from the intent the click started and must itself start the
		// main screen.
		mainScreenFrom(Robolectric.buildActivity(WXEntryActivity.class, shadowOf(login).getNextStartedActivity()).setup().get());
		assertEquals("weixin", prefs().getString("mLetvConnectFrom", ""));
		String uid = serverUid();
		assertEquals(prefs().getString("mLtevUid", ""), uid);
		// signed out, the same WeChat user signs in again: the same account, not a new one
		SharedPreferencesHelper.getEditor().clear().commit();
		// With preferences cleared the app is signed out, so this second click runs the whole flow
		// again.
		login.findViewById(R.id.weixin_login).performClick();
		mainScreenFrom(Robolectric.buildActivity(WXEntryActivity.class, shadowOf(login).getNextStartedActivity()).setup().get());
		assertEquals(uid, serverUid());
	}

	/**
	 * Fills both fields and clicks the button; empty strings are passed through unchanged, which
	 * the validation test relies on.
	 */
	private void type(String name, String password) {
		((EditText) login.findViewById(R.id.et_user_info_input)).setText(name);
		((EditText) login.findViewById(R.id.et_user_pwd)).setText(password);
		login.findViewById(R.id.btn_login).performClick();
	}

	/**
	 * Registers a minimal package so lookups by package name find it; only the two package names
	 * are set.
	 */
	private void install(String pkg) {
		PackageInfo info = new PackageInfo();
		info.packageName = pkg;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = pkg;
		shadowOf(login.getPackageManager()).installPackage(info);
	}

	/**
	 * Peeks so the started intent stays queued while waiting up to 10 s, then consumes it to check
	 * it names SelectWhatToBackupActivity.
	 */
	private static void mainScreenFrom(Activity activity) throws Exception {
		TestSupport.idleUntil(10, () -> shadowOf(activity).peekNextStartedActivity() != null);
		assertEquals(SelectWhatToBackupActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		assertTrue(LoginUtils.getInstance().isLogined());
	}

	private static SharedPreferences prefs() {
		return SharedPreferencesHelper.getSharedPreferences();
	}

	/** The user the server knows the stored token by. */
	private static String serverUid() throws Exception {
		return server("/ledisk/sso/getuserinfobyid").getJSONObject("bean").getString("uid");
	}

	/**
	 * Asks the server over plain http, passing the token LoginUtils currently holds as sso_tk; a
	 * redirect or error reply leaves the body null and the JSON parse fails.
	 */
	private static JSONObject server(String path) throws Exception {
		return new JSONObject(http("http://cloud.example" + path + "?sso_tk=" + LoginUtils.getInstance().getSSoTk(), null).body);
	}

	/** As a browser: fetches the page the WebView was given, submits its form, hands the client the URL it ends on. */
	private static void webEnd(WebView web, String fields) throws Exception {
		ShadowWebView shadow = shadowOf(web);
		// The URL the activity last told the WebView to load, fetched with a plain GET.
		URL page = new URL(shadow.getLastLoadedUrl());
		String html = http(page.toString(), null).body;
		// The first action attribute is the form target; it may be relative, so it is resolved
		// against the page URL.
		Matcher action = Pattern.compile("action=\"([^\"]*)\"").matcher(html);
		assertTrue(html, action.find());
		StringBuilder form = new StringBuilder(fields);
		// Hidden inputs match only in this exact attribute order and quoting; each value is
		// URL-encoded and appended after the given fields, e.g. "phone=13800000000" plus a hidden
		// state=x gives "phone=13800000000&state=x".
		Matcher hidden = Pattern.compile("type=\"hidden\" name=\"([^\"]*)\" value=\"([^\"]*)\"").matcher(html);
		while (hidden.find()) {
			form.append('&').append(hidden.group(1)).append('=').append(java.net.URLEncoder.encode(hidden.group(2), "UTF-8"));
		}
		// The POST is not followed, so its Location header is the URL the page ends on.
		String end = http(new URL(page, action.group(1)).toString(), form.toString()).location;
		assertNotNull(html, end);
		// The activity's WebViewClient must claim that URL, as it would when the WebView navigated
		// there.
		assertTrue(shadow.getWebViewClient().shouldOverrideUrlLoading(web, end));
	}

	/**
	 * body is filled only for statuses below 300; location holds the Location header or null.
	 */
	private static final class Reply {
		String body;
		String location;
	}

	/**
	 * A null form sends a GET; otherwise the UTF-8 form bytes are written, which makes
	 * HttpURLConnection send a POST.
	 */
	private static Reply http(String url, String form) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		// Redirects are off so a 3xx reply keeps its Location header for the caller.
		conn.setInstanceFollowRedirects(false);
		if (form != null) {
			conn.setDoOutput(true);
			try (OutputStream out = conn.getOutputStream()) {
				out.write(form.getBytes("UTF-8"));
			}
		}
		Reply r = new Reply();
		r.location = conn.getHeaderField("Location");
		// Redirect and error statuses skip the body; getInputStream would throw for 400 and above.
		if (conn.getResponseCode() < 300) {
			// The \A delimiter reads the whole stream as one token; an empty body has no token,
			// hence the empty-string fallback.
			try (Scanner in = new Scanner(conn.getInputStream(), "UTF-8").useDelimiter("\\A")) {
				r.body = in.hasNext() ? in.next() : "";
			}
		}
		return r;
	}
}
