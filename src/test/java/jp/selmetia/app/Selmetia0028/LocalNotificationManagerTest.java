/*
 * Tests how LocalNotificationManager turns the alarmSwitchN and alarmTimeN preferences into
 * alarms, reading them back through SettingsTest.alarms() keyed by reminder number. Building a
 * manager is enough to apply the current preferences. Times are taken from the real clock, so the
 * tests give the same result whenever they run. Times on a minute still ahead fire today, and
 * those on a minute already past fire tomorrow. Switching a reminder off, or emptying its time,
 * leaves no alarm for it.
 */
package jp.selmetia.app.Selmetia0028;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The reminder rules. Times are taken relative to the real clock: "ahead" is 2 minutes on, "behind"
 * 1 minute back, each cut to the minute; the expected alarm is that instant (ahead) or a day after it
 * (behind), which stays right across midnight too.
 */
@RunWith(RobolectricTestRunner.class)
public class LocalNotificationManagerTest {

    @Test
    public void switchOnSchedulesTodayWhenAheadElseTomorrow() {
        Calendar ahead = minuteFromNow(2);
        Calendar behind = minuteFromNow(-1);
        String aheadTime = hhmm(ahead);
        String behindTime = hhmm(behind);
        // The day is added after the time was formatted, so behindTime is still the past minute
        // while tomorrow carries the next date.
        behind.add(Calendar.DAY_OF_MONTH, 1);
        // The app keeps the current milliseconds; alarms are compared to the second.
        long today = ahead.getTimeInMillis() / 1000;
        long tomorrow = behind.getTimeInMillis() / 1000;

        prefs().edit().putString("alarmSwitch1", "1").putString("alarmTime1", aheadTime)
                .putString("alarmSwitch2", "1").putString("alarmTime2", behindTime).commit();
        new LocalNotificationManager(RuntimeEnvironment.getApplication());
        Map<Integer, Long> alarms = SettingsTest.alarms();
        // Both switches are "1", so each reminder has exactly one alarm.
        assertEquals(2, alarms.size());
        assertEquals(today, alarms.get(1) / 1000);
        assertEquals(tomorrow, alarms.get(2) / 1000);

        // Swapped, each reminder takes the other rule.
        prefs().edit().putString("alarmTime1", behindTime).putString("alarmTime2", aheadTime).commit();
        new LocalNotificationManager(RuntimeEnvironment.getApplication());
        alarms = SettingsTest.alarms();
        assertEquals(2, alarms.size());
        assertEquals(tomorrow, alarms.get(1) / 1000);
        assertEquals(today, alarms.get(2) / 1000);
    }

    @Test
    public void switchOffOrEmptyTimeSchedulesNothingAndCancelsEarlierAlarms() {
        String ahead = hhmm(minuteFromNow(2));
        prefs().edit().putString("alarmSwitch1", "1").putString("alarmTime1", ahead)
                .putString("alarmSwitch2", "1").putString("alarmTime2", ahead).commit();
        new LocalNotificationManager(RuntimeEnvironment.getApplication());
        assertEquals(2, SettingsTest.alarms().size());

        // Reminder 1 is switched off and reminder 2 keeps its switch but loses its time; both
        // earlier alarms must be gone.
        prefs().edit().putString("alarmSwitch1", "0").putString("alarmTime2", "").commit();
        new LocalNotificationManager(RuntimeEnvironment.getApplication());

        assertTrue(SettingsTest.alarms().isEmpty());
    }

    /**
     * Cut to whole minutes to match the hh:mm precision; at 10:58:37, minuteFromNow(2) gives
     * 11:00:00.
     */
    private static Calendar minuteFromNow(int minutes) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        calendar.add(Calendar.MINUTE, minutes);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar;
    }

    private static String hhmm(Calendar calendar) {
        // 24-hour time, zero-padded, for example "09:05".
        return String.format("%02d:%02d", calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE));
    }

    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }
}
