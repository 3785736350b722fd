// Cloud server replacement: a stand-in for the sign-in, storage and upgrade servers the app talks
// to, which can't be had. One handler answers 127.0.0.1:80 (http) and 127.0.0.1:443 (https); the
// host names reach it through stubs/hosts and the build-time key store (target/stubs.p12).
package cloudserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONException;
import org.json.JSONObject;

public class CloudServer implements HttpHandler {
	/** JVM-wide mark (System properties are shared by every class loader) that the ports are ours. */
	private static final String STARTED = "cloudserver.started";
	private static final SecureRandom RANDOM = new SecureRandom();
	private static CloudServer instance;

	final Accounts accounts;
	final Storage storage;
	final Upgrade upgrade;
	private HttpServer http;
	private HttpsServer https;

	private CloudServer() {
		File data = dataDir();
		data.mkdirs();
		accounts = new Accounts(new File(System.getProperty("stubs.accounts", "stubs/server/accounts.txt")), data);
		storage = new Storage(data, accounts);
		upgrade = new Upgrade(new File(data, "upgrade"));
	}

	/** Starts the server once per JVM; a later call (from any class loader) only hands back an instance. */
	public static synchronized CloudServer ensureStarted() {
		if (instance != null) {
			return instance;
		}
		Properties jvm = System.getProperties();
		synchronized (jvm) {
			CloudServer s = new CloudServer();
			if (jvm.getProperty(STARTED) == null) {
				try {
					s.start();
					jvm.setProperty(STARTED, "true");
				} catch (BindException e) {
					log("ports 80/443 already bound, using the server that holds them");
				} catch (Exception e) {
					throw new IllegalStateException("cloud server failed to start", e);
				}
			}
			instance = s;
		}
		return instance;
	}

	public static void main(String[] args) throws Exception {
		System.setProperty("stubs.verbose", "true");
		ensureStarted();
		log("state in " + dataDir().getAbsolutePath());
		Thread.currentThread().join();
	}

	/** The state folder: System property stubs.data, default target/cloud under the working dir. */
	public static File dataDir() {
		return new File(System.getProperty("stubs.data", "target/cloud")).getAbsoluteFile();
	}

	private void start() throws Exception {
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 50);
		File ks = new File(System.getProperty("stubs.keystore", "target/stubs.p12"));
		try {
			if (ks.isFile()) {
				https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 50);
				https.setHttpsConfigurator(new HttpsConfigurator(sslContext(ks)));
			} else {
				log("no key store at " + ks + ": https is off");
			}
		} catch (Exception e) {
			http.stop(0);
			throw e;
		}
		// started from a daemon thread, so the server's dispatcher threads (which inherit that)
		// never keep a test JVM alive; main() keeps its own JVM up
		Thread starter = new Thread(() -> {
			for (HttpServer server : https == null ? new HttpServer[] { http } : new HttpServer[] { http, https }) {
				server.createContext("/", this);
				server.setExecutor(Executors.newCachedThreadPool(r -> {
					Thread t = new Thread(r, "cloudserver");
					t.setDaemon(true);
					return t;
				}));
				server.start();
			}
		});
		starter.setDaemon(true);
		starter.start();
		starter.join();
		log("listening on 127.0.0.1:80" + (https != null ? " and 127.0.0.1:443" : ""));
	}

	private static SSLContext sslContext(File file) throws Exception {
		char[] pass = System.getProperty("stubs.keystore.password", "changeit").toCharArray();
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(file)) {
			ks.load(in, pass);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, pass);
		SSLContext ctx = SSLContext.getInstance("TLS");
		ctx.init(kmf.getKeyManagers(), null, null);
		return ctx;
	}

	@Override
	public void handle(HttpExchange ex) {
		Call c = null;
		try {
			c = new Call(ex);
			if (!route(c)) {
				c.json(404, obj("errorCode", 404, "message", "no such path: " + c.path));
			}
		} catch (Throwable e) {
			e.printStackTrace();
			try {
				if (c != null && !c.sent) {
					c.json(500, obj("errorCode", 500, "message", String.valueOf(e)));
				}
			} catch (Exception ignored) {
			}
		} finally {
			ex.close();
		}
	}

	private boolean route(Call c) throws Exception {
		String p = c.path;
		switch (p) {
		case "/ledisk/sso/clientLogin": accounts.clientLogin(c); break;
		case "/ledisk/sso/getuserinfobyid": accounts.userInfo(c); break;
		case "/ledisk/sso/identify": accounts.identifyPage(c); break;
		case "/ledisk/sso/identify/done": c.html(200, Accounts.page("手机绑定", "<p>手机已绑定</p>")); break;
		case "/oauth/appssoqq": accounts.connect(c, "qq", c.get("openid")); break;
		case "/oauth/appssosina": accounts.connect(c, "sina", c.get("uid")); break;
		case "/oauth/appssoweixin": accounts.connect(c, "weixin", c.get("openid")); break;
		case "/oauth/appqq": accounts.oauthPage(c, "qq"); break;
		case "/oauth/appsina": accounts.oauthPage(c, "sina"); break;
		case "/oauth/callback": c.html(200, Accounts.page("登录", "<p>登录完成</p>")); break;
		// Accounts.weixinAccessToken answers this for whatever host the request names. Unlike
		// WeChat's own endpoint, it accepts any code it has not seen before and never checks the
		// secret. It also keeps each access_token it hands out for the life of the process, though
		// its reply says expires_in 7200.
		case "/sns/oauth2/access_token": accounts.weixinAccessToken(c); break;
		case "/cloudsync/backup/index": storage.grant(c, "apps"); break;
		case "/vcard/backup/index": storage.grant(c, "contacts"); break;
		case "/vcalendar/calendar/backup": storage.grant(c, "calendar"); break;
		case "/assistant/api/upload": storage.grant(c, "photos"); break;
		case "/upload/init": storage.uploadInit(c); break;
		case "/upload/chip": storage.uploadChip(c); break;
		case "/cloudsync/restore/index": storage.restoreIndex(c); break;
		case "/backup/api/filelist": storage.fileList(c); break;
		case "/vcard/recover/last": storage.contactsLast(c); break;
		case "/assistant/api/file": storage.photoFile(c); break;
		case "/api/wall/list": storage.photoList(c); break;
		case "/api/delete/index": storage.photoDelete(c); break;
		case "/upgrade": upgrade.check(c); break;
		default:
			if (p.startsWith("/avatar/")) {
				accounts.avatar(c, p.substring("/avatar/".length()));
			} else if (p.startsWith("/file/")) {
				storage.download(c, p.substring("/file/".length()));
			} else if (p.startsWith("/upgrade/download/")) {
				upgrade.download(c, p.substring("/upgrade/download/".length()));
			} else {
				return false;
			}
		}
		return true;
	}

	static void log(String msg) {
		System.err.println("[cloudserver] " + msg);
	}

	static String randomHex(int bytes) {
		byte[] b = new byte[bytes];
		RANDOM.nextBytes(b);
		StringBuilder sb = new StringBuilder();
		for (byte x : b) {
			sb.append(String.format("%02x", x));
		}
		return sb.toString();
	}

	/** A JSON object from key, value pairs (org.json's put throws a checked exception). */
	static JSONObject obj(Object... kv) {
		JSONObject o = new JSONObject();
		for (int i = 0; i + 1 < kv.length; i += 2) {
			put(o, (String) kv[i], kv[i + 1]);
		}
		return o;
	}

	static JSONObject put(JSONObject o, String key, Object value) {
		try {
			return o.put(key, value);
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
	}

	/** One request: its parameters (query and form body), its body, and the ways to answer it. */
	static final class Call {
		final HttpExchange ex;
		final String method;
		final String path;
		/** scheme://host of this request, for URLs that point back at this server. */
		final String base;
		final byte[] body;
		final Map<String, String> params = new HashMap<>();
		boolean sent;

		Call(HttpExchange ex) throws IOException {
			this.ex = ex;
			method = ex.getRequestMethod();
			path = ex.getRequestURI().getPath();
			String host = ex.getRequestHeaders().getFirst("Host");
			base = (ex instanceof HttpsExchange ? "https://" : "http://") + (host == null ? "127.0.0.1" : host);
			body = ex.getRequestBody().readAllBytes();
			parse(ex.getRequestURI().getRawQuery());
			String type = ex.getRequestHeaders().getFirst("Content-Type");
			if ("POST".equals(method) && (type == null || type.startsWith("application/x-www-form-urlencoded"))
					&& !path.equals("/upload/chip")) {
				parse(new String(body, StandardCharsets.UTF_8));
			}
			if (Boolean.getBoolean("stubs.verbose")) {
				log(method + " " + base + path);
			}
		}

		private void parse(String query) {
			if (query == null || query.isEmpty()) {
				return;
			}
			for (String pair : query.split("&")) {
				int eq = pair.indexOf('=');
				String k = eq < 0 ? pair : pair.substring(0, eq);
				String v = eq < 0 ? "" : pair.substring(eq + 1);
				params.put(decode(k), decode(v));
			}
		}

		private static String decode(String s) {
			try {
				return URLDecoder.decode(s, "UTF-8");
			} catch (Exception e) {
				return s;
			}
		}

		/** The parameter, "" when absent. */
		String get(String key) {
			String v = params.get(key);
			return v == null ? "" : v.trim();
		}

		long num(String key, long def) {
			try {
				return Long.parseLong(get(key));
			} catch (NumberFormatException e) {
				return def;
			}
		}

		boolean isPost() {
			return "POST".equals(method);
		}

		void json(int status, JSONObject o) throws IOException {
			send(status, "application/json; charset=utf-8", o.toString().getBytes(StandardCharsets.UTF_8));
		}

		void html(int status, String html) throws IOException {
			send(status, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
		}

		void redirect(String url) throws IOException {
			ex.getResponseHeaders().set("Location", url);
			send(302, "text/html; charset=utf-8", new byte[0]);
		}

		void send(int status, String type, byte[] data) throws IOException {
			sent = true;
			ex.getResponseHeaders().set("Content-Type", type);
			ex.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
			if (data.length > 0) {
				try (OutputStream out = ex.getResponseBody()) {
					out.write(data);
				}
			}
		}

		void file(String type, File f) throws IOException {
			if (!f.isFile()) {
				json(404, obj("errorCode", 404, "message", "no such file"));
				return;
			}
			sent = true;
			ex.getResponseHeaders().set("Content-Type", type);
			ex.sendResponseHeaders(200, f.length() == 0 ? -1 : f.length());
			if (f.length() > 0) {
				try (OutputStream out = ex.getResponseBody(); InputStream in = new FileInputStream(f)) {
					in.transferTo(out);
				}
			}
		}
	}
}
