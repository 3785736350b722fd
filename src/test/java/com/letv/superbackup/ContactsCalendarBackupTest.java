/*
 * Backs up contacts and calendar events from the main screen's rows against the test cloud, then
 * checks user 10001's folders. setUp empties those folders, registers fresh phone providers, signs
 * in and builds the main screen. Each test fills the provider lists, clicks a row and waits for
 * that row's state text. A success must store exactly one file per kind: a vCard holding every
 * contact, or a JSON array holding every event. A missing column, a refused chip, an empty phone
 * or an unknown token must each end in failure or hint text, with nothing stored.
 */
package com.letv.superbackup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.CursorWrapper;
import android.net.Uri;
import android.text.format.DateFormat;
import android.widget.TextView;

import com.letv.superbackup.activity.SelectWhatToBackupActivity;
import com.letv.superbackup.utils.SharedPreferencesHelper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Date;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import cloudserver.CloudServer;

/** Jobs 7 and 8: back up contacts and calendar from the main screen's rows. */
@RunWith(RobolectricTestRunner.class)
public class ContactsCalendarBackupTest {
	private static final File USER = new File(CloudServer.dataDir(), "users/10001");
	private SelectWhatToBackupActivity activity;

	@Before
	public void setUp() throws Exception {
		for (String kind : new String[] { "contacts", "calendar" }) {
			File[] old = new File(USER, kind).listFiles();
			// listFiles returns null when the folder does not exist yet, and that is treated as
			// nothing to delete.
			for (File f : old == null ? new File[0] : old) {
				f.delete();
			}
		}
		PhoneProviders.register();
		TestSupport.signIn("alice", "alice123");
		activity = Robolectric.buildActivity(SelectWhatToBackupActivity.class).setup().get();
	}

	/** Clicks a row and waits until its state text reads the expected text. */
	private void clickAndWait(int row, int stateText, String expected) throws Exception {
		activity.findViewById(row).performClick();
		TextView state = activity.findViewById(stateText);
		TestSupport.idleUntil(30, () -> expected.equals(state.getText().toString()));
	}

	private static File[] bins(String kind) {
		// Only the payload .bin files are counted, not any files stored beside them.
		File[] bins = new File(USER, kind).listFiles((d, n) -> n.endsWith(".bin"));
		return bins == null ? new File[0] : bins;
	}

	private static String stored(String kind) throws Exception {
		File[] bins = bins(kind);
		// Exactly one stored file is expected, so a duplicate upload fails the test.
		assertEquals(1, bins.length);
		return new String(Files.readAllBytes(bins[0].toPath()), StandardCharsets.UTF_8);
	}

	private String success() {
		// The success text embeds today's date as yyyy.MM.dd through the string resource's format
		// argument.
		return activity.getString(R.string.backup_contacts_ticker_success, DateFormat.format("yyyy.MM.dd", new Date()));
	}

	@Test
	public void backsUpEveryContactAsVCard() throws Exception {
		PhoneProviders.contacts.addAll(Arrays.asList("张三", "李四", "王五"));
		// an export an earlier backup left behind: emptied first, so only the new export stays
		File exports = new File(activity.getString(R.string.config_export_dir));
		exports.mkdirs();
		Files.write(new File(exports, "00001.vcf").toPath(), "BEGIN:VCARD\nFN:旧\nEND:VCARD\n".getBytes(StandardCharsets.UTF_8));
		clickAndWait(R.id.backup_contacts_layout, R.id.contacts_backup_state_text, success());
		// One file is left in the export folder, so the old export was cleared and only the new
		// one written.
		assertEquals(1, exports.list().length);
		String vcard = stored("contacts");
		for (String name : PhoneProviders.contacts) {
			assertTrue(vcard, vcard.contains("FN:" + name));
		}
		// Splitting on the card marker gives one more piece than there are cards. Three contacts
		// give 4 pieces, and 4 minus 1 is 3.
		assertEquals(3, vcard.split("BEGIN:VCARD").length - 1);
	}

	@Test
	public void backsUpEveryEventAsJson() throws Exception {
		PhoneProviders.events.addAll(Arrays.asList("晨会", "牙医"));
		clickAndWait(R.id.backup_calendar_layout, R.id.calendar_backup_state_text, success());
		JSONArray events = new JSONArray(stored("calendar"));
		assertEquals(2, events.length());
		assertEquals("晨会", events.getJSONObject(0).getString("title"));
		assertEquals("牙医", events.getJSONObject(1).getString("title"));
		// The provider supplies 0 and 1 for these columns, and the JSON must carry them as the
		// strings "0" and "1".
		assertEquals("0", events.getJSONObject(0).getString("guestsCanInviteOthers"));
		assertEquals("1", events.getJSONObject(0).getString("guestsCanSeeGuests"));
	}

	/** An older phone's calendar provider: its events have no availability column. */
	public static class OlderCalendar extends PhoneProviders {
		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
			Cursor c = super.query(uri, projection, selection, args, sort);
			// Only the events query is wrapped; every other query passes through unchanged.
			return !uri.getPath().equals("/events") ? c : new CursorWrapper(c) {
				@Override
				public int getColumnIndex(String name) {
					// -1 is what Cursor.getColumnIndex returns for a missing column, so the reader
					// sees no availability column.
					return "availability".equals(name) ? -1 : super.getColumnIndex(name);
				}
			};
		}
	}

	/** Events the builder cannot read: the row says the backup failed, and nothing is uploaded. */
	@Test
	public void unreadableEventsShowFailure() throws Exception {
		// This provider is registered after setUp's, for the calendar authority only.
		Robolectric.setupContentProvider(OlderCalendar.class, "com.android.calendar");
		PhoneProviders.events.add("晨会");
		clickAndWait(R.id.backup_calendar_layout, R.id.calendar_backup_state_text, activity.getString(R.string.backup_contacts_ticker_failed));
		assertEquals(0, bins("calendar").length);
	}

	/** The cloud refuses the calendar file's chip: the row ends in failure. */
	@Test
	public void refusedChipShowsFailure() throws Exception {
		PhoneProviders.events.add("晨会");
		// answer overrides the /upload/chip route until it is closed. The reply is HTTP 200 but
		// carries error code 5001.
		try (AutoCloseable a = TestSupport.answer("/upload/chip",
				ex -> TestSupport.reply(ex, 200, "application/json", "{\"code\":5001,\"msg\":\"busy\"}"))) {
			clickAndWait(R.id.backup_calendar_layout, R.id.calendar_backup_state_text, activity.getString(R.string.backup_contacts_ticker_failed));
		}
		assertEquals(0, bins("calendar").length);
	}

	@Test
	public void emptyPhoneShowsHints() throws Exception {
		clickAndWait(R.id.backup_contacts_layout, R.id.contacts_backup_state_text, activity.getString(R.string.backup_no_contacts_ticker));
		clickAndWait(R.id.backup_calendar_layout, R.id.calendar_backup_state_text, activity.getString(R.string.backup_no_calendar_ticker));
		assertEquals(0, bins("contacts").length + bins("calendar").length);
	}

	/** A session the cloud no longer knows (a token from an earlier server run): the rows say so. */
	@Test
	public void refusedSessionShowsFailure() throws Exception {
		PhoneProviders.contacts.add("张三");
		PhoneProviders.events.add("晨会");
		// Replaces the stored session token with one the server never issued, before either row is
		// clicked.
		SharedPreferencesHelper.getSharedPreferences().edit().putString("mLtevSsotk", "0123456789abcdef").commit();
		String failed = activity.getString(R.string.backup_contacts_ticker_failed);
		clickAndWait(R.id.backup_contacts_layout, R.id.contacts_backup_state_text, failed);
		clickAndWait(R.id.backup_calendar_layout, R.id.calendar_backup_state_text, failed);
		assertEquals(0, bins("contacts").length + bins("calendar").length);
	}
}
