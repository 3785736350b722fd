/*
 * Streams a file through a SHA-1 digest in 64 KB chunks and stores its name, the lowercase hex
 * digest and its byte length in an immutable value. The constructor is private, so calc is the
 * only way to get an instance.
 */
package com.letv.superbackup.upload.tool;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * 文件标识：文件名、内容的 SHA-1（十六进制小写）和大小
 */
public class FileID {
	private final String name;
	private final String id;
	private final long size;

	private FileID(String name, String id, long size) {
		this.name = name;
		this.id = id;
		this.size = size;
	}

	/**
	 * 文件不存在或读不出时返回 null
	 */
	public static FileID calc(String path) {
		if (path == null) {
			return null;
		}
		File file = new File(path);
		// A missing path and a directory both fail this check.
		if (!file.isFile()) {
			return null;
		}
		try {
			MessageDigest md = MessageDigest.getInstance("SHA-1");
			InputStream in = new FileInputStream(file);
			try {
				byte[] buffer = new byte[64 * 1024];
				int len;
				while ((len = in.read(buffer)) != -1) {
					md.update(buffer, 0, len);
				}
			} finally {
				in.close();
			}
			StringBuilder hex = new StringBuilder();
			for (byte b : md.digest()) {
				// Masking with 0xff turns a signed byte into 0 to 255, so byte -1 prints as "ff";
				// the 20 digest bytes give 40 hex characters.
				hex.append(String.format("%02x", b & 0xff));
			}
			return new FileID(file.getName(), hex.toString(), file.length());
		} catch (IOException | NoSuchAlgorithmException e) {
			return null;
		}
	}

	public String getName() {
		return name;
	}

	public String getId() {
		return id;
	}

	public long getSize() {
		return size;
	}
}
