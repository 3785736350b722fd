/*
 * Contract for one app backup job: doBackup runs it, reNew4fail marks it failed, and progress goes
 * to an OnUploadRefreshListener.
 */
package com.letv.superbackup.interfaces;

import com.letv.superbackup.appinfo.AppInfoItem;

public interface IBackup {
	public static final int BACKUP_MODE_DATA = 0X01;
	public static final int BACPUP_MODE_HYBRID = 0X02;

	public abstract AppInfoItem doBackup();

	public abstract void reNew4fail();

	public void setOnUploadRefreshListener(
			OnUploadRefreshListener aOnUploadRefreshListener);

	public AppInfoItem getAppInfoItem();

	public void setAppInfoItem(AppInfoItem aAppInfoItem);

}
