/*
 * Shows a modal screen for two alarms, each with an on/off toggle and a 24-hour time picker, with
 * sizes scaled by the ratio of the container width to a 320-pixel base. onCreateView presets the
 * widgets from the stored "alarmSwitch1/2" and "alarmTime1/2" preferences. save writes them back
 * as "1"/"0" and "HH:mm", but only when something changed; it then reschedules notifications,
 * refreshes a visible ConfigFragment and closes the modal. Cancel and save both pass through a 500
 * ms tap lock. onAttach must run before onCreateView, because mainActivity is used there.
 */
package jp.selmetia.app.Selmetia0028;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.ToggleButton;

public class AlertConfigFragment extends Fragment implements View.OnTouchListener {
    private MainActivity mainActivity;
    private int width, height;
    /**
     * Ratio of the container width to a 320-pixel base; a 640-pixel container gives 2.0, which
     * doubles the scaled heights, text sizes and paddings.
     */
    private float factor;
    private TimePicker timePicker1, timePicker2;
    /**
     * Set by setLock and cleared 500 ms later; while it is true, the cancel and save handlers
     * return at once, so a double tap runs only once.
     */
    private boolean locked = false;
    private ToggleButton switch1, switch2;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        final View view = inflater.inflate(R.layout.fragment_alert_config, container, false);

        // The container must already be laid out; a width of 0 gives a factor of 0 and collapses
        // every scaled height and text size to zero.
        width = mainActivity.mainContainer.getWidth();
        height = mainActivity.mainContainer.getHeight();
        factor = width / 320f;

        FrameLayout toolbar = (FrameLayout) view.findViewById(R.id.toolbar);
        // Only the height is scaled; the width is kept from the layout.
        toolbar.setLayoutParams(new LinearLayout.LayoutParams(toolbar.getLayoutParams().width, (int) (toolbar.getLayoutParams().height * factor)));

        TextView title_label = (TextView) view.findViewById(R.id.title_label);
        // getTextSize returns pixels, so the text is rescaled in the same unit and is not
        // reinterpreted as sp.
        title_label.setTextSize(TypedValue.COMPLEX_UNIT_PX, title_label.getTextSize() * factor);

        TextView alert_config_label = (TextView) view.findViewById(R.id.alert_config_label);
        alert_config_label.setTextSize(TypedValue.COMPLEX_UNIT_PX, alert_config_label.getTextSize() * factor);
        // Only the left padding is scaled; top, right and bottom are forced to 0.
        alert_config_label.setPadding((int) (alert_config_label.getPaddingLeft() * factor), 0, 0, 0);

        TextView day_label1 = (TextView) view.findViewById(R.id.day_label1);
        day_label1.setTextSize(TypedValue.COMPLEX_UNIT_PX, day_label1.getTextSize() * factor);

        TextView day_label2 = (TextView) view.findViewById(R.id.day_label2);
        day_label2.setTextSize(TypedValue.COMPLEX_UNIT_PX, day_label2.getTextSize() * factor);

        LinearLayout line0 = (LinearLayout) view.findViewById(R.id.alert_config_view);
        // Each row spans the full container width and keeps its layout height times factor.
        line0.setLayoutParams(new LinearLayout.LayoutParams(width, (int) (line0.getLayoutParams().height * factor)));

        LinearLayout line1 = (LinearLayout) view.findViewById(R.id.line1);
        line1.setLayoutParams(new LinearLayout.LayoutParams(width, (int) (line1.getLayoutParams().height * factor)));

        LinearLayout line2 = (LinearLayout) view.findViewById(R.id.line2);
        line2.setLayoutParams(new LinearLayout.LayoutParams(width, (int) (line2.getLayoutParams().height * factor)));

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mainActivity);

        switch1 = (ToggleButton) view.findViewById(R.id.switch1);
        switch2 = (ToggleButton) view.findViewById(R.id.switch2);

        // Only the exact string "1" turns a toggle on; a missing key (default "") or any other
        // value leaves it off.
        switch1.setChecked(preferences.getString("alarmSwitch1", "").equals("1"));
        switch2.setChecked(preferences.getString("alarmSwitch2", "").equals("1"));

        timePicker1 = (TimePicker) view.findViewById(R.id.date_picker1);
        timePicker2 = (TimePicker) view.findViewById(R.id.date_picker2);
        timePicker1.setIs24HourView(true);
        timePicker2.setIs24HourView(true);

        // Stored times use the "HH:mm" form that save writes, so characters 0–2 are the hour and
        // 3–5 the minute; "07:30" gives 7 and 30. An empty or missing value leaves the picker at
        // its own default.
        if (!preferences.getString("alarmTime1", "").equals("")) {
            String startTime = preferences.getString("alarmTime1", "");
            timePicker1.setCurrentHour(Integer.parseInt(startTime.substring(0, 2), 10));
            timePicker1.setCurrentMinute(Integer.parseInt(startTime.substring(3, 5), 10));
        }
        if (!preferences.getString("alarmTime2", "").equals("")) {
            String startTime = preferences.getString("alarmTime2", "");
            timePicker2.setCurrentHour(Integer.valueOf(startTime.substring(0, 2), 10));
            timePicker2.setCurrentMinute(Integer.valueOf(startTime.substring(3, 5), 10));
        }

        Button cancel_button = (Button) view.findViewById(R.id.cancel_button);
        cancel_button.setTextSize(TypedValue.COMPLEX_UNIT_PX, cancel_button.getTextSize() * factor);
        // The left padding is used for both sides, so the right padding ends up equal to the
        // scaled left one.
        cancel_button.setPadding((int) (cancel_button.getPaddingLeft() * factor), 0, (int) (cancel_button.getPaddingLeft() * factor), 0);

        Button save_button = (Button) view.findViewById(R.id.save_button);
        save_button.setTextSize(TypedValue.COMPLEX_UNIT_PX, save_button.getTextSize() * factor);
        save_button.setPadding((int) (save_button.getPaddingLeft() * factor), 0, (int) (save_button.getPaddingLeft() * factor), 0);

        // Captured so the listeners can pass the fragment, because inside an anonymous listener
        // "this" is the listener.
        final Fragment me = this;
        cancel_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (locked) return;
                setLock();
                mainActivity.removeModal(me);
            }
        });

        save_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (locked) return;
                setLock();
                save();
            }
        });

        return view;
    }

    @SuppressLint("DefaultLocale")
    private void save() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mainActivity);
        String switch_set1 = (switch1.isChecked()) ? "1" : "0";
        String switch_set2 = (switch2.isChecked()) ? "1" : "0";
        // %02d zero-pads, so hour 7 and minute 5 become "07:05", the same layout that onCreateView
        // parses back by fixed positions.
        String alarm_time1 = String.format("%02d:%02d", timePicker1.getCurrentHour(), timePicker1.getCurrentMinute());
        String alarm_time2 = String.format("%02d:%02d", timePicker2.getCurrentHour(), timePicker2.getCurrentMinute());
        // When all four values match what is stored, nothing is written or rescheduled, and the
        // modal is simply closed.
        if (!preferences.getString("alarmSwitch1", "").equals(switch_set1) || !preferences.getString("alarmSwitch2", "").equals(switch_set2) || !preferences.getString("alarmTime1", "").equals(alarm_time1) || !preferences.getString("alarmTime2", "").equals(alarm_time2)) {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString("alarmSwitch1", switch_set1);
            editor.putString("alarmSwitch2", switch_set2);
            editor.putString("alarmTime1", alarm_time1);
            editor.putString("alarmTime2", alarm_time2);
            // commit writes synchronously, so the new values are stored before
            // setLocalNotifications is called.
            editor.commit();
            mainActivity.setLocalNotifications();
            FragmentManager fragmentManager = mainActivity.getSupportFragmentManager();
            // The fragment in the main container, underneath the modal, is refreshed only when it
            // is a ConfigFragment.
            Fragment fragment = fragmentManager.findFragmentById(mainActivity.mainContainer.getId());
            if (fragment instanceof ConfigFragment) {
                ((ConfigFragment) fragment).setConfig();
            }
        }
        // The modal is removed whether or not anything changed.
        mainActivity.removeModal(this);
    }

    /**
     * The Handler is bound to the calling thread's looper, which is the UI thread when called from
     * a click. The reset is never cancelled, so it still fires after the fragment is removed.
     */
    private void setLock() {
        locked = true;
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                locked = false;
            }
        }, 500);
    }

    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        Animation anim = null;
        if (transit == FragmentTransaction.TRANSIT_FRAGMENT_OPEN) {
            if (enter) {
                anim = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_in_right);
            } else {
                anim = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_out_left);
            }
        } else if (transit == FragmentTransaction.TRANSIT_FRAGMENT_CLOSE) {
            if (enter) {
                anim = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_in_left);
            } else {
                anim = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_out_right);
            }
        } else {
            anim = super.onCreateAnimation(transit, enter, nextAnim);
        }
        return anim;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast throws ClassCastException if the host activity is not a MainActivity.
        this.mainActivity = (MainActivity) activity;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            ((ImageView)view).setColorFilter(Color.argb(100, 0, 0, 0));
        } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
            ((ImageView)view).setColorFilter(0xFF00A0E9, PorterDuff.Mode.SRC_IN);
        }
        return false;
    }
}
