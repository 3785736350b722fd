/*
 * Tests app backup from start to finish against the cloud server in the test. Before each test,
 * the app-list singleton is reset, the user's cloud app folder is emptied and the user signs in.
 * Packages are installed with random APK files behind them. The backup screen is opened through
 * the first main-screen tab, and the mobile-data dialog is confirmed. One test checks the
 * select-all toggle, the button counts, the rows' backed-up text and the stored APK bytes. The
 * other removes a ticked package and expects a failed row with nothing uploaded. The static
 * helpers are also used by the restore tests.
 */
package com.letv.superbackup;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.letv.superbackup.activity.BackupActivity;
import com.letv.superbackup.activity.MainActivity;
import com.letv.superbackup.database.BackupTable;
import com.letv.superbackup.utils.Tools;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import cloudserver.CloudServer;

/** Job 11: back up apps (main screen row -> MainActivity -> BackupActivity -> the cloud). */
@RunWith(RobolectricTestRunner.class)
public class AppsBackupTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * The folder where the server keeps uploaded APKs for user 10001. Each APK is one .bin file
	 * named by its content hash.
	 */
	static final File APPS = new File(CloudServer.dataDir(), "users/10001/apps");

	@Before
	public void signedInWithEmptyCloud() throws Exception {
		freshAppList();
		clearApps();
		TestSupport.signIn("alice", "alice123");
	}

	/** AppInfoManager keeps the first test's PackageManager in a static: each test's phone needs its own. */
	static void freshAppList() throws Exception {
		java.lang.reflect.Field f = com.letv.superbackup.appinfo.AppInfoManager.class.getDeclaredField("mInstance");
		f.setAccessible(true);
		f.set(null, null);
	}

	static void clearApps() {
		File[] files = APPS.listFiles();
		// listFiles returns null when the folder does not exist yet, and the loop treats that as
		// nothing to delete.
		for (int i = 0; files != null && i < files.length; i++) {
			files[i].delete();
		}
	}

	/** Installs a third-party app whose APK is a real file of the given size; returns its bytes. */
	static byte[] install(File dir, String pkg, String label, int size) throws Exception {
		byte[] bytes = new byte[size];
		// The seed is the package name's hash, so a given package gets the same APK bytes on every
		// run.
		new Random(pkg.hashCode()).nextBytes(bytes);
		File apk = new File(dir, pkg + ".apk");
		Files.write(apk.toPath(), bytes);
		PackageInfo info = new PackageInfo();
		info.packageName = pkg;
		info.versionCode = 3;
		info.versionName = "1.3";
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = pkg;
		info.applicationInfo.nonLocalizedLabel = label;
		// Both source paths point at the written file, so either one that is read finds the same
		// bytes.
		info.applicationInfo.sourceDir = info.applicationInfo.publicSourceDir = apk.getPath();
		// Registering through the shadow package manager makes the package appear installed to the
		// app.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
		return bytes;
	}

	/** The list row whose name starts with the given app name. */
	static View row(ViewGroup list, String name) {
		// Idling first lets the adapter attach pending rows. Only rows that are currently children
		// of the list are searched.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView t = (TextView) list.getChildAt(i).findViewById(R.id.app_name);
			// A prefix match is used because the name text also carries the version, and after
			// backup the date and state. For example, "Notes  V1.3" followed by the date and 已备份.
			if (t != null && t.getText().toString().startsWith(name)) {
				return list.getChildAt(i);
			}
		}
		throw new AssertionError("no row " + name);
	}

	static BackupActivity openBackupScreen() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		ViewGroup tabs = (ViewGroup) main.findViewById(android.R.id.tabs);
		// The first tab's click starts the backup activity, and the started intent builds that
		// screen.
		tabs.getChildAt(0).performClick();
		Intent next = shadowOf(main).getNextStartedActivity();
		return Robolectric.buildActivity(BackupActivity.class, next).setup().get();
	}

	static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	/** The backup button on mobile data asks first; "继续" goes on. */
	static void backUp(BackupActivity screen) {
		screen.findViewById(R.id.selectOneBtn).performClick();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
	}

	@Test
	public void selectedAppsAreUploadedAndShownAsBackedUp() throws Exception {
		byte[] big = install(tmp.getRoot(), "org.example.notes", "Notes", 1_500_000);
		byte[] small = install(tmp.getRoot(), "org.example.clock", "Clock", 70_000);
		BackupActivity screen = openBackupScreen();
		android.widget.ListView list = (android.widget.ListView) screen.findViewById(R.id.listView);
		Button all = (Button) screen.findViewById(R.id.selectAllBtn);
		Button backup = (Button) screen.findViewById(R.id.selectOneBtn);

		// Select all then clear all: the label flips between 取消全选 and 全选, and the count follows
		// the adapter's size. With nothing selected, the backup button loses its count and is
		// disabled.
		all.performClick();
		assertEquals("取消全选", all.getText().toString());
		assertEquals("备份(" + list.getAdapter().getCount() + ")", backup.getText().toString());
		all.performClick();
		assertEquals("全选", all.getText().toString());
		assertEquals("备份", backup.getText().toString());
		assertFalse(backup.isEnabled());

		row(list, "Notes  V1.3").findViewById(R.id.uploadButton).performClick();
		row(list, "Clock  V1.3").findViewById(R.id.uploadButton).performClick();
		// Ticking the two rows by their upload buttons gives a count of 2.
		assertEquals("备份(2)", backup.getText().toString());
		backUp(screen);

		// Polls, up to the limit of 60, until both packages have status 2 in the backup table.
		TestSupport.idleUntil(60, () -> BackupTable.queryStatus("org.example.notes") == 2
				&& BackupTable.queryStatus("org.example.clock") == 2);
		// The first ten characters of the formatted current time must appear in each row's text,
		// and the text must end with 已备份.
		String today = Tools.formatDateString(screen, System.currentTimeMillis()).substring(0, 10);
		for (String name : new String[] { "Notes", "Clock" }) {
			String shown = text(row(list, name), R.id.app_name);
			assertTrue(shown, shown.contains(today) && shown.endsWith("已备份"));
		}
		for (byte[] apk : new byte[][] { big, small }) {
			// The cloud file name is the SHA-1 digest in lowercase hex. %040x keeps leading zeros,
			// so a digest whose first byte is 0x0a still gives 40 digits.
			String key = String.format("%040x", new java.math.BigInteger(1, java.security.MessageDigest.getInstance("SHA-1").digest(apk)));
			assertArrayEquals(apk, Files.readAllBytes(new File(APPS, key + ".bin").toPath()));
		}
	}

	@Test
	public void anAppRemovedBeforeBackupEndsAsFailed() throws Exception {
		install(tmp.getRoot(), "org.example.gone", "Gone", 10_000);
		BackupActivity screen = openBackupScreen();
		android.widget.ListView list = (android.widget.ListView) screen.findViewById(R.id.listView);
		row(list, "Gone").findViewById(R.id.uploadButton).performClick();
		// The package is deleted after it is ticked but before the backup starts, so only its
		// upload fails.
		shadowOf(screen.getPackageManager()).deletePackage("org.example.gone");
		backUp(screen);

		TestSupport.idleUntil(10, () -> "失败".equals(text(row(list, "Gone"), R.id.app_state)));
		// Status 1 in the backup table marks this failed app, where the first test waits for 2.
		assertEquals(1, BackupTable.queryStatus("org.example.gone"));
		// The folder is either missing or empty, so nothing reached the cloud.
		assertFalse(APPS.isDirectory() && APPS.list().length > 0);
	}
}
