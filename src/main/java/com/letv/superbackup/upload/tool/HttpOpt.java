/*
 * Three blocking HTTP helpers that return the server's response body as one string, or null when
 * the exchange throws. doPOST sends a byte array held in memory as one chip, doPOSTReal streams
 * one chip of a file straight from disk and reports progress through UploadedData, and doGet
 * issues a plain request. Both POST helpers append chip, fstart and fstop query parameters to the
 * given URL. All three take their connect and read timeouts from Configuration.
 */
package com.letv.superbackup.upload.tool;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpOpt {
	/**
	 * Progress callback for doPOSTReal; size is the running count of bytes of the current chip
	 * written so far, not a total across the file.
	 */
	public interface UploadedData {
		public void uploadedData(long size);
	}

	/**
	 * 以POST方式上传buf中的数据，返回服务器的响应，失败时返回null。
	 * 
	 * @param url
	 *            基本url，会在其后追加分片参数
	 * @param buf
	 *            要上传的数据
	 * @param filechip
	 *            分片序号
	 * @param nbegin
	 *            分片起始位置
	 * @param nend
	 *            分片结束位置
	 * @return 服务器的响应
	 * @throws NullPointerException
	 *             url未设置
	 * @throws IOException
	 */
	public static String doPOST(String url, byte[] buf, long filechip,
			long nbegin, long nend) throws NullPointerException, IOException {
		// A null or empty URL is rejected with NullPointerException before any connection is made,
		// rather than by a null return.
		if (url == null || url.equals("")) {
			throw new NullPointerException("url is not set");
		}

		StringBuilder content = new StringBuilder();
		StringBuilder furl = new StringBuilder(url);
		String strRet = null;
		OutputStream outStrm = null;
		InputStream in = null;
		BufferedReader reader = null;
		HttpURLConnection httpURLConn = null;

		// Parameters are joined with '&', so url must already carry a query string for the result
		// to be well formed.
		furl.append("&chip=" + String.valueOf(filechip));
		furl.append("&fstart=" + String.valueOf(nbegin));
		furl.append("&fstop=" + String.valueOf(nend));

		try {
			URL Url = new URL(furl.toString());
			httpURLConn = (HttpURLConnection) Url.openConnection();
			httpURLConn.setDoOutput(true);
			httpURLConn.setRequestMethod("POST");
			httpURLConn.setRequestProperty("User-Agent", "Android Upload");
			httpURLConn.setConnectTimeout(Configuration.CONNECTTIMEOUT);
			httpURLConn.setReadTimeout(Configuration.RESPONSETIMEOUT);
			httpURLConn.setRequestProperty("Content-Type",
					"application/octet-stream");
			// Content-Length is the length of the whole buffer, because all of buf is written as
			// the body.
			httpURLConn.setRequestProperty("Content-Length",
					String.valueOf(buf.length));
			httpURLConn.setRequestProperty("Accept", "*/*");
			httpURLConn.connect();

			outStrm = httpURLConn.getOutputStream();
			outStrm.write(buf);
			outStrm.flush();
			// The stream is closed and nulled before the response is read, so the finally block
			// does not close it a second time.
			outStrm.close();
			outStrm = null;

			in = httpURLConn.getInputStream();
			reader = new BufferedReader(new InputStreamReader(in));
			// Response lines are joined with no separator, so line breaks in the body are lost.
			while (true) {
				String temp = reader.readLine();
				if (temp == null) {
					break;
				}
				content.append(temp);
			}
			strRet = content.toString();

		} catch (Exception e) {
			// Any failure, including an error status that getInputStream raises, is logged and
			// becomes a null return; an IOException from the closes in finally can still escape.
			e.printStackTrace();
			strRet = null;
		} finally {
			if (reader != null) {
				reader.close();
			}

			if (in != null) {
				in.close();
			}

			if (outStrm != null) {
				outStrm.close();
			}

			if (httpURLConn != null) {
				httpURLConn.disconnect();
			}
		}
		return strRet;
	}

	/**
	 * 以POST方式上传文件的第filechip个分片，返回服务器的响应，失败时返回null。
	 * 
	 * @param url
	 *            基本url，会在其后追加分片参数
	 * @param filename
	 *            文件名
	 * @param filechip
	 *            分片序号，从1开始
	 * @param chipsize
	 *            分片大小
	 * @param totalsize
	 *            文件总大小
	 * @param mUploadedData
	 *            已上传字节数的回调
	 * @return 服务器的响应
	 * @throws NullPointerException
	 *             url未设置
	 * @throws IOException
	 */
	public static String doPOSTReal(String url, String filename,
			long filechip, long chipsize, long totalsize,
			UploadedData mUploadedData) throws NullPointerException,
			IOException {
		if (url == null || url.equals("")) {
			throw new NullPointerException("url is not set");
		}

		int ncount = 0;
		String encoding = System.getProperty("file.encoding");
		// The file name is rebuilt by decoding its UTF-8 bytes with the platform's file.encoding.
		File file = new File(new String(filename.getBytes("UTF-8"),
				encoding));
		// Worked example: chipsize 1000, totalsize 2500, filechip 3 gives nend = min(3000, 2500) =
		// 2500 and nbegin = 2000, so nsize = 500; nend then becomes 2499, so fstop is the
		// inclusive last byte index. Chips are numbered from 1.
		long nend = (filechip * chipsize) > totalsize ? totalsize
				: (filechip * chipsize);
		long nbegin = chipsize * (filechip - 1);
		int nsize = (int) (nend - nbegin);
		nend -= 1;

		StringBuilder content = new StringBuilder();
		StringBuilder furl = new StringBuilder(url);
		String strRet = null;
		OutputStream outStrm = null;
		InputStream in = null;
		BufferedReader reader = null;

		furl.append("&chip=" + String.valueOf(filechip));
		furl.append("&fstart=" + String.valueOf(nbegin));
		furl.append("&fstop=" + String.valueOf(nend));

		// The URL, connection and file are opened outside the try, so a malformed URL or an
		// unreadable file propagates as an exception instead of yielding null.
		URL Url = new URL(furl.toString());
		HttpURLConnection httpURLConn = (HttpURLConnection) Url.openConnection();
		RandomAccessFile raf = new RandomAccessFile(file, "r");

		try {
			httpURLConn.setDoOutput(true);
			httpURLConn.setRequestMethod("POST");
			// Fixed-length streaming sends the body without buffering it in memory, and the number
			// of bytes written must then equal nsize.
			httpURLConn.setFixedLengthStreamingMode(nsize);
			httpURLConn.setRequestProperty("User-Agent", "Android Upload");
			httpURLConn.setConnectTimeout(Configuration.CONNECTTIMEOUT);
			httpURLConn.setReadTimeout(Configuration.RESPONSETIMEOUT);
			httpURLConn.setRequestProperty("Content-Type",
					"application/octet-stream");
			httpURLConn.setRequestProperty("Content-Length", nsize + "");
			httpURLConn.setRequestProperty("Accept", "*/*");
			httpURLConn.setUseCaches(false);
			httpURLConn.connect();

			outStrm = httpURLConn.getOutputStream();
			byte[] buf = new byte[1024];
			int iRet;
			// Reading starts at the chip's first byte and moves in 1024-byte steps, with the last
			// step trimmed to what remains of nsize; it stops early at end of file.
			raf.seek(nbegin);
			while (ncount < nsize) {
				if ((iRet = raf.read(buf, 0, Math.min(1024, nsize - ncount))) <= 0) {
					break;
				}
				outStrm.write(buf, 0, iRet);
				ncount += iRet;
				// The callback runs after every block, on the uploading thread, with the
				// cumulative byte count of this chip.
				mUploadedData.uploadedData(ncount);
			}
			outStrm.flush();
			outStrm.close();
			outStrm = null;
			raf.close();

			in = httpURLConn.getInputStream();
			reader = new BufferedReader(new InputStreamReader(in));
			while (true) {
				String temp = reader.readLine();
				if (temp == null) {
					break;
				}
				content.append(temp);
			}
			strRet = content.toString();
			if (in != null) {
				in.close();
			}

		} catch (Exception e) {
			e.printStackTrace();
			strRet = null;
		} finally {
			if (reader != null) {
				reader.close();
			}

			if (in != null) {
				in.close();
			}

			if (outStrm != null) {
				outStrm.close();
			}

			raf.close();
			httpURLConn.disconnect();
		}
		return strRet;
	}

	/**
	 * 以GET方式请求url，返回服务器的响应，失败时返回null。
	 * 
	 * @param url
	 *            请求地址
	 * @return 服务器的响应
	 * @throws NullPointerException
	 *             url未设置
	 * @throws IOException
	 */
	public static String doGet(String url) throws NullPointerException,
			IOException {
		if (url == null || url.equals("")) {
			throw new NullPointerException("url is not set");
		}

		StringBuilder content = new StringBuilder();
		String strRet = null;
		InputStream in = null;
		BufferedReader reader = null;
		HttpURLConnection httpURLConn = null;
		try {
			URL Url = new URL(url);
			httpURLConn = (HttpURLConnection) Url.openConnection();
			httpURLConn.setRequestMethod("GET");
			httpURLConn.setRequestProperty("User-Agent", "Android");
			httpURLConn.setConnectTimeout(Configuration.CONNECTTIMEOUT);
			httpURLConn.setReadTimeout(Configuration.RESPONSETIMEOUT);
			httpURLConn.connect();

			in = httpURLConn.getInputStream();
			reader = new BufferedReader(new InputStreamReader(in));
			while (true) {
				String temp = reader.readLine();
				if (temp == null) {
					break;
				}
				content.append(temp);
			}
			strRet = content.toString();

		} catch (Exception e) {
			e.printStackTrace();
			strRet = null;
		} finally {
			if (reader != null) {
				reader.close();
			}

			if (in != null) {
				in.close();
			}

			if (httpURLConn != null) {
				httpURLConn.disconnect();
			}
		}
		return strRet;
	}
}
