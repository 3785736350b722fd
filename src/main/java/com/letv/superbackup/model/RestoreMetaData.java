/*
 * Holds the fields of one restorable backup entry, filled by RestoreMetaDataParser and read by
 * RestoreAgent. type selects the restore path, matching TYPE_APK or TYPE_DATA. versionCode is the
 * numeric code that RestoreAgent compares for data, while apkVersion keeps the raw text that the
 * package branch parses itself. toString, used for logging, prints only a subset of the fields.
 */
package com.letv.superbackup.model;

public class RestoreMetaData {
	public String id;
	public String name;
	public long size;//size不一定有
	public String store_uri;
	public long time;
	public String type;//参数为“1”：表示apk类型，“data”表示数据类型
	public String uid;//可能为空
	public long utime;
	public String icon;
	public String syncId;
	public String fileid;
	public String fid;
	public String fsha1;
	public String apkName;
	public String packageName;
	public String channel;
	public String model;
	public int versionCode;
	public String apkVersion;
	public int state;
	public int status;
	
	public static final String TYPE_APK = "1";
	public static final String TYPE_DATA = "data";

	@Override
	public String toString() {
		StringBuilder buf = new StringBuilder();
		buf.append("[").append("id=").append(id)
		.append(" name=").append(name)	
		.append(" size=").append(size)
		.append(" store_uri=").append(store_uri)
		.append(" type=").append(type)
		.append(" time=").append(time)
		.append(" fileid=").append(fileid)
		.append(" packageName=").append(packageName)
		.append(" model=").append(model)
		.append(" versionCode=").append(versionCode)
		.append(" channel=").append(channel).append("]");
		return buf.toString();
	}

}
