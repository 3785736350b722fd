// Cloud server replacement: the sign-in service stand-in (accounts, tokens, QQ / Weibo / WeChat
// sign-in, the sign-in and phone-binding web pages, profiles and avatars), for a service that
// can't be had.
package cloudserver;

import static cloudserver.CloudServer.obj;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

import org.json.JSONObject;

class Accounts {
	/** Where the sign-in web pages send their result; AuthLoginActivity / IdentifyWebViewActivity watch for it. */
	static final String CALLBACK = "http://sso.cloudbackup.example/oauth/callback?result=";
	static final String IDENTIFY_DONE = "http://sso.cloudbackup.example/ledisk/sso/identify/done?tk=";
	/** Parameter names the app's callers give the user's token under. */
	private static final String[] TOKEN_PARAMS = { "sso_tk", "tk", "tv_token", "token" };

	static final class Account {
		final String uid;
		final String name;
		final String password;
		final String nickname;
		/** "qq", "sina", "weixin" for accounts made by a third-party sign-in, else null. */
		final String from;
		final String oauthUid;
		final long addtime = System.currentTimeMillis() / 1000;
		volatile boolean phoneBound;
		volatile String mobile = "";

		Account(String uid, String name, String password, String nickname, String from, String oauthUid) {
			this.uid = uid;
			this.name = name;
			this.password = password;
			this.nickname = nickname;
			this.from = from;
			this.oauthUid = oauthUid;
		}
	}

	private final Map<String, Account> byUid = new ConcurrentHashMap<>();
	/** "from:openid" -> uid of the linked account. */
	private final Map<String, String> links = new ConcurrentHashMap<>();
	/** token -> uid. */
	private final Map<String, String> tokens = new ConcurrentHashMap<>();
	/** WeChat access_token -> openid, and the codes already turned into one. */
	private final Map<String, String> weixinTokens = new ConcurrentHashMap<>();
	private final Map<String, Boolean> usedCodes = new ConcurrentHashMap<>();
	private final File linkFile;

	Accounts(File accountsFile, File dataDir) {
		linkFile = new File(dataDir, "linked.txt");
		try {
			// uid  name  password  nickname  phone bound (1/0)
			for (String line : Files.readAllLines(accountsFile.toPath(), StandardCharsets.UTF_8)) {
				String[] f = line.trim().split("\\s+");
				if (line.trim().startsWith("#") || f.length < 5) {
					continue;
				}
				Account a = new Account(f[0], f[1], f[2], f[3], null, null);
				a.phoneBound = "1".equals(f[4]);
				byUid.put(a.uid, a);
			}
			// accounts made by QQ / Weibo / WeChat sign-in: from  openid  uid
			if (linkFile.isFile()) {
				for (String line : Files.readAllLines(linkFile.toPath(), StandardCharsets.UTF_8)) {
					String[] f = line.trim().split("\\s+");
					if (f.length == 3) {
						addLinked(f[0], f[1], f[2]);
					}
				}
			}
		} catch (IOException e) {
			throw new IllegalStateException("cannot read accounts from " + accountsFile.getAbsolutePath(), e);
		}
	}

	private Account addLinked(String from, String openid, String uid) {
		String nick = "qq".equals(from) ? "QQ用户" : "sina".equals(from) ? "微博用户" : "微信用户";
		Account a = new Account(uid, from + "_" + uid, null, nick, from, openid);
		byUid.put(uid, a);
		links.put(from + ":" + openid, uid);
		return a;
	}

	/** The user whose token the request carries, or null. */
	Account user(CloudServer.Call c) {
		for (String name : TOKEN_PARAMS) {
			String uid = tokens.get(c.get(name));
			if (uid != null) {
				Account a = byUid.get(uid);
				// a uid given beside the token must be the token's own
				String claimed = c.get("uid");
				return claimed.isEmpty() || claimed.equals(a.uid) ? a : null;
			}
		}
		return null;
	}

	private String newToken(Account a) {
		String t = CloudServer.randomHex(16);
		tokens.put(t, a.uid);
		return t;
	}

	private JSONObject bean(Account a, CloudServer.Call c) {
		return obj("uid", a.uid, "username", a.name, "nickname", a.nickname, "email", "", "mobile", a.mobile,
				"picture", avatarUrl(a, c), "status", 1, "isIdentify", a.phoneBound ? "1" : "0",
				"lastModifyPwdTime", "");
	}

	private static String avatarUrl(Account a, CloudServer.Call c) {
		return c.base + "/avatar/" + a.uid + ".png";
	}

	/** POST /ledisk/sso/clientLogin: loginname + password. */
	void clientLogin(CloudServer.Call c) throws IOException {
		String name = c.get("loginname");
		String password = c.params.containsKey("password") ? c.params.get("password") : "";
		Account found = null;
		for (Account a : byUid.values()) {
			if (a.password != null && a.name.equals(name)) {
				found = a;
			}
		}
		if (name.isEmpty() || password.isEmpty()) {
			c.json(200, obj("errorCode", 1001, "status", 0, "message", "用户名和密码不能为空"));
		} else if (found == null || !found.password.equals(password)) {
			c.json(200, obj("errorCode", 1002, "status", 0, "message", "用户名或密码错误"));
		} else {
			c.json(200, obj("errorCode", 0, "status", 1, "message", "", "tv_token", newToken(found), "bean", bean(found, c)));
		}
	}

	/** GET /ledisk/sso/getuserinfobyid: the token's user (uid, when given, must be that user). */
	void userInfo(CloudServer.Call c) throws IOException {
		Account a = user(c);
		if (a == null) {
			refuse(c);
		} else {
			c.json(200, obj("errorCode", 0, "status", 1, "message", "", "bean", bean(a, c)));
		}
	}

	static void refuse(CloudServer.Call c) throws IOException {
		c.json(403, obj("errorCode", 1004, "status", 0, "message", "token invalid"));
	}

	/** The account linked to a QQ openid / Weibo uid / WeChat openid, made on first use. */
	private synchronized Account linked(String from, String openid) throws IOException {
		String uid = links.get(from + ":" + openid);
		if (uid != null) {
			return byUid.get(uid);
		}
		int next = 20001;
		while (byUid.containsKey(String.valueOf(next))) {
			next++;
		}
		Account a = addLinked(from, openid, String.valueOf(next));
		linkFile.getParentFile().mkdirs();
		Files.write(linkFile.toPath(), (from + " " + openid + " " + a.uid + "\n").getBytes(StandardCharsets.UTF_8),
				StandardOpenOption.CREATE, StandardOpenOption.APPEND);
		return a;
	}

	/** The reply LoginUtils.doLogin reads: sso_tk and a bean with user_connect. */
	private JSONObject connectReply(Account a, String from, String oauthUid, CloudServer.Call c) {
		String appid = "qq".equals(from) ? "YOUR_QQ_APP_ID" : "sina".equals(from) ? "YOUR_WEIBO_APP_KEY" : "YOUR_WX_APP_ID";
		JSONObject bean = bean(a, c);
		CloudServer.put(bean, "user_connect", obj("connectid", from + "-" + a.uid, "uid", a.uid, "oauth_uid", oauthUid,
				"nickname", a.nickname, "appid", appid, "config", "", "from", from, "addtime", a.addtime,
				"avatar", avatarUrl(a, c)));
		return obj("errorCode", 0, "status", 1, "message", "", "sso_tk", newToken(a), "bean", bean);
	}

	/** GET /oauth/appssoqq (openid), /oauth/appssosina (uid), /oauth/appssoweixin (openid): access_token + id. */
	void connect(CloudServer.Call c, String from, String openid) throws IOException {
		String accessToken = c.get("access_token");
		if (accessToken.isEmpty() || openid.isEmpty()) {
			c.json(200, obj("errorCode", 1003, "status", 0, "message", "access_token and openid required"));
		} else if ("weixin".equals(from) && !openid.equals(weixinTokens.get(accessToken))) {
			c.json(200, obj("errorCode", 1005, "status", 0, "message", "weixin access_token invalid"));
		} else {
			c.json(200, connectReply(linked(from, openid), from, openid, c));
		}
	}

	/** GET https://api.weixin.qq.com/sns/oauth2/access_token: appid, secret, code, grant_type. */
	void weixinAccessToken(CloudServer.Call c) throws IOException {
		String code = c.get("code");
		if (code.isEmpty() || c.get("appid").isEmpty() || !"authorization_code".equals(c.get("grant_type"))) {
			c.json(200, obj("errcode", 40029, "errmsg", "invalid code"));
		} else if (usedCodes.putIfAbsent(code, Boolean.TRUE) != null) {
			c.json(200, obj("errcode", 40163, "errmsg", "code been used"));
		} else {
			// the WeChat user behind a code ("user.nonce"): a stable id made from the app and that user
			String openid = "o" + sha1(c.get("appid") + ":" + code.split("\\.", 2)[0]).substring(0, 27);
			String token = CloudServer.randomHex(16);
			weixinTokens.put(token, openid);
			c.json(200, obj("access_token", token, "expires_in", 7200, "refresh_token", CloudServer.randomHex(16),
					"openid", openid, "scope", "snsapi_userinfo"));
		}
	}

	/**
	 * /oauth/appqq, /oauth/appsina: GET a sign-in form; POST name + password of a known account
	 * -> 302 to CALLBACK with the doLogin reply, or the form again with a message.
	 */
	void oauthPage(CloudServer.Call c, String from) throws IOException {
		String title = "qq".equals(from) ? "QQ登录" : "微博登录";
		String msg = "";
		if (c.isPost()) {
			Account a = null;
			for (Account x : byUid.values()) {
				if (x.password != null && x.name.equals(c.get("name")) && x.password.equals(c.get("password"))) {
					a = x;
				}
			}
			if (a != null) {
				c.redirect(CALLBACK + enc(connectReply(a, from, "acct-" + a.uid, c).toString()));
				return;
			}
			msg = "<p class=\"error\">用户名或密码错误</p>";
		}
		c.html(200, page(title, msg + "<form method=\"post\" action=\"" + esc(c.path) + "\">"
				+ "<input name=\"name\" placeholder=\"账号\" value=\"" + esc(c.get("name")) + "\">"
				+ "<input name=\"password\" type=\"password\" placeholder=\"密码\">"
				+ "<button type=\"submit\">授权并登录</button></form>"));
	}

	/** /ledisk/sso/identify: GET a phone form for tk; POST tk + phone binds the phone -> 302 to IDENTIFY_DONE. */
	void identifyPage(CloudServer.Call c) throws IOException {
		String tk = c.get("tk");
		String uid = tokens.get(tk);
		if (uid == null) {
			c.html(403, page("手机绑定", "<p class=\"error\">登录已失效</p>"));
			return;
		}
		String msg = "";
		if (c.isPost()) {
			String phone = c.get("phone");
			if (phone.matches("\\d{6,15}")) {
				Account a = byUid.get(uid);
				a.mobile = phone;
				a.phoneBound = true;
				c.redirect(IDENTIFY_DONE + enc(tk));
				return;
			}
			msg = "<p class=\"error\">请输入正确的手机号</p>";
		}
		c.html(200, page("手机绑定", msg + "<form method=\"post\" action=\"/ledisk/sso/identify\">"
				+ "<input type=\"hidden\" name=\"tk\" value=\"" + esc(tk) + "\">"
				+ "<input name=\"phone\" type=\"tel\" placeholder=\"手机号\">"
				+ "<button type=\"submit\">绑定</button></form>"));
	}

	/** GET /avatar/<uid>.png: a small PNG in the user's own colour. */
	void avatar(CloudServer.Call c, String file) throws IOException {
		Account a = file.endsWith(".png") ? byUid.get(file.substring(0, file.length() - 4)) : null;
		if (a == null) {
			c.json(404, obj("errorCode", 404, "message", "no such user"));
		} else {
			c.send(200, "image/png", png(64, a.uid.hashCode() & 0xffffff));
		}
	}

	/** A size x size PNG: a disc of the given colour on white. */
	static byte[] png(int size, int rgb) throws IOException {
		ByteArrayOutputStream pixels = new ByteArrayOutputStream();
		try (DeflaterOutputStream z = new DeflaterOutputStream(pixels)) {
			int r = size / 2;
			for (int y = 0; y < size; y++) {
				z.write(0);
				for (int x = 0; x < size; x++) {
					boolean in = (x - r) * (x - r) + (y - r) * (y - r) < r * r;
					int p = in ? rgb : 0xffffff;
					z.write(p >> 16);
					z.write(p >> 8);
					z.write(p);
				}
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(out);
		d.write(new byte[] { (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n' });
		ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
		DataOutputStream h = new DataOutputStream(ihdr);
		h.writeInt(size);
		h.writeInt(size);
		h.write(new byte[] { 8, 2, 0, 0, 0 });
		chunk(d, "IHDR", ihdr.toByteArray());
		chunk(d, "IDAT", pixels.toByteArray());
		chunk(d, "IEND", new byte[0]);
		return out.toByteArray();
	}

	private static void chunk(DataOutputStream d, String type, byte[] data) throws IOException {
		byte[] t = type.getBytes(StandardCharsets.US_ASCII);
		CRC32 crc = new CRC32();
		crc.update(t);
		crc.update(data);
		d.writeInt(data.length);
		d.write(t);
		d.write(data);
		d.writeInt((int) crc.getValue());
	}

	static String page(String title, String body) {
		return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + esc(title) + "</title></head><body><h1>"
				+ esc(title) + "</h1>" + body + "</body></html>";
	}

	static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	static String enc(String s) {
		try {
			return URLEncoder.encode(s, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	static String sha1(String s) {
		try {
			StringBuilder sb = new StringBuilder();
			for (byte b : MessageDigest.getInstance("SHA-1").digest(s.getBytes(StandardCharsets.UTF_8))) {
				sb.append(String.format("%02x", b));
			}
			return sb.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
