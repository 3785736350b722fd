// Cloud server replacement: the storage service stand-in (upload grants, the chunked upload that
// upload/tool/Upload and UploadThread speak, each user's stored apps, contacts, calendars and
// photos), for a service that can't be had. Files live under <dataDir>/users/<uid>/<kind>/.
package cloudserver;

import static cloudserver.CloudServer.obj;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Base64;
import java.util.BitSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class Storage {
	/** What an upload grant remembers: whose file, which kind, and the file's metadata. */
	static final class Grant {
		final String uid;
		final String kind;
		final String appkey;
		final JSONObject meta;

		Grant(String uid, String kind, JSONObject meta) {
			this.uid = uid;
			this.kind = kind;
			this.appkey = "cloudbackup-" + kind;
			this.meta = meta;
		}
	}

	/** An unfinished chunked upload; its bytes gather in <dataDir>/uploads/<uploadId>.part. */
	static final class Part {
		final String id = CloudServer.randomHex(12);
		final String fileid;
		final long size;
		final long chipSize;
		final int chips;
		final BitSet done = new BitSet();
		volatile Grant grant;
		volatile String name;

		Part(Grant grant, String fileid, long size, long chipSize) {
			this.grant = grant;
			this.fileid = fileid;
			this.size = size;
			this.chipSize = chipSize;
			this.chips = (int) Math.max(1, (size + chipSize - 1) / chipSize);
		}

		/** The first chip not yet received (chips count from 1), or 0 when all are in. */
		int firstMissing() {
			int i = done.nextClearBit(1);
			return i > chips ? 0 : i;
		}

		long received() {
			long n = 0;
			for (int i = done.nextSetBit(1); i > 0; i = done.nextSetBit(i + 1)) {
				n += Math.min((long) i * chipSize, size) - (long) (i - 1) * chipSize;
			}
			return n;
		}
	}

	private final File root;
	private final Accounts accounts;
	private final Map<String, Grant> grants = new ConcurrentHashMap<>();
	private final Map<String, Part> parts = new ConcurrentHashMap<>();

	Storage(File dataDir, Accounts accounts) {
		this.root = dataDir;
		this.accounts = accounts;
	}

	File dir(String uid, String kind) {
		return new File(root, "users/" + uid + "/" + kind);
	}

	/** The name a file id is kept under: itself when plain, else its SHA-1. */
	static String key(String fileid) {
		return fileid.matches("[A-Za-z0-9_-]{1,100}") ? fileid : Accounts.sha1(fileid);
	}

	private static String downloadUrl(CloudServer.Call c, String uid, String kind, String key) {
		return c.base + "/file/" + uid + "/" + kind + "/" + key + ".bin";
	}

	/**
	 * Upload grants: apps POST /cloudsync/backup/index, contacts /vcard/backup/index, calendar
	 * /vcalendar/calendar/backup, photos /assistant/api/upload. Answers appkey, the upload URL and
	 * an uploadToken that remembers user, kind and the metadata given here.
	 */
	void grant(CloudServer.Call c, String kind) throws IOException {
		Accounts.Account a = accounts.user(c);
		boolean album = "photos".equals(kind);
		if (a == null) {
			c.json(403, obj("errorCode", album ? "100004" : 1004, "message", "token invalid"));
			return;
		}
		JSONObject meta = obj("channel", c.get("channel"), "model", first(c, "model", "device", "dname", "equipType"));
		String[] keys = "apps".equals(kind) ? new String[] { "package", "apk_name", "file_name", "apk_v", "icon" }
				: "contacts".equals(kind) ? new String[] { "fname", "link_num", "dname", "uniqid" }
				: "calendar".equals(kind) ? new String[] { "fname", "schedule_num", "dname", "uniqid" }
				: new String[] { "fname" };
		for (String k : keys) {
			CloudServer.put(meta, k, c.get(k));
		}
		if ("apps".equals(kind) && c.get("package").isEmpty()) {
			c.json(200, obj("errorCode", 1006, "message", "package required"));
			return;
		}
		String token = CloudServer.randomHex(16);
		Grant g = new Grant(a.uid, kind, meta);
		grants.put(token, g);
		c.json(200, obj("errorCode", album ? "000000" : 0, "message", "", "data",
				obj("appkey", g.appkey, "apps".equals(kind) ? "uploadurl" : "uploadUrl", c.base + "/upload/init",
						"uploadToken", token)));
	}

	private static String first(CloudServer.Call c, String... names) {
		for (String n : names) {
			if (!c.get(n).isEmpty()) {
				return c.get(n);
			}
		}
		return "";
	}

	private static JSONObject uploadReply(int code, String msg, JSONObject result) {
		return obj("code", code, "msg", msg, "result", result);
	}

	/** GET /upload/init: appkey, token (the uploadToken), filename, fileid, size, chip (-1 with chipsize, or 1). */
	void uploadInit(CloudServer.Call c) throws IOException {
		Grant g = grants.get(c.get("token"));
		String fileid = c.get("fileid");
		long size = c.num("size", -1);
		if (g == null) {
			c.json(403, uploadReply(4003, "invalid upload token", new JSONObject()));
		} else if (!g.appkey.equals(c.get("appkey"))) {
			c.json(403, uploadReply(4002, "appkey mismatch", new JSONObject()));
		} else if (fileid.isEmpty() || size < 0) {
			c.json(400, uploadReply(4001, "fileid and size required", new JSONObject()));
		} else {
			String key = key(fileid);
			File stored = new File(dir(g.uid, g.kind), key + ".bin");
			if (stored.isFile() && stored.length() == size) {
				// already held: refresh its metadata and backup time, nothing to send
				synchronized (this) {
					keep(g, c.get("filename"), fileid, stored);
				}
				c.json(200, uploadReply(2000, "uploaded", obj("upload", 1, "downloadUrl", downloadUrl(c, g.uid, g.kind, key))));
				return;
			}
			long chipSize = "-1".equals(c.get("chip")) ? Math.max(1, c.num("chipsize", 1048576)) : Math.max(1, size);
			Part p = null;
			synchronized (this) {
				for (Part x : parts.values()) {
					if (x.grant.uid.equals(g.uid) && x.grant.kind.equals(g.kind) && x.fileid.equals(fileid)
							&& x.size == size && x.chipSize == chipSize) {
						p = x; // resume
					}
				}
				if (p == null) {
					p = new Part(g, fileid, size, chipSize);
					parts.put(p.id, p);
				}
				p.grant = g;
				p.name = c.get("filename");
			}
			c.json(200, uploadReply(2000, "ok", obj("upload", 0, "fileChips", new JSONArray().put(p.firstMissing()),
					"chipSize", String.valueOf(chipSize), "totalSize", String.valueOf(size), "uploadId", p.id,
					"uploadUrl", c.base + "/upload/chip?uploadId=" + p.id)));
		}
	}

	/** POST /upload/chip?uploadId=&chip=&fstart=&fstop= with the chip's bytes as the body. */
	void uploadChip(CloudServer.Call c) throws IOException {
		Part p = parts.get(c.get("uploadId"));
		if (p == null) {
			c.json(403, uploadReply(4004, "unknown uploadId", new JSONObject()));
			return;
		}
		synchronized (p) {
			int chip = (int) c.num("chip", 0);
			long begin = (long) (chip - 1) * p.chipSize;
			long end = Math.min((long) chip * p.chipSize, p.size) - 1;
			if (chip < 1 || chip > p.chips || c.num("fstart", -2) != begin || c.num("fstop", -2) != end
					|| c.body.length != end - begin + 1) {
				c.json(200, uploadReply(4005, "chip " + chip + " expects bytes " + begin + "-" + end,
						obj("fileChips", new JSONArray().put(p.firstMissing()))));
				return;
			}
			File part = new File(root, "uploads/" + p.id + ".part");
			part.getParentFile().mkdirs();
			try (RandomAccessFile raf = new RandomAccessFile(part, "rw")) {
				raf.setLength(p.size);
				raf.seek(begin);
				raf.write(c.body);
			}
			p.done.set(chip);
			int next = p.firstMissing();
			if (next != 0) {
				c.json(200, uploadReply(2000, "ok", obj("complete", false,
						"progress", String.valueOf(p.size == 0 ? 100 : p.received() * 100 / p.size),
						"fileChips", new JSONArray().put(next))));
				return;
			}
			String key = key(p.fileid);
			File dir = dir(p.grant.uid, p.grant.kind);
			dir.mkdirs();
			synchronized (this) {
				Files.move(part.toPath(), new File(dir, key + ".bin").toPath(), StandardCopyOption.REPLACE_EXISTING);
				keep(p.grant, p.name, p.fileid, new File(dir, key + ".bin"));
				parts.remove(p.id);
			}
			c.json(200, uploadReply(2000, "complete", obj("complete", true, "progress", "100",
					"downloadUrl", downloadUrl(c, p.grant.uid, p.grant.kind, key))));
		}
	}

	/** Writes a stored file's metadata (<key>.json) and an app's icon (<key>.png) beside it. */
	private void keep(Grant g, String name, String fileid, File stored) throws IOException {
		String key = key(fileid);
		File dir = stored.getParentFile();
		JSONObject meta = new JSONObject();
		for (Iterator<?> it = g.meta.keys(); it.hasNext();) {
			String k = (String) it.next();
			CloudServer.put(meta, k, g.meta.opt(k));
		}
		String icon = (String) meta.remove("icon");
		if (icon != null && !icon.isEmpty()) {
			try {
				Files.write(new File(dir, key + ".png").toPath(), Base64.getMimeDecoder().decode(icon));
			} catch (IllegalArgumentException e) {
				CloudServer.log("bad icon for " + name);
			}
		}
		File old = new File(dir, key + ".json");
		long now = System.currentTimeMillis();
		long ctime = old.isFile() ? read(old).optLong("ctime", now) : now;
		CloudServer.put(meta, "id", key);
		CloudServer.put(meta, "fileid", fileid);
		CloudServer.put(meta, "name", name);
		CloudServer.put(meta, "size", stored.length());
		CloudServer.put(meta, "ctime", ctime);
		CloudServer.put(meta, "utime", now);
		Files.write(old.toPath(), meta.toString().getBytes(StandardCharsets.UTF_8));
		if ("apps".equals(g.kind)) {
			// a new backup of an app replaces the older ones of that package
			for (JSONObject other : list(g.uid, "apps")) {
				if (!key.equals(other.optString("id")) && meta.optString("package").equals(other.optString("package"))) {
					delete(g.uid, "apps", other.optString("id"));
				}
			}
		}
	}

	private static JSONObject read(File f) throws IOException {
		try {
			return new JSONObject(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
		} catch (JSONException e) {
			throw new IOException(f + ": " + e.getMessage());
		}
	}

	/** A user's stored files of one kind, newest first. */
	synchronized List<JSONObject> list(String uid, String kind) throws IOException {
		List<JSONObject> out = new ArrayList<>();
		File[] files = dir(uid, kind).listFiles((d, n) -> n.endsWith(".json"));
		if (files != null) {
			for (File f : files) {
				if (new File(f.getParentFile(), f.getName().replace(".json", ".bin")).isFile()) {
					out.add(read(f));
				}
			}
		}
		out.sort((x, y) -> Long.compare(y.optLong("utime"), x.optLong("utime")));
		return out;
	}

	private synchronized boolean delete(String uid, String kind, String key) {
		boolean had = new File(dir(uid, kind), key + ".bin").delete();
		new File(dir(uid, kind), key + ".json").delete();
		new File(dir(uid, kind), key + ".png").delete();
		return had;
	}

	/** GET /cloudsync/restore/index: page (from 1), limit; the user's stored apps. */
	void restoreIndex(CloudServer.Call c) throws IOException {
		Accounts.Account a = accounts.user(c);
		if (a == null) {
			Accounts.refuse(c);
			return;
		}
		List<JSONObject> apps = list(a.uid, "apps");
		int limit = (int) Math.max(1, Math.min(1000, c.num("limit", 20)));
		int page = (int) Math.max(1, c.num("page", 1));
		JSONArray out = new JSONArray();
		for (int i = (page - 1) * limit; i < Math.min(apps.size(), page * limit); i++) {
			JSONObject m = apps.get(i);
			String key = m.optString("id");
			boolean icon = new File(dir(a.uid, "apps"), key + ".png").isFile();
			out.put(obj("uid", a.uid, "id", key, "fid", m.optString("fileid"), "fsha1", m.optString("fileid"),
					"downloadurl", downloadUrl(c, a.uid, "apps", key), "utime", m.optLong("utime"),
					"ctime", m.optLong("ctime"), "icon", icon ? c.base + "/file/" + a.uid + "/apps/" + key + ".png" : "",
					"apk_name", m.optString("apk_name"), "package", m.optString("package"), "type", "1",
					"file_name", m.optString("file_name"), "apk_v", m.optString("apk_v"), "size", m.optLong("size"),
					"status", 0));
		}
		c.json(200, obj("errorCode", 0, "message", "", "data", obj("total", apps.size(), "page", page, "limit", limit,
				"list", out)));
	}

	/** GET /backup/api/filelist: token, uid, ua; the user's apps as {package: {"1": {id: entry}}}. */
	void fileList(CloudServer.Call c) throws IOException {
		Accounts.Account a = accounts.user(c);
		if (a == null) {
			Accounts.refuse(c);
			return;
		}
		List<JSONObject> apps = list(a.uid, "apps");
		JSONObject data = new JSONObject();
		for (JSONObject m : apps) {
			String v = m.optString("apk_v");
			String code = v.contains("&") ? v.substring(v.indexOf('&') + 1) : "";
			String key = m.optString("id");
			JSONObject group = data.optJSONObject(m.optString("package"));
			if (group == null) {
				group = obj("1", new JSONObject());
				CloudServer.put(data, m.optString("package"), group);
			}
			CloudServer.put(group.optJSONObject("1"), key, obj("id", key, "name", m.optString("file_name"),
					"size", m.optLong("size"), "store_uri", downloadUrl(c, a.uid, "apps", key), "time", m.optLong("ctime"),
					"ftype", "1", "fileid", m.optString("fileid"), "channel", m.optString("channel"),
					"package", m.optString("package"), "apk_v", code.matches("\\d+") ? code : "0",
					"model", m.optString("model")));
		}
		c.json(200, obj("errorCode", 0, "total", apps.size(), "message", "", "data", data));
	}

	/** GET /vcard/recover/last: the user's newest contacts backup. */
	void contactsLast(CloudServer.Call c) throws IOException {
		Accounts.Account a = accounts.user(c);
		if (a == null) {
			Accounts.refuse(c);
			return;
		}
		List<JSONObject> all = list(a.uid, "contacts");
		if (all.isEmpty()) {
			c.json(200, obj("errorCode", 2001, "message", "没有通讯录备份"));
			return;
		}
		JSONObject m = all.get(0);
		c.json(200, obj("errorCode", 0, "message", "", "data", obj("id", m.optString("id"), "fname", m.optString("fname"),
				"link_num", m.optString("link_num"), "dname", m.optString("dname"), "size", m.optLong("size"),
				"ctime", m.optLong("ctime"), "utime", m.optLong("utime"),
				"downloadurl", downloadUrl(c, a.uid, "contacts", m.optString("id")))));
	}

	private JSONObject photo(CloudServer.Call c, String uid, JSONObject m) {
		return obj("id", m.optString("id"), "fid", m.optString("fileid"), "name", m.optString("name"),
				"size", m.optLong("size"), "ctime", m.optLong("ctime"),
				"url", downloadUrl(c, uid, "photos", m.optString("id")));
	}

	/** GET /assistant/api/file: token, sign (the file id): "300001" when the album lacks it. */
	void photoFile(CloudServer.Call c) throws IOException {
		Accounts.Account a = accounts.user(c);
		if (a == null) {
			c.json(403, obj("errorCode", "100004", "message", "token invalid"));
			return;
		}
		String key = key(c.get("sign"));
		File meta = new File(dir(a.uid, "photos"), key + ".json");
		if (c.get("sign").isEmpty() || !meta.isFile()) {
			c.json(200, obj("errorCode", "300001", "message", "file not found"));
		} else {
			c.json(200, obj("errorCode", "000000", "message", "", "data", photo(c, a.uid, read(meta))));
		}
	}

	/** GET /api/wall/list: token; the user's photos. */
	void photoList(CloudServer.Call c) throws IOException {
		Accounts.Account a = accounts.user(c);
		if (a == null) {
			c.json(403, obj("errorCode", "100004", "message", "token invalid"));
			return;
		}
		JSONArray out = new JSONArray();
		List<JSONObject> all = list(a.uid, "photos");
		for (JSONObject m : all) {
			out.put(photo(c, a.uid, m));
		}
		c.json(200, obj("errorCode", "000000", "message", "", "data", obj("total", all.size(), "list", out)));
	}

	/** GET /api/delete/index: token, fid; deletes one photo. */
	void photoDelete(CloudServer.Call c) throws IOException {
		Accounts.Account a = accounts.user(c);
		if (a == null) {
			c.json(403, obj("errorCode", "100004", "message", "token invalid"));
		} else if (!c.get("fid").isEmpty() && delete(a.uid, "photos", key(c.get("fid")))) {
			c.json(200, obj("errorCode", "000000", "message", "deleted", "data", obj("fid", c.get("fid"))));
		} else {
			c.json(200, obj("errorCode", "300001", "message", "file not found"));
		}
	}

	/** GET /file/<uid>/<kind>/<key>.bin (the stored bytes) or <key>.png (an app's icon). */
	void download(CloudServer.Call c, String rest) throws IOException {
		String[] s = rest.split("/");
		if (s.length != 3 || !s[0].matches("\\w+") || !s[1].matches("apps|contacts|calendar|photos")
				|| !s[2].matches("[A-Za-z0-9_-]+\\.(bin|png)")) {
			c.json(404, obj("errorCode", 404, "message", "no such file"));
			return;
		}
		String type = s[2].endsWith(".png") ? "image/png"
				: "apps".equals(s[1]) ? "application/vnd.android.package-archive" : "application/octet-stream";
		c.file(type, new File(dir(s[0], s[1]), s[2]));
	}
}
