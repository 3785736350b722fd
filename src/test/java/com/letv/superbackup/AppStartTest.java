/*
 * Checks two things the app does when it starts. The launcher intent must point at the main-screen
 * activity. With nobody signed in, that activity must start the sign-in activity and finish
 * itself, and the image loader is already set up by then. In the second test, rerunning the
 * application's onCreate must delete the seeded backup row with status 3 and keep the row with
 * status 2.
 */
package com.letv.superbackup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.letv.superbackup.activity.LoginActivity;
import com.letv.superbackup.activity.SelectWhatToBackupActivity;
import com.letv.superbackup.database.DBHelper;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 1: the app starts and sends a signed-out user to the sign-in screen. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

	@Test
	public void launcherSendsSignedOutUserToLogin() {
		assertTrue(ImageLoader.getInstance().isInited());
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("com.letv.superbackup");
		assertEquals(SelectWhatToBackupActivity.class.getName(), launch.getComponent().getClassName());
		SelectWhatToBackupActivity activity = Robolectric.buildActivity(SelectWhatToBackupActivity.class, launch).setup().get();
		assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void startClearsUnfinishedBackupRows() {
		SQLiteDatabase db = DBHelper.getWriteSQLiteDatabase(App.getInstance());
		// One row for each status, told apart by package name: pkg2 and pkg3.
		for (String status : new String[] { "2", "3" }) {
			ContentValues row = new ContentValues();
			row.put("uid", "u1");
			row.put("packageName", "pkg" + status);
			row.put("status", status);
			db.insert("disk_backup", null, row);
		}
		// Calling onCreate a second time repeats the start-up cleanup on the rows inserted just
		// above.
		App.getInstance().onCreate();
		try (Cursor left = DBHelper.getWriteSQLiteDatabase(App.getInstance()).query("disk_backup", new String[] { "packageName" }, null, null, null, null, null)) {
			assertEquals(1, left.getCount());
			left.moveToFirst();
			assertEquals("pkg2", left.getString(0));
		}
	}
}
