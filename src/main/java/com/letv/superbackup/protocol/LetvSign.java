/*
 * Builds a signed query string from a parameter map and inserts the logged-in user's token when
 * the caller gave none. commonParams supplies device and client fields that callers can merge in
 * before signing. The caller's map is copied and left unchanged.
 */
package com.letv.superbackup.protocol;

import android.content.Context;

import com.letv.superbackup.utils.ChannelUtil;
import com.letv.superbackup.utils.LoginUtils;
import com.letv.superbackup.utils.Tools;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 请求参数签名：参数按 key 排序、value 做 UTF-8 URL 编码后拼成 query，
 * 末尾加 sign = md5(query + appkey)；未带 sso_tk 时加上已登录用户的 token
 */
public class LetvSign {

	public static String signForParams(Map<String, String> params, Context context) {
		// 已登录用户的 token 随每个签名请求发出
		params = new HashMap<String, String>(params);
		if (!params.containsKey("sso_tk")) {
			params.put("sso_tk", LoginUtils.getInstance().getSSoTk());
		}
		List<String> keys = new ArrayList<String>(params.keySet());
		// Natural String order, so uppercase keys sort before lowercase ones; for example, Z comes
		// before a.
		Collections.sort(keys);
		StringBuilder query = new StringBuilder();
		try {
			for (String key : keys) {
				String value = params.get(key);
				if (query.length() > 0) {
					query.append("&");
				}
				// Keys go in unencoded and null values become empty; URLEncoder turns a space into
				// + and & into %26, so b = x y and a = 1 plus the token give a=1&b=x+y&sso_tk=...
				query.append(key).append("=")
						.append(URLEncoder.encode(value == null ? "" : value, "UTF-8"));
			}
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
		// The app key is appended with no separator and does not appear in the returned string.
		String sign = md5(query.toString() + ChannelUtil.getAppKey(context));
		return query.append("&sign=").append(sign).toString();
	}

	/**
	 * 客户端公共参数：版本、渠道、设备号、机型、平台
	 */
	public static Map<String, String> commonParams(Context context) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("version", Tools.getAPPVersion(context));
		params.put("channel", Tools.getChannel(context));
		params.put("devid", Tools.getIMEI(context));
		params.put("device", Tools.getMOBILE_MODEL());
		params.put("platform", "android");
		return params;
	}

	private static String md5(String text) {
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			byte[] digest = md.digest(text.getBytes("UTF-8"));
			StringBuilder hex = new StringBuilder();
			for (byte b : digest) {
				// Masking to 0-255 and padding to two digits gives a 32-character lowercase hex
				// string.
				hex.append(String.format("%02x", b & 0xff));
			}
			return hex.toString();
		} catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}
}
