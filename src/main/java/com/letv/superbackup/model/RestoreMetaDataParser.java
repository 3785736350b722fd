/*
 * Turns server JSON responses into lists of RestoreMetaData in two formats. The JSONObject
 * overload reads a flat array under data.list and appends to a list the caller supplies. The
 * String overload walks objects nested three levels deep and returns a new list. The two formats
 * use different keys for the same fields: for example, the flat format uses "downloadurl" and
 * "type", while the nested one uses "store_uri" and "ftype".
 */
package com.letv.superbackup.model;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public class RestoreMetaDataParser {
	private static RestoreMetaDataParser mInstance;

	public static final String KEY_DATA = "data";
	public static final String KEY_ERRORCODE = "errorCode";
	public static final String KEY_MESSAGE = "message";
	public static final String KEY_TOTAL = "total";

	public static final String KEY_ID = "id";
	public static final String KEY_NAME = "name";
	public static final String KEY_SIZE = "size";
	public static final String KEY_URI = "store_uri";
	public static final String KEY_TIME = "time";
	public static final String KEY_FILEID = "fileid";
	public static final String KEY_TYPE = "ftype";
	public static final String KEY_PACKAGE = "package";
	public static final String KEY_CHANNEL = "channel";
	public static final String KEY_MODEL = "model";
	public static final String KEY_VERSION = "apk_v";

	public static final int CODE_SUCCESS = 0;

	private RestoreMetaDataParser() {
	}

	/**
	 * Synchronized, so concurrent first calls still create a single instance.
	 */
	public static synchronized RestoreMetaDataParser getInstance() {
		if (mInstance == null) {
			mInstance = new RestoreMetaDataParser();
		}
		return mInstance;
	}

	public List<RestoreMetaData> parse(JSONObject json,
			List<RestoreMetaData> metaDataList) throws Exception {
		// optInt yields 0 when the key is absent, which counts as CODE_SUCCESS.
		int errorCode = json.optInt(KEY_ERRORCODE);
		// The value is discarded, but getString throws when "message" is absent, so such a
		// response fails to parse.
		json.getString(KEY_MESSAGE);

		JSONObject data = json.optJSONObject(KEY_DATA);
		JSONArray array = data.optJSONArray("list");
		int total = array.length();
		// A nonzero errorCode or an empty array returns the caller's list unchanged, with no
		// exception.
		if (errorCode == CODE_SUCCESS && total != 0) {
			for (int i = 0; i < total; i++) {
				JSONObject entry = array.optJSONObject(i);

				RestoreMetaData metadata = new RestoreMetaData();
				metadata.uid = entry.optString("uid");
				metadata.id = entry.optString("id");
				metadata.store_uri = entry.optString("downloadurl");
				metadata.utime = entry.optLong("utime");
				metadata.icon = entry.optString("icon");
				metadata.fid = entry.optString("fid");
				metadata.fsha1 = entry.optString("fsha1");
				metadata.apkName = entry.optString("apk_name");
				metadata.packageName = entry.optString("package");
				metadata.type = entry.optString("type");
				metadata.name = entry.optString("file_name");
				metadata.time = entry.optLong("ctime");
				metadata.apkVersion = entry.optString("apk_v");
				// apk_v here is "name&code"; the code after '&' is the versionCode
				if (metadata.apkVersion.contains("&"))
				metadata.versionCode = Integer.parseInt(metadata.apkVersion.substring(metadata.apkVersion.indexOf("&") + 1));
				metadata.icon = entry.optString("icon");
				// status defaults to 0 when absent.
				metadata.status = entry.optInt("status");
				
				// Entries are appended, so anything already in the caller's list is kept.
				metaDataList.add(metadata);
			}
		}
		return metaDataList;
	}

	public List<RestoreMetaData> parse(String data) throws Exception {
		JSONTokener jsonParser = new JSONTokener(data);
		List<RestoreMetaData> metaDataList = new ArrayList<RestoreMetaData>();

		JSONObject item = (JSONObject) jsonParser.nextValue();
		int errorCode = item.getInt(KEY_ERRORCODE);
		// Both total and message are mandatory here; getInt and getString throw when either is
		// missing.
		int total = item.getInt(KEY_TOTAL);
		String message = item.getString(KEY_MESSAGE);
		// Unlike the other overload, a failure code is raised as an exception that carries the
		// server's message.
		if (errorCode != CODE_SUCCESS) {
			throw new Exception(message);
		}
		if (errorCode == CODE_SUCCESS && total != 0) {
			JSONObject datas = item.getJSONObject(KEY_DATA);
			// Only the innermost objects become entries; the group and type keys themselves are
			// not stored.
			Iterator<?> groupIterator = datas.keys();
			while (groupIterator.hasNext()) {
				String groupKey = (String) groupIterator.next();
				JSONObject group = datas.getJSONObject(groupKey);
				Iterator<?> typeIterator = group.keys();
				while (typeIterator.hasNext()) {
					String typeKey = (String) typeIterator.next();
					JSONObject typeData = group.getJSONObject(typeKey);

					Iterator<?> entryIterator = typeData.keys();
					while (entryIterator.hasNext()) {
						String entryKey = (String) entryIterator.next();
						JSONObject entry = typeData.getJSONObject(entryKey);

						RestoreMetaData metadata = new RestoreMetaData();
						// Each field is set only when its key is present, otherwise it keeps its
						// default of null or 0.
						if (entry.has(KEY_ID))
						metadata.id = entry.getString(KEY_ID);
						if (entry.has(KEY_NAME))
						metadata.name = entry.getString(KEY_NAME);
						if (entry.has(KEY_SIZE))
						metadata.size = entry.getLong(KEY_SIZE);
						if (entry.has(KEY_URI))
						metadata.store_uri = entry.getString(KEY_URI);
						if (entry.has(KEY_TIME))
						metadata.time = entry.getLong(KEY_TIME);
						if (entry.has(KEY_TYPE))
						metadata.type = entry.getString(KEY_TYPE);
						if (entry.has(KEY_FILEID))
						metadata.fileid = entry.getString(KEY_FILEID);
						if (entry.has(KEY_CHANNEL))
						metadata.channel = entry.getString(KEY_CHANNEL);
						if (entry.has(KEY_PACKAGE))
						metadata.packageName = entry.getString(KEY_PACKAGE);
						// In this format apk_v must be a plain integer: "120" gives 120, while
						// text such as "1.2&120" throws NumberFormatException.
						if (entry.has(KEY_VERSION))
						metadata.versionCode = Integer.valueOf(entry
								.getString(KEY_VERSION));
						if (entry.has(KEY_MODEL))
						metadata.model = entry.getString(KEY_MODEL);
						metaDataList.add(metadata);
					}
				}
			}
		}
		return metaDataList;
	}

}
