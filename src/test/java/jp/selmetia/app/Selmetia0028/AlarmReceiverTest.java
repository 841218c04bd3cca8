/*
 * Runs AlarmReceiver.onReceive under Robolectric as a fired alarm would, then checks the posted
 * notification and the rescheduled alarms. setUp copies the bundled data_type.plist asset into app
 * files, then stores area 1 and two enabled reminders at 19:00 and 07:30. Each test may store an
 * alarmSelect list and write a data_calendar.plist built around the current day. The calendar has
 * decoy types for area 2 tomorrow and for the day the reminder should not read. Reminder 1 reads
 * tomorrow and reminder 2 reads today. Each receive must post at most one notification, naming
 * only matching types, and set both alarms again.
 */
package jp.selmetia.app.Selmetia0028;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** AlarmReceiver as the alarm calls it: the bundled data_type, a calendar written around today. */
@RunWith(RobolectricTestRunner.class)
public class AlarmReceiverTest {

    /**
     * The Robolectric application; files and preferences written through it are what AlarmReceiver
     * reads.
     */
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // MainActivity copies the bundled data_type under the same name; do the same here.
        try (InputStream in = app.getAssets().open("data/data_type.plist");
             OutputStream out = app.openFileOutput("data_type.plist", Context.MODE_PRIVATE)) {
            // read returns -1 at end of stream, so the loop stops there; the try-with-resources
            // closes both streams.
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        }
        // commit writes synchronously, so the receiver sees these values when the test calls it.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("areaID", "1")
                .putString("alarmSwitch1", "1").putString("alarmTime1", "19:00")
                .putString("alarmSwitch2", "1").putString("alarmTime2", "07:30")
                .commit();
    }

    @Test
    public void reminder1NamesOnlyTheChosenTypesOfTomorrowAndSetsTheNextAlarm() throws Exception {
        // alarmSelect holds the chosen type IDs as one comma-separated string.
        select("1,4,8");
        // Area 2 and today carry other types: only area 1's tomorrow may be read.
        writeCalendar("5", "4", "8,4,6,1");

        // Reminder 1 runs at 19:00 and is expected to read the next day's types.
        receive(1);

        // The shadow records every notification posted through the manager, so the count checks
        // that exactly one was sent.
        List<Notification> posted = shadowOf(notifications()).getAllNotifications();
        assertEquals(1, posted.size());
        // 8 (有害ごみ) is not in the legend and 6 was not chosen; names follow data_type's order.
        assertEquals("明日は燃やすごみ、びん・缶の日です",
                posted.get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // Tapping it opens the app.
        assertEquals(MainActivity.class.getName(), shadowOf(posted.get(0).contentIntent)
                .getSavedIntent().getComponent().getClassName());
        // Rescheduling is checked even though a notification was posted.
        assertNextAlarms();
    }

    @Test
    public void aDayWithNoChosenTypePostsNothingButSetsTheNextAlarm() throws Exception {
        select("1,4,8");
        // Type 1 is chosen but appears only today and for area 2; area 1's tomorrow holds 6 and 8,
        // neither of which is chosen and listed.
        writeCalendar("1", "1", "6,8");

        receive(1);

        // No notification at all is posted, rather than one with an empty list.
        assertEquals(0, shadowOf(notifications()).getAllNotifications().size());
        assertNextAlarms();
    }

    @Test
    public void withoutAChoiceReminder2NamesEveryLegendTypeOfToday() throws Exception {
        // No alarmSelect stored: every type whose legend is "1"; 7 and 8 are not in the legend.
        writeCalendar("7,6,8,2", "1", "1");

        // Reminder 2 reads today's types; the "1" entries are tomorrow's and must be ignored.
        receive(2);

        List<Notification> posted = shadowOf(notifications()).getAllNotifications();
        assertEquals(1, posted.size());
        // 7 and 8 are dropped, leaving two names from types 6 and 2.
        assertEquals("今日は燃やさないごみ、古紙・布類の日です",
                posted.get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    private void receive(int id) {
        // The intent carries only the "id" extra, which selects reminder 1 or 2, as the scheduled
        // alarm's intent does.
        new AlarmReceiver().onReceive(app, new Intent(app, AlarmReceiver.class).putExtra("id", id));
    }

    private void select(String typeIDs) {
        // commit makes the choice visible before receive runs.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("alarmSelect", typeIDs).commit();
    }

    private NotificationManager notifications() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** Both reminders are set again, each at its next stored time. */
    private void assertNextAlarms() {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // Exactly two alarms mean each reminder is set once, and neither is set twice.
        assertEquals(2, alarms.getScheduledAlarms().size());
        long now = System.currentTimeMillis();
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            // The shadow returns the intent saved in the PendingIntent, so its target class and id
            // extra can be checked.
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            assertEquals(AlarmReceiver.class.getName(), intent.getComponent().getClassName());
            int id = intent.getIntExtra("id", 0);
            Calendar at = Calendar.getInstance();
            at.setTimeInMillis(alarm.getTriggerAtMs());
            // id 1 must fire at 19:00 and any other id at 07:30, each in local time.
            assertEquals(id == 1 ? 19 : 7, at.get(Calendar.HOUR_OF_DAY));
            assertEquals(id == 1 ? 0 : 30, at.get(Calendar.MINUTE));
            // The trigger must fall within the next 24 hours, with 1 s slack for time spent in the
            // test, so each alarm is set for its next occurrence.
            assertTrue(alarm.getTriggerAtMs() > now - 1000 && alarm.getTriggerAtMs() <= now + 24 * 3600 * 1000L);
        }
    }

    /** data_calendar with today's types for area 1, and tomorrow's for area 2 (listed first) and area 1. */
    private void writeCalendar(String today1, String tomorrow2, String tomorrow1) throws Exception {
        Calendar now = Calendar.getInstance();
        // Adding one day rolls over the month end, so today and tomorrow can fall in different
        // yearMonth entries.
        Calendar next = Calendar.getInstance();
        next.add(Calendar.DAY_OF_MONTH, 1);
        // LinkedHashMap keeps insertion order, so the file lists months and areas in the order day
        // is called.
        Map<String, Map<String, StringBuilder>> months = new LinkedHashMap<>();
        // Called first, so area 2 comes before area 1 in tomorrow's month, and the receiver must
        // match by areaID rather than position.
        day(months, next, "2", tomorrow2);
        day(months, now, "1", today1);
        day(months, next, "1", tomorrow1);
        // The root is an array of month dictionaries, each holding an areaArray of dictionaries
        // that map day numbers to type strings.
        StringBuilder plist = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><plist version=\"1.0\"><array>");
        for (Map.Entry<String, Map<String, StringBuilder>> month : months.entrySet()) {
            plist.append("<dict><key>yearMonth</key><string>").append(month.getKey()).append("</string><key>areaArray</key><array>");
            for (Map.Entry<String, StringBuilder> area : month.getValue().entrySet()) {
                plist.append("<dict><key>areaID</key><string>").append(area.getKey())
                        .append("</string><key>dateDictionary</key><dict>").append(area.getValue()).append("</dict></dict>");
            }
            plist.append("</array></dict>");
        }
        plist.append("</array></plist>");
        try (FileOutputStream out = app.openFileOutput("data_calendar.plist", Context.MODE_PRIVATE)) {
            out.write(plist.toString().getBytes("UTF-8"));
        }
    }

    private static void day(Map<String, Map<String, StringBuilder>> months, Calendar date, String areaID, String types) {
        // MONTH is zero-based, hence the +1; the key is a four-digit year and a two-digit month,
        // six digits in all.
        String yearMonth = String.format("%04d%02d", date.get(Calendar.YEAR), date.get(Calendar.MONTH) + 1);
        if (!months.containsKey(yearMonth)) months.put(yearMonth, new LinkedHashMap<String, StringBuilder>());
        Map<String, StringBuilder> areas = months.get(yearMonth);
        // Days for the same area and month share one StringBuilder, so today and tomorrow land in
        // one dateDictionary when they share a month.
        if (!areas.containsKey(areaID)) areas.put(areaID, new StringBuilder());
        // The day key is the unpadded day of the month, such as 5 rather than 05.
        areas.get(areaID).append("<key>").append(date.get(Calendar.DATE)).append("</key><string>").append(types).append("</string>");
    }
}
