/*
 * Immutable holder for the destination URI of one contacts export.
 */
package com.example.android.contactmanager.vcard;

import android.net.Uri;

/**
 * 一次导出请求：联系人写到 destUri 所指的文件（file:// 路径）。
 */
public class ExportRequest {
	public final Uri destUri;

	public ExportRequest(Uri destUri) {
		this.destUri = destUri;
	}
}
