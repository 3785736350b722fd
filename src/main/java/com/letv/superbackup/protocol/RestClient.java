/*
 * Wraps one shared asynchronous HTTP client in static calls for login, backup and the restore
 * list. Each call returns at once, and the caller's handler receives the response. Login and
 * backup send the given map as POST form fields. The restore list sends a GET request whose query
 * is signed, and the two social-login calls GET whatever URL they are given.
 */
package com.letv.superbackup.protocol;

import android.content.Context;
import android.util.Log;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.Map;

public class RestClient {
	/**
	 * One client is shared by every call in the process.
	 */
	private static AsyncHttpClient client = new AsyncHttpClient();

	public static void postLogin(Map<String, String> maps,AsyncHttpResponseHandler responseHandler){
		RequestParams param = new RequestParams(maps);
		client.post("https://cloud.example/ledisk/sso/clientLogin", param, responseHandler);
	}
	public static void postBackup(Map<String, String> maps,AsyncHttpResponseHandler responseHandler){
		RequestParams param = new RequestParams(maps);
		client.post("http://cloud.example/cloudsync/backup/index", param, responseHandler);
	}
	public static void LoginViaQQ(Context context,String url,AsyncHttpResponseHandler responseHandler){
		client.get(context, url,responseHandler);
	}
	public static void LoginSinaSSO(Context context,String url,AsyncHttpResponseHandler responseHandler){
		client.get(context, url,responseHandler);
	}
	public static void getRestoreListData(Context context,Map<String, String> maps,AsyncHttpResponseHandler responseHandler){
		// The query string is whatever LetvSign.signForParams builds from the map and context.
		String restoreUrl =  "http://cloud.example/cloudsync/restore/index?" + LetvSign.signForParams(maps, context);
		// The full request URL, query included, is logged at error level.
		Log.e("=====", restoreUrl);
		client.get(context, restoreUrl,responseHandler);
	}
}
