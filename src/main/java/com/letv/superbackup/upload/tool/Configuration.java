/*
 * Constants for the upload tool: buffer and chunk sizes built from multiples of 1024, a block
 * count, a default thread count, query path fragments and connect and response timeouts of 5000.
 */
package com.letv.superbackup.upload.tool;

public class Configuration {

    public static final int BUFFER_SIZE = 512 * 1024;
    public static final int BLOCK_COUNTER = 8;
    /**
     * 1048576 equals 1024 * 1024, twice CHIPLINE.
     */
    public static final long DEFAULT_CHIP_SIZE = 1048576;
    public static final int DEFAULT_THREAD_NUM = 1;
    public static final String URI = "/uss/query?";
    public static final String URINEW = "?";

    /**
     * 连接超时时间
     */
    public static final int CONNECTTIMEOUT = 5000;

    /**
     * 写数据回复超时时间
     */
    public static final int RESPONSETIMEOUT = 5000;

    /**
     * 分块读取流时,分块的每一块大小
     */
    public static final int EACH_CHIP_SIZE = 1024 * 64;

    /**
     * 文件分块大小
     */
    public static final long CHIPLINE = 512 * 1024;

}
