/*
 * Robolectric tests of how MainActivity starts and moves between screens: the area picker on a
 * first run or an unknown stored area, home on a later start, the slide-out menu, a modal opened
 * over settings, and the x offset of a TranslateAnimationEx slide. Each test starts the activity
 * through TestApp with an areaID preset in the default preferences (or none), taps views and rows,
 * and lets the main looper run. The results are read from the activity's fields mainContainer,
 * menuContainer, loading and locked, from the "areaID" preference, and from the animations that
 * Robolectric records on a view.
 */
package jp.selmetia.app.Selmetia0028;

import android.graphics.Matrix;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Robolectric gives each test a fresh application, so an areaID stored by one test never reaches
 * the next.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Home means a TopFragment in the main container with its top_view shown, the loading overlay
     * hidden and the activity's locked flag cleared after the change of screen.
     */
    private static void assertHomeShown(MainActivity activity) {
        assertTrue(TestApp.main(activity) instanceof TopFragment);
        assertEquals(View.VISIBLE, activity.mainContainer.findViewById(R.id.top_view).getVisibility());
        assertEquals(View.INVISIBLE, activity.loading.getVisibility());
        assertFalse(activity.locked);
    }

    /**
     * Here the picker is the main fragment, not a modal, and its cancel button must be invisible.
     */
    private static void assertAreaPickerShown(MainActivity activity) {
        assertTrue(TestApp.main(activity) instanceof AreaConfigFragment);
        assertEquals(View.INVISIBLE, activity.mainContainer.findViewById(R.id.cancel_button).getVisibility());
        assertEquals(View.INVISIBLE, activity.loading.getVisibility());
    }

    /**
     * Returns null while no area has ever been saved, as in the first-run test before Save is
     * tapped.
     */
    private static String storedArea(MainActivity activity) {
        return PreferenceManager.getDefaultSharedPreferences(activity).getString("areaID", null);
    }

    /** Horizontal offset of the modal's slide number index (in the order they ran) at a point of it (0 start, 1 end). */
    private static float slideX(View modal, int index, float fraction) {
        // Robolectric's shadow lists the animations started on the view in the order they ran; the
        // size check makes index the latest one, so asking for slide 0 fails if a second slide has
        // already run.
        List<Animation> slides = shadowOf(modal).getAnimations();
        assertEquals("slides run on the modal", index + 1, slides.size());
        Animation animation = slides.get(index);
        // A TranslateAnimation computes its deltas only in initialize; passing the view's own size
        // as the parent size resolves any relative values against that view.
        animation.initialize(modal.getWidth(), modal.getHeight(), modal.getWidth(), modal.getHeight());
        // With the start time at 0, the time given to getTransformation is the elapsed time: for a
        // 250 ms slide, fraction 0.5 asks for the offset at 125 ms.
        animation.setStartTime(0);
        Transformation transformation = new Transformation();
        animation.getTransformation((long) (animation.getDuration() * fraction), transformation);
        float[] values = new float[9];
        // The matrix holds nine values; MTRANS_X is the horizontal translation in pixels.
        transformation.getMatrix().getValues(values);
        return values[Matrix.MTRANS_X];
    }

    @Test
    public void firstRunShowsAreaPickerAndSavingOpensHomeWithThatArea() {
        // A null areaID leaves the preference unset, which is the first-run case.
        MainActivity activity = TestApp.start(null);
        assertAreaPickerShown(activity);
        // Save stays disabled until a row is chosen.
        assertFalse(activity.findViewById(R.id.save_button).isEnabled());

        // The row at position 1 has areaID "2" in the bundled area data, which is what the save
        // must store.
        TestApp.clickRow((ListView) activity.findViewById(R.id.area_list_view), 1);
        TestApp.click(activity.findViewById(R.id.save_button));

        assertEquals("2", storedArea(activity));
        assertHomeShown(activity);
    }

    @Test
    public void storedAreaMissingFromDataShowsAreaPicker() {
        // "9" has no entry in the area data, so the start falls back to the picker, just as on a
        // first run.
        assertAreaPickerShown(TestApp.start("9"));
    }

    @Test
    public void laterStartOpensHome() {
        MainActivity activity = TestApp.start("3");
        assertHomeShown(activity);
        // A later start leaves the stored area as it was.
        assertEquals("3", storedArea(activity));
    }

    @Test
    public void menuOpensFromHomeAndARowSwitchesTheMainScreenAndClosesIt() {
        MainActivity activity = TestApp.start("1");
        ListView menu = (ListView) activity.menuContainer.findViewById(R.id.menu_list_view);

        // closed: the menu under the main screen takes no taps
        assertFalse(activity.menuContainer.isClickable());
        // The tap has no effect while the menu is closed: the main screen stays home.
        TestApp.clickRow(menu, 3);
        assertTrue(TestApp.main(activity) instanceof TopFragment);

        activity.mainContainer.findViewById(R.id.menu_button).performClick();
        // The menu takes taps only once the opening slide has ended, so it is not clickable right
        // after the button press.
        assertFalse("clickable before the slide ends", activity.menuContainer.isClickable());
        TestApp.idle();
        assertTrue(activity.menuContainer.isClickable());
        // Opened, the main container's left edge sits 256 px to the right, which uncovers the
        // menu.
        assertEquals(256, activity.mainContainer.getLeft());

        TestApp.clickRow(menu, 3);
        // Menu row 3 opens the how-to screen, and the same tap closes the menu: its left edge is
        // back at 0 and the menu is not clickable again.
        assertTrue(TestApp.main(activity) instanceof HowToFragment);
        assertFalse(activity.menuContainer.isClickable());
        assertEquals(0, activity.mainContainer.getLeft());
        assertFalse(activity.locked);
        assertEquals(View.INVISIBLE, activity.loading.getVisibility());
    }

    @Test
    public void modalOpensOverTheMainScreenAndRemoveModalClosesIt() {
        MainActivity activity = TestApp.start("1");
        // Opens the settings screen directly, as menu row 9 would; the idle lets the change of
        // screen finish.
        activity.changeMainFragment(9);
        TestApp.idle();
        Fragment settings = TestApp.main(activity);
        assertTrue(settings instanceof ConfigFragment);
        TextView nameLabel = (TextView) settings.getView().findViewById(R.id.name_label);
        // The label holds the name part of area 1 from the bundled data.
        assertEquals("本町", nameLabel.getText().toString());

        // opens with the open slide (in from the right), over the main screen at its size
        TestApp.click(settings.getView().findViewById(R.id.to_area_config_control));
        View modal = TestApp.topModal(activity);
        assertNotNull(modal);
        // A positive offset at the start of slide 0 means the modal enters from the right.
        assertTrue(slideX(modal, 0, 0) > 0);
        assertNotNull(modal.findViewById(R.id.area_list_view));
        assertEquals(activity.mainContainer.getWidth(), modal.getWidth());
        assertEquals(activity.mainContainer.getHeight(), modal.getHeight());
        // The modal is added to the modal container, so the settings fragment underneath stays the
        // same instance.
        assertSame(settings, TestApp.main(activity));

        // saving removes the modal with the close slide (out to the right) and refreshes the settings under it
        TestApp.clickRow((ListView) modal.findViewById(R.id.area_list_view), 1);
        TestApp.click(modal.findViewById(R.id.save_button));
        // A positive offset at the end of slide 1 means the modal leaves to the right before it is
        // removed.
        assertTrue(slideX(modal, 1, 1) > 0);
        assertNull(TestApp.topModal(activity));
        assertSame(settings, TestApp.main(activity));
        // The same TextView read earlier is updated in place to area 2's name, so the settings
        // screen is refreshed rather than rebuilt.
        assertEquals("緑町", nameLabel.getText().toString());
        assertEquals("2", storedArea(activity));
    }

    /** The menu's close slide starts at its given position even where the screen was laid out again at 0. */
    @Test
    public void menuSlideStartsAtItsGivenPositionWhereverTheScreenLies() {
        MainActivity activity = TestApp.start("1");
        View screen = activity.mainContainer;
        assertEquals(0, screen.getLeft());
        // The asserts below trace this slide's x offset from 256 at its start to 128 halfway
        // through, while the screen's layout position stays at 0.
        TranslateAnimationEx slide = new TranslateAnimationEx(screen, 250, 256, 0, 0, 0);
        slide.animate();
        // The start callback is invoked by hand, with the slide passed as its own animation.
        slide.onAnimationStart(slide);
        // Left 0 plus a translation of 256 puts the screen at 256 at the start; the 0.5 tolerance
        // absorbs float rounding.
        assertEquals(256, screen.getLeft() + slideX(screen, 0, 0), 0.5f);
        assertEquals(128, screen.getLeft() + slideX(screen, 0, 0.5f), 0.5f);
        // Running the slide to its end time (250 ms after the start time of 0 set by slideX)
        // leaves the layout left at 0.
        slide.getTransformation(250, new Transformation());
        assertEquals(0, screen.getLeft());
    }
}
