/*
 * Serves contacts, calendar and image rows from static lists that tests fill before the app
 * queries them. query picks a reply by authority and path, builds a MatrixCursor from the lists'
 * current contents on each call, and returns null for any other address. insert hands out
 * increasing raw contact ids, delete always reports one row and update reports none. register
 * clears all three lists, so tests add items after calling it.
 */
package com.letv.superbackup;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;

/**
 * The phone's own providers, which the Robolectric host lacks: contacts (com.android.contacts),
 * calendar (com.android.calendar) and MediaStore images (media), over the in-test lists below.
 */
public class PhoneProviders extends ContentProvider {
	/**
	 * The lists are static, so every registered instance and every test share them.
	 */
	public static final List<String> contacts = new ArrayList<>();
	public static final List<String> events = new ArrayList<>();
	public static final List<File> photos = new ArrayList<>();
	private static final String[] EVENT_COLUMNS = { "_id", "calendar_id", "title", "dtstart", "dtend", "eventLocation",
			"description", "allDay", "eventStatus", "rrule", "rdate", "duration", "eventTimezone", "eventEndTimezone",
			"availability", "guestsCanModify", "guestsCanInviteOthers", "guestsCanSeeGuests", "hasAttendeeData", "hasAlarm" };
	/**
	 * register does not reset this counter, so raw contact ids keep rising for as long as the
	 * class stays loaded.
	 */
	private static int rawContactId;

	/** Registers the three providers, emptied. */
	public static void register() {
		contacts.clear();
		events.clear();
		photos.clear();
		for (String authority : new String[] { "com.android.contacts", "com.android.calendar", "media" }) {
			Robolectric.setupContentProvider(PhoneProviders.class, authority);
		}
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
		// Authority and path are joined, for example com.android.contacts/data. Query strings on
		// the Uri are not part of the match.
		String path = uri.getAuthority() + uri.getPath();
		MatrixCursor c;
		if (path.equals("com.android.contacts/contacts")) {
			c = new MatrixCursor(new String[] { "_id", "display_name" });
			for (int i = 0; i < contacts.size(); i++) {
				// Contact ids are list positions counted from 1, and the data rows below use the
				// same i + 1 to pair with them.
				c.addRow(new Object[] { i + 1, contacts.get(i) });
			}
		} else if (path.equals("com.android.contacts/data")) {
			c = new MatrixCursor(new String[] { "contact_id", "mimetype", "data1", "data2", "data3" });
			for (int i = 0; i < contacts.size(); i++) {
				// One phone row per contact: the number is 1380000000 followed by the index, so
				// the second contact gets 13800000001.
				c.addRow(new Object[] { i + 1, "vnd.android.cursor.item/phone_v2", "1380000000" + i, "2", null });
			}
		} else if (path.equals("com.android.calendar/calendars")) {
			c = new MatrixCursor(new String[] { "_id", "account_name", "calendar_displayName", "ownerAccount", "name" });
			c.addRow(new Object[] { 1, "local", "本机", "local", "本机" });
		} else if (path.equals("com.android.calendar/events")) {
			c = new MatrixCursor(EVENT_COLUMNS);
			// Events are returned only when the selection starts with "calendar_id=1 ".
			// String.valueOf turns a null selection into "null", which does not match, so such a
			// query gets no rows.
			boolean ours = String.valueOf(selection).matches("calendar_id=1 .*");
			for (int i = 0; ours && i < events.size(); i++) {
				// Each event starts 3600000 ms (one hour) after the previous one and lasts 1800000
				// ms (half an hour).
				long start = 1700000000000L + i * 3600000L;
				c.addRow(new Object[] { i + 1, 1, events.get(i), start, start + 1800000L, "", "", 0, 1, null, null, null,
						"Asia/Shanghai", null, 0, 0, 0, 1, 0, 0 });
			}
		} else if (path.equals("media/external/images/media")) {
			c = new MatrixCursor(new String[] { "_id", "_display_name", "_data", "_size", "date_modified" });
			// The first selection argument has its % signs stripped and is then matched as a
			// substring of the path. With no arguments the empty string matches every photo.
			String like = args == null ? "" : args[0].replace("%", "");
			for (int i = 0; i < photos.size(); i++) {
				File f = photos.get(i);
				if (f.getPath().contains(like)) {
					// date_modified is given in seconds, so lastModified's milliseconds are
					// divided by 1000.
					c.addRow(new Object[] { i + 1, f.getName(), f.getPath(), f.length(), f.lastModified() / 1000 });
				}
			}
		} else {
			return null;
		}
		return c;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// Only inserts into raw_contacts return a Uri, with the next id appended; every other
		// insert returns null.
		return uri.getPath().equals("/raw_contacts") ? ContentUris.withAppendedId(uri, ++rawContactId) : null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] args) {
		return 1;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] args) {
		return 0;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}
}
