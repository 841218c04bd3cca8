/*
 * Tests for the station map screens opened from menu row 5. A map plist is built as text
 * (categories holding addresses, each with coordinates and a mapLegendID) and written over
 * data_map.plist between the activity's create and start. The tests then walk the category list,
 * the address list shown as a modal, the map detail with its labels and the legend panel. Location
 * fixes reach the app through Robolectric's shadow LocationManager after the main looper is
 * advanced, so the distance label can be checked for given coordinates.
 */
package jp.selmetia.app.Selmetia0028;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Station map (menu row 5): category list, addresses by legend, map detail with callout and distance, legend list. */
@RunWith(RobolectricTestRunner.class)
public class MapTest {

    /**
     * All six values, coordinates included, go in as string elements; nothing is XML-escaped, so a
     * name containing & or < would break the plist.
     */
    private static String address(String name, String address, String comment, String lat, String lng, String legend) {
        return "<dict><key>name</key><string>" + name + "</string><key>address</key><string>" + address
                + "</string><key>comment</key><string>" + comment + "</string><key>lat</key><string>" + lat
                + "</string><key>lng</key><string>" + lng + "</string><key>mapLegendID</key><string>" + legend
                + "</string></dict>";
    }

    /**
     * Addresses are appended in the order they are given, and that order is the one the parser
     * sees inside the category's array.
     */
    private static String category(String name, String... addresses) {
        StringBuilder out = new StringBuilder("<dict><key>category</key><string>" + name + "</string><key>addresses</key><array>");
        for (String a : addresses) out.append(a);
        return out.append("</array></dict>").toString();
    }

    /** The second category's addresses are out of legend order (2, 1, 2) and as many as the first's. */
    private static final String MAP = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><plist version=\"1.0\"><array>"
            + category("北地区",
                    address("北A集積所", "北町1-1", "", "35.7100", "139.6300", "1"),
                    address("北B集積所", "北町2-2", "", "35.7110", "139.6310", "1"),
                    address("北C集積所", "北町3-3", "", "35.7120", "139.6320", "1"))
            + category("南地区",
                    address("南口回収拠点", "南町1-1", "古紙を受け付けます", "35.7000", "139.6400", "2"),
                    address("南町集積所", "南町2-2", "", "35.6990", "139.6410", "1"),
                    address("南町第二回収拠点", "南町3-3", "", "35.6980", "139.6420", "2"))
            + "</array></plist>";

    /** The shown texts of every row the list's adapter makes, in order. */
    private static List<String> rowTexts(ListView list) {
        // Each row is built fresh by the adapter rather than read from the on-screen children, so
        // rows outside the visible area count as well.
        List<String> out = new ArrayList<>();
        ListAdapter adapter = list.getAdapter();
        // TestApp.texts skips hidden views and empty TextViews, so one row can add no strings or
        // several.
        for (int i = 0; i < adapter.getCount(); i++) out.addAll(TestApp.texts(adapter.getView(i, null, list)));
        return out;
    }

    private static String text(View parent, int id) {
        // The id must name a TextView under parent; otherwise the cast or the null result throws.
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** A GPS fix, given after the request's 5 s interval has passed. */
    private static void fix(MainActivity activity, double lat, double lng) {
        // Moves the looper clock on 5 s first, so the fix does not arrive inside the interval of
        // the location request.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(5));
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setAccuracy(5);
        // Both time stamps are taken from the current clocks, so the fix is stamped as of now.
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        // The simulated fix goes to the listeners registered with the shadow manager; the idle
        // that follows runs the screen updates those listeners post.
        shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        TestApp.idle();
    }

    @Test
    public void addressOpensMapWithItsCalloutAndDistance() {
        // The permissions are granted before the activity starts, so the checks pass from the
        // first screen on.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // Area "1", with MAP written over data_map.plist in place of the bundled copy.
        MainActivity activity = TestApp.start("1", "data_map.plist", MAP);
        TestApp.openMenuRow(activity, 5);
        assertTrue(TestApp.main(activity) instanceof MapListFragment);
        ListView categories = (ListView) TestApp.main(activity).getView().findViewById(R.id.category_list_view);
        // The categories are listed in plist order.
        assertEquals(Arrays.asList("北地区", "南地区"), rowTexts(categories));

        TestApp.clickRow(categories, 1);
        ListView addresses = (ListView) TestApp.topModal(activity).findViewById(R.id.address_list_view);
        // Rows are grouped by legend, each group led by a heading row, with addresses in plist
        // order inside a group; legend 1's group comes first even though the plist lists a legend
        // 2 address first. An address row shows its name and then its address.
        assertEquals(Arrays.asList("ごみ集積所", "南町集積所", "南町2-2",
                "資源回収拠点", "南口回収拠点", "南町1-1", "南町第二回収拠点", "南町3-3"), rowTexts(addresses));

        // Row 3 is the category's first address (addressID 0), not its third.
        TestApp.clickRow(addresses, 3);
        View map = TestApp.topModal(activity).findViewById(R.id.map_container);
        // The name label joins the legend heading and the address name with a full-width colon,
        // and the types label shows the address's comment.
        assertEquals("資源回収拠点：南口回収拠点", text(map, R.id.name_label));
        assertEquals("南町1-1", text(map, R.id.address_label));
        assertEquals("古紙を受け付けます", text(map, R.id.types_label));
        // Before any fix the distance line shows "?".
        assertEquals("直線距離\n?", text(map, R.id.distance_label));

        // 0.003 degrees of latitude is about 333 m, shown as 330 m; 0.011 degrees is about 1220 m,
        // shown as 1.2 km.
        fix(activity, 35.7030, 139.6400);    // about 333 m north
        assertEquals("直線距離\n約330m", text(map, R.id.distance_label));
        fix(activity, 35.7110, 139.6400);    // about 1220 m north
        assertEquals("直線距離\n約1.2km", text(map, R.id.distance_label));
        // The fixes update only the distance; the chosen address's callout text is unchanged.
        assertEquals("資源回収拠点：南口回収拠点", text(map, R.id.name_label));
    }

    @Test
    public void topRowOpensWholeMapAndLegendButtonShowsLegends() {
        // With no file written over it, the bundled map data is used.
        MainActivity activity = TestApp.start("1");
        TestApp.openMenuRow(activity, 5);
        TestApp.click(TestApp.main(activity).getView().findViewById(R.id.to_map_detail_control));
        View detail = TestApp.topModal(activity);
        ViewGroup map = (ViewGroup) detail.findViewById(R.id.map_container);
        // The map container holds one child, the map surface, and no callout, since no address was
        // chosen.
        assertEquals(1, map.getChildCount());    // the map surface is there
        assertNull(map.findViewById(R.id.callout_view));    // and no marker's callout on it

        View legend = detail.findViewById(R.id.legend_view);
        // The legend panel starts hidden; the legend button shows it and the close button hides it
        // again.
        assertEquals(View.INVISIBLE, legend.getVisibility());
        TestApp.click(detail.findViewById(R.id.legend_button));
        assertEquals(View.VISIBLE, legend.getVisibility());
        // The legend rows come from the bundled legend data, in this order.
        assertEquals(Arrays.asList("ごみ集積所", "資源回収拠点", "避難所"),
                rowTexts((ListView) detail.findViewById(R.id.legend_list_view)));
        TestApp.click(detail.findViewById(R.id.legend_close_button));
        assertEquals(View.INVISIBLE, legend.getVisibility());
    }

    /** A location client that connects, and a fix that comes, when no map was given leave the "no map" label. */
    @Test
    public void locationWithoutAMapKeepsTheNoMapLabel() {
        MainActivity activity = TestApp.start("1");
        TestApp.openMenuRow(activity, 5);
        TestApp.click(TestApp.main(activity).getView().findViewById(R.id.to_map_detail_control));
        // The detail fragment is found by the modal container's id, and its inner map fragment's
        // onMapReady is called by hand with no map object.
        MapDetailFragment detail = (MapDetailFragment) activity.getSupportFragmentManager().findFragmentById(R.id.modal_container);
        ((MapDetailFragment.InnerMapFragment) detail.getChildFragmentManager().findFragmentById(R.id.map_container)).onMapReady(null);

        String[] permissions = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
        // The permission result is delivered directly, with request code 1 and both permissions
        // granted, as if the user had accepted.
        detail.onRequestPermissionsResult(1, permissions, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        fix(activity, 35.7030, 139.6400);
        // Neither the granted location nor the fix removes the label when there is no map.
        assertEquals(View.VISIBLE, detail.getView().findViewById(R.id.no_map_label).getVisibility());
    }
}
