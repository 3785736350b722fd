/*
 * Covers what a signed-in user sees after TestSupport.signIn: the nickname and head on the main
 * screen, UserInfoActivity with sign-out, and sign-in and sign-out arriving as broadcasts for
 * LetvLoginStatusReceiver. Each test starts from cleared preferences, signs in against the server,
 * drives activities with Robolectric and polls the main looper until asynchronous loads finish.
 * headShown ties an ImageView to the avatar the server serves by requiring the view's bitmap to be
 * the very object the image loader cached under this user's avatar URL.
 */
package com.letv.superbackup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.TextView;

import com.letv.superbackup.activity.LoginActivity;
import com.letv.superbackup.activity.SelectWhatToBackupActivity;
import com.letv.superbackup.activity.UserInfoActivity;
import com.letv.superbackup.database.DBHelper;
import com.letv.superbackup.receiver.LetvLoginStatusReceiver;
import com.letv.superbackup.utils.LoginUtils;
import com.letv.superbackup.utils.SharedPreferencesHelper;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.cache.memory.MemoryCache;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Jobs 6, 13, 15: the signed-in user on the main screen and in UserInfoActivity, sign-out, the video client's broadcasts. */
@RunWith(RobolectricTestRunner.class)
public class UserInfoJobsTest {

	@Before
	public void setUp() {
		// Starts every test signed out, so each one's stored fields come only from its own sign-in
		// or broadcast.
		SharedPreferencesHelper.getEditor().clear().commit();
	}

	@Test
	public void job6MainScreenShowsUserAndMoreOpensUserInfo() throws Exception {
		TestSupport.signIn("alice", "alice123");
		// the nickname can then come only from getuserinfobyid
		SharedPreferencesHelper.getEditor().remove("mLetvNickName").commit();
		SelectWhatToBackupActivity main = Robolectric.buildActivity(SelectWhatToBackupActivity.class).setup().get();
		TextView nick = main.findViewById(R.id.textView_nickname);
		// Polls up to 10 s, since the nickname arrives only after the server reply is handled on
		// the main looper.
		TestSupport.idleUntil(10, () -> "爱丽丝".equals(nick.getText().toString()));
		headShown(main.findViewById(R.id.imageView_userhead));
		// The more button must open UserInfoActivity, checked by the started intent's class name.
		main.findViewById(R.id.right_btn_img).performClick();
		assertEquals(UserInfoActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void job13UserInfoAndSignOut() throws Exception {
		TestSupport.signIn("carol", "carol123");
		// Rows in both tables are tagged with the signed-in uid, so sign-out can be checked to
		// clear them.
		SQLiteDatabase db = DBHelper.getWriteSQLiteDatabase(App.getInstance());
		db.insert("disk_backup", null, row("status", "3"));
		db.insert("disk_retore", null, row("status", "1"));
		SelectWhatToBackupActivity main = Robolectric.buildActivity(SelectWhatToBackupActivity.class).setup().get();
		main.findViewById(R.id.right_btn_img).performClick();
		UserInfoActivity info = Robolectric.buildActivity(UserInfoActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
		// Name and version text are read right after setup, so they must be filled without waiting
		// on the network.
		assertEquals("卡罗尔", ((TextView) info.findViewById(R.id.user_name)).getText().toString());
		assertEquals("版本号: 1.1.2", ((TextView) info.findViewById(R.id.current_version)).getText().toString());
		headShown(info.findViewById(R.id.uer_photo));

		info.findViewById(R.id.btn_logout).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The dialog's left button confirms the sign-out.
		ShadowDialog.getLatestDialog().findViewById(R.id.left_btn_textview).performClick();
		Intent next = shadowOf(info).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
		// The LoginActivity started after sign-out must stay open rather than move on, since no
		// user remains.
		assertFalse(Robolectric.buildActivity(LoginActivity.class, next).setup().get().isFinishing());
		assertTrue(info.isFinishing());
		// Sign-out closes the main screen behind the info screen as well.
		assertTrue(main.isFinishing());
		assertFalse(LoginUtils.getInstance().isLogined());
		assertFalse(prefs().contains("mLetvNickName"));
		// Summing both counts requires both tables to be empty, not just one.
		assertEquals(0, DatabaseUtils.queryNumEntries(db, "disk_backup") + DatabaseUtils.queryNumEntries(db, "disk_retore"));
	}

	@Test
	public void job15VideoClientSignsInAndOut() throws Exception {
		// Keeps the token from a real sign-in, then clears preferences so only the broadcast can
		// store the user again.
		String token = TestSupport.signIn("carol", "carol123").getString("tv_token");
		SharedPreferencesHelper.getEditor().clear().commit();
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(LetvLoginStatusReceiver.LOGIN_ACTION)
				.putExtra("userId", "10003").putExtra("token", token));
		// The receiver's work ends on the main looper; the nickname appearing shows it fetched the
		// user for the token.
		TestSupport.idleUntil(10, () -> "卡罗尔".equals(prefs().getString("mLetvNickName", "")));
		assertEquals(token, prefs().getString("mLtevSsotk", ""));
		assertEquals("10003", prefs().getString("mLtevUid", ""));

		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(LetvLoginStatusReceiver.LOGOUT_ACTION));
		// One idle lets the logout broadcast be handled before checking the user is gone.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(LoginUtils.getInstance().isLogined());
	}

	/** The head the server serves for the signed-in user, loaded into the view. */
	private static void headShown(ImageView view) throws Exception {
		MemoryCache cache = ImageLoader.getInstance().getMemoryCache();
		// Image loader memory keys are the URL followed by an underscore and a size, so for uid
		// 10003 "/avatar/10003.png_" matches only that user's cached avatar.
		String head = "/avatar/" + LoginUtils.getInstance().getUID() + ".png_";
		TestSupport.idleUntil(10, () -> {
			Drawable d = view.getDrawable();
			for (String key : cache.keys()) {
				// Compares by identity: the view must show the cached bitmap itself, not merely
				// some image.
				if (key.contains(head) && d instanceof BitmapDrawable && ((BitmapDrawable) d).getBitmap() == cache.get(key)) {
					return true;
				}
			}
			return false;
		});
	}

	private static SharedPreferences prefs() {
		return SharedPreferencesHelper.getSharedPreferences();
	}

	/**
	 * Each row carries the current uid and a fixed package name; only the given column differs
	 * between tables.
	 */
	private static ContentValues row(String key, String value) {
		ContentValues row = new ContentValues();
		row.put("uid", LoginUtils.getInstance().getUID());
		row.put("packageName", "com.example.app");
		row.put(key, value);
		return row;
	}
}
