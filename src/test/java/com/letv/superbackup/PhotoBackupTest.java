package com.letv.superbackup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.text.format.DateFormat;
import android.widget.TextView;

import com.letv.superbackup.activity.SelectWhatToBackupActivity;
import com.letv.superbackup.model.BackupPhotoAgent;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Random;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import cloudserver.CloudServer;

/** Jobs 9 and 10: back up the photos under DCIM, delete the cloud album. */
@RunWith(RobolectricTestRunner.class)
public class PhotoBackupTest {
	private static final File ALBUM = new File(CloudServer.dataDir(), "users/10001/photos");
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
		activity = Robolectric.buildActivity(SelectWhatToBackupActivity.class).setup().get();
		state = activity.findViewById(R.id.photo_backup_state_text);
	}

	private static void network(NetworkInfo info) {
		shadowOf((ConnectivityManager) App.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(info);
	}

	/** A photo of the given size with random bytes in DCIM, known to MediaStore. */
	private static File photo(String name, int size) throws Exception {
		File f = new File(BackupPhotoAgent.PHOTO_DIR, name);
		f.getParentFile().mkdirs();
		byte[] b = new byte[size];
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
		assertTrue(seen.toString(), seen.contains("1/2 " + small.getName() + "正在备份") || seen.contains("1/2 " + big.getName() + "正在备份"));

		clickAndWait(activity.getString(R.string.backup_no_photo_ticker));
		assertEquals(2, album().size());
	}

	@Test
	public void networkLostDuringScanShowsNetworkError() throws Exception {
		photo("IMG_3.jpg", 1024);
		clickPhotoRow();
		network(null);
		TestSupport.idleUntil(30, () -> state.getText().toString().startsWith("网络错误"));
		Thread.sleep(1000);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("网络错误   成功:0  失败:0", state.getText().toString());
		assertTrue(album().isEmpty());
	}

	@Test
	public void deletesEveryCloudPhoto() throws Exception {
		ALBUM.mkdirs();
		for (String id : new String[] { "p1", "p2" }) {
			Files.write(new File(ALBUM, id + ".bin").toPath(), id.getBytes());
			Files.write(new File(ALBUM, id + ".json").toPath(), ("{\"id\":\"" + id + "\",\"fileid\":\"" + id + "\"}").getBytes());
		}
		activity.findViewById(R.id.backup_photo_layout_delete).performClick();
		TestSupport.idleUntil(30, () -> album().isEmpty());
		assertEquals(0, ALBUM.list().length);
	}
}
