/*
 * createDialog is the factory that applies the style, the layout and centred gravity. setMessage
 * returns this, so a caller can chain it, for example createDialog(ctx).setMessage(text).show().
 */
package com.letv.superbackup.utils;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.widget.TextView;

import com.letv.superbackup.R;

/**
 * 加载中对话框
 */
public class LogdingProgress extends Dialog {

	public LogdingProgress(Context context, int theme) {
		super(context, theme);
	}

	public static LogdingProgress createDialog(Context context) {
		LogdingProgress dialog = new LogdingProgress(context, R.style.CustomProgressDialog);
		dialog.setContentView(R.layout.dialog_loading);
		dialog.getWindow().getAttributes().gravity = Gravity.CENTER;
		return dialog;
	}

	/**
	 * 设置提示文字
	 */
	public LogdingProgress setMessage(String strMessage) {
		// A dialog built with the bare constructor has no loading layout, so the null check skips
		// the update instead of failing.
		TextView tvMsg = (TextView) findViewById(R.id.id_tv_loadingmsg);
		if (tvMsg != null) {
			tvMsg.setText(strMessage);
		}
		return this;
	}
}
