package com.example.android.contactmanager.vcard;

import android.app.Activity;

/**
 * 导出任务的监听者，由发起导出的界面创建。导出结果由 VCardService 以广播告知
 * （ExprotBroadCastReceiver 接收），所以这里不持有界面，免得导出线程拖住已关闭的 Activity。
 */
public class NotificationImportExportListener {

	public NotificationImportExportListener(Activity activity) {
	}
}
