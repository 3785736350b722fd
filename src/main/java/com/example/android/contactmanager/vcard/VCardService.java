/*
 * Builds one vCard per contact from two Contacts provider queries and writes them all into one
 * UTF-8 file. The first query creates a card for each contact id, and the second adds names,
 * phones and emails to those cards. Export requests run one at a time on a single-thread executor.
 * Each finished job posts back to the main looper to decrement mPendingJobs, and the service stops
 * itself when that count reaches zero. Destination probing is separate: it only picks a free
 * numbered file name and does not reserve it, so the file is created later by the export itself.
 */
package com.example.android.contactmanager.vcard;

import android.app.Service;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.text.TextUtils;
import android.util.Log;

import com.letv.superbackup.R;
import com.letv.superbackup.broadcast.ExprotBroadCastReceiver;

import ezvcard.Ezvcard;
import ezvcard.VCard;
import ezvcard.VCardVersion;
import ezvcard.parameter.EmailType;
import ezvcard.parameter.TelephoneType;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 把手机里的全部联系人导出成 vCard 3.0 文件。
 * 界面先绑定本服务，用 handleRequestAvailableExportDestination 要一个可用的文件路径（回复 what=MSG_SET_EXPORT_DESTINATION），
 * 再用 handleExportRequest 开始导出。导出在后台线程进行，完成后发广播：
 * 成功 "android.intent.action.exporting.vCard.success"（fname 为文件路径，link_num 为联系人数 int），
 * 失败 "android.intent.action.exporting.vCard.failed"。
 */
public class VCardService extends Service {
	private static final String LOG_TAG = "VCardService";

	/** 回复导出路径的消息号，界面的 IncomingHandler 按它处理 */
	public static final int MSG_SET_EXPORT_DESTINATION = 5;

	private final MyBinder mBinder = new MyBinder();
	/**
	 * A single worker thread, so queued exports write their files one after another in submission
	 * order.
	 */
	private final ExecutorService mExecutor = Executors.newSingleThreadExecutor();
	/**
	 * Completion bookkeeping is posted here so that mPendingJobs is decremented on the main thread
	 * rather than on the worker.
	 */
	private final Handler mMainHandler = new Handler(Looper.getMainLooper());
	/**
	 * Start id of the latest onStartCommand; stopSelf(int) stops the service only when this
	 * matches the most recent start, so a newer start keeps it alive.
	 */
	private int mLastStartId;
	/**
	 * Exports submitted but not yet finished; the service stops only when this drops back to 0.
	 */
	private int mPendingJobs;

	public class MyBinder extends Binder {
		public VCardService getService() {
			return VCardService.this;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// 启动后常驻到导出做完（见 handleExportRequest），界面解绑不影响导出
		mLastStartId = startId;
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		// 已排队的导出照常做完
		mExecutor.shutdown();
		super.onDestroy();
	}

	/**
	 * 回复 what=MSG_SET_EXPORT_DESTINATION：obj 为导出目录下第一个不存在的文件名；找不到时 arg1=1、obj 为 null。
	 */
	public void handleRequestAvailableExportDestination(Messenger messenger) {
		String path = getAvailableExportPath();
		Message msg = Message.obtain(null, MSG_SET_EXPORT_DESTINATION,
				path == null ? 1 : 0, 0, path);
		try {
			// A failed send is only logged, and the caller then gets no reply at all.
			messenger.send(msg);
		} catch (RemoteException e) {
			Log.w(LOG_TAG, "Failed to reply the export destination", e);
		}
	}

	public void handleExportRequest(final ExportRequest request,
			NotificationImportExportListener listener) {
		// Incremented before the job is queued, so the matching decrement in the finally block can
		// never run first.
		mPendingJobs++;
		mExecutor.execute(new Runnable() {
			@Override
			public void run() {
				try {
					export(request);
				} finally {
					// Runs even when export throws, so a failed job still releases its count and
					// cannot keep the service alive.
					mMainHandler.post(new Runnable() {
						@Override
						public void run() {
							// Only the last outstanding job stops the service; with two exports
							// queued, the first completion takes the count from 2 to 1 and nothing
							// stops.
							if (--mPendingJobs == 0) {
								stopSelf(mLastStartId);
							}
						}
					});
				}
			}
		});
	}

	private String getAvailableExportPath() {
		// 与 SelectWhatToBackupFragment 清空、创建的是同一目录
		File dir = new File(getString(R.string.config_export_dir));
		// An existing directory is used as is; otherwise mkdirs must succeed, or no path is
		// offered.
		if (!dir.isDirectory() && !dir.mkdirs()) {
			Log.w(LOG_TAG, "Export directory is not available: " + dir);
			return null;
		}
		int min = getResources().getInteger(R.integer.config_export_file_min_index);
		int max = getResources().getInteger(R.integer.config_export_file_max_index);
		// 文件名位数与最大序号相同，如 00001.vcf
		String format = "%0" + String.valueOf(max).length() + "d.vcf";
		// Returns the lowest unused index from min to max inclusive; when min exceeds max the loop
		// does not run and null is returned.
		for (int i = min; i <= max; i++) {
			File file = new File(dir, String.format(format, i));
			if (!file.exists()) {
				return file.getAbsolutePath();
			}
		}
		Log.w(LOG_TAG, "No free export file name in " + dir);
		return null;
	}

	private void export(ExportRequest request) {
		// count stays -1 when there is no usable path or when writing throws, and becomes 0 when
		// there are no contacts; both lead to the failed broadcast.
		String path = request.destUri == null ? null : request.destUri.getPath();
		int count = -1;
		if (!TextUtils.isEmpty(path)) {
			try {
				count = writeContacts(new File(path));
			} catch (Exception e) {
				Log.e(LOG_TAG, "Failed to export contacts to " + path, e);
			}
		}
		Intent intent;
		// Only a positive count is success, so an empty address book is reported as a failure and
		// no file is written.
		if (count > 0) {
			intent = new Intent(ExprotBroadCastReceiver.BACKUP_CONTACTS_SUCCESS);
			intent.putExtra("fname", path);
			intent.putExtra("link_num", count);
		} else {
			intent = new Intent(ExprotBroadCastReceiver.BACKUP_CONTACTS_FAILED);
		}
		// 只发给本应用的接收者（Android 8 起清单里注册的接收者收不到隐式广播）
		intent.setPackage(getPackageName());
		sendBroadcast(intent);
	}

	/**
	 * 写出全部联系人，返回写出的联系人数；没有联系人或读不到时返回 0 且不写文件。
	 */
	private int writeContacts(File file) throws Exception {
		ContentResolver resolver = getContentResolver();
		// Keyed by contact id; insertion order keeps the Contacts query order, which is also the
		// order in which the cards are written.
		Map<Long, VCard> cards = new LinkedHashMap<Long, VCard>();
		Cursor cursor = resolver.query(Contacts.CONTENT_URI, new String[] {
				Contacts._ID, Contacts.DISPLAY_NAME }, null, null, null);
		// A null cursor means the provider could not be queried; this returns 0 without creating
		// the file.
		if (cursor == null) {
			return 0;
		}
		try {
			while (cursor.moveToNext()) {
				VCard card = new VCard();
				String name = cursor.getString(1);
				// Every card gets a formatted name, empty if the contact has none, so the N
				// fallback below can read it without a null check.
				card.setFormattedName(name == null ? "" : name);
				cards.put(cursor.getLong(0), card);
			}
		} finally {
			cursor.close();
		}
		if (cards.isEmpty()) {
			return 0;
		}

		// Second pass over all data rows: rows whose contact id was not in the first query are
		// skipped, and a null cursor leaves the cards with names only.
		cursor = resolver.query(Data.CONTENT_URI, new String[] {
				Data.CONTACT_ID, Data.MIMETYPE, Data.DATA1, Data.DATA2,
				Data.DATA3 }, null, null, null);
		if (cursor != null) {
			try {
				while (cursor.moveToNext()) {
					VCard card = cards.get(cursor.getLong(0));
					if (card != null) {
						addData(card, cursor.getString(1), cursor.getString(2),
								cursor.getString(3), cursor.getString(4));
					}
				}
			} finally {
				cursor.close();
			}
		}

		for (VCard card : cards.values()) {
			// vCard 3.0 要求有 N；没有结构化姓名时用显示名
			if (card.getStructuredName() == null) {
				// A contact displayed as Alice with no name row gets an N with given name Alice
				// and no family name.
				ezvcard.property.StructuredName n = new ezvcard.property.StructuredName();
				n.setGiven(card.getFormattedName().getValue());
				card.setStructuredName(n);
			}
		}

		// The file is created or truncated only here, after every contact has been gathered.
		Writer writer = new OutputStreamWriter(new FileOutputStream(file), "UTF-8");
		try {
			// prodId(false) leaves out the product id property, and all cards go into one file.
			Ezvcard.write(new ArrayList<VCard>(cards.values()))
					.version(VCardVersion.V3_0).prodId(false).go(writer);
		} finally {
			writer.close();
		}
		// Counts contacts, not written properties, so a contact with no phones or emails still
		// counts.
		return cards.size();
	}

	private void addData(VCard card, String mimeType, String data1,
			String data2, String data3) {
		// Each matching name row replaces the card's N, so with several name rows the last one
		// read wins; a row with neither part is ignored.
		if (StructuredName.CONTENT_ITEM_TYPE.equals(mimeType)) {
			// DATA2 名，DATA3 姓
			if (data2 != null || data3 != null) {
				ezvcard.property.StructuredName n = new ezvcard.property.StructuredName();
				n.setGiven(data2);
				n.setFamily(data3);
				card.setStructuredName(n);
			}
		} else if (Phone.CONTENT_ITEM_TYPE.equals(mimeType)) {
			// Empty numbers and addresses are skipped rather than written as empty properties.
			if (TextUtils.isEmpty(data1)) {
				return;
			}
			// A missing or non-numeric type falls back to TYPE_OTHER, which the default branch
			// writes as VOICE, as it does for custom and any unlisted type.
			int type = toType(data2, Phone.TYPE_OTHER);
			switch (type) {
			case Phone.TYPE_MOBILE:
				card.addTelephoneNumber(data1, TelephoneType.CELL);
				break;
			case Phone.TYPE_HOME:
				card.addTelephoneNumber(data1, TelephoneType.HOME);
				break;
			case Phone.TYPE_WORK:
				card.addTelephoneNumber(data1, TelephoneType.WORK);
				break;
			case Phone.TYPE_FAX_HOME:
				card.addTelephoneNumber(data1, TelephoneType.HOME, TelephoneType.FAX);
				break;
			case Phone.TYPE_FAX_WORK:
				card.addTelephoneNumber(data1, TelephoneType.WORK, TelephoneType.FAX);
				break;
			default:
				card.addTelephoneNumber(data1, TelephoneType.VOICE);
				break;
			}
		} else if (Email.CONTENT_ITEM_TYPE.equals(mimeType)) {
			if (TextUtils.isEmpty(data1)) {
				return;
			}
			int type = toType(data2, Email.TYPE_OTHER);
			// Every address is tagged INTERNET, with HOME or WORK added only for those two types.
			if (type == Email.TYPE_HOME) {
				card.addEmail(data1, EmailType.INTERNET, EmailType.HOME);
			} else if (type == Email.TYPE_WORK) {
				card.addEmail(data1, EmailType.INTERNET, EmailType.WORK);
			} else {
				card.addEmail(data1, EmailType.INTERNET);
			}
		}
	}

	/** 电话、邮件行的 DATA2 是类型号 */
	private static int toType(String data2, int otherType) {
		// Integer.parseInt(null) also throws NumberFormatException, so a null DATA2 takes the
		// fallback as well.
		try {
			return Integer.parseInt(data2);
		} catch (NumberFormatException e) {
			return otherType;
		}
	}
}
