/*
 * Holds the upload credentials (app key, URL and token) that the parsers take from a server reply
 * and that doUpload needs before starting an Upload.
 */
package com.letv.superbackup.model;

public class BackupMetaData {

    /**
     * Parsers compare errorCode with this; since optInt returns 0 for a missing code, an absent
     * errorCode also matches.
     */
    public static final int SUCCESS = 0;
    public static final String DO_PUT = "put";
    public static final String DO_RESUME = "resume";
    public static final String DO_QUICK = "quick";

    public String appKey;
    public String uploadURL;
    public String uploadToken;
    public long offset;

    public String operation;

    public String getAppKey() {
        return appKey;
    }

    public void setAppKey(String appKey) {
        this.appKey = appKey;
    }

    public String getUploadURL() {
        return uploadURL;
    }

    public void setUploadURL(String uploadURL) {
        this.uploadURL = uploadURL;
    }

    public String getUploadToken() {
        return uploadToken;
    }

    public void setUploadToken(String uploadToken) {
        this.uploadToken = uploadToken;
    }

}
