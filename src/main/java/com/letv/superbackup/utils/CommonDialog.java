/*
 * Builds a two-button dialog in its constructor with a fixed layout and the CustomDialog style;
 * the public title and content views can be changed later. One onClick handler serves both buttons
 * and tells them apart by view id.
 */
package com.letv.superbackup.utils;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.letv.superbackup.R;

/**
 * 公共提示框：标题、内容、左（取消）右（确定）两个按钮，点按钮后关闭
 */
public class CommonDialog extends Dialog implements View.OnClickListener {

	public TextView mTitle;
	public TextView mContent;
	private OnBtClickListener mListener;

	public interface OnBtClickListener {
		void onLeftBtClick();

		void onRightBtClick();
	}

	public CommonDialog(Context context, String title, String content) {
		super(context, R.style.CustomDialog);
		setContentView(R.layout.dialog_common);
		mTitle = (TextView) findViewById(R.id.common_dialog_title_tv);
		mContent = (TextView) findViewById(R.id.common_dialog_content_tv);
		mTitle.setText(title);
		mContent.setText(content);
		findViewById(R.id.common_dialog_cancel_tv).setOnClickListener(this);
		findViewById(R.id.common_dialog_sure_tv).setOnClickListener(this);
	}

	public void setOnBtClickListener(OnBtClickListener listener) {
		mListener = listener;
	}

	@Override
	public void onClick(View v) {
		// The dialog closes even when no listener is set.
		dismiss();
		if (mListener == null) {
			return;
		}
		if (v.getId() == R.id.common_dialog_cancel_tv) {
			mListener.onLeftBtClick();
		} else {
			mListener.onRightBtClick();
		}
	}
}
