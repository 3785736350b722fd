// Cloud server replacement: the upgrade server stand-in, for a server that can't be had. It
// compares the client's versionCode with the newest APK published in <dataDir>/upgrade/
// (<name>.apk with <name>.properties beside it: versionCode, versionName, description, minVersion;
// names of letters, digits, '.', '_' and '-').
package cloudserver;

import static cloudserver.CloudServer.obj;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;

import org.json.JSONObject;

class Upgrade {
	private final File dir;

	Upgrade(File dir) {
		this.dir = dir;
	}

	/** The newest published APK's properties (with "file" set to the APK's name), or null. */
	private Properties newest() throws IOException {
		Properties best = null;
		File[] files = dir.listFiles((d, n) -> n.endsWith(".properties"));
		for (File f : files == null ? new File[0] : files) {
			String apk = f.getName().replaceAll("\\.properties$", ".apk");
			if (!apk.matches("[A-Za-z0-9_][A-Za-z0-9._-]*") || !new File(dir, apk).isFile()) {
				continue;
			}
			Properties p = new Properties();
			try (Reader r = new InputStreamReader(Files.newInputStream(f.toPath()), StandardCharsets.UTF_8)) {
				p.load(r);
			}
			p.setProperty("file", apk);
			if (best == null || code(p, "versionCode") > code(best, "versionCode")) {
				best = p;
			}
		}
		return best;
	}

	private static long code(Properties p, String key) {
		try {
			return Long.parseLong(p.getProperty(key, "0").trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/** GET /upgrade?appId=&appKey=&channel=&versionCode=: 0 none, 1 optional, 2 forced. */
	void check(CloudServer.Call c) throws IOException {
		long client = c.num("versionCode", -1);
		if (client < 0) {
			c.json(400, obj("errorCode", 1, "message", "versionCode required"));
			return;
		}
		Properties p = newest();
		if (p == null || code(p, "versionCode") <= client) {
			c.json(200, obj("errorCode", 0, "message", "", "data", obj("upgrade", 0, "versionCode",
					p == null ? client : code(p, "versionCode"))));
			return;
		}
		File apk = new File(dir, p.getProperty("file"));
		JSONObject data = obj("upgrade", client < code(p, "minVersion") ? 2 : 1,
				"versionCode", code(p, "versionCode"), "versionName", p.getProperty("versionName", ""),
				"description", p.getProperty("description", ""),
				"url", c.base + "/upgrade/download/" + apk.getName(), "fileSize", apk.length());
		c.json(200, obj("errorCode", 0, "message", "", "data", data));
	}

	/** GET /upgrade/download/<name>.apk: the published APK's bytes. */
	void download(CloudServer.Call c, String name) throws IOException {
		if (!name.matches("[A-Za-z0-9_][A-Za-z0-9._-]*\\.apk")) {
			c.json(404, obj("errorCode", 404, "message", "no such file"));
			return;
		}
		c.file("application/vnd.android.package-archive", new File(dir, name));
	}
}
