/*
 * Upload result codes: 0 and 1 report success, and each negative value from -1 to -7 marks a
 * separate failure, such as invalid input or a network error.
 */
package com.letv.superbackup.upload.tool;

/**
 * 返回值错误信息
 *
 */
public class ErrorValue {


    public final static int SUCCESS = 0;
    public final static int SUCCESS_UPLOADED = 1;
    public final static int EUPLOADISRUNNING = -1;
    public final static int EFILENAMEINVAILD = -2;
    public final static int EBASEURLINVAILD = -3;
    public final static int EAPPKEYINVAILD = -4;
    public final static int ETOKENINVAILD = -5;
    public final static int ENETWORKERROR = -6;
    public final static int EUPLOADFAULURE = -7;


}
