/*
 * Shows a modal multi-choice list for picking which type entries the alarms cover. Entries come
 * from a plist file named by the activity's fileNames under "data_type", and only entries with
 * legend "1" are kept. Tapping a row toggles its typeID in selectedArray, and the adapter redraws
 * checkmarks and backgrounds from that list. save joins the selected IDs, in list order, into a
 * comma-separated "alarmSelect" preference. When that value changed, it reschedules notifications
 * and refreshes a visible ConfigFragment; in every case it closes the modal. Tap locking and width
 * scaling work as in the alert time screen.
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
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

public class AlertSelectConfigFragment extends Fragment implements View.OnTouchListener {
    private MainActivity mainActivity;
    private int width, height;
    private float factor;
    private boolean locked = false;
    /**
     * typeIDs currently checked. It starts as every legend type and is replaced by the stored
     * selection once one has been saved.
     */
    private ArrayList<String> selectedArray;
    /**
     * Legend-filtered entries as maps, in file order. It backs the adapter and stays null if
     * loading failed, which save checks.
     */
    private ArrayList<Object> typeArray;
    private ArrayAdapter<Object> adapter = null;
    /**
     * The activity's map from resource keys to file names, used to open the type data and to check
     * whether a per-type icon exists.
     */
    private HashMap<String, String> fileNames;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        final View view = inflater.inflate(R.layout.fragment_alert_select_config, container, false);

        width = mainActivity.mainContainer.getWidth();
        height = mainActivity.mainContainer.getHeight();
        factor = width / 320f;

        FrameLayout toolbar = (FrameLayout) view.findViewById(R.id.toolbar);
        toolbar.setLayoutParams(new LinearLayout.LayoutParams(toolbar.getLayoutParams().width, (int) (toolbar.getLayoutParams().height * factor)));

        TextView title_label = (TextView) view.findViewById(R.id.title_label);
        title_label.setTextSize(TypedValue.COMPLEX_UNIT_PX, title_label.getTextSize() * factor);

        Button cancel_button = (Button) view.findViewById(R.id.cancel_button);
        cancel_button.setTextSize(TypedValue.COMPLEX_UNIT_PX, cancel_button.getTextSize() * factor);
        cancel_button.setPadding((int) (cancel_button.getPaddingLeft() * factor), 0, (int) (cancel_button.getPaddingLeft() * factor), 0);

        Button save_button = (Button) view.findViewById(R.id.save_button);
        save_button.setTextSize(TypedValue.COMPLEX_UNIT_PX, save_button.getTextSize() * factor);
        save_button.setPadding((int) (save_button.getPaddingLeft() * factor), 0, (int) (save_button.getPaddingLeft() * factor), 0);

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

        // If the activity's map is null, the first fileNames.get inside the try throws
        // NullPointerException, which the empty catch absorbs.
        fileNames = mainActivity.fileNames;
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mainActivity);
        try {
            // Any type entry lacking legend, or whose legend is not "1", is skipped. A missing
            // data file or a null map leaves typeArray and selectedArray unset. In that case the
            // empty catches below still return the view, and a later save only closes it.
            ArrayList<Object> typeInfoArray = (ArrayList) new PlistParser().parse(mainActivity.openFileInput(fileNames.get("data_type")));
            typeArray = new ArrayList<Object>();
            selectedArray = new ArrayList<String>();
            for (int i = 0; i < typeInfoArray.size(); i++) {
                if (((HashMap<String, Object>) typeInfoArray.get(i)).containsKey("legend") && ((String) ((HashMap<String, Object>) typeInfoArray.get(i)).get("legend")).equals("1")) {
                    typeArray.add(typeInfoArray.get(i));
                    selectedArray.add(((HashMap<String, String>) typeInfoArray.get(i)).get("typeID"));
                }
            }
            ListView alertSelectList = (ListView) view.findViewById(R.id.alert_select_list_view);
            alertSelectList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
            // The "-1" default tells "never saved" (keep every legend type selected) apart from a
            // saved empty string. "".split(",") yields [""], which matches no typeID, so nothing
            // is checked. A stored "2,5" yields ["2","5"].
            if (!preferences.getString("alarmSelect", "-1").equals("-1")) {
                selectedArray = new ArrayList<String>(Arrays.asList(preferences.getString("alarmSelect", "").split(",")));
            }
            // Resource id 0 is passed because getView inflates the cells itself instead of using
            // the adapter's default layout.
            adapter = new ArrayAdapter<Object>(mainActivity, 0, typeArray) {
                @Override
                public boolean isEnabled(int position) {
                    return true;
                }
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    View cellView = null;
                    // Size and text scaling are applied only to freshly inflated cells; a recycled
                    // cell is already scaled and must not be scaled again.
                    if (null == convertView) {
                        final LayoutInflater inflater = mainActivity.getLayoutInflater();
                        cellView = inflater.inflate(R.layout.alert_select_cell, null);
                        // 横幅をセット
                        cellView.setLayoutParams(new AbsListView.LayoutParams(width, (int) (44f*factor)));
                        TextView textview = (TextView)cellView.findViewById(R.id.type_label);
                        textview.setTextSize(TypedValue.COMPLEX_UNIT_PX, textview.getTextSize() * factor);
                    } else {
                        cellView = convertView;
                    }
                    HashMap<String, String> typeMap = (HashMap<String, String>)this.getItem(position);
                    // typeID "3" looks up "image_type3"; when fileNames has no such key, the
                    // shared "image_type_default" icon is used.
                    String image_key = "image_type" + typeMap.get("typeID");
                    if (fileNames.get(image_key) == null) {
                        image_key = "image_type_default";
                    }
                    ImageView iconView = (ImageView)cellView.findViewById(R.id.icon_view);
                    iconView.setImageBitmap(mainActivity.decodeFile(image_key));
                    CheckedTextView type_label = (CheckedTextView) cellView.findViewById(R.id.type_label);
                    type_label.setText(typeMap.get("name"));
                    // The checked state and background are recomputed from selectedArray on every
                    // bind, so recycled cells never keep a stale state.
                    type_label.setChecked(selectedArray.contains(typeMap.get("typeID")));
                    if (type_label.isChecked()) {
                        cellView.setBackgroundResource(R.drawable.selected);
                    } else {
                        cellView.setBackgroundResource(R.drawable.control2);
                    }
                    return cellView;
                }
            };
            alertSelectList.setAdapter(adapter);
            alertSelectList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The position indexes typeArray directly because the adapter is backed by
                    // that same list.
                    HashMap<String, String> typeMap = (HashMap<String, String>)typeArray.get(position);
                    if (selectedArray.contains(typeMap.get("typeID"))) {
                        view.setSelected(false);
                        // The argument is a String, so remove(Object) runs and drops the first
                        // equal ID, not an element at an index.
                        selectedArray.remove(typeMap.get("typeID"));
                    } else {
                        view.setSelected(true);
                        selectedArray.add(typeMap.get("typeID"));
                    }
                    // Triggers getView again so the checkmark and background follow the updated
                    // selectedArray.
                    adapter.notifyDataSetChanged();
                }
            });
        } catch (FileNotFoundException e) {
        } catch (NullPointerException e) {
        }

        return view;
    }

    @SuppressLint("DefaultLocale")
    private void save() {
        if (typeArray == null) {
            mainActivity.removeModal(this);
            return;
        }
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mainActivity);
        StringBuffer selected = new StringBuffer("");
        // The loop walks typeArray, not selectedArray, so IDs come out in file order and IDs not
        // in the list are dropped. For types 1, 2, 3 with selection [3, 1], the result is "1,3".
        for (int i = 0; i < typeArray.size(); i++) {
            HashMap<String, String> typeMap = (HashMap<String, String>)typeArray.get(i);
            if (selectedArray.contains(typeMap.get("typeID"))) {
                // A comma goes before every ID except the first, so there is no leading or
                // trailing separator.
                if (!selected.toString().equals("")) {
                    selected.append(",");
                }
                selected.append(typeMap.get("typeID"));
            }
        }
        // A missing key compares as "-1", so the first save always writes, even an empty
        // selection. After that, onCreateView sees "" instead of "-1" and starts with nothing
        // checked.
        if (!preferences.getString("alarmSelect", "-1").equals(selected.toString())) {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString("alarmSelect", selected.toString());
            editor.commit();
            mainActivity.setLocalNotifications();
            FragmentManager fragmentManager = mainActivity.getSupportFragmentManager();
            Fragment fragment = fragmentManager.findFragmentById(mainActivity.mainContainer.getId());
            if (fragment instanceof ConfigFragment) {
                ((ConfigFragment)fragment).setConfig();
            }
        }
        // The modal is removed whether or not the selection changed.
        mainActivity.removeModal(this);
    }

    private void setLock() {
        // Blocks repeated cancel/save taps for 500 ms; the delayed reset runs on the looper of the
        // calling thread.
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
