/*
 * Robolectric tests of Home for area 1, fed with a generated data_calendar built from the real
 * clock. Other data, such as type names and news, comes from the bundled files. The first test
 * checks today's and tomorrow's labels and type links and the week strip's paging. It also checks
 * that a type link opens that type's how-to, the legend panel and the top-news bar. The second
 * test closes the cover and pages the month calendar back across years with no data. It then
 * checks which months the three calendar pages hold.
 */
package jp.selmetia.app.Selmetia0028;

import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Home (TopFragment) as MainActivity shows it for a stored area. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    /** data_calendar for area 1: yearMonth -> (day -> typeIDs). */
    private static String calendarPlist(Map<String, Map<String, String>> months) {
        // Writes one dict per month with a single area "1"; days come from the map's own order,
        // and each value is a comma-separated list of typeIDs.
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<plist version=\"1.0\"><array>");
        for (Map.Entry<String, Map<String, String>> month : months.entrySet()) {
            xml.append("<dict><key>yearMonth</key><string>").append(month.getKey())
                    .append("</string><key>areaArray</key><array><dict><key>areaID</key><string>1</string><key>dateDictionary</key><dict>");
            for (Map.Entry<String, String> day : month.getValue().entrySet()) {
                xml.append("<key>").append(day.getKey()).append("</key><string>").append(day.getValue()).append("</string>");
            }
            xml.append("</dict></dict></array></dict>");
        }
        return xml.append("</array></plist>").toString();
    }

    /** Today's month with types 1,4 today and type 2 tomorrow (tomorrow's month added if it differs). */
    private static Map<String, Map<String, String>> todayAndTomorrow() {
        // A TreeMap keeps the yyyyMM keys in ascending order, so the plist lists months oldest
        // first.
        Map<String, Map<String, String>> months = new TreeMap<>();
        SimpleDateFormat yearMonth = new SimpleDateFormat("yyyyMM");
        Calendar day = Calendar.getInstance();
        String[] types = {"1,4", "2"};
        // Runs for today, then tomorrow; on the last day of a month the second pass starts a new
        // month key, so it gives, for example, {yyyy01: {31: "1,4"}, yyyy02: {1: "2"}}.
        for (int i = 0; i < 2; i++) {
            String key = yearMonth.format(day.getTime());
            if (!months.containsKey(key)) months.put(key, new HashMap<String, String>());
            // Calendar.DATE is not zero-padded, so day keys look like "5", not "05".
            months.get(key).put("" + day.get(Calendar.DATE), types[i]);
            day.add(Calendar.DATE, 1);
        }
        return months;
    }

    private static String loaded(WebView webView) {
        return shadowOf(webView).getLastLoadDataWithBaseURL().data;
    }

    @Test
    public void homeShowsTodayTomorrowWeeksTypesLegendAndNews() throws Exception {
        // The type names checked below, such as 燃やすごみ for type 1, come from the bundled type data.
        MainActivity activity = TestApp.start("1", "data_calendar.plist", calendarPlist(todayAndTomorrow()));
        assertTrue(TestApp.main(activity) instanceof TopFragment);

        // Today's and tomorrow's dates and their types as links.
        SimpleDateFormat label = new SimpleDateFormat("(M/d)");
        Calendar day = Calendar.getInstance();
        assertEquals(label.format(day.getTime()), ((TextView) activity.findViewById(R.id.today_label)).getText().toString());
        day.add(Calendar.DATE, 1);
        assertEquals(label.format(day.getTime()), ((TextView) activity.findViewById(R.id.tomorrow_label)).getText().toString());
        WebView todayWeb = (WebView) activity.findViewById(R.id.today_types_webview);
        WebView tomorrowWeb = (WebView) activity.findViewById(R.id.tomorrow_types_webview);
        // Each typeID becomes a relative link around the type's name, and the types are joined
        // with 、 in data order.
        assertTrue(loaded(todayWeb), loaded(todayWeb).contains("<a href=\"1\">燃やすごみ</a>、<a href=\"4\">びん・缶</a></td>"));
        assertTrue(loaded(tomorrowWeb), loaded(tomorrowWeb).contains("<td><a href=\"2\">燃やさないごみ</a></td>"));

        // The week strip: this week, and next week after paging one page on.
        TextView weekLabel = (TextView) activity.findViewById(R.id.week_label);
        assertEquals("今週のごみ出し", weekLabel.getText().toString());
        HorizontalScrollView weekPager = (HorizontalScrollView) activity.findViewById(R.id.touch_week_scroll_view);
        // Scrolling to two page widths is the move the test expects to land on next week; idling
        // lets the scroll handling relabel the strip.
        weekPager.scrollTo(2 * weekPager.getWidth(), 0);
        TestApp.idle();
        assertEquals("来週のごみ出し", weekLabel.getText().toString());
        // The month calendar's scroll view takes the same width as the week pager.
        assertEquals(weekPager.getWidth(), activity.findViewById(R.id.calendar_scroll_view).getLayoutParams().width);

        // A type link opens that type's how-to detail.
        String dataPath = activity.parameters.get("dataPath");
        // The client gets hrefs resolved against dataPath, so dataPath + "4" stands for the link
        // to type 4.
        assertTrue(shadowOf(todayWeb).getWebViewClient().shouldOverrideUrlLoading(todayWeb, dataPath + "4"));
        TestApp.idle();
        assertEquals("びん・缶", ((TextView) TestApp.topModal(activity).findViewById(R.id.name_label)).getText().toString());

        // The toolbar's news button keeps its icon.
        ImageView newsButton = (ImageView) activity.findViewById(R.id.news_button);
        // decodeFile loads a bundled image by name, so the button's bitmap must match icon_news@2x
        // pixel for pixel.
        assertTrue(((BitmapDrawable) newsButton.getDrawable()).getBitmap().sameAs(activity.decodeFile("icon_news@2x")));

        // The legend lists the legend types (legend "1") and closes again.
        View legend = activity.findViewById(R.id.legend_view);
        assertEquals(View.INVISIBLE, legend.getVisibility());
        TestApp.click(activity.findViewById(R.id.legend_button));
        assertEquals(View.VISIBLE, legend.getVisibility());
        assertEquals(Arrays.asList("燃やすごみ", "燃やさないごみ", "プラスチック製容器包装", "びん・缶", "ペットボトル", "古紙・布類"),
                TestApp.texts(activity.findViewById(R.id.legend_list_view)));
        TestApp.click(activity.findViewById(R.id.legend_close_button));
        assertEquals(View.INVISIBLE, legend.getVisibility());

        // The top-news bar opens the newest news (the last data_news entry).
        ArrayList<Object> news = (ArrayList<Object>) new PlistParser().parse(activity.openFileInput(activity.fileNames.get("data_news")));
        String subject = (String) ((HashMap<String, Object>) news.get(news.size() - 1)).get("subject");
        assertEquals(subject, ((TextView) activity.findViewById(R.id.top_news_label)).getText().toString());
        TestApp.click(activity.findViewById(R.id.to_top_news_view));
        assertEquals(subject, ((TextView) TestApp.topModal(activity).findViewById(R.id.subject_label)).getText().toString());
    }

    /** Paging back across a gap in the data redraws the middle page with the month reached. */
    @Test
    public void monthCalendarPagesBackAcrossAGap() {
        // Three years back, April to June each hold one entry on day 1, far from today's months,
        // so a stretch of months with no data lies between them.
        int earlier = Calendar.getInstance().get(Calendar.YEAR) - 3;
        Map<String, Map<String, String>> months = todayAndTomorrow();
        for (int month = 4; month <= 6; month++) {
            Map<String, String> days = new HashMap<>();
            days.put("1", "1");
            months.put(String.format("%04d%02d", earlier, month), days);
        }
        MainActivity activity = TestApp.start("1", "data_calendar.plist", calendarPlist(months));

        // Close the cover, then page the month calendar back twice: next, this and previous month
        // of today, then June of the earlier year.
        View cover = activity.findViewById(R.id.cover_scroll_view);
        // The cover is closed when it is scrolled by the spacer's height minus its own height.
        cover.scrollTo(0, activity.findViewById(R.id.cover_scroll_view_space).getLayoutParams().height - cover.getLayoutParams().height);
        TestApp.idle();
        View pager = activity.findViewById(R.id.touch_calendar_scroll_view);
        assertEquals(View.VISIBLE, pager.getVisibility());
        for (int i = 0; i < 2; i++) {
            // Scrolling to the top edge pages back one step; idling between steps lets each page
            // swap finish before the next.
            pager.scrollTo(0, 0);
            TestApp.idle();
        }

        ViewGroup content = (ViewGroup) activity.findViewById(R.id.calendar_scroll_view_content);
        List<String> shown = new ArrayList<>();
        // The three children are the previous, middle and next pages; after the jump, July sits
        // beside June even though July has no data.
        for (int i = 0; i < 3; i++) {
            CalendarView page = (CalendarView) content.getChildAt(i);
            shown.add(page.year + "/" + page.month);
        }
        assertEquals(Arrays.asList(earlier + "/5", earlier + "/6", earlier + "/7"), shown);
        // The middle page's label reads year, 年, month, 月, with the month not padded.
        assertEquals(earlier + "年6月", ((TextView) content.getChildAt(1).findViewById(R.id.month_label)).getText().toString());
    }
}
