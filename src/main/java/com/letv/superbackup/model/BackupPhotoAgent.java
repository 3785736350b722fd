/*
 * Backs up the photos in the device's camera folder to a cloud album, and can ask the server to
 * delete every stored photo. doBackup lists images from the media store and asks the server about
 * each one. For each file the server lacks, it fetches upload credentials asynchronously and hands
 * them to an Upload that sends the file. Progress from every step and from the Upload callbacks
 * goes to one listener through directResult. The static stopFlag is set when connectivity is lost
 * and cleared when doBackup or doDelete starts; while set, it halts the remaining work.
 * uploadIndex, totalNum and successNum are shared by all in-flight requests of one run.
 */
package com.letv.superbackup.model;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore.Images.Media;
import android.text.TextUtils;

import com.letv.superbackup.App;
import com.letv.superbackup.R;
import com.letv.superbackup.interfaces.OnBackupPhotoCompleteListener;
import com.letv.superbackup.upload.tool.ErrorValue;
import com.letv.superbackup.upload.tool.FileID;
import com.letv.superbackup.upload.tool.ICallBack;
import com.letv.superbackup.upload.tool.Upload;
import com.letv.superbackup.utils.AppConstants;
import com.letv.superbackup.utils.LogUtils;
import com.letv.superbackup.utils.LoginUtils;
import com.letv.superbackup.utils.MLog;
import com.letv.superbackup.utils.ToastLogUtil;
import com.letv.superbackup.utils.Tools;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance is shared through getInstance, and it registers itself as the Upload callback, so
 * upload progress reaches the same listener as the agent's own messages.
 */
public class BackupPhotoAgent implements ICallBack {

	protected static final String TAG = "BackupPhotoAgent";
	private static BackupPhotoAgent mInstance = null;

	private OnBackupPhotoCompleteListener onBackupPhotoCompleteListener;

	public final static int BACKUP_TYPE_INIT = 1;
	public final static int LAST_BACKUP_INFO = 2;
	/**
	 * Photos are picked by a substring match of this path against the media store's file path
	 * column, so files in subfolders of the camera directory are included too.
	 */
	public final static String PHOTO_DIR = Environment
			.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM)
			.getPath();
	public final static String NETWORK_UNAVAILABLE = "Network_unAvailable";

	/**
	 * Static and shared by every step: it is set by the network check, polled before each file and
	 * each request, and reset only by doBackup and doDelete.
	 */
	public static boolean stopFlag = false;

	/**
	 * Starts at 1 and is advanced by the asynchronous handlers as items finish or fail, so it
	 * counts completions rather than list positions; the item that pushes it past totalNum reports
	 * the run as complete.
	 */
	private int uploadIndex = 1;
	public int totalNum = 0;
	/**
	 * Counts uploads whose result code was SUCCESS or SUCCESS_UPLOADED.
	 */
	public int successNum = 0;
	
	public OnBackupPhotoCompleteListener getOnPhotoCompleteListener() {
		return onBackupPhotoCompleteListener;
	}

	public void setOnBackupPhotoCompleteListener(
			OnBackupPhotoCompleteListener onBackupPhotoCompleteListener) {
		this.onBackupPhotoCompleteListener = onBackupPhotoCompleteListener;
	}

	private BackupPhotoAgent() {
		super();
		stopFlag = false;
	}

	public static synchronized BackupPhotoAgent getInstance() {
		if (null == mInstance) {
			mInstance = new BackupPhotoAgent();
		}
		return mInstance;
	}

	/**
	 * 直接回调记录备份状态
	 */
	public void directResult(String progress, String status) {
		// Without a listener the message is only logged, so that progress is lost rather than
		// queued.
		if (null != onBackupPhotoCompleteListener) {
			onBackupPhotoCompleteListener.onBackupPhotoComplete(progress, status);
		} else {
			MLog.d(TAG, "onBackupPhotoCompleteListener is null "
					+ (null == onBackupPhotoCompleteListener));
		}
	}

	/**
	 * 删除全部图片
	 */
	public boolean doDelete() throws Exception {
		stopFlag = false;
		getDeleteFidList();
		return true;
	}

	/**
	 * 备份
	 */
	public boolean doBackup() throws Exception {
		// Counters are reset before the list is built, so the progress text of a new run starts
		// again at 1 of the new total.
		stopFlag = false;
		uploadIndex = 1;
		totalNum = 0;
		successNum = 0;
		ArrayList<FileJobItem> backupPhotoList = checkPhotoStatus();
		MLog.d(TAG, "backupPhotoList.size = "
				+ (backupPhotoList == null ? 0 : backupPhotoList.size()));
		// A connection lost during the server check discards the partial list, so no upload
		// starts.
		if (stopFlag) {
			backupPhotoList.clear();
		}

		if (!stopFlag && backupPhotoList != null && backupPhotoList.size() > 0) {
			totalNum = backupPhotoList.size();
			// Each iteration only queues an asynchronous init request, so this loop ends long
			// before the uploads do and completion is signalled through the listener. If stopFlag
			// is set mid-loop, replies to requests already queued still arrive, but their handlers
			// skip the upload.
			for (int i = 0; i < totalNum; i++) {
				if (stopFlag) {
					backupPhotoList.clear();
					return true;
				}
				FileJobItem fileJobItem = backupPhotoList.get(i);
				// 上传元数据接口初始化
				getMetaDataSource(fileJobItem, i, totalNum);
			}
		} else {
			totalNum = 0;
			// 没有照片需要备份时给出提示；断网中止时已报网络错误，不再提示
			if (!stopFlag)
				directResult(Upload.BACKUP_PHOTO_NO_BACKUP, "无照片需要备份");
		}

		return true;
	}

	/**
	 * 从后台获取全部文件列表，并逐个删除
	 */
	private void getDeleteFidList() {
		try {
			// Deleting takes two stages: this request lists the stored files, and its success
			// handler sends one delete request per id.
			AsyncHttpClient client = new AsyncHttpClient();
			String token = LoginUtils.getInstance().getSSoTk();
			String imei = Tools.getIMEI(App.getInstance().getApplicationContext());
			String url = "https://album.cloud.example/api/wall/list?token="
					+ token + "&ua=2&imei=" + imei;
			MLog.d(TAG, "get all list");
			// get请求,返回Json格式
			client.get(App.getInstance().getApplicationContext(), url,
					new JsonHttpResponseHandler() {
						@Override
						public void onSuccess(int statusCode, Header[] headers,
								JSONObject response) {
							String metaDataSource = null;
							try {
								metaDataSource = response.toString();
							} catch (Exception e) {
								LogUtils.printException(e);
								directResult(Upload.BACKUP_PHOTO_FAILED, "");
							}
							if (TextUtils.isEmpty(metaDataSource)) {
								MLog.d(TAG, "meta data source is empty");
								directResult(Upload.BACKUP_PHOTO_FAILED, "");
							}
							try {
								JSONObject jsonObj = new JSONObject(
										metaDataSource);
								String errorCode = jsonObj
										.optString("errorCode");
								// Any other errorCode, including a missing one, ends the delete
								// without any message to the listener.
								if ("000000".equals(errorCode)) {
									JSONObject jsonDataObj = jsonObj
											.optJSONObject("data");
									if (null == jsonDataObj) {
										directResult(Upload.BACKUP_PHOTO_FAILED, "");
									} else {
										JSONArray jsonListArray = jsonDataObj
												.getJSONArray("list");
										if (jsonListArray.length() > 0) {
											for (int i = 0; i <= (jsonListArray
													.length() - 1); i++) {
												JSONObject jsonListObj = (JSONObject) jsonListArray
														.get(i);
												String fid = jsonListObj
														.optString("id");
												// Empty ids are skipped, and each delete request
												// uses a default handler, so its outcome is neither
												// checked nor reported.
												if (!TextUtils.isEmpty(fid)) {
													AsyncHttpClient client = new AsyncHttpClient();
													String token = LoginUtils
															.getInstance()
															.getSSoTk();
													String imei = Tools
															.getIMEI(App.getInstance().getApplicationContext());
													String url = "https://album.cloud.example/api/delete/index?token="
															+ token
															+ "&ua=2&imei="
															+ imei + "&fid=" + fid;
													MLog.d(TAG, "delete fid = "
															+ fid);
													// get请求,返回Json格式
													client.get(App
															.getInstance().getApplicationContext(),
															url,
															new JsonHttpResponseHandler());
												}
											}
										}
									}
								}
							} catch (JSONException e) {
								MLog.d(TAG, e.getMessage(), e.getCause());
								directResult(Upload.BACKUP_PHOTO_FAILED, "");
							}
						}

						@Override
						public void onFailure(int statusCode, Header[] headers,
								Throwable throwable, JSONObject errorResponse) {
							directResult(Upload.BACKUP_PHOTO_FAILED, "");
						}
					});

		} catch (Exception e) {
			MLog.d(TAG, e.getMessage(), e.getCause());
			
		}

	}

	/**
	 * 获取上传初始化接口数据
	 * 
	 * @param fileJobItem
	 */
	private void getMetaDataSource(FileJobItem fileJobItem, int i, int totalNum) {
		MLog.d(TAG, "getMetaDataSource fileJobItem " + fileJobItem.getName());
		// A lost connection sets stopFlag here, but the request is still sent; its reply handler
		// then skips the upload.
		onNetworkUnuseable();
		try {
			AsyncHttpClient client = new AsyncHttpClient();
			client.setTimeout(5000);
			String token = LoginUtils.getInstance().getSSoTk();
			String versionName = Tools.getAPPVersion(App
					.getInstance().getApplicationContext());
			// The file name is percent-encoded so that spaces or reserved characters in it cannot
			// break the query string.
			String url = "https://album.cloud.example/assistant/api/upload?fname="
					+ Uri.encode(fileJobItem.getName()) + "&uploadClient=1&" + "token="
					+ token + "&ua=2&v=" + versionName;
			MLog.d(TAG, "upload name = " + fileJobItem.getName());

			client.get(App.getInstance().getApplicationContext(),
					url,
					new ResponseHandlerBackupPhotoInit(fileJobItem, i,
							totalNum));
		} catch (Exception e) {
			MLog.d(TAG, e.getMessage(), e.getCause());
		}

	}

	/**
	 * Carries the item and the total for one init request, so the asynchronous reply uploads the
	 * right file and labels its messages; uploadIndex itself is read from the agent when the reply
	 * arrives.
	 */
	class ResponseHandlerBackupPhotoInit extends JsonHttpResponseHandler {

		int currentIndex;
		int totalNum;
		FileJobItem currentBackupFileJobItem = null;

		public ResponseHandlerBackupPhotoInit(FileJobItem fileJobItem,
				int currentIndex, int totalNum) {
			this.currentIndex = currentIndex;
			this.totalNum = totalNum;
			this.currentBackupFileJobItem = fileJobItem;
		}

		@Override
		public void onSuccess(int statusCode, Header[] headers,
				JSONObject response) {
			if (!stopFlag) {
				onNetworkUnuseable();
				String metaDataSource = null;
				try {
					metaDataSource = response.toString();
				} catch (Exception e) {
					MLog.d(TAG, e.getMessage(), e.getCause());
					LogUtils.printException(e);
					directResult(Upload.BACKUP_PHOTO_FAILED, uploadIndex + "/" + totalNum + " "
							+ currentBackupFileJobItem.getName() + "正在备份");
				}
				if (TextUtils.isEmpty(metaDataSource)) {
					MLog.d(TAG, "meta data source is empty");
					directResult(Upload.BACKUP_PHOTO_FAILED, uploadIndex + "/" + totalNum + " "
							+ currentBackupFileJobItem.getName() + "正在备份");
				}

				BackupMetaData metaData = null;
				try {
					// A bad reply yields metadata with empty fields, and doUpload then returns
					// false for that item.
					metaData = BackupPhotoMetaDataParser.getInstance().parse(
							metaDataSource);
				} catch (Exception e) {
					MLog.d(TAG, e.getMessage(), e.getCause());
					directResult(Upload.BACKUP_PHOTO_FAILED, uploadIndex + "/" + totalNum + " "
							+ currentBackupFileJobItem.getName() + "正在备份");
				}
				if (metaData == null) {
					directResult(Upload.BACKUP_PHOTO_FAILED, uploadIndex + "/" + totalNum + " "
							+ currentBackupFileJobItem.getName() + "正在备份");
				}
				if (!stopFlag) {
					boolean uploadResult = doUpload(metaData,
							currentBackupFileJobItem, currentIndex, totalNum);
					// False means the item was not uploaded; the index is still advanced so the
					// run can reach its total. For example, with totalNum 2 and uploadIndex 2, a
					// failing last item makes it 3 and reports BACKUP_PHOTO_SUCCESS_ALL2.
					if (!uploadResult) {
						uploadIndex++;
						directResult(uploadIndex > totalNum ? Upload.BACKUP_PHOTO_SUCCESS_ALL2
								: Upload.BACKUP_PHOTO_FAILED, uploadIndex + "/" + totalNum
								+ " " + currentBackupFileJobItem.getName()
								+ "正在备份");
					}

				}
			}

		}

		/**
		 * Three failure overloads cover an error body that is a JSON array, a JSON object or plain
		 * text; each advances uploadIndex so a failed init still counts toward the total.
		 */
		@Override
		public void onFailure(int statusCode, Header[] headers,
				Throwable throwable, JSONArray errorResponse) {
			super.onFailure(statusCode, headers, throwable, errorResponse);
			uploadIndex++;
			if (uploadIndex > totalNum) {
				directResult(Upload.BACKUP_PHOTO_SUCCESS_ALL2, "");
			} else {
				directResult(Upload.BACKUP_PHOTO_FAILED, uploadIndex
						+ "/" + totalNum + " "
						+ currentBackupFileJobItem.getName() + "正在备份");
			}
		}

		@Override
		public void onFailure(int statusCode, Header[] headers,
				Throwable throwable, JSONObject errorResponse) {
			// The index is raised before comparing. With totalNum 3 and uploadIndex 2, this
			// failure makes it 3 and reports "failed"; only the last item to finish passes
			// totalNum and reports "success_photo_all2".
			uploadIndex++;
			if (uploadIndex > totalNum) {
				MLog.d(TAG, "BACKUP_PHOTO_SUCCESS_ALL2 = " + uploadIndex + "/"
						+ totalNum + " " + currentBackupFileJobItem.getName());
				directResult(Upload.BACKUP_PHOTO_SUCCESS_ALL2, "");
			} else {
				MLog.d(TAG, "BACKUP_PHOTO_FAILED = " + uploadIndex + "/"
						+ totalNum + " " + currentBackupFileJobItem.getName());
				directResult(Upload.BACKUP_PHOTO_FAILED, uploadIndex
						+ "/" + totalNum + " "
						+ currentBackupFileJobItem.getName() + "正在备份");
			}
		}

		@Override
		public void onFailure(int statusCode, Header[] headers,
				String responseString, Throwable throwable) {
			super.onFailure(statusCode, headers, responseString, throwable);
			uploadIndex++;
			if (uploadIndex > totalNum) {
				directResult(Upload.BACKUP_PHOTO_SUCCESS_ALL2, "");
			} else {
				directResult(Upload.BACKUP_PHOTO_FAILED, uploadIndex
						+ "/" + totalNum + " "
						+ currentBackupFileJobItem.getName() + "正在备份");
			}
		}

	}

	/**
	 * Runs before every network step. Besides stopping the run it notifies the listener with
	 * NETWORK_UNAVAILABLE and shows a toast, so both can happen several times in one run.
	 */
	private void onNetworkUnuseable() {
		if (!Tools.hasInternet(App
				.getInstance())) {
			stopFlag = true;
			directResult(NETWORK_UNAVAILABLE, "");
			ToastLogUtil.showToastR(App
					.getInstance(), R.string.no_network);
		}
	}

	/**
	 * 上传照片
	 * 
	 * @param metaData
	 * @param fileJobItem
	 * @return
	 */
	private boolean doUpload(BackupMetaData metaData, FileJobItem fileJobItem,
			int currentIndex, int totalNum) {
		onNetworkUnuseable();
		if (metaData == null) {
			directResult(Upload.BACKUP_PHOTO_FAILED, uploadIndex + "/"
					+ totalNum + " " + fileJobItem.getName() + "正在备份");
			return false;
		} else {
			final FileJobItem currentBackupFileJobItem = fileJobItem;
			// All three credentials are needed to build the Upload; if one is empty, the item ends
			// here without a message of its own.
			if (TextUtils.isEmpty(metaData.uploadURL)
					|| TextUtils.isEmpty(metaData.appKey)
					|| TextUtils.isEmpty(metaData.uploadToken)) {
				// The caller counts this item toward totalNum and reports it.
				return false;
			}
			Upload upload = new Upload(metaData.uploadURL, metaData.appKey,
					metaData.uploadToken);
			// Upload progress comes back through the callback methods below and is passed on to
			// the listener.
			upload.setCb(this);
			upload.setBackupType(Upload.BACKUP_TYPE_PHOTO);
			onNetworkUnuseable();
			try {
				// The shared uploadIndex is passed, not currentIndex, so the Upload's own progress
				// text uses the completion count.
				int result = upload.beginUpload(
						currentBackupFileJobItem.getPath(), uploadIndex,
						totalNum);
				// If the network dropped during the upload, the Upload is stopped, but its result
				// code is still counted below.
				if (stopFlag) {
					upload.stopUpload();
				}
				// SUCCESS and SUCCESS_UPLOADED both count as a successful upload.
				if (result == ErrorValue.SUCCESS
						|| result == ErrorValue.SUCCESS_UPLOADED) {
					successNum++;
				}

				MLog.d(TAG, "success index = " + successNum);

				// The item that reaches the total reports SUCCESS_ALL, for example when totalNum
				// and uploadIndex are both 3. Earlier items report SUCCESS with text such as 2/3
				// followed by the file name.
				if (uploadIndex >= totalNum) {
					MLog.d(TAG, "beginUpload BACKUP_PHOTO_SUCCESS_ALL = "
							+ uploadIndex + "/" + totalNum);
					directResult(Upload.BACKUP_PHOTO_SUCCESS_ALL, "");
				} else {
					String index = "";
					// The index text stays empty if either counter is negative.
					if (totalNum > -1 && uploadIndex > -1) {
						index = uploadIndex + "/" + totalNum;
					}
					directResult(Upload.BACKUP_PHOTO_SUCCESS, index
							+ " " + currentBackupFileJobItem.getName()
							+ "正在备份");
				}
				// Advanced only after the report, so the message shows this item's number and the
				// next item to finish sees the following one.
				uploadIndex++;
				return true;
			} catch (Exception e) {
				// The caller counts this item toward totalNum.
				MLog.d(TAG, "upload exception : " + e.getMessage(), e.getCause());
				// An exception reports this item as failed and stops its Upload; the reply handler
				// then advances uploadIndex because false is returned.
				directResult(Upload.BACKUP_PHOTO_FAILED, uploadIndex
						+ "/" + totalNum + " "
						+ currentBackupFileJobItem.getName() + "正在备份");
				upload.stopUpload();
				return false;
			}
		}

	}

	/**
	 * 检查文件是否要进行备份
	 * 
	 * @return 需要备份的文件列表
	 */
	private ArrayList<FileJobItem> checkPhotoStatus() {
		// Returns only the local photos that the server reports as missing. The list is empty when
		// the token is the default one, and partial if the scan stops or an unexpected error ends
		// it.
		ArrayList<FileJobItem> backupPhotoList = new ArrayList<FileJobItem>();

		try {
			String token = LoginUtils.getInstance().getSSoTk();
			// A default token means no user is logged in, so no file is checked.
			if (token.equals(AppConstants.DEFAULT_TOKEN)) {
				return backupPhotoList;
			}

			ArrayList<FileJobItem> photoList = getFiles();
			if (stopFlag) {
				photoList.clear();
			}
			for (FileJobItem fileJobItem : photoList) {
				if (stopFlag) {
					return backupPhotoList;
				}
				onNetworkUnuseable();
				// Token and version are read again for each file, so a token that changes during a
				// long scan is picked up.
				token = LoginUtils.getInstance().getSSoTk();
				String versionName = Tools.getAPPVersion(App
						.getInstance().getApplicationContext());
				String id = fileJobItem.getId();
				Map<String, String> params = new HashMap<String, String>();
				params.put("token", token);
				// The file id computed in getFiles is sent as the sign parameter.
				params.put("sign", id);
				params.put("preview", "true");
				params.put("ua", "2");
				params.put("v", versionName);

				StringBuffer param = new StringBuffer();
				List<String> keys = new ArrayList<String>(params.keySet());
				// Sorting fixes the query order as preview, sign, token, ua, v, and each value is
				// percent-encoded before it is appended.
				Collections.sort(keys);
				for (String key : keys) {
					String value = params.get(key);
					value = Uri.encode(value, "utf-8");
					param.append(key + "=" + value).append("&");
				}
				// Drops the & that follows the last pair; with five fixed keys the buffer always
				// holds one, so lastIndexOf never returns -1 here.
				String data = param.toString().substring(0,
						param.lastIndexOf("&"));

				String url = "https://album.cloud.example/assistant/api/file?" + data;
				String responseJson;
				HttpGet getMethod = new HttpGet(url);
				HttpClient httpClient = new DefaultHttpClient();
				httpClient.getParams().setParameter(
						CoreConnectionPNames.CONNECTION_TIMEOUT, 5000);
				httpClient.getParams().setParameter(
						CoreConnectionPNames.SO_TIMEOUT, 5000);
				// Each file costs one blocking HTTP round trip of up to 5 s to connect plus 5 s to
				// read, on the calling thread. A network error or a body that is not JSON reports
				// "failed" and moves on to the next file.
				try {
					HttpResponse response = httpClient.execute(getMethod);
					responseJson = EntityUtils.toString(response.getEntity(),
							"utf-8");
					if (!TextUtils.isEmpty(responseJson)) {
						JSONObject jsonObj = new JSONObject(responseJson);
						if (response != null) {
							String errorCode = jsonObj.optString("errorCode");
							// Only errorCode 300001 marks a file for backup; any other code, an
							// empty body or a failed request leaves the file out.
							if ("300001"
									.equals(errorCode)) {
								backupPhotoList.add(fileJobItem);
							}
						}
					}
				} catch (ClientProtocolException e) {
					MLog.d(TAG, "检索照片1");
					directResult(Upload.BACKUP_PHOTO_FAILED, "");
					MLog.d(TAG, e.getMessage(), e.getCause());
				} catch (IOException | JSONException e) {
					MLog.d(TAG, "检索照片2");
					directResult(Upload.BACKUP_PHOTO_FAILED, "");
					MLog.d(TAG, e.getMessage(), e.getCause());
				} finally {
					// Each file uses its own client, so its connections are closed here whether or
					// not the request succeeded.
					httpClient.getConnectionManager().shutdown();
				}
			}
		} catch (Exception e) {
			MLog.d(TAG, e.getMessage(), e.getCause());
		}
		return backupPhotoList;
	}

	/**
	 * 获取磁盘照片
	 */
	private ArrayList<FileJobItem> getFiles() {

		// Collects every media-store image whose path contains PHOTO_DIR and keeps only those that
		// still exist on disk.
		ArrayList<FileJobItem> fileJobItems = new ArrayList<FileJobItem>();
		ContentResolver mContentResolver = App.getInstance()
				.getContentResolver();
		String[] projections = { Media._ID, Media.DISPLAY_NAME, Media.DATA,
				Media.SIZE, Media.DATE_MODIFIED };
		// The pattern wraps PHOTO_DIR in % signs, so LIKE matches it anywhere within the stored
		// path.
		String selection = Media.DATA + " " + "like" + " ?";
		Cursor mCursor = mContentResolver.query(Media.EXTERNAL_CONTENT_URI,
				projections, selection, new String[] { "%" + PHOTO_DIR + "%" },
				null);

		if (null != mCursor) {
			while (mCursor.moveToNext()) {
				// Column indexes follow the projection order: 1 is the name, 2 the path, 3 the
				// size and 4 the modification time; the id at 0 is not read.
				String name = mCursor.getString(1);
				String path = mCursor.getString(2);
				int size = mCursor.getInt(3);
				long timestamp = mCursor.getLong(4);
				try {
					File checkFile = new File(path);
					if (!checkFile.exists()) {
						MLog.d(TAG, "imagePath " + path + " is not exists");
						continue;
					}
					// 计算文件ID
					FileID fileId = FileID.calc(path);
					// A failed id calculation leaves the id empty instead of dropping the file, so
					// the file is still sent to the server check.
					String fileIdString = fileId == null ? "" : fileId.getId();

					FileJobItem mFileJobItem = new FileJobItem();
					// Each item gets a fresh random job key and the current user's id.
					mFileJobItem.setJobKey(Tools.getUUID());
					mFileJobItem.setName(name);
					mFileJobItem.setPath(path);
					mFileJobItem.setTimestamp(timestamp);
					mFileJobItem.setSize(size);
					mFileJobItem.setId(fileIdString);
					mFileJobItem.setUserKey(LoginUtils.getInstance().getUID());
					fileJobItems.add(mFileJobItem);
				} catch (Exception e) {
					e.printStackTrace();
					MLog.d(TAG, e.getMessage(), e.getCause());
				}

			}
			mCursor.close();
		}

		return fileJobItems;
	}

	/**
	 * Both callback overloads are how Upload reports progress, and they reach the same listener as
	 * the agent's own messages.
	 */
	@Override
	public void callback(String progress) {
		directResult(progress, "");
	}

	@Override
	public void callback(String progress, String status) {
		directResult(progress, status);
	}
}
