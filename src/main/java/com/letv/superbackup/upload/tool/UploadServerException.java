/*
 * Checked exception that Upload throws when the server's reply carries a code other than 2000.
 */
package com.letv.superbackup.upload.tool;

public class UploadServerException extends Exception {
	private static final long serialVersionUID = 5830318900249412650L;
	public UploadServerException(){
		super();
	}
	public UploadServerException(String message){
		super(message);
	}
}
