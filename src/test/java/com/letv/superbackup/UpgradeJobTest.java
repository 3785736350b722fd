/*
 * Checks the upgrade offer on the main screen by writing an apk and a properties file into the
 * upgrade folder under CloudServer.dataDir(), then opening SelectWhatToBackupActivity signed in as
 * alice. publish sets versionCode and minVersion, and each test picks values against the app's own
 * version: 5 is offered as newer, 4 shows nothing, and minVersion 5 makes the offer forced.
 * awaitDialog polls the main looper until a dialog shows; confirming must download the apk byte
 * for byte and start an install intent, and refusing a forced offer must finish the activity and
 * kill the process.
 */
package com.letv.superbackup;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.Process;
import android.widget.TextView;

import com.letv.superbackup.activity.SelectWhatToBackupActivity;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;

import cloudserver.CloudServer;

/** Job 14: the main screen asks the upgrade server; a newer version is offered, downloaded and installed. */
@RunWith(RobolectricTestRunner.class)
public class UpgradeJobTest {

	/**
	 * The same folder for every test, cleared in setUp so one test's published version cannot
	 * reach the next.
	 */
	private final File dir = new File(CloudServer.dataDir(), "upgrade");
	/**
	 * Only these bytes matter, since the downloaded file is compared against them byte for byte.
	 */
	private final byte[] apk = "PK\3\4 superbackup 1.2.0".getBytes(StandardCharsets.UTF_8);

	@Before
	public void setUp() throws Exception {
		// listFiles returns null when the folder does not exist yet, so the loop falls back to an
		// empty array.
		for (File f : dir.listFiles() == null ? new File[0] : dir.listFiles()) {
			f.delete();
		}
		dir.mkdirs();
		// The main screen is opened signed in, as after a name-and-password reply.
		TestSupport.signIn("alice", "alice123");
	}

	/**
	 * versionCode is compared with the app's version; minVersion decides whether the offer can be
	 * refused or ends the app.
	 */
	private void publish(int versionCode, int minVersion) throws Exception {
		Files.write(new File(dir, "superbackup.apk").toPath(), apk);
		Files.write(new File(dir, "superbackup.properties").toPath(), ("versionCode=" + versionCode
				+ "\nversionName=1.2.0\ndescription=修复若干问题\nminVersion=" + minVersion + "\n").getBytes(StandardCharsets.UTF_8));
	}

	private SelectWhatToBackupActivity mainScreen() {
		return Robolectric.buildActivity(SelectWhatToBackupActivity.class).setup().get();
	}

	private Dialog awaitDialog() throws Exception {
		TestSupport.idleUntil(20, () -> ShadowDialog.getLatestDialog() != null);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		return dialog;
	}

	private static String text(Dialog dialog, int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}

	@Test
	public void newerVersionIsOfferedDownloadedAndOpenedForInstall() throws Exception {
		// Newer than the app and not forced, so the cancel button offers to postpone.
		publish(5, 0);
		SelectWhatToBackupActivity activity = mainScreen();
		Dialog dialog = awaitDialog();
		assertEquals("发现新版本 1.2.0", text(dialog, R.id.upgrade_title));
		assertEquals("修复若干问题", text(dialog, R.id.upgrade_desc_tv));
		assertEquals("以后再说", text(dialog, R.id.upgrade_cancel));

		dialog.findViewById(R.id.upgrade_confirm).performClick();
		assertFalse(dialog.isShowing());
		Context app = RuntimeEnvironment.getApplication();
		// A one-element array lets the polling lambda store the intent it finds, since lambdas can
		// only capture effectively final locals.
		Intent[] install = new Intent[1];
		TestSupport.idleUntil(20, () -> (install[0] = shadowOf(activity).getNextStartedActivity()) != null);
		// External storage is removed here, so App configured its private "updata" folder.
		File file = new File(app.getDir("updata", Context.MODE_PRIVATE), "superbackup.apk");
		assertEquals(Intent.ACTION_VIEW, install[0].getAction());
		assertEquals("application/vnd.android.package-archive", install[0].getType());
		assertEquals(file.getAbsolutePath(), install[0].getData().getPath());
		assertArrayEquals(apk, Files.readAllBytes(file.toPath()));
		assertFalse(activity.isFinishing());
	}

	@Test
	public void sameVersionShowsNothing() throws Exception {
		// A versionCode of 4 counts as current, so no dialog may appear at any point.
		publish(4, 0);
		mainScreen();
		// The check runs on its own thread; once it has ended its answer is on the main looper.
		TestSupport.idleUntil(20, () -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> "upgrade-check".equals(t.getName())));
		// One more idle delivers whatever answer the ended check posted, before asserting there is
		// no dialog.
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(ShadowDialog.getLatestDialog());
	}

	@Test
	public void refusedForcedUpgradeEndsTheApp() throws Exception {
		// minVersion 5 makes the offer forced, so the cancel button reads as exit instead of
		// later.
		publish(5, 5);
		SelectWhatToBackupActivity activity = mainScreen();
		Dialog dialog = awaitDialog();
		assertEquals("退出", text(dialog, R.id.upgrade_cancel));
		dialog.findViewById(R.id.upgrade_cancel).performClick();
		assertTrue(activity.isFinishing());
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
	}
}
