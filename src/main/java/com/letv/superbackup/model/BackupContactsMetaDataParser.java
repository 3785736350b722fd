/*
 * Turns the JSON reply of the contacts backup request into a BackupMetaData, reading appkey,
 * uploadUrl and uploadToken from the "data" object only when errorCode is 0.
 */
package com.letv.superbackup.model;

import org.json.JSONException;
import org.json.JSONObject;

public class BackupContactsMetaDataParser {
    private static BackupContactsMetaDataParser mInstance;

    public synchronized static BackupContactsMetaDataParser getInstance() {
        if (mInstance == null)
            mInstance = new BackupContactsMetaDataParser();
        return mInstance;
    }

    private BackupContactsMetaDataParser() {

    }

    /**
     * Never returns null. optInt gives 0 when errorCode is missing, so a reply without it still
     * counts as success. Malformed JSON or {"errorCode":3} returns an object whose three fields
     * stay null.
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
                    metaData.uploadURL = dataObject.optString("uploadUrl");
                    metaData.uploadToken = dataObject.optString("uploadToken");
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return metaData;
    }
}
