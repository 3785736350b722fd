/*
 * Callback that receives a result code string, optionally with a message.
 */
package com.letv.superbackup.upload.tool;

public interface ICallBack {
	public void callback(String code);

	public void callback(String code, String msg);
}
