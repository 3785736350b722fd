/*
 * Callback that receives a calendar backup's progress or failure value as a string.
 */
package com.letv.superbackup.interfaces;

public interface OnBackupCalendarCompleteListener {
	public abstract void onBackupCalendarComplete(String progress);
}
