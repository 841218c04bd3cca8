/*
 * Schedules up to two daily reminder alarms that broadcast to AlarmReceiver, driven by the
 * "alarmTime" and "alarmSwitch" preference pairs. The constructor does all the work: it cancels
 * both alarms, then re-arms each slot that has a time set and its switch equal to "1", for that
 * time's next occurrence.
 */
package jp.selmetia.app.Selmetia0028;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;

import java.util.Calendar;
import java.util.TimeZone;

public class LocalNotificationManager {

    private Context context;

    LocalNotificationManager(Context context) {
        // Only the application context is stored, so the manager keeps no reference to the passed
        // activity or service.
        this.context = context.getApplicationContext();

        cancelLocalNotifications();

        // 通知セット
        final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        String time1 = pref.getString("alarmTime1", "");
        String time2 = pref.getString("alarmTime2", "");
        // A slot is armed only when its time string is non-empty and its switch value equals "1".
        boolean switch1 = !time1.equals("") && pref.getString("alarmSwitch1", "").equals("1");
        boolean switch2 = !time2.equals("") && pref.getString("alarmSwitch2", "").equals("1");

        Calendar now = Calendar.getInstance();
        now.setTimeInMillis(System.currentTimeMillis());
        now.setTimeZone(TimeZone.getDefault());

        if (switch1) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(System.currentTimeMillis());
            calendar.setTimeZone(TimeZone.getDefault());
            // The time string is read with the hour at characters 0-1 and the minutes at 3-4; a
            // shorter or non-numeric string throws.
            calendar.set(Calendar.HOUR_OF_DAY,
                    Integer.parseInt(time1.substring(0, 2), 10));
            calendar.set(Calendar.MINUTE,
                    Integer.parseInt(time1.substring(3, 5), 10));
            calendar.set(Calendar.SECOND, 0);
            // 直近の日時を指定
            if(calendar.compareTo(now) <= 0) {
                // E.g. at 21:30 with "07:15", today's 07:15 is not after now, so the alarm moves
                // to tomorrow at 07:15; a time equal to now also moves.
                calendar.add(Calendar.DAY_OF_MONTH, 1);
            }

            setLocalNotification(calendar, 1);
        }
        if (switch2) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(System.currentTimeMillis());
            calendar.setTimeZone(TimeZone.getDefault());
            calendar.set(Calendar.HOUR_OF_DAY,
                    Integer.parseInt(time2.substring(0, 2), 10));
            calendar.set(Calendar.MINUTE,
                    Integer.parseInt(time2.substring(3, 5), 10));
            calendar.set(Calendar.SECOND, 0);
            // 直近の日時を指定
            if(calendar.compareTo(now) <= 0) {
                calendar.add(Calendar.DAY_OF_MONTH, 1);
            }

            setLocalNotification(calendar, 2);
        }
    }

    private void setLocalNotification(Calendar calendar, int id) {

        Intent intent = new Intent(context, AlarmReceiver.class);
        intent.putExtra("id", id);
        // The request code is the slot id, which keeps the two alarms apart; FLAG_UPDATE_CURRENT
        // refreshes the extras of an existing one.
        PendingIntent sender = PendingIntent.getBroadcast(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // On API 23 and up a one-shot alarm is set that may fire in idle mode; below that the
        // alarm repeats daily.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) manager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), sender);
        else manager.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), AlarmManager.INTERVAL_DAY, sender);
    }

    public void cancelLocalNotifications() {
        // デフォルトのキー保持を消しておく
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putString("calendarID", "");
        editor.commit();

        cancelLocalNotification(1);
        cancelLocalNotification(2);

    }

    private void cancelLocalNotification(int id) {
        Intent intent = new Intent(context, AlarmReceiver.class);
        intent.putExtra("id", id);
        // PendingIntent matching ignores extras, so the same component and request code find the
        // alarm set in setLocalNotification.
        PendingIntent sender = PendingIntent.getBroadcast(context, id, intent, 0);

        AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        manager.cancel(sender);
    }
}
