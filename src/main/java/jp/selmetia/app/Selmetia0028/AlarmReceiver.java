/*
 * Turns each fired reminder alarm into a notification naming the types collected on the target
 * day, then sets the next alarm. onReceive works out the target date, finds that day's type list
 * for the saved area in the calendar plist, and keeps the legend types that are both collected
 * that day and selected for alarms. It joins their names and passes them to notify. The receiver
 * shares only the default SharedPreferences ("areaID", "alarmSelect") and the copied plist files
 * with the rest of the app.
 */
package jp.selmetia.app.Selmetia0028;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.TimeZone;

/**
 * Receives the reminder alarms set by LocalNotificationManager: "id" 1 (前日) tells of tomorrow's
 * collection, "id" 2 (当日) of today's. Only the types the user chose are named; the next alarm is
 * set afterwards either way.
 */
public class AlarmReceiver extends BroadcastReceiver {

    /**
     * Channel id used on Android O and later; every reminder posts to this one channel.
     */
    private static final String CHANNEL_ID = "reminder";

    @Override
    public void onReceive(Context context, Intent intent) {
        // Any id other than 1 is handled as the same-day reminder, including the default 0 when
        // the extra is absent.
        int id = intent.getIntExtra("id", 0);

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        calendar.setTimeZone(TimeZone.getDefault());
        // 前日の通知は明日の収集日を知らせる
        if (id == 1) {
            calendar.add(Calendar.DAY_OF_MONTH, 1);
        }
        // Keys match the calendar plist: the year padded to four digits, then the month padded to
        // two. Calendar counts months from 0, so March gives "03". The day has no padding, so the
        // fifth is "5".
        String yearMonth = String.format("%04d%02d", calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1);
        String day = "" + calendar.get(Calendar.DATE);

        SharedPreferences data = PreferenceManager.getDefaultSharedPreferences(context);
        // With no saved area, the empty id matches no area entry, so types stays empty and nothing
        // is posted.
        String areaID = data.getString("areaID", "");

        // A missing plist or a missing key inside it ends the lookup with no notification, and
        // control still reaches the re-arm at the end.
        try {
            // MainActivity copies the data files into the files directory under the same names.
            ArrayList<HashMap<String, String>> dataType = (ArrayList<HashMap<String, String>>) new PlistParser().parse(context.openFileInput("data_type.plist"));
            ArrayList<Object> calendarArray = (ArrayList<Object>) new PlistParser().parse(context.openFileInput("data_calendar.plist"));

            // その日の種類（"typeID,typeID"、収集なしは"0"）
            String types = "";
            // Only the first month entry with a matching yearMonth is read, and within it only the
            // first matching area; a day absent from its dateDictionary leaves types empty.
            for (int i = 0; i < calendarArray.size(); i++) {
                HashMap<String, Object> calendarData = (HashMap<String, Object>) calendarArray.get(i);
                if (!yearMonth.equals(calendarData.get("yearMonth"))) continue;
                ArrayList<Object> areaDataArray = (ArrayList<Object>) calendarData.get("areaArray");
                for (int j = 0; j < areaDataArray.size(); j++) {
                    HashMap<String, Object> areaData = (HashMap<String, Object>) areaDataArray.get(j);
                    if (!areaID.equals(areaData.get("areaID"))) continue;
                    HashMap<String, String> dateDictionary = (HashMap<String, String>) areaData.get("dateDictionary");
                    if (dateDictionary.get(day) != null) types = dateDictionary.get(day);
                    break;
                }
                break;
            }
            // An empty types string splits to a list holding only the empty string, so no typeID
            // matches and nothing is posted; "3,5" gives ["3", "5"].
            ArrayList<String> typeIDs = new ArrayList<String>(Arrays.asList(types.split(",")));

            // 通知対象の種類はConfigFragmentと同じ規則で読む
            ArrayList<String> alarmSelect;
            // A stored empty string gives an empty selection. Since it is not "-1", the check
            // below then filters out every type.
            if (!data.getString("alarmSelect", "").equals("")) {
                alarmSelect = new ArrayList<String>(Arrays.asList(data.getString("alarmSelect", "").split(",")));
            }
            else {
                alarmSelect = new ArrayList<String>();
            }

            StringBuffer selectList = new StringBuffer("");
            for (int i = 0; i < dataType.size(); i++) {
                // Only entries whose legend is "1" can appear in a reminder.
                if (!dataType.get(i).containsKey("legend")) continue;
                if (!dataType.get(i).get("legend").equals("1")) continue;
                // A missing alarmSelect reads as "-1" and lets every legend type through.
                if (!data.getString("alarmSelect", "-1").equals("-1") && !alarmSelect.contains(dataType.get(i).get("typeID"))) continue;
                if (!typeIDs.contains(dataType.get(i).get("typeID"))) continue;

                // Names are joined with the Japanese comma, so two types A and B become "A、B".
                if (!selectList.toString().equals("")) selectList.append("、");

                selectList.append(dataType.get(i).get("name"));
            }

            // Nothing is posted when no selected type is collected on that day.
            if (!selectList.toString().equals("")) {
                String text = (id == 1 ? "明日は" : "今日は") + selectList.toString() + "の日です";
                notify(context, id, text);
            }
        } catch (FileNotFoundException e) {
        } catch (NullPointerException e) {
        }

        // From Android M on the alarm fires only once, so the next one is set here.
        new LocalNotificationManager(context);
    }

    private void notify(Context context, int id, String text) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        Intent mainIntent = new Intent(context, MainActivity.class);
        mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Request code id keeps the two reminders' PendingIntents apart. FLAG_UPDATE_CURRENT
        // reuses an existing one for the same id, and Android S and later require a mutability
        // flag.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) flags |= PendingIntent.FLAG_IMMUTABLE;
        PendingIntent contentIntent = PendingIntent.getActivity(context, id, mainIntent, flags);

        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, "ごみ出しの通知", NotificationManager.IMPORTANCE_DEFAULT);
            // Creating a channel that already exists changes nothing, so doing it on every
            // reminder still leaves one channel.
            notificationManager.createNotificationChannel(channel);
            builder = new Notification.Builder(context, CHANNEL_ID);
        }
        else {
            builder = new Notification.Builder(context);
        }
        // Auto-cancel removes the notification once the user taps it and MainActivity opens.
        builder.setSmallIcon(android.R.drawable.ic_popup_reminder)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(text)
                .setTicker(text)
                .setWhen(System.currentTimeMillis())
                .setContentIntent(contentIntent)
                .setAutoCancel(true);

        // The reminder id is the notification id, so the two reminders do not replace each other.
        notificationManager.notify(id, builder.build());
    }
}
