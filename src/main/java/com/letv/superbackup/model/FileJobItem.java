/*
 * Mutable record for one file job holding its name, path, id, job key, timestamp, size and user
 * key; only name, path and id can be read back, and the rest are set-only.
 */
package com.letv.superbackup.model;

/**
 * 一张待备份的照片
 */
public class FileJobItem {
	private String jobKey;
	private String name;
	private String path;
	private long timestamp;
	private long size;
	private String id;
	private String userKey;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setJobKey(String jobKey) {
		this.jobKey = jobKey;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	public void setSize(long size) {
		this.size = size;
	}

	public void setUserKey(String userKey) {
		this.userKey = userKey;
	}
}
