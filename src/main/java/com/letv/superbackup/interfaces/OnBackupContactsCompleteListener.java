/*
 * Callback that receives a contacts backup's progress as a string.
 */
package com.letv.superbackup.interfaces;

public interface OnBackupContactsCompleteListener {
	public abstract void onBackupContactsComplete(String progress);
}
