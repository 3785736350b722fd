/*
 * Shows a two-button confirmation dialog whose title, message and button labels come from the
 * argument Bundle, falling back to string resources when a key is absent. getInstance stores the
 * Bundle as fragment arguments, and onCreateDialog inflates the layout, fills the four texts and
 * sends both buttons to onClick. The left button wipes local backup tables, preferences and the
 * third-party login session, stops photo backup, closes the selection screen and the host
 * activity, and opens the login screen. The right button only dismisses.
 */
package com.letv.superbackup.fragment;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.letv.superbackup.BackupManager;
import com.letv.superbackup.R;
import com.letv.superbackup.activity.LoginActivity;
import com.letv.superbackup.activity.SelectWhatToBackupActivity;
import com.letv.superbackup.database.BackupTable;
import com.letv.superbackup.database.RetoreTable;
import com.letv.superbackup.model.BackupPhotoAgent;
import com.letv.superbackup.utils.LoginUtils;
import com.letv.superbackup.utils.SharedPreferencesHelper;
import com.tencent.tauth.Tencent;

public class AlertDialogFragment extends DialogFragment implements View.OnClickListener {

	public static final String ALERT_DIALOG_TITLE_TEXT = "title";
	public static final String ALERT_DIALOG_LEFT_BUTTON_TEXT = "leftBtn";
	public static final String ALERT_DIALOG_RIGHT_BUTTON_TEXT = "rightBtn";
	public static final String ALERT_DIALOG_MESSAGE_TEXT = "message";

	/**
	 * The Bundle must be non-null, since onCreateDialog reads the arguments without a check; any
	 * of the four keys may be left out.
	 */
	public static AlertDialogFragment getInstance(Bundle aBundle) {
		AlertDialogFragment dialogFragment = new AlertDialogFragment();
		dialogFragment.setArguments(aBundle);

		return dialogFragment;

	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final Bundle myBundle = getArguments();
		final View dialogView = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_alert_dialog, null);

		final TextView titleText = (TextView) dialogView.findViewById(R.id.dialog_title_textview);
		final TextView messageText = (TextView) dialogView.findViewById(R.id.alert_message_textview);
		final TextView leftBtn = (TextView) dialogView.findViewById(R.id.left_btn_textview);
		final TextView rightBtn = (TextView) dialogView.findViewById(R.id.right_btn_textview);

		// getString with a default also returns the default when the key maps to null, so a
		// missing message shows as empty text.
		titleText.setText(myBundle.getString(ALERT_DIALOG_TITLE_TEXT, getString(R.string.backup_tips)));
		messageText.setText(myBundle.getString(ALERT_DIALOG_MESSAGE_TEXT, ""));
		leftBtn.setText(myBundle.getString(ALERT_DIALOG_LEFT_BUTTON_TEXT, getString(R.string.backup_continue)));
		rightBtn.setText(myBundle.getString(ALERT_DIALOG_RIGHT_BUTTON_TEXT, getString(R.string.backup_cancel)));
		
		leftBtn.setOnClickListener(this);
		rightBtn.setOnClickListener(this);

		final Dialog dialog = new Dialog(getActivity());
		// Removes the platform title bar so only the inflated title text shows; the feature has to
		// be requested before setContentView.
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(dialogView);
		dialog.getWindow().setBackgroundDrawableResource(R.drawable.select_layout_backgrounk_shap_pressed);

		return dialog;

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.left_btn_textview: {
				RetoreTable.delete();
				BackupTable.delete();
				// Preferences are cleared and committed first, so the logout flags written and
				// committed afterwards survive the clear.
				SharedPreferencesHelper.getEditor().clear();
				SharedPreferencesHelper.getEditor().commit();
				if (LoginUtils.getInstance().isLePhone()) {
					SharedPreferencesHelper.getEditor().putBoolean("isLetvlogout", true);
				}
				SharedPreferencesHelper.getEditor().putBoolean("loginstatus", false);
				SharedPreferencesHelper.getEditor().commit();
				Tencent mTencent = Tencent.createInstance("YOUR_TENCENT_APP_ID", getActivity());
				mTencent.logout(getActivity());
				BackupManager.getInstance().getBackupList().clear();
				BackupPhotoAgent.getInstance();
				BackupPhotoAgent.stopFlag = true;
				// The selection screen is closed through its static instance before the dialog
				// goes away; CLEAR_TOP drops any screens stacked above an existing login activity.
				SelectWhatToBackupActivity.instance.finish();
				dismiss();
				startActivity(new Intent(getActivity(), LoginActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK));
				getActivity().finish();
				break;
			}

			case R.id.right_btn_textview:
				dismiss();
				break;

			default:
				break;
		}
	}

}
