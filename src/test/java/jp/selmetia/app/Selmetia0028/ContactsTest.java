/*
 * Robolectric tests of the traders and contacts list screens, fed with plist XML that the dict,
 * category and plist helpers build in memory. Each test hands that XML to TestApp as a named data
 * file and opens the screen from its menu row. It then takes rows straight from the list adapter
 * and compares their visible texts and link counts. Clicking a row's address button must start a
 * map intent. The anchor test pushes each screen with a category ID and an entry ID, and checks
 * which row the list scrolled to.
 */
package jp.selmetia.app.Selmetia0028;

import android.content.Intent;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Traders (menu row 6) and contacts (menu row 7): shown fields, anchors, map intents, traders' links by ad. */
@RunWith(RobolectricTestRunner.class)
public class ContactsTest {

    /**
     * Order matters here: dict pairs keys[i] with values[i], and longData fills index 0 (ID), 1
     * (name), 2 (tel) and the last key, which is "ad" for traders and "lng" for contacts.
     */
    private static final String[] TRADER_KEYS = {"addressID", "name", "tel", "fax", "url", "comment", "address", "lat", "lng", "ad"};
    private static final String[] CONTACT_KEYS = {"contactID", "name", "tel", "fax", "mail", "url", "comment", "address", "lat", "lng"};

    /**
     * Pairs keys and values by position, so values needs at least keys.length items or an
     * ArrayIndexOutOfBoundsException is thrown; any extra values are dropped. Values go in without
     * XML escaping.
     */
    private static String dict(String[] keys, String... values) {
        StringBuilder out = new StringBuilder("<dict>");
        for (int i = 0; i < keys.length; i++) {
            out.append("<key>").append(keys[i]).append("</key><string>").append(values[i]).append("</string>");
        }
        return out.append("</dict>").toString();
    }

    /**
     * The entry list sits under listKey, which these tests set to "addresses" for traders and
     * "contacts" for contacts.
     */
    private static String category(String id, String name, String listKey, String... entries) {
        StringBuilder out = new StringBuilder("<dict><key>categoryID</key><string>" + id + "</string><key>category</key><string>"
                + name + "</string><key>" + listKey + "</key><array>");
        for (String e : entries) out.append(e);
        return out.append("</array></dict>").toString();
    }

    /**
     * Wraps the categories in the top-level plist array, in the order given.
     */
    private static String plist(String... categories) {
        StringBuilder out = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><plist version=\"1.0\"><array>");
        for (String c : categories) out.append(c);
        return out.append("</array></plist>").toString();
    }

    /** Three categories of six entries each, IDs 1..6 in every category. */
    private static String longData(String[] keys, String listKey) {
        // Every field starts as "", so rows show only name and tel. IDs restart at 1 in each
        // category, so an anchor needs both the category ID and the entry ID. For example,
        // category 2 entry 4 is named "窓口2-4" with tel "03-0000-1013".
        String[] categories = new String[3];
        for (int c = 0; c < 3; c++) {
            String[] entries = new String[6];
            for (int e = 0; e < 6; e++) {
                String[] values = new String[keys.length];
                Arrays.fill(values, "");
                values[0] = "" + (e + 1);
                values[1] = "窓口" + (c + 1) + "-" + (e + 1);
                values[2] = "03-0000-" + (1000 + c * 10 + e);
                // Comparing by reference works because callers pass the constant arrays
                // themselves; traders get ad "0", while for contacts the last key, lng, stays "".
                values[keys.length - 1] = keys == TRADER_KEYS ? "0" : "";
                entries[e] = dict(keys, values);
            }
            categories[c] = category("" + (c + 1), "分類" + (c + 1), listKey, entries);
        }
        return plist(categories);
    }

    /**
     * A null convertView makes the adapter inflate a fresh row, so rows off screen can be checked
     * without scrolling.
     */
    private static View row(ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    /**
     * Counts the URL spans on the TextView; 0 means the field is plain text.
     */
    private static int links(View row, int id) {
        return ((TextView) row.findViewById(id)).getUrls().length;
    }

    private static ListView openList(MainActivity activity, int menuRow, int listId) {
        TestApp.openMenuRow(activity, menuRow);
        return (ListView) TestApp.main(activity).getView().findViewById(listId);
    }

    /**
     * getNextStartedActivity returns the intent recorded by the click, so each call checks the
     * intent from the click just made.
     */
    private static void assertGeo(MainActivity activity, View row, String data) {
        TestApp.click(row.findViewById(R.id.address_button));
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(data, intent.getDataString());
    }

    @Test
    public void traderRowsShowFilledFieldsLinkWhereAdAndOpenMap() {
        // Entry 1 fills every field and has ad "1"; entry 2 has no fax or comment and ad "0";
        // entry 3 has no tel, url, address or coordinates.
        MainActivity activity = TestApp.start("1", "data_trader.plist", plist(category("1", "収集運搬業者", "addresses",
                dict(TRADER_KEYS, "1", "本町クリーン", "03-0000-1111", "03-0000-1112", "https://www.example.com/a/", "引っ越しごみも収集", "本町5-3-2", "35.7050", "139.6360", "1"),
                dict(TRADER_KEYS, "2", "緑町環境", "03-0000-2222", "", "https://www.example.com/b/", "", "緑町4-1-7", "35.6948", "139.6395", "0"),
                dict(TRADER_KEYS, "3", "もったいない市場", "", "03-0000-4445", "", "買い取りのみ", "", "", "", "0"))));
        ListView list = openList(activity, 6, R.id.trader_list_view);
        assertTrue(TestApp.main(activity) instanceof TraderFragment);
        // Row 0 is the category header, and the entries follow at rows 1 to 3 in data order; empty
        // fields add no text, so the lists shrink.
        assertEquals(Arrays.asList("収集運搬業者"), TestApp.texts(row(list, 0)));
        View full = row(list, 1);
        assertEquals(Arrays.asList("本町クリーン", "TEL:03-0000-1111", "FAX:03-0000-1112", "Web:https://www.example.com/a/",
                "引っ越しごみも収集", "本町5-3-2"), TestApp.texts(full));
        View noAd = row(list, 2);
        assertEquals(Arrays.asList("緑町環境", "TEL:03-0000-2222", "Web:https://www.example.com/b/", "緑町4-1-7"), TestApp.texts(noAd));
        assertEquals(Arrays.asList("もったいない市場", "FAX:03-0000-4445", "買い取りのみ"), TestApp.texts(row(list, 3)));

        // ad "1": tel and url are links; ad "0": neither.
        assertEquals(1, links(full, R.id.tel_label));
        assertEquals(1, links(full, R.id.url_label));
        // Without LinkMovementMethod the link spans would show but taps on them would do nothing.
        assertTrue(((TextView) full.findViewById(R.id.url_label)).getMovementMethod() instanceof LinkMovementMethod);
        assertEquals(0, links(noAd, R.id.tel_label));
        assertEquals(0, links(noAd, R.id.url_label));

        // The geo URI puts lat, lng and the name into the query, with 0,0 as the point.
        assertGeo(activity, full, "geo:0,0?q=35.7050,139.6360(本町クリーン)");
    }

    @Test
    public void contactRowsShowFilledFieldsAndOpenMap() {
        MainActivity activity = TestApp.start("1", "data_contact3.plist", plist(category("1", "ごみに関すること", "contacts",
                dict(CONTACT_KEYS, "1", "粗大ごみ受付センター", "03-0000-5555", "03-0000-5556", "sodai@example.com", "https://www.example.com/s/", "平日9時〜17時", "本町1-1-1", "35.7008", "139.6375"),
                dict(CONTACT_KEYS, "2", "清掃工場", "", "", "", "", "持ち込みは事前に連絡", "桜町5-10-1", "35.6985", "139.6490"),
                dict(CONTACT_KEYS, "3", "リサイクルセンター", "03-0000-8888", "", "", "", "", "", "", ""))));
        ListView list = openList(activity, 7, R.id.contact_list_view);
        assertTrue(TestApp.main(activity) instanceof ContactFragment);
        assertEquals(Arrays.asList("ごみに関すること"), TestApp.texts(row(list, 0)));
        View full = row(list, 1);
        assertEquals(Arrays.asList("粗大ごみ受付センター", "TEL:03-0000-5555", "FAX:03-0000-5556", "Mail:sodai@example.com",
                "Web:https://www.example.com/s/", "平日9時〜17時", "本町1-1-1"), TestApp.texts(full));
        View factory = row(list, 2);
        assertEquals(Arrays.asList("清掃工場", "持ち込みは事前に連絡", "桜町5-10-1"), TestApp.texts(factory));
        assertEquals(Arrays.asList("リサイクルセンター", "TEL:03-0000-8888"), TestApp.texts(row(list, 3)));

        // Uses the factory row, which has coordinates but no tel, fax, mail or url; the map button
        // still works there.
        assertGeo(activity, factory, "geo:0,0?q=35.6985,139.6490(清掃工場)");
    }

    @Test
    public void anchorAndSubAnchorSelectTheRow() {
        // The trader data goes in at start and the contact data is written afterwards; both use
        // the same 3×6 layout, so the anchors resolve to the same rows.
        MainActivity activity = TestApp.start("1", "data_trader.plist", longData(TRADER_KEYS, "addresses"));
        TestApp.write(activity, "data_contact3.plist", longData(CONTACT_KEYS, "contacts"));

        // Rows: header 0, 1..6; header 7, 8..13; header 14, 15..20. Entry 4 of category 2 is row 11.
        activity.pushMainFragment(6, 2, 4);
        // Idling lets the pushed fragment build its list and scroll before the position is read.
        TestApp.idle();
        ListView traders = (ListView) TestApp.topModal(activity).findViewById(R.id.trader_list_view);
        // 11 is the header of category 2 at row 7 plus entry 4.
        assertEquals(11, traders.getFirstVisiblePosition());
        // getChildAt(0) is the first row on screen, which confirms that the scroll landed on that
        // entry.
        assertEquals("窓口2-4", TestApp.texts(traders.getChildAt(0)).get(0));

        activity.pushMainFragment(7, 2, 4);
        TestApp.idle();
        ListView contacts = (ListView) TestApp.topModal(activity).findViewById(R.id.contact_list_view);
        assertEquals(11, contacts.getFirstVisiblePosition());
        assertEquals("窓口2-4", TestApp.texts(contacts.getChildAt(0)).get(0));

        // A subAnchor no entry of the category has selects the category's header.
        activity.pushMainFragment(7, 2, 9);
        TestApp.idle();
        // Category 2 has only entries 1 to 6, so subAnchor 9 falls back to its header at row 7.
        assertEquals(7, ((ListView) TestApp.topModal(activity).findViewById(R.id.contact_list_view)).getFirstVisiblePosition());
    }
}
