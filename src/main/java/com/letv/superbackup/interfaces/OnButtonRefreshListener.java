/*
 * Callback that asks a button to refresh using an integer count.
 */
package com.letv.superbackup.interfaces;

public interface OnButtonRefreshListener {
	public abstract void onButtonRefresh(int count);
}
