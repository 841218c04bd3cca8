/*
 * Tests for the settings screen and its three modals: the area picker, the reminder times and the
 * type choice. Each test presets the default preferences (areaID, alarmSwitch1/2, alarmTime1/2,
 * alarmSelect), starts the activity and opens the ConfigFragment with openSettings. It then works
 * a modal through TestApp. The results are checked in three places: the preferences, the labels on
 * the settings screen (which is refreshed in place) and the alarms held by the shadow
 * AlarmManager, keyed by each alarm's "id" extra.
 */
package jp.selmetia.app.Selmetia0028;

import android.app.AlarmManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.ToggleButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The settings screen (menu row 9) and its three modals: area picker, reminder times, type choice. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /** Areas with katakana and full-width letters, so hiragana / half-width keywords must be converted to match. */
    private static final String AREAS = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<plist version=\"1.0\"><array>"
            + area("1", "北地区：本町") + area("2", "南地区：サクラＡ") + area("3", "南地区：サクラＢ")
            + area("4", "東地区：ミドリ") + "</array></plist>";

    /**
     * The name holds the district and the area joined by a full-width colon; the screens split it
     * between area_label and name_label, as the checks on the area label show.
     */
    private static String area(String id, String name) {
        return "<dict><key>areaID</key><string>" + id + "</string><key>name</key><string>" + name + "</string></dict>";
    }

    @Test
    public void screenShowsStoredAreaRemindersAndTypes() {
        // Switches are stored as "1" or "0", times as HH:mm and the type choice as comma-separated
        // numbers; commit writes them before the activity reads them.
        prefs().edit().putString("alarmSwitch1", "1").putString("alarmTime1", "19:30")
                .putString("alarmSwitch2", "0").putString("alarmTime2", "06:00")
                .putString("alarmSelect", "4,1").commit();
        MainActivity activity = openSettings(TestApp.start("2"));
        View screen = TestApp.main(activity).getView();

        assertEquals("南地区", text(screen, R.id.area_label));
        assertEquals("緑町", text(screen, R.id.name_label));
        assertEquals("19:30", text(screen, R.id.alarm_label1));
        // Switch 2 is off, so its label shows the no-setting text instead of the stored 06:00.
        assertEquals("設定なし", text(screen, R.id.alarm_label2));
        // The stored "4,1" is shown as type 1 followed by type 4, so the label follows type order
        // rather than stored order.
        assertEquals("燃やすごみ、びん・缶", text(screen, R.id.select_label));
    }

    @Test
    public void areaPickerFiltersByKanaAndWidthAndSavingReschedulesAndRefreshes() {
        prefs().edit().putString("alarmSwitch1", "1").putString("alarmTime1", "07:00").commit();
        MainActivity activity = openSettings(TestApp.start("1", "data_area.plist", AREAS));
        View screen = TestApp.main(activity).getView();
        // Starting the app and opening settings schedules no alarm, although switch 1 is stored as
        // on.
        assertTrue(alarms().isEmpty());

        TestApp.click(screen.findViewById(R.id.to_area_config_control));
        View picker = TestApp.topModal(activity);
        EditText keyword = (EditText) picker.findViewById(R.id.keyword_search_bar);
        ListView list = (ListView) picker.findViewById(R.id.area_list_view);
        // Unfiltered, the names appear in data order, name part only.
        assertEquals(Arrays.asList("本町", "サクラＡ", "サクラＢ", "ミドリ"), names(list));
        // The hiragana keyword matches the katakana names, and the half-width b then narrows the
        // list to the full-width Ｂ entry.
        keyword.setText("さくら");
        assertEquals(Arrays.asList("サクラＡ", "サクラＢ"), names(list));
        keyword.setText("さくらb");
        assertEquals(Arrays.asList("サクラＢ"), names(list));
        // A filtered row still shows its district part.
        assertEquals("南地区", text(list.getAdapter().getView(0, null, list), R.id.area_label));

        // Position 0 of the filtered list is area 3, which is what the save must store.
        TestApp.clickRow(list, 0);
        TestApp.click(picker.findViewById(R.id.save_button));

        assertEquals("3", prefs().getString("areaID", ""));
        // Saving the area schedules reminder 1 again from the stored 07:00.
        assertAt(alarms().get(1), 7, 0);
        assertEquals("南地区", text(screen, R.id.area_label));
        assertEquals("サクラＢ", text(screen, R.id.name_label));
        assertNull(TestApp.topModal(activity));
    }

    @Test
    public void reminderScreenSavesBothSwitchesAndTimesAndSchedulesThem() {
        MainActivity activity = openSettings(TestApp.start("1"));
        View screen = TestApp.main(activity).getView();

        TestApp.click(screen.findViewById(R.id.to_alert_config_control));
        View modal = TestApp.topModal(activity);
        // Both switches start off with nothing stored, so one click turns each on.
        TestApp.click(modal.findViewById(R.id.switch1));
        TestApp.click(modal.findViewById(R.id.switch2));
        setTime(modal, R.id.date_picker1, 7, 5);
        setTime(modal, R.id.date_picker2, 21, 30);
        TestApp.click(modal.findViewById(R.id.save_button));

        assertEquals("1", prefs().getString("alarmSwitch1", ""));
        // Times are saved zero-padded: 7:05 becomes "07:05".
        assertEquals("07:05", prefs().getString("alarmTime1", ""));
        assertEquals("1", prefs().getString("alarmSwitch2", ""));
        assertEquals("21:30", prefs().getString("alarmTime2", ""));
        // Alarm ids 1 and 2 match the switch numbers.
        Map<Integer, Long> alarms = alarms();
        assertAt(alarms.get(1), 7, 5);
        assertAt(alarms.get(2), 21, 30);
        assertEquals("07:05", text(screen, R.id.alarm_label1));
        assertEquals("21:30", text(screen, R.id.alarm_label2));
        assertNull(TestApp.topModal(activity));

        // Opened again, the screen shows what was saved.
        TestApp.click(screen.findViewById(R.id.to_alert_config_control));
        modal = TestApp.topModal(activity);
        // Reopened, the modal reads its state back from the preferences.
        assertTrue(((ToggleButton) modal.findViewById(R.id.switch1)).isChecked());
        TimePicker picker1 = (TimePicker) modal.findViewById(R.id.date_picker1);
        assertEquals(7, picker1.getHour());
        assertEquals(5, picker1.getMinute());
    }

    @Test
    public void typeChoiceSavesAlarmSelectInListOrder() {
        MainActivity activity = openSettings(TestApp.start("1"));
        View screen = TestApp.main(activity).getView();
        // With no alarmSelect stored, all six types are shown, in list order.
        assertEquals("燃やすごみ、燃やさないごみ、プラスチック製容器包装、びん・缶、ペットボトル、古紙・布類",
                text(screen, R.id.select_label));

        TestApp.click(screen.findViewById(R.id.to_alert_select_config_control));
        View modal = TestApp.topModal(activity);
        ListView list = (ListView) modal.findViewById(R.id.alert_select_list_view);
        // Rows 0 to 5 stand for types 1 to 6.
        assertEquals(6, list.getAdapter().getCount());
        TestApp.clickRow(list, 0);   // 燃やすごみ off
        TestApp.clickRow(list, 3);   // びん・缶 off
        TestApp.clickRow(list, 0);   // 燃やすごみ on again, now last in click order
        TestApp.click(modal.findViewById(R.id.save_button));

        // The save is written in list order whatever the click order, so with row 3 off the result
        // is "1,2,3,5,6".
        assertEquals("1,2,3,5,6", prefs().getString("alarmSelect", ""));
        assertEquals("燃やすごみ、燃やさないごみ、プラスチック製容器包装、ペットボトル、古紙・布類",
                text(screen, R.id.select_label));
        assertNull(TestApp.topModal(activity));
    }

    /** Without the type data, saving the type choice closes it and keeps the stored choice. */
    @Test
    public void typeChoiceWithoutTypeDataClosesOnSaveAndKeepsTheChoice() {
        prefs().edit().putString("alarmSelect", "4,1").commit();
        MainActivity activity = openSettings(TestApp.start("1"));
        // The data_type file is deleted after the start, so the modal has no type list to show.
        activity.deleteFile(activity.fileNames.get("data_type"));
        TestApp.click(TestApp.main(activity).getView().findViewById(R.id.to_alert_select_config_control));
        TestApp.click(TestApp.topModal(activity).findViewById(R.id.save_button));

        assertNull(TestApp.topModal(activity));
        // Saving then closes the modal and leaves the stored choice as it was.
        assertEquals("4,1", prefs().getString("alarmSelect", ""));
    }

    /**
     * Fails at once if the change of screen does not produce a ConfigFragment.
     */
    private static MainActivity openSettings(MainActivity activity) {
        activity.changeMainFragment(9);
        TestApp.idle();
        assertTrue(TestApp.main(activity) instanceof ConfigFragment);
        return activity;
    }

    private static SharedPreferences prefs() {
        // The same default preferences the app reads and writes.
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static List<String> names(ListView list) {
        // Idles first so that a keyword change set just before has reached the list; each row is
        // then built fresh by the adapter.
        TestApp.idle();
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            out.add(text(list.getAdapter().getView(i, null, list), R.id.name_label));
        }
        return out;
    }

    private static void setTime(View modal, int id, int hour, int minute) {
        TimePicker picker = (TimePicker) modal.findViewById(id);
        // setHour and setMinute set the picker as a user would before Save.
        picker.setHour(hour);
        picker.setMinute(minute);
    }

    /** Reminder id -> trigger time of the scheduled alarms. */
    static Map<Integer, Long> alarms() {
        // Alarms with no "id" extra map to 0, and a later alarm with the same id replaces an
        // earlier one in the map.
        AlarmManager manager = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
        Map<Integer, Long> out = new HashMap<>();
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(manager).getScheduledAlarms()) {
            out.put(shadowOf(alarm.operation).getSavedIntent().getIntExtra("id", 0), alarm.getTriggerAtMs());
        }
        return out;
    }

    /** The alarm is at hour:minute, within the coming day. */
    private static void assertAt(Long trigger, int hour, int minute) {
        assertTrue("no alarm", trigger != null);
        long now = System.currentTimeMillis();
        // The alarm must fall within the next 24 hours: at 08:00, an alarm for 07:00 is due
        // tomorrow, 23 hours ahead.
        assertTrue(trigger > now && trigger <= now + 24 * 60 * 60 * 1000L);
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(trigger);
        // Calendar uses the default time zone to turn the trigger time back into hour and minute.
        assertEquals(hour, calendar.get(Calendar.HOUR_OF_DAY));
        assertEquals(minute, calendar.get(Calendar.MINUTE));
    }
}
