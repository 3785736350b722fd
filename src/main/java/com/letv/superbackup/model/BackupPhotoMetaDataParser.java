/*
 * Turns the JSON reply of the upload-init request into a BackupMetaData holding the app key,
 * upload URL and upload token, using one shared parser instance.
 */
package com.letv.superbackup.model;

import org.json.JSONException;
import org.json.JSONObject;

public class BackupPhotoMetaDataParser {

	
	private static BackupPhotoMetaDataParser mInstance = null;
	public static synchronized BackupPhotoMetaDataParser getInstance() {
		if (null == mInstance) {
			mInstance = new BackupPhotoMetaDataParser();
		}
		return mInstance;
	}

	private BackupPhotoMetaDataParser() {
		
	}
	

	public BackupMetaData parse(String source) {
		BackupMetaData metaData = new BackupMetaData();
		try {
			JSONObject jsonObj = new JSONObject(source);
			// optInt gives 0 when errorCode is absent, so such a reply counts as success; a
			// non-zero code or bad JSON leaves the fields unset.
			int errorCode = jsonObj.optInt("errorCode");
			if(errorCode == 0) {
				//获取data的字段
				JSONObject jsonDataObj = jsonObj.optJSONObject("data");
				if(null != jsonDataObj) {		
					metaData.appKey = jsonDataObj.optString("appkey");
					metaData.uploadURL = jsonDataObj.optString("uploadUrl");
					metaData.uploadToken = jsonDataObj.optString("uploadToken");
					
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return metaData;
	}

}
