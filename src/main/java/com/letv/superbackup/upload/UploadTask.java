/*
 * Declares an AsyncTask with no input, Integer progress values and a String result, which also
 * takes ICallBack calls for md5 with eTag and for a percent.
 */
package com.letv.superbackup.upload;

import android.os.AsyncTask;

import com.letv.superbackup.upload.tool.ICallBack;

public class UploadTask extends AsyncTask<Void, Integer, String> implements
		ICallBack {

	@Override
	public void callback(String md5, String eTag) {

	}

	@Override
	public void callback(String percent) {

	}

	@Override
	protected String doInBackground(Void... params) {
		return null;
	}

}
