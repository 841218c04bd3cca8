/*
 * Robolectric tests of the dictionary, the news list and Home's top-news bar. They use the app's
 * bundled data, since start gets only area "1" and, in one test, a read.plist. Counts and texts
 * therefore come from that data. Typing a keyword filters the dictionary adapter, and tapping a
 * row opens a detail as the top modal. Going back from a news detail updates Home's new mark.
 */
package jp.selmetia.app.Selmetia0028;

import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The dictionary (menu row 2), the news list (row 8) and the news detail opened from Home. */
@RunWith(RobolectricTestRunner.class)
public class DictionaryNewsTest {

    @Test
    public void dictionaryKeywordNarrowsTheListAndARowOpensItsDetail() {
        MainActivity activity = TestApp.start("1");
        View list = TestApp.openMenuRow(activity, 2);
        assertTrue(TestApp.main(activity) instanceof DictionaryFragment);
        ListView dictionary = (ListView) list.findViewById(R.id.dictionary_list_view);
        // With no keyword, all 16 bundled dictionary entries are listed.
        assertEquals(16, dictionary.getAdapter().getCount());

        EditText keyword = (EditText) list.findViewById(R.id.keyword_search_bar);
        // Hiragana finds the katakana name.
        keyword.setText("ぼとる");
        // Idling lets the filter run before the count is read.
        TestApp.idle();
        assertEquals(1, dictionary.getAdapter().getCount());
        assertEquals("ペットボトル", name(dictionary, 0));
        // Half-width lower case finds the upper-case name.
        keyword.setText("cd");
        TestApp.idle();
        assertEquals(1, dictionary.getAdapter().getCount());
        assertEquals("CD・DVD", name(dictionary, 0));

        // Position 0 of the filtered list opens CD・DVD, so clicks map through the filtered rows,
        // not the full list.
        TestApp.clickRow(dictionary, 0);
        View detail = TestApp.topModal(activity);
        assertEquals("CD・DVD", text(detail, R.id.name_label));
        assertEquals("燃やさないごみ", text(detail, R.id.type_label));
        assertEquals("ケースがプラスチックの場合も一緒に出せます。", text(detail, R.id.comment_text_view));
    }

    @Test
    public void newsListShowsTheNewestFirstAndARowOpensItsDetail() {
        MainActivity activity = TestApp.start("1");
        View screen = TestApp.openMenuRow(activity, 8);
        assertTrue(TestApp.main(activity) instanceof NewsFragment);
        ListView news = (ListView) screen.findViewById(R.id.news_list_view);
        assertEquals(3, news.getAdapter().getCount());
        // Row 0 must be the newest entry; its date shows as yyyy/MM/dd.
        List<String> first = TestApp.texts(news.getAdapter().getView(0, null, news));
        assertTrue(first.contains("粗大ごみの受付時間が変わります"));
        assertTrue(first.contains("2026/04/10"));
        assertTrue(TestApp.texts(news.getAdapter().getView(2, null, news)).contains("ごみ分別アプリの配信を開始しました"));

        // Row 1 is the second newest, dated 2026/04/01.
        TestApp.clickRow(news, 1);
        View detail = TestApp.topModal(activity);
        List<String> shown = TestApp.texts(detail);
        assertTrue(shown.contains("年末年始のごみ収集について"));
        assertTrue(shown.contains("2026/04/01"));
        assertTrue(shown.contains("12月31日から1月3日まではごみの収集を休みます。年内最後の収集日までにごみを出してください。"));
    }

    @Test
    public void readingTheLastUnreadTopNewsHidesHomesNewMark() {
        // Only news IDs 1 and 2 are listed as read, and the new mark starts visible.
        MainActivity activity = TestApp.start("1", "read.plist",
                "<?xml version=\"1.0\" encoding=\"UTF-8\"?><plist version=\"1.0\"><array>"
                        + "<string>1</string><string>2</string></array></plist>");
        assertTrue(TestApp.main(activity) instanceof TopFragment);
        View home = TestApp.main(activity).getView();
        View mark = home.findViewById(R.id.new_image_view);
        assertEquals(View.VISIBLE, mark.getVisibility());

        TestApp.click(home.findViewById(R.id.to_top_news_view));
        View detail = TestApp.topModal(activity);
        assertTrue(TestApp.texts(detail).contains("粗大ごみの受付時間が変わります"));
        // Closing the detail, not just opening it, is what this test follows with the check on the
        // mark.
        TestApp.click(detail.findViewById(R.id.back_button));

        // The mark view was fetched before the detail opened, so the same view must have changed
        // its visibility.
        assertNull(TestApp.topModal(activity));
        assertEquals(View.INVISIBLE, mark.getVisibility());
    }

    /**
     * Reads the name label of a freshly inflated adapter row.
     */
    private static String name(ListView list, int position) {
        return text(list.getAdapter().getView(position, null, list), R.id.name_label);
    }

    /**
     * Assumes the id exists and is a TextView; if it does not, this throws.
     */
    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }
}
