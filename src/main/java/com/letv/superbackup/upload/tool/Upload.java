/*
 * Configures and runs one file upload at a time. beginUpload validates the settings, computes a
 * FileID for the file and asks the server through HttpOpt.doGet how to upload it. It then either
 * reports the file as already present, or starts one UploadThread per chip the server lists and
 * waits for all of them. rflag marks a run in progress: while it is set, the guarded setters
 * ignore new values and a second beginUpload returns the running error code. The backup type
 * decides which outcomes also reach the ICallBack, and stopUpload signals the running chip threads
 * to stop.
 */
package com.letv.superbackup.upload.tool;

import android.text.TextUtils;

import com.letv.superbackup.utils.DebugLog;
import com.letv.superbackup.utils.MLog;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Upload {
	public static final String BACKUP_PHOTO_NO_BACKUP = "photo_no_backup";
	public static final String BACKUP_PHOTO_SUCCESS = "success_photo";
	public static final String BACKUP_PHOTO_FAILED = "failed";

	public static final String BACKUP_CONTACTS_SUCCESS = "success";
	public static final String BACKUP_CONTACTS_FAILED = "failed";

	/**
	 * Backup types run from 1 to 4: app, contacts, calendar, photo.
	 */
	public static final int BACKUP_TYPE_APP = 1;
	public static final int BACKUP_TYPE_CONTACTS = BACKUP_TYPE_APP + 1;
	public static final int BACKUP_TYPE_CALENDAR  = BACKUP_TYPE_APP+2;
	public static final int BACKUP_TYPE_PHOTO = BACKUP_TYPE_APP + 3;

	public static final String BACKUP_PHOTO_SUCCESS_ALL = "success_photo_all";
	public static final String BACKUP_PHOTO_SUCCESS_ALL2 = "success_photo_all2";

	public static final String DELETE_PHOTO_FAILED = "failed";
	/**
	 * Selects which outcomes are reported through cb; it is zero until set, and unlike the other
	 * setters setBackupType does not check rflag.
	 */
	private int type;

	/**
	 * http方式的基本url,只需要填写基本URL
	 */
	private String baseURL;
	/**
	 * AppKey
	 */
	private String appKey;
	/**
	 * 加密字符串
	 */
	private String token;
	/**
	 * 返回给用户的接口
	 */
	private ICallBack cb;
	/**
	 * 线程数
	 */
	private int tNum;
	/**
	 * 文件分片大小
	 */
	private long cSize;

	/**
	 * 快速秒传分块大小
	 */
	private long chipline;

	/**
	 * 标记该类是否在使用过程中。
	 */
	private boolean rflag;

	/**
	 * Chip workers of the current run, kept so stopUpload can reach them; the list is cleared at
	 * the start of each upload and by stopUpload.
	 */
	private Vector<UploadThread> uploadThreads;

	/**
	 * -1 marks tNum, cSize and chipline as unset; beginUpload substitutes Configuration defaults
	 * for a negative tNum or cSize.
	 */
	public Upload() {
		this.baseURL = null;
		this.appKey = null;
		this.token = null;
		this.cb = null;
		this.tNum = -1;
		this.cSize = -1L;
		this.chipline = -1L;
		this.rflag = false;

		this.uploadThreads = new Vector<UploadThread>();
	}

	public Upload(String baseurl, String appkey, String token, ICallBack cb,
			int tnum, long csize, long chipline) {
		this.baseURL = baseurl;
		this.appKey = appkey;
		this.token = token;
		this.cb = cb;
		this.tNum = tnum;
		this.cSize = csize;
		this.chipline = chipline;
		this.rflag = false;

		this.uploadThreads = new Vector<UploadThread>();
	}

    public Upload(String baseurl, String appkey, String token) {
        this.baseURL = baseurl;
        this.appKey = appkey;
        this.token = token;
        this.cb = null;
        this.tNum = -1;
        this.cSize = -1L;
        this.chipline = -1L;
        this.rflag = false;

        this.uploadThreads = new Vector<UploadThread>();
    }

	public int getBackupType() {
		return this.type;
	}

	public void setBackupType(int type) {
		this.type = type;
	}

	// baseURL的get和set方法。
	public String getBaseURL() {
		return baseURL;
	}

	public void setBaseURL(String baseURL) {
		// The new value is ignored while rflag marks an upload in progress.
		if (!this.rflag) {
			this.baseURL = baseURL;
		}
	}

	// appKey的get和set方法。
	public String getAppKey() {
		return appKey;
	}

	public void setAppKey(String appKey) {
		if (!this.rflag) {
			this.appKey = appKey;
		}
	}

	// token的get和set方法。
	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		if (!this.rflag) {
			this.token = token;
		}
	}

	// cb的get和set方法。
	public ICallBack getCb() {
		return cb;
	}

	public void setCb(ICallBack cb) {
		if (!this.rflag) {
			this.cb = cb;
		}
	}

	// tNum的get和set方法。
	public int gettNum() {
		return tNum;
	}

	public void settNum(int tNum) {
		if (!this.rflag) {
			this.tNum = tNum;
		}
	}

	// cSize的get和set方法。
	public long getcSize() {
		return cSize;
	}

	public void setcSize(long cSize) {
		if (!this.rflag) {
			this.cSize = cSize;
		}
	}

	// chipline的get和set方法。
	public long getChipline() {
		return chipline;
	}

	public void setChipline(long chipline) {
		if (!this.rflag) {
			this.chipline = chipline;
		}
	}

	/**
	 * 停止上传文件的上传
	 */
	public void stopUpload() {
		// Each thread is only told to stop and none is joined, so a beginUpload waiting on them
		// still blocks until they exit; the list is then emptied.
		for (int i = 0; i < uploadThreads.size(); i++) {
			uploadThreads.get(i).setRun(false);
		}

		uploadThreads.clear();
	}

	/**
	 * 开始上传filename所代表的文件。 错误码代表的意义： -1:正在上传中。 -2:文件不存在。 -3:baseURL未设置。 -4:appKey未设置。
	 * -5:token未设置。 -6:服务器内部错误，不能上传文件。 -101:获取文件标示失败。 1:文件已存在。 0:文件上传成功。 -7:有部分分片上传失败。
	 * 
	 * @param filename
	 * @return 错误码
	 * 
	 * @throws FileNotFoundException
	 * @throws NoSuchAlgorithmException
	 * @throws IOException
	 * @throws UploadServerException
	 * @throws JSONException
	 * @throws InterruptedException
	 */
	public int beginUpload(String filename) throws FileNotFoundException,
			NoSuchAlgorithmException, IOException,
			UploadServerException, JSONException, InterruptedException {
		// Delegates with -1 for both the current index and the total count.
		return beginUpload(filename, -1, -1);
	}
	
	/**
	 * 开始多线程上传
	 * @return 错误码代表的意义：
	 *  -1:正在上传中。
	 *  -2:文件不存在。
	 *  -3:baseURL未设置。
	 *  -4:appKey未设置。
	 *  -5:token未设置。-6:服务器内部错误，不能上传文件。 -101:获取文件标示失败。 1:文件已存在。 0:文件上传成功。 -7:有部分分片上传失败。
	 * @throws FileNotFoundException
	 * @throws NoSuchAlgorithmException
	 * @throws IOException
	 * @throws UploadServerException
	 * @throws JSONException
	 * @throws InterruptedException 
	 */
	public int beginUpload(String filename, int currentIndex, int totalNum) throws FileNotFoundException,
			NoSuchAlgorithmException, IOException,
			UploadServerException, JSONException, InterruptedException {
		StringBuilder addr = new StringBuilder();
		int result;
		String strRet;

		// The checks run in order and the first failure sets the result; none of these branches
		// changes rflag or contacts the server.
		if (this.rflag) {
		    /**
		     * 上传正在进行中。
		     */
			result = ErrorValue.EUPLOADISRUNNING;
		} else if (filename == null || filename.equals("")
				|| !(new File(filename).exists())) {
            /**
             * 文件名错误。
             */
			result = ErrorValue.EFILENAMEINVAILD;
		} else if (this.baseURL == null || this.baseURL.equals("")) {
            /**
             * 服务器基地址未设置。
             */
			result = ErrorValue.EBASEURLINVAILD;
		} else if (this.appKey == null || this.appKey.equals("")) {
            /**
             * appkey未设置。
             */
			result = ErrorValue.EAPPKEYINVAILD;
		} else if (this.token == null || this.token.equals("")) {
            /**
             * token未设置。
             */
			result = ErrorValue.ETOKENINVAILD;
		} else {
            /**
             * 初始化数据。
             */
			this.rflag = true;
			// Workers left from a previous run are dropped before new ones are added.
			this.uploadThreads.clear();
			// A null FileID from calc ends the run with -101 and clears rflag.
			FileID fobj = FileID.calc(filename);
			JSONObject json_obj = null;
			JSONObject json_result = null;

			if (fobj == null) {
                /**
                 * 获取文件标示失败。
                 */
				this.rflag = false;
				result = -101;
			} else {
				/**
				 * 拼接请求地址。
				 */
				if (this.baseURL.substring(this.baseURL.length() - 1)
						.equals("/")) {
					// One trailing slash is removed before the query is appended, so "base/" and
					// "base" both become "base?appkey=...".
					addr.append(this.baseURL.substring(0,
							this.baseURL.length() - 1));
				} else {
					addr.append(this.baseURL);
				}
				addr.append("?");
				addr.append("appkey=" + this.appKey + "&");
				addr.append("token=" + this.token + "&");
				addr.append("filename=" + fobj.getName() + "&");
				addr.append("fileid=" + fobj.getId() + "&");
				// In the chunked request a negative cSize or tNum falls back to
				// Configuration.DEFAULT_CHIP_SIZE and DEFAULT_THREAD_NUM; files at or below
				// CHIPLINE send chip=1 instead.
				addr.append("size=" + fobj.getSize() + "&");
				// Files larger than CHIPLINE ask the server for chunking with chip=-1.
				if (fobj.getSize() > Configuration.CHIPLINE) {
                    /**
                     * 文件大于512k开始分片。
                     */
					addr.append("chip=-1&chipsize="
							+ (this.cSize < 0 ? Configuration.DEFAULT_CHIP_SIZE : this.cSize)
							+ "&threadnum="
							+ (this.tNum < 0 ? Configuration.DEFAULT_THREAD_NUM : this.tNum));
				} else {
                    /**
                     * 文件小于512k。
                     */
					addr.append("chip=1");
				}

				/**
				 * 初始化分片线程
				 */
				String logAddr = addr.toString().replace(this.token, "***");
				// The logged address has every occurrence of the token replaced by ***, while the
				// request itself uses the unmasked address.
				DebugLog.logd("上传apkURL=" + logAddr);
				MLog.d("Fulq++", "上传apkURL=" + logAddr);
				strRet = HttpOpt.doGet(addr.toString());
                /**
                 * 增加重试次数。
                 */
				if(TextUtils.isEmpty(strRet)){
					// After an empty first reply, up to three more requests are made, four
					// attempts at most, stopping at the first non-empty reply.
					int i = 0;
					while(i<3){
						strRet = HttpOpt.doGet(addr.toString());
						if(!TextUtils.isEmpty(strRet)){
							System.out.println("====================TRY DOGET===================");
							break;
						}
						i++;
					}
				}
				if (strRet == null || strRet.equals("")) {
                    /**
                     * 服务器返回失败。
                     */
					this.rflag = false;
					// Of the backup types, only contacts, calendar and photo hear of a network
					// failure through the callback, with the shared failed string.
					if (this.getBackupType() == BACKUP_TYPE_CONTACTS 
							|| this.getBackupType() == BACKUP_TYPE_CALENDAR 
							|| this.getBackupType() == BACKUP_TYPE_PHOTO) {
						this.cb.callback(BACKUP_CONTACTS_FAILED);
					}
					result = ErrorValue.ENETWORKERROR;
				}
				else {
                    /**
                     * 返回成功解析json数据。
                     */
					json_obj = new JSONObject(strRet);
					json_result = json_obj.optJSONObject("result");
                    /**
                     * 获取返回的接口代码。
                     */
					if (json_obj.getInt("code") != 2000) {
						if (this.getBackupType() == BACKUP_TYPE_CONTACTS
								|| this.getBackupType() == BACKUP_TYPE_CALENDAR 
								|| this.getBackupType() == BACKUP_TYPE_PHOTO) {
							this.cb.callback(BACKUP_CONTACTS_FAILED);
							this.stopUpload();
						}
						this.rflag = false;
						if (json_obj.has("msg")) {
							throw new UploadServerException(
									"code:"
											+ json_obj.getInt("code") + " "
											+ json_obj.getString("msg"));
						} else {
							throw new UploadServerException(
									"code:"+
									json_obj.getInt("code") + " unknow error");
						}
					} else {
						// On code 2000, contacts and calendar backups are told of success at once,
						// before any chip is sent.
						if (this.getBackupType() == BACKUP_TYPE_CONTACTS 
							|| this.getBackupType() == BACKUP_TYPE_CALENDAR) {
							this.cb.callback(BACKUP_CONTACTS_SUCCESS);
						}

						// An upload value of 1 means the server already has the file, so no chip
						// is sent; an app backup is sent a code 10 JSON message.
						if (json_result.getInt("upload") == 1) {
							if (this.cb != null
									&& (this.getBackupType() == BACKUP_TYPE_APP)) {
								this.cb.callback("{\"code\":10, \"msg\": \"uploaded\"}");
							}
							this.rflag = false;
							result = ErrorValue.SUCCESS_UPLOADED;
						} else {
							JSONArray json_array = json_result
									.getJSONArray("fileChips");
							// Each entry of fileChips is a chip number. Every worker gets the same
							// file, chip size, total size, upload id and URL, with chipSize and
							// totalSize parsed from strings.
							Thread[] uthread = new Thread[json_array.length()];
							UploadThread[] chipThreads = new UploadThread[json_array
									.length()];
							for (int i = 0; i < json_array.length(); i++) {
								chipThreads[i] = new UploadThread(
										filename,
										json_array.getInt(i),
										Integer.parseInt(json_result
												.getString("chipSize")),
										Long.parseLong(json_result
												.getString("totalSize")),
										json_result.getString("uploadId"),
										json_result.getString("uploadUrl"),
										this.cb);
								this.uploadThreads.add(chipThreads[i]);
								uthread[i] = new Thread(chipThreads[i]);
								uthread[i].start();
							}
							// All workers are joined before any status is read, so beginUpload
							// blocks until every chip finishes or stops.
							for (int i = 0; i < json_array.length(); i++) {
								uthread[i].join();
							}
							// A worker status of 0 counts as success; any other value adds to
							// errortimes.
							int errortimes = 0;
							for (int i = 0; i < json_array.length(); i++) {
								if (chipThreads[i].getStatus() != 0) {
                                    errortimes++;
								}
							}
							// EUPLOADFAULURE is returned whenever a chip failed; only BACKUP_TYPE_APP with a
							// callback set is also told through the callback.
							if (errortimes > 0) {
								if (this.cb != null
										&& (this.getBackupType() == BACKUP_TYPE_APP)) {
									this.cb.callback("{\"code\":-30, \"msg\": \"failured\"}");
								}
								this.rflag = false;
								result = ErrorValue.EUPLOADFAULURE;
							} else {
								// Both outcomes clear rflag, so the object can be reconfigured and
								// reused.
								this.rflag = false;
								result = ErrorValue.SUCCESS;
							}
						}
					}
				}
			}
		}

		return result;
	}
}
