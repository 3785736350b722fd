/*
 * Callback with no arguments, fired once user information has been fetched.
 */
package com.letv.superbackup.interfaces;

public interface OnGetUserInfoCompleteListener {
	public abstract void onGetUserInfoComplete();

}
