/*
 * Sends an already encoded form body by POST with a 15 s connect and 30 s read timeout, and
 * returns the response body as text.
 */
package com.letv.superbackup.transport;

import com.github.kevinsawicki.http.HttpRequest;

import java.io.IOException;

/**
 * 表单 POST（application/x-www-form-urlencoded）
 */
public class HttpPostUtil {
	private static final int CONNECT_TIMEOUT = 15000;
	private static final int READ_TIMEOUT = 30000;

	/**
	 * paramString 是已编码好的 "a=1&b=2"；返回响应体，网络错误或 HTTP 错误码时抛 IOException
	 */
	public static String doPost(String url, String paramString) throws IOException {
		try {
			HttpRequest request = HttpRequest.post(url).connectTimeout(CONNECT_TIMEOUT).readTimeout(READ_TIMEOUT)
					.contentType(HttpRequest.CONTENT_TYPE_FORM, HttpRequest.CHARSET_UTF8).send(paramString);
			// Reading the code sends the request; any status of 400 or above becomes an
			// IOException.
			if (request.code() >= 400) {
				throw new IOException("HTTP " + request.code());
			}
			return request.body();
		} catch (HttpRequest.HttpRequestException e) {
			// The library wraps IOExceptions in an unchecked exception; unwrapping leaves
			// IOException as the only error callers have to handle.
			throw e.getCause();
		}
	}
}
