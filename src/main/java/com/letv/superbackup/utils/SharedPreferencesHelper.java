/*
 * Hands out one SharedPreferences file, opened in private mode, and one Editor on it, both created
 * on first use and cached in static fields. Every caller shares that Editor, so puts from
 * different callers pile up until someone calls commit.
 */
package com.letv.superbackup.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.letv.superbackup.App;

public class SharedPreferencesHelper {

	public static final String APP_SHARD = "disk_rd";

	private static SharedPreferences mSharedPreferences;
	private static SharedPreferences.Editor mEditor;

	public static SharedPreferences getSharedPreferences() {
		if (mSharedPreferences == null) {
			mSharedPreferences = App.getInstance().getSharedPreferences(
					APP_SHARD, Context.MODE_PRIVATE);
		}
		return mSharedPreferences;
	}

	public static SharedPreferences.Editor getEditor() {
		if (mEditor == null) {
			// Built through getSharedPreferences so that the file is opened first even when the
			// editor is asked for before the preferences.
			mEditor = getSharedPreferences().edit();
		}
		return mEditor;
	}
}
