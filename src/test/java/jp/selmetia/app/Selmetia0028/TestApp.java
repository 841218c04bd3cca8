package jp.selmetia.app.Selmetia0028;

import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

/** Test helper: starts the app as the launcher does and works its screens. */
class TestApp {

    /** Starts MainActivity with the stored areaID (null: first run) and lets it settle. */
    static MainActivity start(String areaID) {
        return start(areaID, null, null);
    }

    /** As start, and writes a data file over the bundled one after the copy, before the first screen. */
    static MainActivity start(String areaID, String fileName, String content) {
        if (areaID != null) {
            // commit writes synchronously, so onCreate already sees the area.
            PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                    .edit().putString("areaID", areaID).commit();
        }
        // Only create runs here: the bundled files are copied there, and the override must come
        // after the copy but before start shows the first screen.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).create();
        if (fileName != null) write(controller.get(), fileName, content);
        controller.start().resume().visible();
        idle();
        return controller.get();
    }

    static void write(MainActivity activity, String fileName, String content) {
        try (FileOutputStream out = activity.openFileOutput(fileName, 0)) {
            out.write(content.getBytes("UTF-8"));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** Runs the main looper past the screens' slides and locks. */
    static void idle() {
        // 2 s is longer than any slide or lock the screens run.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    /** Taps row position of the list and settles. */
    static void clickRow(ListView list, int position) {
        // Makes a fresh row view and fires the item listener without needing the list laid out.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getItemIdAtPosition(position));
        idle();
    }

    static void click(View view) {
        view.performClick();
        idle();
    }

    /** Opens the menu with the main screen's menu button and taps the row; returns the new main screen's view. */
    static View openMenuRow(MainActivity activity, int row) {
        click(main(activity).getView().findViewById(R.id.menu_button));
        // Opening the menu has settled through click, so the row is tappable.
        clickRow((ListView) activity.menuContainer.findViewById(R.id.menu_list_view), row);
        return main(activity).getView();
    }

    /** The shown texts under view, in order. */
    static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        collect(view, out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    /** The fragment now in the main container. */
    static android.support.v4.app.Fragment main(MainActivity activity) {
        // The main container's id is the one the fragment manager keys the main screen on.
        return activity.getSupportFragmentManager().findFragmentById(activity.mainContainer.getId());
    }

    /** The view of the topmost modal, or null. */
    static View topModal(MainActivity activity) {
        ViewGroup modals = (ViewGroup) activity.findViewById(R.id.modal_container);
        // The last child is drawn on top.
        return modals.getChildCount() == 0 ? null : modals.getChildAt(modals.getChildCount() - 1);
    }
}
