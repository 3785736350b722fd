/*
 * Exports the device's calendar events to a JSON file and checks whether any events exist. A
 * static block picks the calendar provider URIs by API level. buildCalendarFile and hasCalendar
 * then query the calendars, then the non-deleted events of each one. On the channel named by
 * YUNTONGBU_KUPAINEIZHI, either method switches all three URIs to an alternate provider when a
 * query comes back empty. buildCalendarFile also reads attendees and reminders for each event,
 * turns each event into a JSONObject of strings through checkNull and writes the array to a
 * timestamped file in FileUtils.BACKUP_FOLDER. The URI fields and schedule_num are static and
 * shared, so a provider switch persists for later calls.
 */
package com.letv.superbackup.utils;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.CalendarContract.Attendees;
import android.provider.CalendarContract.Calendars;
import android.provider.CalendarContract.Events;
import android.provider.CalendarContract.Reminders;
import android.text.TextUtils;

import com.letv.superbackup.App;

import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public class CalendarFileBuilder {

    /**
     * Compared with Tools.getChannel(context); only a match enables the alternate-provider
     * fallback.
     */
    public static final String YUNTONGBU_KUPAINEIZHI = "yuntongbu_kupaineizhi";
    
    /**
     * Running total of event rows counted across calendars; buildCalendarFile resets it to 0 and
     * hasCalendar only adds to it.
     */
    public static int schedule_num;
    
    /**
     * Public and mutable: set by the static block and overwritten by any fallback in either
     * method.
     */
    public static String calanderURL = "";
    private static String calanderEventURL = "";
    private static String calanderRemiderURL = "";
    /**
     * Column 0, the calendar _ID, is read with getString(0) to build the calendar_id filter for
     * the event queries.
     */
    public static final String[] EVENT_PROJECTION = new String[] {
        Calendars._ID,                           // 0
        Calendars.ACCOUNT_NAME,                     // 1
        Calendars.CALENDAR_DISPLAY_NAME,            // 2
        Calendars.OWNER_ACCOUNT                     // 3
        , Calendars.NAME
};    
  
  public static final String[] EVENTS_PROJECTION = new String[] {
      "_id",                           // 0
      "title",                     // 1
      "dtstart",            // 2
      "dtend",                     // 3 
      "eventLocation",
      "allDay",
      "eventStatus",
      "calendar_id",
      "organizer",
      "rrule",
      "_sync_id",
      "description",
      "lastSynced",
      "hasExtendedProperties",
      "hasAttendeeData",
      "hasAlarm",
      "uid2445"
      
  }; 
  
  static{
       int currentapiVersion=Build.VERSION.SDK_INT;  
       // API level 8 and later use the com.android.calendar authority; older levels use the
       // calendar authority.
       if(currentapiVersion >= Build.VERSION_CODES.FROYO){
            calanderURL = "content://com.android.calendar/calendars";
            calanderEventURL = "content://com.android.calendar/events";
            calanderRemiderURL = "content://com.android.calendar/reminders";
       }else {
            calanderURL = "content://calendar/calendars";
            calanderEventURL = "content://calendar/events";
            calanderRemiderURL = "content://calendar/reminders";
       }
  }

    FileWriter fw = null;

    /**
     * Returns "" when no calendar row is found or an exception stopped the file from being
     * written. Otherwise it returns the generated path.
     */
    public static String buildCalendarFile(Context context) {
        
        // Restarts the shared counter, so after the call it holds the event rows seen during this
        // export.
        schedule_num = 0;
        String path = "";
        Cursor userCursor = App.getInstance().getContentResolver().
             query(Uri.parse(calanderURL), EVENT_PROJECTION, null, null, null); // querying  calendars
        // The fallback runs only when the first query gives no rows and the channel matches;
        // otherwise an empty result leaves path as "".
        if ((userCursor == null || userCursor.getCount() <= 0) && YUNTONGBU_KUPAINEIZHI.equals(Tools.getChannel(context))) {
                calanderURL = "content://com.yulong.android.calendar/calendars";
                calanderEventURL = "content://com.yulong.android.calendar/events";
                calanderRemiderURL = "content://com.yulong.android.calendar/reminders";
                userCursor = App.getInstance().getContentResolver().
                     query(Uri.parse(calanderURL), EVENT_PROJECTION, null, null, null); 
         }
         
         if((userCursor !=null) && (userCursor.getCount()>0)) {
              String folderPath= FileUtils.BACKUP_FOLDER;
              File folder = new File(folderPath);
              if (folder != null && !folder.exists()) {
                  // Creates the backup folder and any missing parents before the file is opened.
                  folder.mkdirs();
              }
             // The name is the current millisecond clock plus .json, so each call normally gets a
             // new file.
             path = folderPath+System.currentTimeMillis()+".json";
             FileWriter fw;
             try {
                 // Opening the writer creates or truncates the file, but nothing is written until
                 // every calendar is read. An exception during the queries therefore leaves an
                 // empty file on disk while the method returns "".
                 fw = new FileWriter(path);
                 JSONArray array = new JSONArray();
                 // Starting from before the first row, moveToNext visits each calendar row once.
                 while(userCursor.moveToNext()) {
                      // A null projection returns every event column, which the getColumnIndex
                      // lookups below rely on; rows with deleted set to 1 are left out.
                      Cursor eventCursor = App.getInstance().getContentResolver().
                          query(Uri.parse(calanderEventURL),null, 
                                  "calendar_id="+userCursor.getString(0)+" and deleted != 1", null, null);// querying events
                      // An empty result for a single calendar can also trigger the switch. That
                      // calendar's id is then queried again on the alternate events table, and
                      // every later calendar uses the switched URI.
                      if ((eventCursor == null || eventCursor.getCount() <= 0) && YUNTONGBU_KUPAINEIZHI.equals(Tools.getChannel(context))) {
                          calanderURL = "content://com.yulong.android.calendar/calendars";
                          calanderEventURL = "content://com.yulong.android.calendar/events";
                          calanderRemiderURL = "content://com.yulong.android.calendar/reminders";
                          eventCursor = App.getInstance().getContentResolver().
                               query(Uri.parse(calanderEventURL),null, 
                                       "calendar_id="+userCursor.getString(0)+" and deleted != 1", null, null);// querying events
                     
                      }
                      
                      // Rows are counted before they are read; a null cursor adds 0.
                      schedule_num = schedule_num+(eventCursor == null ? 0 : eventCursor.getCount()) ;
                      if((eventCursor !=null) && (eventCursor.getCount()>0)) { 
                          eventCursor.moveToFirst();
                          while(!eventCursor.isAfterLast()) { 
                              // Taken once per event and stored as both timestamp and
                              // lastModified, so both fields hold the export time rather than
                              // anything from the event.
                              String now = ""+System.currentTimeMillis();
                              JSONObject obj  = new JSONObject() ;
                              int hasAttendeeData = eventCursor.getInt(eventCursor.getColumnIndex("hasAttendeeData"));
                              JSONArray mAttendeeData = new JSONArray();
                              // Attendees are queried only when the event's flag is 1; otherwise
                              // mAttendeeData stays an empty array.
                              if(hasAttendeeData==1) {
                                  // Attendees.CONTENT_URI is the platform constant and is not
                                  // changed by the fallback.
                                  Cursor attendeesCursor = App.getInstance().getContentResolver().
                                  query(Attendees.CONTENT_URI, null, 
                                          "event_id="+eventCursor.getString(eventCursor.getColumnIndex("_id")), null, null);// querying Attendees information
                        
                                  if(attendeesCursor !=null && attendeesCursor.getCount()>0) {
                                      attendeesCursor.moveToFirst();
                                      while(!attendeesCursor.isAfterLast()) {
                                          JSONObject attendeesobj  = new JSONObject() ;
                                          // Prefixing "" turns a null column into the text "null",
                                          // which checkNull then maps to "".
                                          attendeesobj.put("attendeeName",
                                                  checkNull(""+ attendeesCursor.getString(attendeesCursor.getColumnIndex("attendeeName"))));
                                          attendeesobj.put("attendeeEmail",
                                                  checkNull(""+ attendeesCursor.getString(attendeesCursor.getColumnIndex("attendeeEmail"))));
                                          attendeesobj.put("attendeeRelationship",
                                                  checkNull(""+ attendeesCursor.getString(attendeesCursor.getColumnIndex("attendeeRelationship"))));
                                          attendeesobj.put("attendeeType",
                                                  checkNull(""+ attendeesCursor.getString(attendeesCursor.getColumnIndex("attendeeType"))));
                                          attendeesobj.put("attendeeStatus",
                                                  checkNull(""+ attendeesCursor.getString(attendeesCursor.getColumnIndex("attendeeStatus"))));
                                          mAttendeeData.put(attendeesobj);
                                          attendeesCursor.moveToNext();
                                      }
                                  }    
                                  // Closed whether or not it returned rows.
                                  if(attendeesCursor !=null && !attendeesCursor.isClosed()) {
                                      attendeesCursor.close();
                                  }
                              }
                              int hasAlarm = eventCursor.getInt(eventCursor.getColumnIndex("hasAlarm"));
                              JSONArray hasAlarmData = new JSONArray();
                              if(hasAlarm==1) {
                                  // Reminders are read the same way, matched on event_id, and each
                                  // row adds its minutes and method.
                                  Cursor hasAlarmCursor = App.getInstance().getContentResolver().
                                        query(Reminders.CONTENT_URI, null, 
                                                "event_id="+eventCursor.getString(eventCursor.getColumnIndex("_id")), null, null);//Reminders information
                                if(hasAlarmCursor !=null && hasAlarmCursor.getCount()>0) {
                                    hasAlarmCursor.moveToFirst();
                                    while(!hasAlarmCursor.isAfterLast()) {
                                        JSONObject hasAlarmCursorObj  = new JSONObject() ;
                                        hasAlarmCursorObj.put("minutes",
                                                checkNull(""+  hasAlarmCursor.getString(hasAlarmCursor.getColumnIndex("minutes"))));
                                        hasAlarmCursorObj.put("method",
                                                checkNull(""+  hasAlarmCursor.getString(hasAlarmCursor.getColumnIndex("method"))));
                                        hasAlarmData.put(hasAlarmCursorObj); 
                                        hasAlarmCursor.moveToNext();
                                      
                                    } 
                                }
                                if(hasAlarmCursor !=null && !hasAlarmCursor.isClosed()) {
                                    hasAlarmCursor.close();
                                }
                              }
                              obj.put("timestamp", now);
                              // Joins the value from Tools.getIMEI and the event _id with an
                              // underscore, so event 42 gives that value followed by "_42".
                              obj.put("eventIdentifier",
                                      checkNull(Tools.getIMEI(App.getInstance()) + "_" + eventCursor.getString(eventCursor.getColumnIndex("_id"))));
                              obj.put("id", checkNull(""+eventCursor.getString(eventCursor.getColumnIndex("_id"))));
                              obj.put("startDate", checkNull(""+eventCursor.getString(eventCursor.getColumnIndex("dtstart"))));
                              obj.put("endDate", checkNull(""+eventCursor.getString(eventCursor.getColumnIndex("dtend"))));
                              obj.put("rrule", checkNull(""+ eventCursor.getString(eventCursor.getColumnIndex("rrule"))));
                              obj.put("title", checkNull(""+ eventCursor.getString(eventCursor.getColumnIndex("title"))));
                              obj.put("location", checkNull(""+ eventCursor.getString(eventCursor.getColumnIndex("eventLocation"))));
                              obj.put("desc", checkNull(""+ eventCursor.getString(eventCursor.getColumnIndex("description"))));
                              // The numeric eventStatus is turned into a word by getStatus before
                              // it is stored.
                              obj.put("status", checkNull(""+ getStatus(eventCursor.getInt(eventCursor.getColumnIndex("eventStatus")))));
                              obj.put("lastModified", now);
                              obj.put("allDay", checkNull(""+ eventCursor.getString(eventCursor.getColumnIndex("allDay"))));
                              obj.put("hasAttendeeData", ""+ hasAttendeeData);
                              // Every exported event gets the fixed value "1" here.
                              obj.put("calendarIsAllowsModify", "1");
                              obj.put("calendar_id",checkNull(""+  eventCursor.getString(eventCursor.getColumnIndex("calendar_id"))));
                              obj.put("eventTimezone", checkNull(""+  eventCursor.getString(eventCursor.getColumnIndex("eventTimezone"))));
                              obj.put("eventEndTimezone",  checkNull(""+ eventCursor.getString(eventCursor.getColumnIndex("eventEndTimezone"))));
                              obj.put("duration", checkNull(""+ eventCursor.getString(eventCursor.getColumnIndex("duration"))));
                              obj.put("rdate", checkNull(""+ eventCursor.getString(eventCursor.getColumnIndex("rdate"))));
                              obj.put("availability",checkNull(""+  eventCursor.getString(eventCursor.getColumnIndex("availability"))));
                              obj.put("guestsCanModify", checkNull(""+ eventCursor.getString(eventCursor.getColumnIndex("guestsCanModify"))));
                              obj.put("guestsCanInviteOthers",checkNull(""+  eventCursor.getString(eventCursor.getColumnIndex("guestsCanInviteOthers"))));
                              obj.put("guestsCanSeeGuests", checkNull(""+ eventCursor.getString(eventCursor.getColumnIndex("guestsCanSeeGuests"))));
                              // Both arrays are stored as JSON text inside a string, not as nested
                              // arrays; one reminder gives a value like
                              // "[{\"minutes\":\"10\",\"method\":\"1\"}]".
                              obj.put("mAlarmData", ""+ hasAlarmData);
                              obj.put("mAttendeeData", ""+  mAttendeeData);
                              array.put(obj);
                              
                              eventCursor.moveToNext();
                          }
                          
                      }
                      // Each calendar's event cursor is closed before the next calendar row is
                      // read.
                      if(eventCursor !=null && !eventCursor.isClosed()) {
                          eventCursor.close();
                      }
                 }
                 
                 // The whole array goes out as one JSON string after all calendars are read.
                 fw.write(array.toString());
                 fw.close();
             }
             catch(Exception e) {
                 e.printStackTrace();
                 path = "";
             }
         }
         // Reached whether or not the export succeeded, so the calendar cursor is closed on every
         // path that gets here.
         if(userCursor !=null && !userCursor.isClosed()) {
             userCursor.close();
         }
         return path;
    }

    /**
     * Formats the epoch millis in the default time zone as the yyyyMMdd date, then Z, then the
     * HHmmss time, then T; context is not read.
     */
    private static String formatDateString1(Context context, long time) {
        Date date = new Date(time);
        SimpleDateFormat dateformat1 = new SimpleDateFormat("yyyyMMdd");
        SimpleDateFormat dateformat2 = new SimpleDateFormat("HHmmss");
        String dateStr = dateformat1.format(date);
        String timeStr = dateformat2.format(date);
        return dateStr+"Z"+timeStr+"T";
        
     }
    
    /**
     * Gives only the yyyyMMdd date of the epoch millis in the default time zone; context is not
     * read.
     */
    private static String formatDateString2(Context context, long time) {
        Date date = new Date(time);
        SimpleDateFormat dateformat1 = new SimpleDateFormat("yyyyMMdd");
        String dateStr = dateformat1.format(date);
        return dateStr;
     }
    
    /**
     * STATUS_TENTATIVE maps to TENTATIVE, STATUS_CONFIRMED to CONFIRMED and STATUS_CANCELED to
     * CANCELED. Any other value also becomes CONFIRMED.
     */
    private static String getStatus(int status) {
        String statusStr = "CONFIRMED";
        if(status==Events.STATUS_TENTATIVE) {
            statusStr = "TENTATIVE";
        }else if(status==Events.STATUS_CONFIRMED) {
            statusStr = "CONFIRMED";
        }else if(status==Events.STATUS_CANCELED) {
            statusStr = "CANCELED";
        }
        return statusStr;
        
    }
    /**
     * Maps null, the empty string and "null" in any letter case to "", so "NULL" becomes "" and
     * "abc" is returned unchanged.
     */
    private static String checkNull(String txt) {
        
        return TextUtils.isEmpty(txt)||"null".equals(txt.toLowerCase())?"":txt;
    }
    
    /**
     * Returns true as soon as one calendar has at least one non-deleted event, using the same
     * queries and fallback as buildCalendarFile. It adds to schedule_num without resetting it, and
     * only for the calendars it reads up to the first match.
     */
    public static boolean hasCalendar(Context context) {
        Cursor userCursor = App.getInstance().getContentResolver().
                query(Uri.parse(calanderURL), EVENT_PROJECTION, null, null, null); // querying  calendars
        if ((userCursor == null || userCursor.getCount() <= 0) && YUNTONGBU_KUPAINEIZHI.equals(Tools.getChannel(context))) {
                   calanderURL = "content://com.yulong.android.calendar/calendars";
                   calanderEventURL = "content://com.yulong.android.calendar/events";
                   calanderRemiderURL = "content://com.yulong.android.calendar/reminders";
                   userCursor = App.getInstance().getContentResolver().
                        query(Uri.parse(calanderURL), EVENT_PROJECTION, null, null, null); 
                
        }
        
        if((userCursor !=null) && (userCursor.getCount()>0)) {
             
            try {                
                while(userCursor.moveToNext()) {
                    Cursor eventCursor = App.getInstance().getContentResolver().
                        query(Uri.parse(calanderEventURL),null, 
                                "calendar_id="+userCursor.getString(0)+" and deleted != 1", null, null);// querying events
                    if ((eventCursor == null || eventCursor.getCount() <= 0) && YUNTONGBU_KUPAINEIZHI.equals(Tools.getChannel(context))) {
                        calanderURL = "content://com.yulong.android.calendar/calendars";
                        calanderEventURL = "content://com.yulong.android.calendar/events";
                        calanderRemiderURL = "content://com.yulong.android.calendar/reminders";
                        eventCursor = App.getInstance().getContentResolver().
                             query(Uri.parse(calanderEventURL),null, 
                                     "calendar_id="+userCursor.getString(0)+" and deleted != 1", null, null);// querying events
                   
                    }
                    schedule_num = schedule_num + (eventCursor == null ? 0 : eventCursor.getCount());
                    // Both cursors are closed here because the early return skips the closing code
                    // at the end.
                    if((eventCursor !=null) && (eventCursor.getCount()>0)) { 
                        eventCursor.close();
                        userCursor.close();
                        return true;
                    }
                    if(eventCursor !=null && !eventCursor.isClosed()) {
                        eventCursor.close();
                    }
                }
            }
            catch(Exception e) {
                e.printStackTrace();
            }
         }
         if(userCursor !=null && !userCursor.isClosed()) {
             userCursor.close();
         }
         return false;
    }
}
