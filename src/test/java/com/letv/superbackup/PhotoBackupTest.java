/*
 * Backs up DCIM photos and deletes the cloud album against the test cloud, with some server routes
 * overridden in single tests. setUp empties user 10001's photo folder, registers fresh providers
 * and signs in. It keeps the activity controller so one test can destroy the screen. photo()
 * writes random bytes into PHOTO_DIR and lists the file for MediaStore. Most tests read the photo
 * row's state text and the album's .bin files. Two tests drive Upload and UploadThread directly.
 */
package com.letv.superbackup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.TextView;

import com.letv.superbackup.activity.SelectWhatToBackupActivity;
import com.letv.superbackup.model.BackupPhotoAgent;
import com.letv.superbackup.upload.tool.Upload;
import com.letv.superbackup.upload.tool.UploadServerException;
import com.letv.superbackup.upload.tool.UploadThread;
import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Random;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import cloudserver.CloudServer;

/** Jobs 9 and 10: back up the photos under DCIM, delete the cloud album. */
@RunWith(RobolectricTestRunner.class)
public class PhotoBackupTest {
	private static final File ALBUM = new File(CloudServer.dataDir(), "users/10001/photos");
	private ActivityController<SelectWhatToBackupActivity> controller;
	private SelectWhatToBackupActivity activity;
	private TextView state;

	@Before
	public void setUp() throws Exception {
		File[] old = ALBUM.listFiles();
		for (File f : old == null ? new File[0] : old) {
			f.delete();
		}
		PhoneProviders.register();
		TestSupport.signIn("alice", "alice123");
		controller = Robolectric.buildActivity(SelectWhatToBackupActivity.class).setup();
		activity = controller.get();
		state = activity.findViewById(R.id.photo_backup_state_text);
	}

	private static void network(NetworkInfo info) {
		// A null active network makes the phone look offline to the app.
		shadowOf((ConnectivityManager) App.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(info);
	}

	/** A photo of the given size with random bytes in DCIM, known to MediaStore. */
	private static File photo(String name, int size) throws Exception {
		File f = new File(BackupPhotoAgent.PHOTO_DIR, name);
		f.getParentFile().mkdirs();
		byte[] b = new byte[size];
		// The bytes are unseeded random, so each photo's content differs and can be matched in the
		// album by value.
		new Random().nextBytes(b);
		Files.write(f.toPath(), b);
		PhoneProviders.photos.add(f);
		return f;
	}

	private static List<byte[]> album() throws Exception {
		List<byte[]> out = new ArrayList<>();
		File[] bins = ALBUM.listFiles((d, n) -> n.endsWith(".bin"));
		for (File f : bins == null ? new File[0] : bins) {
			out.add(Files.readAllBytes(f.toPath()));
		}
		return out;
	}

	/** Clicks the photo row and, on the phone's mobile network, confirms the dialog. */
	private void clickPhotoRow() {
		activity.findViewById(R.id.backup_photo_layout).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	private void clickAndWait(String expected) throws Exception {
		clickPhotoRow();
		TestSupport.idleUntil(60, () -> expected.equals(state.getText().toString()));
	}

	@Test
	public void backsUpNewPhotosOnce() throws Exception {
		File small = photo("IMG_1.jpg", 200 * 1024);
		File big = photo("IMG_2.jpg", 1500 * 1024);
		List<String> seen = new ArrayList<>();
		clickPhotoRow();
		String done = activity.getString(R.string.backup_contacts_ticker_success, DateFormat.format("yyyy.MM.dd", new Date()));
		// Every state text seen while polling is kept, so the progress text can be checked
		// afterwards.
		TestSupport.idleUntil(60, () -> {
			seen.add(state.getText().toString());
			return done.equals(state.getText().toString());
		});
		List<byte[]> album = album();
		assertEquals(2, album.size());
		for (File f : new File[] { small, big }) {
			byte[] bytes = Files.readAllBytes(f.toPath());
			assertTrue(f.getName(), album.stream().anyMatch(x -> Arrays.equals(x, bytes)));
		}
		// Either photo may be uploaded first, so the 1/2 progress text is accepted with either
		// name.
		assertTrue(seen.toString(), seen.contains("1/2 " + small.getName() + "正在备份") || seen.contains("1/2 " + big.getName() + "正在备份"));

		// A second run finds nothing new, shows the no-photo hint and leaves the album at two
		// files.
		clickAndWait(activity.getString(R.string.backup_no_photo_ticker));
		assertEquals(2, album().size());
	}

	@Test
	public void networkLostDuringScanShowsNetworkError() throws Exception {
		photo("IMG_3.jpg", 1024);
		clickPhotoRow();
		// The network goes away right after the click, while the photos are still being scanned.
		network(null);
		TestSupport.idleUntil(30, () -> state.getText().toString().startsWith("网络错误"));
		// After waiting and draining again, the exact final text must still show the network error
		// with zero successes and zero failures.
		Thread.sleep(1000);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("网络错误   成功:0  失败:0", state.getText().toString());
		assertTrue(album().isEmpty());
	}

	/** The cloud's busy reply: an error code and no result. */
	private static void busy(HttpExchange ex, int status) throws IOException {
		TestSupport.reply(ex, status, "application/json", "{\"code\":5001,\"errorCode\":\"100005\",\"msg\":\"busy\"}");
	}

	/**
	 * One photo's upload grant is refused, the next one's request fails, the last one is granted
	 * after both: the row ends once, with the count, when the last one is done.
	 */
	@Test
	public void refusedAndFailedGrantsEndWithTheCount() throws Exception {
		photo("IMG_4.jpg", 1024);
		photo("IMG_5.jpg", 1024);
		photo("IMG_6.jpg", 1024);
		List<String> seen = new ArrayList<>();
		// The grant route answers by file name. IMG_4 is refused at once. IMG_5 fails with HTTP
		// 500 after 600 ms. IMG_6 goes to the real server after 1500 ms, so both failures come in
		// before the success.
		try (AutoCloseable a = TestSupport.answer("/assistant/api/upload", ex -> {
			String query = ex.getRequestURI().getRawQuery();
			try {
				if (query.contains("fname=IMG_4.jpg")) {
					busy(ex, 200);
				} else if (query.contains("fname=IMG_5.jpg")) {
					Thread.sleep(600);
					busy(ex, 500);
				} else {
					Thread.sleep(1500);
					CloudServer.ensureStarted().handle(ex);
				}
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
		})) {
			clickPhotoRow();
			TestSupport.idleUntil(60, () -> {
				seen.add(state.getText().toString());
				// The test is done only when one photo is stored and the final text reports one
				// success and two failures.
				return album().size() == 1 && "备份完成   成功:1  失败:2".equals(state.getText().toString());
			});
		}
		// No 备份完成 text with zero successes may appear at any point, so the row did not end before
		// the granted upload was finished.
		assertFalse(seen.toString(), seen.stream().anyMatch(t -> t.startsWith("备份完成   成功:0")));
	}

	/** The check of one photo gets a page that is not JSON: the other photo is still backed up. */
	@Test
	public void pageInsteadOfJsonSkipsOnlyThatPhoto() throws Exception {
		photo("IMG_7.jpg", 1024);
		File second = photo("IMG_8.jpg", 1024);
		AtomicInteger checks = new AtomicInteger();
		try (AutoCloseable a = TestSupport.answer("/assistant/api/file", ex -> {
			// Only the first file check of the run gets an HTML page; later checks go to the real
			// server.
			if (checks.getAndIncrement() == 0) {
				TestSupport.reply(ex, 200, "text/html", "<html><body>busy</body></html>");
			} else {
				CloudServer.ensureStarted().handle(ex);
			}
		})) {
			clickPhotoRow();
			byte[] bytes = Files.readAllBytes(second.toPath());
			// The test waits for IMG_8's bytes to appear among the album's .bin files.
			TestSupport.idleUntil(60, () -> album().stream().anyMatch(x -> Arrays.equals(x, bytes)));
		}
	}

	/** The cloud refuses the photo's chip: the row counts it as failed, not as backed up. */
	@Test
	public void refusedChipCountsAsFailed() throws Exception {
		photo("IMG_9.jpg", 1024);
		try (AutoCloseable a = TestSupport.answer("/upload/chip", ex -> busy(ex, 200))) {
			clickAndWait("备份完成   成功:0  失败:1");
		}
		assertTrue(album().isEmpty());
	}

	/** The user leaves the main screen while a photo is still being backed up. */
	@Test
	public void backupEndingAfterTheScreenIsGone() throws Exception {
		photo("IMG_10.jpg", 1024);
		View icon = activity.findViewById(R.id.photo_backup_state_img);
		clickPhotoRow();
		// The test waits until the scan has started before the screen is torn down.
		TestSupport.idleUntil(30, () -> "正在检索照片...".equals(state.getText().toString()));
		// Pause, stop and destroy run in the order the platform uses when a screen is left.
		controller.pause().stop().destroy();
		// The icon view was taken before the destroy. It turning visible marks the backup's end
		// after the screen is gone, and one photo must then be stored.
		TestSupport.idleUntil(60, () -> icon.getVisibility() == View.VISIBLE);
		assertEquals(1, album().size());
	}

	/** A busy reply to an upload's start is reported as the server's error, each time it is tried. */
	@Test
	public void busyReplyIsReportedOnEveryTry() throws Exception {
		File f = photo("IMG_11.jpg", 1024);
		try (AutoCloseable a = TestSupport.answer("/upload/busy", ex -> busy(ex, 200))) {
			// Upload is built directly with an app key and token, without the screen.
			Upload upload = new Upload("http://cloud.example/upload/busy", "appkey", "token");
			// Two tries on the same Upload must each throw UploadServerException with the message
			// "code:5001 busy".
			for (int i = 0; i < 2; i++) {
				try {
					upload.beginUpload(f.getPath());
					fail("no error on try " + i);
				} catch (UploadServerException e) {
					assertEquals("code:5001 busy", e.getMessage());
				}
			}
		}
	}

	/** A chip upload stopped before the cloud has the whole file is not a success. */
	@Test
	public void stoppedChipUploadIsNotASuccess() throws Exception {
		File f = photo("IMG_12.jpg", 1024);
		UploadThread chip = new UploadThread(f.getPath(), 1, 1024, 1024, "u1", "http://cloud.example/upload/chip?uploadId=u1", null);
		// Stopping the thread before run() means the chip is never fully sent, so getStatus must
		// be -1.
		chip.setRun(false);
		chip.run();
		assertEquals(-1, chip.getStatus());
	}

	@Test
	public void deletesEveryCloudPhoto() throws Exception {
		ALBUM.mkdirs();
		for (String id : new String[] { "p1", "p2" }) {
			Files.write(new File(ALBUM, id + ".bin").toPath(), id.getBytes());
			// Each album entry is a .bin payload with a .json file holding its id and fileid.
			Files.write(new File(ALBUM, id + ".json").toPath(), ("{\"id\":\"" + id + "\",\"fileid\":\"" + id + "\"}").getBytes());
		}
		activity.findViewById(R.id.backup_photo_layout_delete).performClick();
		TestSupport.idleUntil(30, () -> album().isEmpty());
		// Both the .bin and the .json files must be gone, not just the payloads.
		assertEquals(0, ALBUM.list().length);
	}
}
