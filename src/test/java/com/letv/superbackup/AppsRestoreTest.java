/*
 * Tests listing and restoring backed-up apps from the cloud. Each test starts signed in with an
 * empty cloud app folder. The helpers back up two packages through BackupManager and open the
 * restore screen through the second main-screen tab. The tests cover a removed app being
 * downloaded and opened by the installer intent, and a restored and then removed app being offered
 * again. They also cover paging with a footer that survives a failed load, pull-to-refresh to the
 * empty view, and the background restore list.
 */
package com.letv.superbackup;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.letv.superbackup.activity.MainActivity;
import com.letv.superbackup.activity.RestoreActivity;
import com.letv.superbackup.appinfo.AppInfoItem;
import com.letv.superbackup.appinfo.AppInfoManager;
import com.letv.superbackup.database.BackupTable;
import com.letv.superbackup.database.RetoreTable;
import com.letv.superbackup.model.RestoreMetaData;
import com.letv.superbackup.utils.FileUtils;
import com.letv.superbackup.utils.XListView;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Jobs 12 and 16: the user's backed-up apps listed from the cloud and restored. */
@RunWith(RobolectricTestRunner.class)
public class AppsRestoreTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Before
	public void signedInWithEmptyCloud() throws Exception {
		AppsBackupTest.freshAppList();
		AppsBackupTest.clearApps();
		TestSupport.signIn("alice", "alice123");
	}

	/** Two apps installed and backed up through the app's BackupManager. */
	private byte[] twoAppsBackedUp() throws Exception {
		AppsBackupTest.install(tmp.getRoot(), "org.example.notes", "Notes", 600_000);
		byte[] clock = AppsBackupTest.install(tmp.getRoot(), "org.example.clock", "Clock", 40_000);
		List<AppInfoItem> mine = new ArrayList<AppInfoItem>();
		// Only the packages installed here are backed up; any other app the host reports is left
		// out.
		for (AppInfoItem item : AppInfoManager.getInstance().getInstalledAppList()) {
			if (item.mPackageName.startsWith("org.example.")) {
				mine.add(item);
			}
		}
		shadowOf(android.os.Looper.getMainLooper()).idle(); // the service binds as the app starts
		// The callback ignores progress; completion is read from the backup table instead.
		BackupManager.getInstance().backup(mine, (position, item, agent) -> { });
		TestSupport.idleUntil(60, () -> BackupTable.queryStatus("org.example.notes") == 2
				&& BackupTable.queryStatus("org.example.clock") == 2);
		return clock;
	}

	private static RestoreActivity openRestoreScreen() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		((ViewGroup) main.findViewById(android.R.id.tabs)).getChildAt(1).performClick();
		Intent next = shadowOf(main).getNextStartedActivity();
		return Robolectric.buildActivity(RestoreActivity.class, next).setup().get();
	}

	@Test
	public void aRemovedAppIsDownloadedAndOpenedForInstall() throws Exception {
		byte[] clock = twoAppsBackedUp();
		shadowOf(App.getInstance().getPackageManager()).deletePackage("org.example.clock");
		RestoreActivity screen = openRestoreScreen();
		XListView list = (XListView) screen.findViewById(R.id.store_list);
		// The two items, plus the list's header and footer views, make four adapter entries.
		TestSupport.idleUntil(10, () -> list.getAdapter().getCount() == 4); // with header and footer

		// Restore rows join name and version with no gap, unlike the backup rows.
		View notes = AppsBackupTest.row(list, "NotesV1.3");
		assertEquals("已经安装", AppsBackupTest.text(notes, R.id.status_txt));
		assertEquals(View.VISIBLE, notes.findViewById(R.id.status_txt).getVisibility());
		View removed = AppsBackupTest.row(list, "ClockV1.3");
		// A package that is no longer installed has its installed label hidden, and its row can be
		// ticked.
		assertEquals(View.GONE, removed.findViewById(R.id.status_txt).getVisibility());
		removed.findViewById(R.id.last_btn).performClick();
		Button restore = (Button) screen.findViewById(R.id.retorebtn);
		assertEquals("恢复(1)", restore.getText().toString());
		restore.performClick();
		((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// After the dialog is confirmed and the looper drained, the button no longer shows a
		// count.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals("恢复", restore.getText().toString());

		// A one-element array lets the polling lambda keep the intent it finds, since a lambda
		// cannot assign a local variable.
		Intent[] install = new Intent[1];
		// getNextStartedActivity consumes each intent, so the one found is stored rather than
		// fetched again.
		TestSupport.idleUntil(20, () -> (install[0] = shadowOf(screen).getNextStartedActivity()) != null);
		assertEquals(Intent.ACTION_VIEW, install[0].getAction());
		assertEquals("application/vnd.android.package-archive", install[0].getType());
		File apk = new File(install[0].getData().getPath());
		// The downloaded APK is saved as Clock.apk in the backup folder, and its bytes must equal
		// the original install.
		assertEquals(Uri.fromFile(new File(FileUtils.BACKUP_FOLDER + "Clock.apk")), install[0].getData());
		assertArrayEquals(clock, Files.readAllBytes(apk.toPath()));
	}

	/** An app restored while installed and removed afterwards is offered again, not shown as installed. */
	@Test
	public void aRestoredAppRemovedLaterIsNotShownInstalled() throws Exception {
		twoAppsBackedUp();
		RestoreActivity screen = openRestoreScreen();
		XListView list = (XListView) screen.findViewById(R.id.store_list);
		TestSupport.idleUntil(10, () -> list.getAdapter().getCount() == 4);
		AppsBackupTest.row(list, "NotesV1.3").findViewById(R.id.last_btn).performClick();
		screen.findViewById(R.id.retorebtn).performClick();
		((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The test waits until the first status the restore table reports for notes is 4, and only
		// then removes the package.
		TestSupport.idleUntil(20, () -> RetoreTable.queryStatus("org.example.notes")[0] == 4);

		shadowOf(App.getInstance().getPackageManager()).deletePackage("org.example.notes");
		// After the removal, a refresh must show the restore button again instead of the installed
		// label.
		screen.refreshNew();
		View notes = AppsBackupTest.row(list, "NotesV1.3");
		assertEquals(View.GONE, notes.findViewById(R.id.status_txt).getVisibility());
		assertEquals(View.VISIBLE, notes.findViewById(R.id.last_btn).getVisibility());
	}

	/** 200 a page; the footer loads the rest, also after a failed try; a pull on the list refreshes it; nothing left: the empty view. */
	@Test
	public void listPagesLoadsMoreAndShowsEmptyView() throws Exception {
		AppsBackupTest.APPS.mkdirs();
		// 201 items with one-byte payloads and JSON metadata whose utime is the loop index. That
		// is one full page of 200 plus one item left over.
		for (int i = 0; i < 201; i++) {
			String key = "k" + i;
			Files.write(new File(AppsBackupTest.APPS, key + ".bin").toPath(), new byte[] { 1 });
			Files.write(new File(AppsBackupTest.APPS, key + ".json").toPath(), ("{\"id\":\"" + key + "\",\"package\":\"p" + i
					+ "\",\"apk_name\":\"App" + i + "\",\"file_name\":\"App" + i + ".apk\",\"apk_v\":\"V1&1\",\"utime\":" + i + "}").getBytes());
		}
		RestoreActivity screen = openRestoreScreen();
		XListView list = (XListView) screen.findViewById(R.id.store_list);
		View footer = screen.findViewById(R.id.xlistview_footer_content);
		// 200 rows plus header and footer make 202 entries. The footer stays visible because more
		// items remain.
		TestSupport.idleUntil(10, () -> list.getAdapter().getCount() == 202);
		assertEquals(View.VISIBLE, footer.getVisibility());
		// A load-more that fails (the server answers 500) leaves the next one on the second page.
		File broken = new File(AppsBackupTest.APPS, "broken.json");
		// While broken.json is present the listing request fails. After it is removed, the count
		// staying at 202 shows the failed load added nothing.
		Files.write(broken.toPath(), "{".getBytes());
		Files.write(new File(AppsBackupTest.APPS, "broken.bin").toPath(), new byte[] { 1 });
		View loading = screen.findViewById(R.id.xlistview_footer_progressbar);
		footer.performClick();
		// The progress bar shows as soon as the footer is clicked and hides when the request ends,
		// whether it failed or not.
		assertEquals(View.VISIBLE, loading.getVisibility());
		TestSupport.idleUntil(10, () -> loading.getVisibility() == View.GONE);
		broken.delete();
		assertEquals(202, list.getAdapter().getCount());
		footer.performClick();
		// The retry adds exactly the one remaining item, so it asked for the second page again.
		// With all 201 loaded, the footer hides.
		TestSupport.idleUntil(10, () -> list.getAdapter().getCount() == 203);
		assertEquals(View.GONE, footer.getVisibility());

		AppsBackupTest.clearApps();
		long t = SystemClock.uptimeMillis();
		// A pull gesture goes down near the top, moves 590 pixels down within 50 ms and releases.
		// That refreshes the list against the now empty cloud.
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 100, 600, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 100, 600, 0));
		TestSupport.idleUntil(10, () -> screen.findViewById(R.id.emptyView).getVisibility() == View.VISIBLE);
		// With nothing to restore, the bottom button bar is hidden too.
		assertEquals(View.GONE, screen.findViewById(R.id.bottom_button).getVisibility());
	}

	/** Job 16: the background restore list is fetched over https and parsed. */
	@Test
	public void backgroundRestoreListHoldsTheBackedUpApps() throws Exception {
		twoAppsBackedUp();
		// The restore command runs with no screen open. The private mList is then polled by
		// reflection until RestoreManager has set it.
		AppManager.getInstance().triggerBackupRestoreEvent(CommandDispatcher.MSG_REQURIE_RESTORE);
		Field field = RestoreManager.class.getDeclaredField("mList");
		field.setAccessible(true);
		TestSupport.idleUntil(10, () -> field.get(RestoreManager.getInstance()) != null);
		@SuppressWarnings("unchecked")
		List<RestoreMetaData> got = (List<RestoreMetaData>) field.get(RestoreManager.getInstance());
		assertEquals(2, got.size());
		// Each entry must be one of the two installed packages with versionCode 3 from install(),
		// an https address and type 1.
		for (RestoreMetaData m : got) {
			assertTrue(m.toString(), m.packageName.startsWith("org.example.") && m.versionCode == 3
					&& m.store_uri.startsWith("https://") && "1".equals(m.type));
		}
	}
}
