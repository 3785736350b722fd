package com.letv.superbackup;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.letv.superbackup.utils.LoginUtils;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Scanner;
import java.util.concurrent.Callable;

import org.json.JSONObject;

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
