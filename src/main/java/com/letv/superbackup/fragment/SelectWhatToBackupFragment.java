/*
 * Runs the screen where the user starts contacts, calendar and photo backups, and shows each
 * backup's progress in that item's row. Clicks and backup callbacks become what codes on mHandler,
 * whose switch changes the row views. Each backup moves through a chain of codes: a check step,
 * then loading, then success or failure, then a reset sent 3000 ms later. Contacts are exported
 * through VCardService, which replies through mIncomingMessenger with a target path before the
 * export is requested. Calendar data is written to a file on a worker thread, and photos are
 * handed to BackupManager, with BackupPhotoAgent's counters feeding the summary text.
 */
package com.letv.superbackup.fragment;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.example.android.contactmanager.vcard.ExportRequest;
import com.example.android.contactmanager.vcard.NotificationImportExportListener;
import com.example.android.contactmanager.vcard.VCardService;
import com.letv.superbackup.App;
import com.letv.superbackup.BackupManager;
import com.letv.superbackup.R;
import com.letv.superbackup.activity.MainActivity;
import com.letv.superbackup.activity.UserInfoActivity;
import com.letv.superbackup.interfaces.OnBackupCalendarCompleteListener;
import com.letv.superbackup.interfaces.OnBackupContactsCompleteListener;
import com.letv.superbackup.interfaces.OnBackupPhotoCompleteListener;
import com.letv.superbackup.interfaces.OnGetUserInfoCompleteListener;
import com.letv.superbackup.model.BackupCalendarAgent;
import com.letv.superbackup.model.BackupContactsAgent;
import com.letv.superbackup.model.BackupPhotoAgent;
import com.letv.superbackup.upgrade.bean.UpgradeInfo;
import com.letv.superbackup.upgrade.core.upgrade.CheckUpgradeController;
import com.letv.superbackup.upgrade.core.upgrade.UpgradeCallBack;
import com.letv.superbackup.upgrade.core.upgrade.UpgradeManager;
import com.letv.superbackup.upload.tool.Upload;
import com.letv.superbackup.utils.BackupAnimationUtils;
import com.letv.superbackup.utils.CalendarFileBuilder;
import com.letv.superbackup.utils.ChannelUtil;
import com.letv.superbackup.utils.FileUtils;
import com.letv.superbackup.utils.LoginTypeFitterUtil;
import com.letv.superbackup.utils.LoginUtils;
import com.letv.superbackup.utils.MLog;
import com.letv.superbackup.utils.ToastLogUtil;
import com.letv.superbackup.utils.Tools;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.util.Date;

/**
 * The fragment is itself the listener for the three backup agents, the user-info lookup and the
 * vCard service binding, so their results come straight back here. The backup callbacks only post
 * codes to mHandler; onGetUserInfoComplete sets the nickname view directly.
 */
public class SelectWhatToBackupFragment extends Fragment implements
		View.OnClickListener, OnBackupContactsCompleteListener,
		OnBackupCalendarCompleteListener, ServiceConnection,
		OnBackupPhotoCompleteListener, OnGetUserInfoCompleteListener {

	/**
	 * Tag for the log lines about the vCard service binding and its replies.
	 */
	private static final String LOG_TAG = "VCardExport";
	private TextView backupAppText;
	private TextView backupContactsText;
	private TextView backupCalendarText;
	private TextView backupPhotoText;
	private TextView backupPhotoTextDelete;
	private RelativeLayout backupAppLayout;
	private RelativeLayout backupContactsLayout;
	private RelativeLayout backupCalendarLayout;
	private RelativeLayout backupPhotoLayout;
	private RelativeLayout backupPhotoLayoutDelete;

	private ImageView moreBtn;
	private TextView nickName;
	private ImageView userhead;
	private ImageView backUpContactsStateImg;
	private ImageView backUpCalendarStateImg;
	private ImageView backupPhotoStateImg;
	private TextView backUpContactsStateText;
	private TextView backUpCalendarStateText;
	private TextView backupPhotoStateText;
	private TextView backupPhotoStateTextDelete;

	private ProgressBar mContactsLoadingBar;
	private ProgressBar mCalendarLoadingBar;
	private ProgressBar mPhotoLoadingBar;
	
	/**
	 * The constants below are the what codes read by the single switch in mHandler, so each value
	 * has to stay distinct from every other code in this class, including the 0, 1 and 99 further
	 * down.
	 */
	public static final int INIT_UPLOAD_CONTACTS = 2;
	public static final int INIT_UPLOAD_CONTACTS_LOADING = 3;
	public static final int INIT_UPLOAD_CONTACTS_SUCCESS = 4;
	public static final int INIT_UPLOAD_CONTACTS_FAILED = 5;
	public static final int INIT_UPLOAD_CONTACTS_LAST = 6;
	public static final int INIT_UPLOAD_CONTACTS_AFTER_SUCCESS = 7;
	public static final int INIT_UPLOAD_CONTACTS_AFTER_FAILED = 8;

	public static final int INIT_UPLOAD_CALENDAR = 9;
	public static final int INIT_UPLOAD_CALENDAR_LOADING = 10;
	public static final int INIT_UPLOAD_CALENDAR_SUCCESS = 11;
	public static final int INIT_UPLOAD_CALENDAR_FAILED = 12;
	public static final int INIT_CHECK_HAVE_CONTACTS = 13;
	public static final int INIT_UPLOAD_NO_CONTACTS = 14;
	public static final int INIT_CHECK_HAVE_CALENDAR = 15;
	public static final int INIT_UPLOAD_NO_CALENDAR = 16;
	public static final int INIT_BUILDCALENDAR_FILE_PATH = 17;
	public static final int INIT_CHECK_HAVE_PHOTO = 18;
	public static final int INIT_UPLOAD_NO_PHOTO = 19;
	public static final int INIT_UPLOAD_PHOTO = 20;
	public static final int INIT_UPLOAD_PHOTO_LOADING = 21;
	public static final int INIT_UPLOAD_PHOTO_SUCCESS = 22;
	public static final int INIT_UPLOAD_PHOTO_FAILED = 23;
	public static final int INIT_UPLOAD_PHOTO_LAST = 24;
	public static final int INIT_UPLOAD_PHOTO_AFTER_SUCCESS = 25;
	public static final int INIT_UPLOAD_PHOTO_AFTER_FAILED = 26;
	/**
	 * Sent for both BACKUP_PHOTO_SUCCESS_ALL and BACKUP_PHOTO_SUCCESS_ALL2 from the photo
	 * callback; the handler then compares the agent's counters to choose the text.
	 */
	public static final int INIT_UPLOAD_PHOTO_SUCCESS_ALL = 27;
	
	
	public static final int INIT_USERHEAD = 1;
	public static final int UPDATE_USER_NAME = 0;
	/**
	 * Sent when the photo agent reports NETWORK_UNAVAILABLE; the handler shows the success and
	 * failure counts beside the failure icon.
	 */
	public static final int NETWORK_ERROR = 99;
	/**
	 * Assigned in checkUpgrade during onCreate and used again in onStop, so onStop depends on
	 * onCreate having run first.
	 */
	private UpgradeManager upgradeManager;

	/**
	 * Set to the last fragment that ran onCreate and never cleared in this class.
	 */
	public static SelectWhatToBackupFragment instance = null;

	/**
	 * Gives other code the same handler the fragment uses, so outside senders go through the same
	 * switch of what codes.
	 */
	public Handler getHandler() {
		return this.mHandler;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Set before checkUpgrade so the static reference is available while the upgrade check
		// runs.
		instance = this;

		// The upgrade check starts once per fragment creation, not on each resume.
		checkUpgrade();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Asks for more user details; when they arrive, onGetUserInfoComplete puts the name into
		// the nickname view.
		LoginTypeFitterUtil.getMoreUserInfo(super.getActivity(), this);

		// Refreshes the avatar and nickname on every resume, using whatever LoginUtils holds at
		// that moment.
		mHandler.sendEmptyMessage(INIT_USERHEAD);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		View mBackupView = inflater.inflate(
				R.layout.fragment_selectwhattobackup, container, false);

		backupAppLayout = ((RelativeLayout) mBackupView
				.findViewById(R.id.backup_app_layout));
		backupContactsLayout = ((RelativeLayout) mBackupView
				.findViewById(R.id.backup_contacts_layout));
		backupCalendarLayout = ((RelativeLayout) mBackupView
				.findViewById(R.id.backup_calendar_layout));
		backupPhotoLayout = ((RelativeLayout) mBackupView
				.findViewById(R.id.backup_photo_layout));
		backupPhotoLayoutDelete = ((RelativeLayout) mBackupView
				.findViewById(R.id.backup_photo_layout_delete));

		backupAppText = ((TextView) mBackupView
				.findViewById(R.id.textView_app_ticker));
		backupContactsText = ((TextView) mBackupView
				.findViewById(R.id.textView_contacts_ticker));
		backupCalendarText = ((TextView) mBackupView
				.findViewById(R.id.textView_calendar_ticker));
		backupPhotoText = ((TextView) mBackupView
				.findViewById(R.id.textView_photo_ticker));
		backupPhotoTextDelete = ((TextView) mBackupView
				.findViewById(R.id.textView_photo_ticker_delete));

		moreBtn = ((ImageView) mBackupView.findViewById(R.id.right_btn_img));
		userhead = ((ImageView) mBackupView
				.findViewById(R.id.imageView_userhead));
		nickName = ((TextView) mBackupView.findViewById(R.id.textView_nickname));

		backUpContactsStateImg = ((ImageView) mBackupView
				.findViewById(R.id.contacts_backup_state_img));
		backUpCalendarStateImg = ((ImageView) mBackupView
				.findViewById(R.id.calendar_backup_state_img));
		backupPhotoStateImg = ((ImageView) mBackupView
				.findViewById(R.id.photo_backup_state_img));

		backUpContactsStateText = ((TextView) mBackupView
				.findViewById(R.id.contacts_backup_state_text));
		backUpCalendarStateText = ((TextView) mBackupView
				.findViewById(R.id.calendar_backup_state_text));
		backupPhotoStateText = ((TextView) mBackupView
				.findViewById(R.id.photo_backup_state_text));
		backupPhotoStateTextDelete = ((TextView) mBackupView
				.findViewById(R.id.photo_backup_state_text_delete));

		mContactsLoadingBar = ((ProgressBar) mBackupView
				.findViewById(R.id.contacts_backup_state_progressBar));
		mCalendarLoadingBar = ((ProgressBar) mBackupView
				.findViewById(R.id.calendar_backup_state_progressBar));
		mPhotoLoadingBar = ((ProgressBar) mBackupView
				.findViewById(R.id.photo_backup_state_progressBar));

		// Both the row layout and its text view route to onClick, which lists each pair of ids as
		// shared cases so either tap does the same thing.
		backupAppLayout.setOnClickListener(this);
		backupContactsLayout.setOnClickListener(this);
		backupCalendarLayout.setOnClickListener(this);
		backupPhotoLayout.setOnClickListener(this);
		backupPhotoLayoutDelete.setOnClickListener(this);
		moreBtn.setOnClickListener(this);

		backupAppText.setOnClickListener(this);
		backupContactsText.setOnClickListener(this);
		backupCalendarText.setOnClickListener(this);
		backupPhotoText.setOnClickListener(this);
		backupPhotoTextDelete.setOnClickListener(this);

		// Puts the contacts, calendar and photo rows into their idle state.
		// INIT_UPLOAD_CONTACTS_LAST has an empty case in the handler, so it changes nothing.
		mHandler.sendEmptyMessage(INIT_UPLOAD_CONTACTS);
		mHandler.sendEmptyMessage(INIT_UPLOAD_CALENDAR);
		mHandler.sendEmptyMessage(INIT_UPLOAD_PHOTO);
		mHandler.sendEmptyMessage(INIT_UPLOAD_CONTACTS_LAST);
		return mBackupView;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.right_btn_img:
			startActivity(new Intent(getActivity(), UserInfoActivity.class));
			break;
		case R.id.backup_app_layout:
		case R.id.textView_app_ticker:
			startActivity(new Intent(getActivity(), MainActivity.class));
			break;
		case R.id.backup_contacts_layout:
		case R.id.textView_contacts_ticker:
			// checkNetWork shows a no-network toast and returns false when offline, so each backup
			// click does nothing further without a connection.
			if (checkNetWork()) {
				mHandler.sendEmptyMessage(INIT_CHECK_HAVE_CONTACTS);
			}
			break;
		case R.id.backup_calendar_layout:
		case R.id.textView_calendar_ticker:
			if (checkNetWork()) {
				mHandler.sendEmptyMessage(INIT_CHECK_HAVE_CALENDAR);
			}
			break;
		case R.id.backup_photo_layout:
		case R.id.textView_photo_ticker:
			if (checkNetWork()) {
				// On a mobile network the user confirms first; the dialog's continue button then
				// goes on as on Wi-Fi.
				if(Tools.isMobileNetwork(getActivity())){
					showDialog();
				}else{
					mHandler.sendEmptyMessage(INIT_CHECK_HAVE_PHOTO);
				}
			}
			break;
		case R.id.backup_photo_layout_delete:
		case R.id.textView_photo_ticker_delete:
			if (checkNetWork()) {
				// Photo deletion goes straight to BackupManager with an empty bundle; no row state
				// is changed here.
				BackupManager.getInstance().deletePhoto(new Bundle());
			}
			break;
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		// Shuts down the upgrade manager set up in onCreate, then drops any vCard binding that is
		// still open.
		upgradeManager.exitApp();
		this.unbindAndFinish();
	}

	/**
	 * A no-argument Handler binds to the looper of the thread that builds the fragment. Every view
	 * change in the switch below therefore runs on that thread, which must be the main thread.
	 */
	public Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Message followUp;
			// Each branch that schedules a later reset sets this message's what and sends it 3000
			// ms ahead.
			followUp = Message.obtain();
			switch (msg.what) {
			case INIT_USERHEAD:
				// The default avatar is shown while loading, for an empty URL and on failure. The
				// image is cached in both memory and disk.
				DisplayImageOptions options = new DisplayImageOptions.Builder()
						.showImageOnLoading(R.drawable.default_user)
						.showImageForEmptyUri(R.drawable.default_user)
						.showImageOnFail(R.drawable.default_user)
						.cacheInMemory(true).cacheOnDisk(true).build();
				ImageLoader.getInstance().displayImage(
						LoginUtils.getInstance().getHeadUrl(), userhead,
						options);
				MLog.d("Backup++",
						"Backup++ getUserName = "
								+ LoginUtils.getInstance().getUserName());
				nickName.setText(LoginUtils.getInstance().getUserName());
				break;
			case UPDATE_USER_NAME:
				break;
			case INIT_UPLOAD_CONTACTS:
				backUpContactsStateImg.setVisibility(View.INVISIBLE);
				backUpContactsStateText.setVisibility(View.VISIBLE);
				mContactsLoadingBar.setVisibility(View.INVISIBLE);
				break;
			// Disables both click targets so a second tap cannot start another export while this
			// one is running.
			case INIT_UPLOAD_CONTACTS_LOADING:
				backupContactsText.setEnabled(false);
				backupContactsLayout.setEnabled(false);
				backUpContactsStateImg.setVisibility(View.INVISIBLE);
				backUpContactsStateText.setVisibility(View.INVISIBLE);
				mContactsLoadingBar.setVisibility(View.VISIBLE);
				// The post runs the clean-up and setup on this same main-thread queue after the
				// current message returns; it is not a background thread.
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						// Clears old exports from the configured export directory before a new
						// export is written there.
						FileUtils.delAllFile(getString(R.string.config_export_dir));
						BackupContactsAgent.getInstance()
								.setOnBackupContactsCompleteListener(
										SelectWhatToBackupFragment.this);
						// Registers as the contacts agent listener before starting the export, so
						// the result reaches onBackupContactsComplete.
						prepareToBackupContacts();
					}
				});
				break;
			case INIT_UPLOAD_CONTACTS_SUCCESS:
				backupContactsText.setEnabled(true);
				backupContactsLayout.setEnabled(true);
				backUpContactsStateImg.setVisibility(View.VISIBLE);
				backUpContactsStateText.setVisibility(View.VISIBLE);
				mContactsLoadingBar.setVisibility(View.INVISIBLE);
				// getString throws when the fragment is not attached to an activity, so the dated
				// success text is set only while it is added. The date is shown as a four-digit
				// year, then two-digit month and day, separated by dots.
				if (isAdded())
					backUpContactsStateText.setText(getString(
							R.string.backup_contacts_ticker_success,
							DateFormat.format("yyyy.MM.dd", new Date())));
				backUpContactsStateImg
						.setImageResource(R.drawable.backup_select_yes);

				// After 3000 ms the AFTER_SUCCESS code hides the tick icon and leaves the dated
				// text showing.
				followUp.what = INIT_UPLOAD_CONTACTS_AFTER_SUCCESS;
				sendMessageDelayed(followUp, 3000);
				break;
			case INIT_UPLOAD_CONTACTS_FAILED:
				backupContactsText.setEnabled(true);
				backupContactsLayout.setEnabled(true);
				backUpContactsStateImg.setVisibility(View.VISIBLE);
				backUpContactsStateText.setVisibility(View.VISIBLE);
				mContactsLoadingBar.setVisibility(View.INVISIBLE);
				backUpContactsStateText
						.setText(R.string.backup_contacts_ticker_failed);
				backUpContactsStateImg
						.setImageResource(R.drawable.back_failed_icon);

				followUp.what = INIT_UPLOAD_CONTACTS_AFTER_FAILED;
				sendMessageDelayed(followUp, 3000);
				break;
			case INIT_UPLOAD_CONTACTS_LAST:
				break;
			// The success and failure follow-ups do the same thing: they hide the result icon and
			// the loading bar and leave the status text showing.
			case INIT_UPLOAD_CONTACTS_AFTER_SUCCESS:
				backUpContactsStateImg.setVisibility(View.INVISIBLE);
				mContactsLoadingBar.setVisibility(View.INVISIBLE);
				break;
			case INIT_UPLOAD_CONTACTS_AFTER_FAILED:
				backUpContactsStateImg.setVisibility(View.INVISIBLE);
				mContactsLoadingBar.setVisibility(View.INVISIBLE);
				break;

			case INIT_UPLOAD_CALENDAR:
				backUpCalendarStateImg.setVisibility(View.INVISIBLE);
				backUpCalendarStateText.setVisibility(View.VISIBLE);
				mCalendarLoadingBar.setVisibility(View.INVISIBLE);
				break;
			case INIT_UPLOAD_CALENDAR_LOADING:
				backupCalendarText.setEnabled(false);
				backupCalendarLayout.setEnabled(false);
				backUpCalendarStateImg.setVisibility(View.INVISIBLE);
				backUpCalendarStateText.setVisibility(View.INVISIBLE);
				mCalendarLoadingBar.setVisibility(View.VISIBLE);
				// Unlike contacts, the calendar clean-up runs right away inside this message,
				// before the listener is registered and the file build starts.
				FileUtils.delAllFile(FileUtils.BACKUP_FOLDER);
				BackupCalendarAgent.getInstance()
						.setOnBackupCalendarCompleteListener(
								SelectWhatToBackupFragment.this);
				// The calendar file is built on a separate thread; its path comes back as
				// INIT_BUILDCALENDAR_FILE_PATH.
				prepareToBackupCalendar();
				break;
			case INIT_UPLOAD_CALENDAR_SUCCESS:
				backupCalendarText.setEnabled(true);
				backupCalendarLayout.setEnabled(true);
				backUpCalendarStateImg.setVisibility(View.VISIBLE);
				backUpCalendarStateText.setVisibility(View.VISIBLE);
				mCalendarLoadingBar.setVisibility(View.INVISIBLE);
				if (isAdded())
					backUpCalendarStateText.setText(getString(
							R.string.backup_contacts_ticker_success,
							DateFormat.format("yyyy.MM.dd", new Date())));
				backUpCalendarStateImg
						.setImageResource(R.drawable.backup_select_yes);

				// The calendar resets through INIT_UPLOAD_CALENDAR, which hides the icon and
				// loading bar but keeps the result text showing.
				followUp.what = INIT_UPLOAD_CALENDAR;
				sendMessageDelayed(followUp, 3000);
				break;
			case INIT_UPLOAD_CALENDAR_FAILED:
				backupCalendarText.setEnabled(true);
				backupCalendarLayout.setEnabled(true);
				backUpCalendarStateImg.setVisibility(View.VISIBLE);
				backUpCalendarStateText.setVisibility(View.VISIBLE);
				mCalendarLoadingBar.setVisibility(View.INVISIBLE);
				backUpCalendarStateText
						.setText(R.string.backup_contacts_ticker_failed);
				backUpCalendarStateImg
						.setImageResource(R.drawable.back_failed_icon);

				followUp.what = INIT_UPLOAD_CALENDAR;
				sendMessageDelayed(followUp, 3000);
				break;
			case INIT_CHECK_HAVE_CONTACTS:
				// The write-permission probe runs first. If it fails, only a toast is shown and
				// the row keeps its current state; the contacts count is not checked.
				if(!testAddContacts()){
					Toast.makeText(getActivity(), getString(R.string.backup_nocontacts_authority_msg), Toast.LENGTH_SHORT).show();
				}else if(hasContacts()){
					mHandler.sendEmptyMessage(INIT_UPLOAD_CONTACTS_LOADING);
				}else{
					mHandler.sendEmptyMessage(INIT_UPLOAD_NO_CONTACTS);
				}
				break;
			case INIT_UPLOAD_NO_CONTACTS:
				backUpContactsStateImg.setVisibility(View.INVISIBLE);
				backUpContactsStateText.setVisibility(View.VISIBLE);
				mContactsLoadingBar.setVisibility(View.INVISIBLE);
				backUpContactsStateText
						.setText(R.string.backup_no_contacts_ticker);
				backUpContactsStateText
						.startAnimation(BackupAnimationUtils
								.shakeAnimation(6));
				// After 2000 ms the text is hidden only if it still reads the no-contacts message,
				// so a status set during that time stays showing. The isAdded check is needed
				// because getString throws when the fragment is detached.
				postDelayed(new Runnable() {
					@Override
					public void run() {
						if (isAdded())
							if (getString(R.string.backup_no_contacts_ticker)
									.equals(backUpContactsStateText.getText())) {
								backUpContactsStateText
										.setVisibility(View.INVISIBLE);
							}
					}
				}, 2000);
				break;
			case INIT_CHECK_HAVE_CALENDAR:
				// CalendarFileBuilder decides whether there are calendar entries.
				if(CalendarFileBuilder.hasCalendar(getActivity())){
					mHandler.sendEmptyMessage(INIT_UPLOAD_CALENDAR_LOADING);
				}else{
					mHandler.sendEmptyMessage(INIT_UPLOAD_NO_CALENDAR);
				}
				break;
			case INIT_UPLOAD_NO_CALENDAR:
				backUpCalendarStateImg.setVisibility(View.INVISIBLE);
				backUpCalendarStateText.setVisibility(View.VISIBLE);
				mCalendarLoadingBar.setVisibility(View.INVISIBLE);
				backUpCalendarStateText
						.setText(R.string.backup_no_calendar_ticker);
				backUpCalendarStateText
						.startAnimation(BackupAnimationUtils
								.shakeAnimation(6));
				postDelayed(new Runnable() {
					@Override
					public void run() {
						if (isAdded())
							if (getString(R.string.backup_no_calendar_ticker)
									.equals(backUpCalendarStateText.getText())) {
								backUpCalendarStateText
										.setVisibility(View.INVISIBLE);
							}
					}
				}, 2000);
				break;
			case INIT_BUILDCALENDAR_FILE_PATH:
				// The path built on the worker thread. Null or empty counts as a failed build and
				// goes to the calendar failure state.
				String fname = (String) msg.obj;
				if (TextUtils.isEmpty(fname)) {
					mHandler.sendEmptyMessage(INIT_UPLOAD_CALENDAR_FAILED);
				} else {
					// The static count is read after the worker thread posted this message, so it
					// holds the value from that same build.
					String schedule_num = String
							.valueOf(CalendarFileBuilder.schedule_num);
					Bundle bundle = new Bundle();
					bundle.putString("fname", fname);
					bundle.putString("schedule_num", schedule_num);
					// BackupManager receives the file path and the entry count as strings. The
					// result comes back later through onBackupCalendarComplete.
					BackupManager.getInstance().backupCalendar(bundle);
				}

				break;
			case INIT_CHECK_HAVE_PHOTO:
				// hasPhoto only checks whether the photo directory can be listed.
				if (hasPhoto()) {
					mHandler.sendEmptyMessage(INIT_UPLOAD_PHOTO_LOADING);
				} else {
					mHandler.sendEmptyMessage(INIT_UPLOAD_NO_PHOTO);
				}

				break;
			case INIT_UPLOAD_NO_PHOTO:
				// The row is re-enabled here because this code also comes from the photo callback
				// after loading has disabled it.
				backupPhotoText.setEnabled(true);
				backupPhotoLayout.setEnabled(true);
				backupPhotoStateImg.setVisibility(View.INVISIBLE);
				backupPhotoStateText.setVisibility(View.VISIBLE);
				mPhotoLoadingBar.setVisibility(View.INVISIBLE);
				backupPhotoStateText.setText(R.string.backup_no_photo_ticker);
				backupPhotoStateText
						.startAnimation(BackupAnimationUtils
								.shakeAnimation(6));
				postDelayed(new Runnable() {
					@Override
					public void run() {
						if (isAdded())
							if (getString(R.string.backup_no_photo_ticker)
									.equals(backupPhotoStateText.getText())) {
								backupPhotoStateText
										.setVisibility(View.INVISIBLE);
							}
					}
				}, 2000);
				break;
			case INIT_UPLOAD_PHOTO:
				backupPhotoStateImg.setVisibility(View.INVISIBLE);
				backupPhotoStateText.setVisibility(View.VISIBLE);
				mPhotoLoadingBar.setVisibility(View.INVISIBLE);
				break;
			case INIT_UPLOAD_PHOTO_LOADING:
				backupPhotoText.setEnabled(false);
				backupPhotoLayout.setEnabled(false);
				backupPhotoStateImg.setVisibility(View.INVISIBLE);
				// The searching text shows until the first progress callback replaces it.
				backupPhotoStateText.setText("正在检索照片...");
				backupPhotoStateText.setVisibility(View.VISIBLE);
				mPhotoLoadingBar.setVisibility(View.VISIBLE);
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						// The listener is registered before the backup starts, so early progress
						// reaches onBackupPhotoComplete.
						BackupPhotoAgent.getInstance()
								.setOnBackupPhotoCompleteListener(
										SelectWhatToBackupFragment.this);
						BackupManager.getInstance().backupPhoto(new Bundle());
					}
				});

				break;
			case INIT_UPLOAD_PHOTO_SUCCESS:
				backupPhotoText.setEnabled(true);
				backupPhotoLayout.setEnabled(true);
				backupPhotoStateText.setVisibility(View.VISIBLE);
				// The status string from the photo callback becomes the progress text; without one
				// a default text is shown. The loading bar stays visible and the row is enabled
				// again.
				if (msg.obj != null) {
					String ticker = (String) msg.obj;
					backupPhotoStateText.setText(ticker);
				} else {
					backupPhotoStateText.setText("正在备份照片");
				}
				break;
			case INIT_UPLOAD_PHOTO_FAILED:
				// While online, the failure icon replaces the loading bar beside the failure text.
				// Offline, the same counts as NETWORK_ERROR are shown instead.
				if (Tools.hasInternet(App.getInstance())) {
					backupPhotoText.setEnabled(true);
					backupPhotoLayout.setEnabled(true);
					backupPhotoStateImg.setVisibility(View.VISIBLE);
					mPhotoLoadingBar.setVisibility(View.INVISIBLE);
					if (msg.obj != null) {
						String ticker = (String) msg.obj;
						backupPhotoStateText.setText(ticker);
					} else {
						backupPhotoStateText.setText("备份失败");
					}
					backupPhotoStateImg
							.setImageResource(R.drawable.back_failed_icon);

					// The online branch follows up with AFTER_FAILED and the offline branch with
					// AFTER_SUCCESS. Both cases hide the icon and loading bar the same way.
					followUp.what = INIT_UPLOAD_PHOTO_AFTER_FAILED;
					sendMessageDelayed(followUp, 3000);
				} else {
					backupPhotoText.setEnabled(true);
					backupPhotoLayout.setEnabled(true);
					backupPhotoStateImg.setVisibility(View.VISIBLE);
					backupPhotoStateText.setVisibility(View.VISIBLE);
					mPhotoLoadingBar.setVisibility(View.INVISIBLE);
					// Failures are derived as totalNum minus successNum; with 10 total and 7
					// successes the text shows 7 and 3.
					backupPhotoStateText.setText("网络错误   成功:"
							+ BackupPhotoAgent.getInstance().successNum + "  失败:"
							+ (BackupPhotoAgent.getInstance().totalNum - BackupPhotoAgent
									.getInstance().successNum));
					backupPhotoStateImg
							.setImageResource(R.drawable.back_failed_icon);

					followUp.what = INIT_UPLOAD_PHOTO_AFTER_SUCCESS;
					sendMessageDelayed(followUp, 3000);
				}
				break;
			case INIT_UPLOAD_PHOTO_SUCCESS_ALL:
				MLog.d("Backup++", "INIT_UPLOAD_PHOTO_SUCCESS_ALL");
				backupPhotoText.setEnabled(true);
				backupPhotoLayout.setEnabled(true);
				backupPhotoStateImg.setVisibility(View.VISIBLE);
				backupPhotoStateText.setVisibility(View.VISIBLE);
				mPhotoLoadingBar.setVisibility(View.INVISIBLE);
				// Partial result example: 9 of 10 uploaded shows 9 and 1 with the failure icon.
				// With successNum equal to totalNum, for example 10 of 10, the dated success text
				// and tick are shown instead.
				if (BackupPhotoAgent.getInstance().successNum < BackupPhotoAgent
						.getInstance().totalNum) {
					backupPhotoStateText.setText("备份完成   成功:"
							+ BackupPhotoAgent.getInstance().successNum + "  失败:"
							+ (BackupPhotoAgent.getInstance().totalNum - BackupPhotoAgent
									.getInstance().successNum));
					backupPhotoStateImg
							.setImageResource(R.drawable.back_failed_icon);
				} else {
					if (isAdded())
						backupPhotoStateText.setText(getString(
								R.string.backup_contacts_ticker_success,
								DateFormat.format("yyyy.MM.dd", new Date())));
					backupPhotoStateImg
							.setImageResource(R.drawable.backup_select_yes);
				}
				// Partial and full results both schedule the same reset, which hides the icon 3000
				// ms later.
				followUp.what = INIT_UPLOAD_PHOTO_AFTER_SUCCESS;
				sendMessageDelayed(followUp, 3000);
				break;
			case INIT_UPLOAD_PHOTO_LAST:
				break;
			case INIT_UPLOAD_PHOTO_AFTER_SUCCESS:
				backupPhotoStateImg.setVisibility(View.INVISIBLE);
				mPhotoLoadingBar.setVisibility(View.INVISIBLE);
				break;
			case INIT_UPLOAD_PHOTO_AFTER_FAILED:
				backupPhotoStateImg.setVisibility(View.INVISIBLE);
				mPhotoLoadingBar.setVisibility(View.INVISIBLE);
				break;
			// The text reports how far the agent got before the network dropped, using the same
			// totalNum minus successNum count as the other failure texts.
			case NETWORK_ERROR:
				backupPhotoText.setEnabled(true);
				backupPhotoLayout.setEnabled(true);
				backupPhotoStateImg.setVisibility(View.VISIBLE);
				backupPhotoStateText.setVisibility(View.VISIBLE);
				mPhotoLoadingBar.setVisibility(View.INVISIBLE);
				backupPhotoStateText.setText("网络错误   成功:"
						+ BackupPhotoAgent.getInstance().successNum + "  失败:"
						+ (BackupPhotoAgent.getInstance().totalNum - BackupPhotoAgent
								.getInstance().successNum));
				backupPhotoStateImg
						.setImageResource(R.drawable.back_failed_icon);
				followUp.what = INIT_UPLOAD_PHOTO_AFTER_SUCCESS;
				sendMessageDelayed(followUp, 3000);
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Built from the path the vCard service returns and passed to startBackupContacts.
	 */
	private Uri mDestinationUri;
	private String mTargetFileName;
	/**
	 * True only between onServiceConnected and the next unbind or disconnect; unbindAndFinish
	 * checks it so unbinding happens at most once per bind.
	 */
	private boolean mConnected;

	/**
	 * Set from the local binder in onServiceConnected and cleared on disconnect;
	 * startBackupContacts expects it to be set.
	 */
	private VCardService mService;

	/**
	 * Sent to VCardService so its reply about the export destination arrives in IncomingHandler.
	 */
	private final Messenger mIncomingMessenger = new Messenger(
			new IncomingHandler());

	private class IncomingHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			// A non-zero arg1 is treated as an error for any reply type, before the what code is
			// looked at.
			if (msg.arg1 != 0) {
				Log.i(LOG_TAG,
						"Message returned from vCard server contains error code.");
				mHandler.sendEmptyMessage(INIT_UPLOAD_CONTACTS_FAILED);
				return;
			}

			switch (msg.what) {
			case VCardService.MSG_SET_EXPORT_DESTINATION: {
				if (msg.obj == null) {
					Log.w(LOG_TAG,
							"Message returned from vCard server doesn't contain valid path");
					mHandler.sendEmptyMessage(INIT_UPLOAD_CONTACTS_FAILED);
					return;
				}

				// A non-null but empty name still counts as a failure.
				mTargetFileName = (String) msg.obj;
				if (TextUtils.isEmpty(mTargetFileName)) {
					Log.w(LOG_TAG,
							"Destination file name coming from vCard service is empty.");
					mHandler.sendEmptyMessage(INIT_UPLOAD_CONTACTS_FAILED);
					return;
				}

				mDestinationUri = Uri.parse("file://" + mTargetFileName);
				startBackupContacts(mDestinationUri);
				break;
			}
			default: {
				Log.w(LOG_TAG, "Unknown message type: " + msg.what);
				// Unknown replies are logged and passed to the base Handler; the contacts row is
				// left unchanged.
				super.handleMessage(msg);
			}
			}
		}
	}

	/**
	 * Only BACKUP_CONTACTS_SUCCESS and BACKUP_CONTACTS_FAILED change the UI; any other value is ignored.
	 */
	@Override
	public void onBackupContactsComplete(String progress) {
		// equals is called on the constant, so a null progress matches neither check and sends
		// nothing.
		if (Upload.BACKUP_CONTACTS_SUCCESS.equals(progress)) {
			mHandler.sendEmptyMessage(INIT_UPLOAD_CONTACTS_SUCCESS);
		}
		if (Upload.BACKUP_CONTACTS_FAILED.equals(progress)) {
			mHandler.sendEmptyMessage(INIT_UPLOAD_CONTACTS_FAILED);
		}
	}

	/**
	 * Calendar results are compared against the same Upload contacts constants and mapped to the
	 * calendar success and failure codes.
	 */
	@Override
	public void onBackupCalendarComplete(String progress) {
		if (Upload.BACKUP_CONTACTS_SUCCESS.equals(progress)) {
			mHandler.sendEmptyMessage(INIT_UPLOAD_CALENDAR_SUCCESS);
		}
		if (Upload.BACKUP_CONTACTS_FAILED.equals(progress)) {
			mHandler.sendEmptyMessage(INIT_UPLOAD_CALENDAR_FAILED);
		}
	}

	/**
	 * Maps each progress constant from the photo agent to a handler code. Only the
	 * progress-success case forwards status, as message text. Both SUCCESS_ALL variants lead to
	 * the same summary, and NO_BACKUP reuses the no-photo state.
	 */
	@Override
	public void onBackupPhotoComplete(String progress, String status) {
		if (Upload.BACKUP_PHOTO_SUCCESS.equals(progress)) {
			Message msg = new Message();
			msg.what = INIT_UPLOAD_PHOTO_SUCCESS;
			msg.obj = status;
			mHandler.sendMessage(msg);
		}
		if (BackupPhotoAgent.NETWORK_UNAVAILABLE.equals(progress)) {
			mHandler.sendEmptyMessage(NETWORK_ERROR);
		}
		if (Upload.BACKUP_PHOTO_FAILED.equals(progress)) {
			mHandler.sendEmptyMessage(INIT_UPLOAD_PHOTO_FAILED);
		}
		if (Upload.BACKUP_PHOTO_SUCCESS_ALL.equals(progress)) {
			mHandler.sendEmptyMessage(INIT_UPLOAD_PHOTO_SUCCESS_ALL);
		}
		if(Upload.BACKUP_PHOTO_SUCCESS_ALL2.equals(progress)){
			mHandler.sendEmptyMessage(INIT_UPLOAD_PHOTO_SUCCESS_ALL);
		}
		if(Upload.BACKUP_PHOTO_NO_BACKUP.equals(progress)){
			mHandler.sendEmptyMessage(INIT_UPLOAD_NO_PHOTO);
		}
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		mConnected = true;
		// The cast works only for a local binder returned by VCardService.MyBinder, which means
		// the service runs in this app's process.
		mService = ((VCardService.MyBinder) service).getService();
		// Asks the service for an export destination; the answer arrives in IncomingHandler, which
		// then starts the export.
		mService.handleRequestAvailableExportDestination(mIncomingMessenger);
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		mService = null;
		mConnected = false;
	}

	/**
	 * Uses the application context for both the check and the toast, so it works no matter which
	 * activity hosts the fragment.
	 */
	protected boolean checkNetWork() {
		if (Tools.hasInternet(App.getInstance())) {
			return true;
		}
		ToastLogUtil.ShowNormalLongToast(App.getInstance(), R.string.no_network);
		return false;
	}

	// ////////////////////////////////////////////////////////////////////////////////////////////
	// // vcard
	// ////////////////////////////////////////////////////////////////////////////////////////////
	private synchronized void unbindAndFinish() {
		// synchronized together with the mConnected check means a later call, such as the one from
		// onStop after an export, does nothing.
		if (mConnected) {
			getActivity().unbindService(this);
			mConnected = false;
		}
	}

	/**
	 * listFiles returns null when the path is missing, is not a directory or cannot be read, and
	 * that gives false. An existing but empty directory returns an empty array, so it still counts
	 * as having photos.
	 */
	private boolean hasPhoto() {
		File relPath = new File(BackupPhotoAgent.PHOTO_DIR);
		File files[] = relPath.listFiles();
		if (files == null) {
			return false;
		} else {
			return true;
		}
	}
	
	private boolean hasContacts(){
		// 1.获取内容解析者
		// 2.获取内容提供者地址 com.android.contacts
		// 3.生成查询地址
		// 4.开始查询, 如果有联系人，则进行备份；否则，提示用户
		ContentResolver resolver = getActivity().getContentResolver();
		Uri uri = Uri.parse("content://com.android.contacts/contacts");
		Cursor cursor = resolver.query(uri, null, null, null, null);
		// The cursor is closed on both paths; a null cursor or zero rows both mean no contacts.
		if(cursor != null && cursor.getCount() > 0){
			cursor.close();
			return true;
		}else{
			if (cursor != null) {
				cursor.close();
			}
			return false;
		}
	}
	
	private boolean hasCalendar(){
		Uri uri = Uri.parse(CalendarFileBuilder.calanderURL);
		ContentResolver resolver = getActivity().getContentResolver();
		Cursor cursor = resolver.query(uri, null, null, null, null);
		if(cursor != null && cursor.getCount() > 0){
			cursor.close();
			return true;
		}else{
			if (cursor != null) {
				cursor.close();
			}
			return false;
		}
	}

	/**
	 * Makes sure the export directory exists and is readable before the service starts. When
	 * mkdirs cannot create it, the contacts row shows failure and the service is never started.
	 */
	private void prepareToBackupContacts() {
		final File targetDirectory = new File(
				getString(R.string.config_export_dir));
		if (!targetDirectory.exists() || !targetDirectory.isDirectory()
				|| !targetDirectory.canRead()) {
			if (!targetDirectory.mkdirs()) { // mkdirs() also creates needed
												// parent
												// directories
				mHandler.sendEmptyMessage(INIT_UPLOAD_CONTACTS_FAILED);
				return;
			}
		}

		final Intent intent = new Intent(getActivity(), VCardService.class);
		// startService returns null when the service cannot be found. This logs and reports
		// failure, but the bind below is still attempted.
		if (getActivity().startService(intent) == null) {
			Log.e(LOG_TAG, "Failed to start vCard service");
			mHandler.sendEmptyMessage(INIT_UPLOAD_CONTACTS_FAILED);
		}
		// The bind result feeds onServiceConnected, which asks for the destination and keeps the
		// export chain going.
		if (!getActivity().bindService(intent, this,
				Context.BIND_AUTO_CREATE)) {
			Log.e(LOG_TAG, "Failed to connect to vCard service.");
			mHandler.sendEmptyMessage(INIT_UPLOAD_CONTACTS_FAILED);
		}
	}

	private void prepareToBackupCalendar() {
		// A new thread is started on every calendar backup request.
		BuildCalendarFile buildCalendarFile = new BuildCalendarFile();
		buildCalendarFile.start();
	}

	private class BuildCalendarFile extends Thread {
		@Override
		public void run() {
			// The file is built off the main thread. The returned path, null or empty on failure,
			// goes back through mHandler, so views are touched only on the handler's thread.
			String fname = CalendarFileBuilder
					.buildCalendarFile(SelectWhatToBackupFragment.this
							.getActivity());
			Message msg = new Message();
			msg.what = INIT_BUILDCALENDAR_FILE_PATH;
			msg.obj = fname;
			mHandler.sendMessage(msg);
		}
	}

	private void prepareToGetLastContactsBackupInfo() {
		BackupManager.getInstance().getLastContactsBackupInfo();
	}

	private void startBackupContacts(Uri uri) {
		// Runs after IncomingHandler gets a valid destination. The request goes to the bound
		// service, and the binding is released right after the request is handed over.
		final ExportRequest request = new ExportRequest(uri);
		final NotificationImportExportListener listener = new NotificationImportExportListener(
				getActivity());
		mService.handleExportRequest(request, listener);
		unbindAndFinish();
	}

	private void showDialog() {
		// Shown only for a photo backup on a mobile network. The message text is a fixed literal,
		// while the title and buttons come from resources.
		final AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
		dialog.setMessage("非wifi状态下是否继续进行操作");
		dialog.setTitle(R.string.backup_tips);
		dialog.setPositiveButton(R.string.backup_continue,
				new android.content.DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Continue goes on as on Wi-Fi, through the photo-presence check; cancel
						// only dismisses.
						mHandler.sendEmptyMessage(INIT_CHECK_HAVE_PHOTO);
						dialog.dismiss();
					}
				});
		dialog.setNegativeButton(R.string.backup_cancel,
				new android.content.DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		dialog.create().show();
	}

	/**
	 * Inserts an empty raw contact and deletes it again. The result is true only when the insert
	 * returns a URI whose id is above zero; a null URI, id 0 or below, or any exception gives
	 * false.
	 */
	public boolean testAddContacts() {
		// Inserts and removes an empty raw contact to check write permission
		Uri uri = Uri.parse("content://com.android.contacts/raw_contacts");
		ContentResolver resolver = getActivity().getContentResolver();
		ContentValues values = new ContentValues();
		boolean canAddContacts = true;
		try {
			Uri insert = resolver.insert(uri, values);
			if (insert != null) {
				// parseId reads the last path segment of the returned URI as the new row's id.
				long id = ContentUris.parseId(insert);
				if (id > 0) {
					resolver.delete(uri, "_id = ?",
							new String[] { id + "" });
				}else{
					canAddContacts = false;
				}
			}else{
				canAddContacts = false;
			}
		} catch (Exception e) {
			canAddContacts = false;
			e.printStackTrace();
		}
		return canAddContacts;
	}

	private void checkUpgrade() {
		// 升级管理类
		upgradeManager = UpgradeManager.getInstance();
		String channel = ChannelUtil.getChannel(getActivity());
		String appKey = ChannelUtil.getAppKey(getActivity());
		Log.d("Backup++", "Backup++ code = " + appKey + " channel = " + channel);
		// An empty app key is replaced with a fixed literal so init always gets a non-empty key.
		if (TextUtils.isEmpty(appKey)) {
			appKey = "YOUR_APP_KEY";
		}
		upgradeManager.init(getActivity(), "907", true, appKey,
				R.layout.upgrade_dialog_view, R.style.upgrade_dialog_style);
		View mView = LayoutInflater.from(getActivity()).inflate(
				R.layout.upgrade_dialog_view, null);
		// The layout is inflated only to ask focus for its confirm button; the inflated view is
		// not used anywhere else here.
		mView.findViewById(R.id.upgrade_confirm).requestFocus();
		upgradeManager.upgrade(new UpgradeCallBack() {
			@Override
			public void setUpgradeType(int upgradeType, int downloadState) {
				// When the callback reports upgrade type 1, the manager is shut down, the activity
				// finishes and the whole process is killed, so nothing after this runs.
				if (1 == upgradeType) {
					if (null != upgradeManager) {
						upgradeManager.exitApp();
					}
					getActivity().finish();
					android.os.Process.killProcess(android.os.Process.myPid());
				}
			}

			@Override
			public void exitApp() {
				// The manager's exit request finishes only the host activity, without killing the
				// process.
				getActivity().finish();
			}

			@Override
			public void upgradeData(UpgradeInfo info, int fileSize, int state) {
			}

			@Override
			public void setUpgradeState(int state) {
			}
		}, CheckUpgradeController.CHECK_BY_SELF, 1);
	}

	@Override
	public void onGetUserInfoComplete() {
		// nickName stays null until onCreateView has run, so a user-info result that arrives
		// earlier is not shown.
		if (nickName != null) {
			nickName.setText(LoginUtils.getInstance().getUserName());
		}
	}
}
