/*
 * Callback that receives photo backup progress together with a status string.
 */
package com.letv.superbackup.interfaces;

public interface OnBackupPhotoCompleteListener {

	public abstract void onBackupPhotoComplete(String progress, String status);

}
