/*
 * Shows the logged-in user's name, avatar and app version, with a return button and a logout
 * button. onCreate only binds the views. Each onResume redirects to LoginActivity when there is no
 * login, decides whether logout is shown, fills in the texts, wires the title bar and posts a
 * message that makes mHandler load the avatar. Tapping logout opens an AlertDialogFragment
 * configured through a Bundle. showDialog holds a sign-out sequence that wipes local tables and
 * preferences, ends the QQ session, stops photo backup, finishes SelectWhatToBackupActivity and
 * restarts login in a cleared task.
 */
package com.letv.superbackup.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.letv.superbackup.App;
import com.letv.superbackup.BackupManager;
import com.letv.superbackup.R;
import com.letv.superbackup.database.BackupTable;
import com.letv.superbackup.database.RetoreTable;
import com.letv.superbackup.fragment.AlertDialogFragment;
import com.letv.superbackup.model.BackupPhotoAgent;
import com.letv.superbackup.utils.LoginTypeFitterUtil;
import com.letv.superbackup.utils.LoginUtils;
import com.letv.superbackup.utils.SharedPreferencesHelper;
import com.letv.superbackup.utils.Tools;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.tencent.tauth.Tencent;

public class UserInfoActivity extends BaseActivity implements View.OnClickListener {

	ImageView userPhoto;
	TextView currentVersion;

	Button logout;
	TextView userName;

	/**
	 * Set in onCreate so other classes can reach this activity.
	 */
	public static UserInfoActivity instance = null;

	/**
	 * Created with the activity, so it runs on the main thread; any message, whatever its
	 * contents, redraws the avatar from the current head URL.
	 */
	Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {

			// The default_user drawable shows while loading, for an empty URL and on failure; the
			// image is cached in memory and on disk.
			DisplayImageOptions options = new DisplayImageOptions.Builder()
					.showImageOnLoading(R.drawable.default_user)
					.showImageForEmptyUri(R.drawable.default_user)
					.showImageOnFail(R.drawable.default_user).cacheInMemory(true)
					.cacheOnDisk(true).build();

			ImageLoader.getInstance().displayImage(
					LoginUtils.getInstance().getHeadUrl(), userPhoto, options);

		}

	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		instance = this;
		setContentView(R.layout.activity_userinfo);
		userPhoto = (ImageView) findViewById(R.id.uer_photo);
		currentVersion = (TextView) findViewById(R.id.current_version);
		userName = (TextView) findViewById(R.id.user_name);
		logout = (Button) findViewById(R.id.btn_logout);
		

	}

	private void initTitle() {
		this.findViewById(R.id.left_title).setVisibility(View.GONE);
		this.findViewById(R.id.return_btn).setVisibility(View.VISIBLE);
		this.findViewById(R.id.right_btn_img).setVisibility(View.GONE);
		this.findViewById(R.id.return_btn).setOnClickListener(this);

	}

	@Override
	protected void onResume() {
		super.onResume();

		//未登录时跳转到登录页
		if (!LoginUtils.getInstance().isLogined()) {
			Intent intent = new Intent(this, LoginActivity.class);
			startActivity(intent);

			this.finish();
		}
		//设置退出按钮是否显示
		if (LoginTypeFitterUtil.isFitterLetvClient()
				&& LoginTypeFitterUtil.isAppInstalled(this)) {
			logout.setVisibility(View.GONE);
		} else {
			logout.setVisibility(View.VISIBLE);
		}
		logout.setOnClickListener(this);

		userName.setText(LoginUtils.getInstance().getUserName());
		currentVersion
				.setText("版本号: "
						+ Tools.getAPPVersion(App.getInstance().getApplicationContext()));
		initTitle();
		// The avatar loads after onResume returns, once for every resume.
		mHandler.sendEmptyMessage(0);
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {

		case R.id.return_btn:
			this.finish();
			break;

		case R.id.btn_logout:
			// The title, message and both button texts reach the dialog fragment as Bundle
			// strings: continue on the left, cancel on the right.
			FragmentManager fragmentManager = getSupportFragmentManager();
			//提示对话框
			Bundle bundle = new Bundle();
			bundle.putString(AlertDialogFragment.ALERT_DIALOG_TITLE_TEXT, getString(R.string.backup_tips));
			bundle.putString(AlertDialogFragment.ALERT_DIALOG_MESSAGE_TEXT, getString(R.string.backup_exit_msg));
			bundle.putString(AlertDialogFragment.ALERT_DIALOG_LEFT_BUTTON_TEXT, getString(R.string.backup_continue));
			bundle.putString(AlertDialogFragment.ALERT_DIALOG_RIGHT_BUTTON_TEXT, getString(R.string.backup_cancel));
			AlertDialogFragment.getInstance(bundle).show(fragmentManager, "");
			break;
			
		}

	}

	/**
	 * 退出提示框
	 */
	private void showDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setMessage("是否退出海鸥备份");
		builder.setTitle(R.string.backup_tips);
		builder.setPositiveButton(R.string.backup_continue,
				new android.content.DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						RetoreTable.delete();
						BackupTable.delete();

						// Preferences are wiped and committed before isLetvlogout is written, so
						// that flag is the one value left after a sign-out on that phone type.
						SharedPreferencesHelper.getEditor().clear();
						SharedPreferencesHelper.getEditor().commit();
						if (LoginUtils.getInstance().isLePhone()) {
							SharedPreferencesHelper.getEditor().putBoolean(
									"isLetvlogout", true);
							SharedPreferencesHelper.getEditor().commit();

						}
						// Ends the QQ login session as part of signing out.
						Tencent mTencent = Tencent.createInstance("YOUR_QQ_APP_ID",
								UserInfoActivity.this);
						mTencent.logout(UserInfoActivity.this);

						// The in-memory backup list is emptied, and photo backup is told to stop
						// through the static stopFlag.
						BackupManager.getInstance().getBackupList().clear();

						BackupPhotoAgent.getInstance();
						BackupPhotoAgent.stopFlag=true;
						// Finishes the backup-selection screen through the static instance it set
						// in its own onCreate.
						SelectWhatToBackupActivity.instance.finish();

						dialog.dismiss();
						// NEW_TASK with CLEAR_TOP starts login on a cleared stack, and this
						// activity then finishes itself.
						startActivity(new Intent(UserInfoActivity.this,
								LoginActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP));
						
						
						UserInfoActivity.this.finish();
					}

				});

		builder.setNegativeButton(R.string.backup_cancel,
				new android.content.DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {

						dialog.dismiss();
					}
				});
		builder.create().show();

	}

}
