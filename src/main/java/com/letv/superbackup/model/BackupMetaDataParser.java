/*
 * Parses a backup reply into BackupMetaData exactly like BackupContactsMetaDataParser, except that
 * it reads the upload URL under the lowercase key "uploadurl".
 */
package com.letv.superbackup.model;

import org.json.JSONException;
import org.json.JSONObject;

public class BackupMetaDataParser {
    private static BackupMetaDataParser mInstance;

    public synchronized static BackupMetaDataParser getInstance() {
        if (mInstance == null)
            mInstance = new BackupMetaDataParser();
        return mInstance;
    }

    private BackupMetaDataParser() {

    }

    /**
     * Never returns null. Given a reply whose data holds "uploadUrl", uploadURL here is "" because
     * optString returns an empty string for a missing key; on bad JSON or a nonzero errorCode all
     * three fields stay null.
     */
    public BackupMetaData parse(String json) {
        BackupMetaData metaData = new BackupMetaData();
        try {
            JSONObject object = new JSONObject(json);
            int errcode = object.optInt("errorCode");
            if (errcode == BackupMetaData.SUCCESS) {
                JSONObject dataObject = object.optJSONObject("data");
                if (dataObject != null) {
                    metaData.appKey = dataObject.optString("appkey");
                    metaData.uploadURL = dataObject.optString("uploadurl");
                    metaData.uploadToken = dataObject.optString("uploadToken");
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return metaData;
    }
}
