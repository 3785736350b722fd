package com.letv.superbackup.interfaces;

import com.letv.superbackup.appinfo.AppInfoItem;

/**
 * A listener for progress of the upload item
 */
public interface OnUploadRefreshListener {
    public abstract void onUploadRefresh(int position, AppInfoItem appInfoItem, IBackup agent);
}
