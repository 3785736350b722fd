package com.letv.superbackup;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.letv.superbackup.utils.LoginUtils;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.Callable;

import org.json.JSONObject;

import cloudserver.CloudServer;

/** Shared test steps: sign in against the cloud server replacement, wait on the main looper. */
public final class TestSupport {

	private TestSupport() {
	}

	/** Signs in as the app does after a name and password reply (LoginUtils.doLetvLogin). */
	public static JSONObject signIn(String name, String password) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL("http://cloud.example/ledisk/sso/clientLogin").openConnection();
		conn.setDoOutput(true);
		try (OutputStream out = conn.getOutputStream()) {
			out.write(("loginname=" + URLEncoder.encode(name, "UTF-8") + "&password=" + URLEncoder.encode(password, "UTF-8") + "&plat=mobile_cloud").getBytes("UTF-8"));
		}
		try (Scanner in = new Scanner(conn.getInputStream(), "UTF-8").useDelimiter("\\A")) {
			JSONObject reply = new JSONObject(in.next());
			if (!LoginUtils.getInstance().doLetvLogin(reply)) {
				throw new IllegalStateException(reply.toString());
			}
			return reply;
		}
	}

	/**
	 * Until the returned step is closed, the cloud server replacement (http and https) answers the
	 * path with the handler, as a busy or failing server would; CloudServer.ensureStarted() is the
	 * handler of every other path.
	 */
	public static AutoCloseable answer(String path, HttpHandler handler) throws Exception {
		List<HttpServer> servers = new ArrayList<>();
		for (String name : new String[] { "http", "https" }) {
			Field f = CloudServer.class.getDeclaredField(name);
			f.setAccessible(true);
			HttpServer server = (HttpServer) f.get(CloudServer.ensureStarted());
			server.createContext(path, handler);
			servers.add(server);
		}
		return () -> servers.forEach(s -> s.removeContext(path));
	}

	/** A reply from a handler given to answer. */
	public static void reply(HttpExchange ex, int status, String type, String body) throws IOException {
		byte[] b = body.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, b.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(b);
		}
	}

	/** Runs the main looper until the condition holds; fails after the given seconds. */
	public static void idleUntil(int seconds, Callable<Boolean> condition) throws Exception {
		long end = System.nanoTime() + seconds * 1_000_000_000L;
		while (!condition.call()) {
			if (System.nanoTime() > end) {
				throw new AssertionError("condition not met in " + seconds + " s");
			}
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
	}
}
