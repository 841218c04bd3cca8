/*
 * Robolectric tests of the how-to list and detail, the dictionary detail and the FAQ, opened from
 * the menu as a user would. After start, startWithData overwrites the type, FAQ and dictionary
 * plists with small data sets built by dict and faqs, so every count and text is known. The how-to
 * test reads the HTML handed to the WebView, pulls out its links and drives the WebViewClient with
 * them. A screen link pushes the FAQ at a category, and a web link starts an outside viewer.
 * Native graphics mode is there so icon bitmaps can be compared pixel by pixel.
 */
package jp.selmetia.app.Selmetia0028;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.text.Html;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static jp.selmetia.app.Selmetia0028.TestApp.click;
import static jp.selmetia.app.Selmetia0028.TestApp.clickRow;
import static jp.selmetia.app.Selmetia0028.TestApp.main;
import static jp.selmetia.app.Selmetia0028.TestApp.topModal;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** How-to list and detail, dictionary detail and FAQ, opened from the menu as a user would. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GuideScreensTest {

    /**
     * HEAD and TAIL wrap the dicts into a plist array, so data files are HEAD + dicts + TAIL.
     */
    private static final String HEAD = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<plist version=\"1.0\">\n<array>\n";
    private static final String TAIL = "</array>\n</plist>\n";

    /** Type 1 has its own icon and two {word} marks; type 99 has no icon file. */
    private static final String TYPES = HEAD
            + dict("typeID", "1", "name", "燃やすごみ", "legend", "1", "example", "生ごみ、紙くず",
                    "howto", "袋に入れて出してください。{よくある質問}と{市のサイト}もご覧ください。",
                    "links", "4-20-0,http://example.com/gomi")
            + dict("typeID", "99", "name", "その他", "legend", "0", "example", "例なし",
                    "howto", "特になし", "links", "")
            + TAIL;

    /** Categories 10, 20, 30, 40 with five questions each: rows 0, 6, 12, 18 are the headers. */
    private static String faqs() {
        // Each category adds one header row and five question rows, so there are 24 rows and the
        // headers sit at rows 0, 6, 12 and 18. Category IDs 10 to 40 differ from those positions,
        // so the screen must map an anchor ID to a row.
        StringBuilder b = new StringBuilder(HEAD);
        for (int c = 1; c <= 4; c++) {
            b.append("<dict><key>categoryID</key><string>").append(c * 10)
                    .append("</string><key>category</key><string>分類").append(c * 10)
                    .append("</string><key>QandA</key><array>\n");
            for (int q = 1; q <= 5; q++) {
                // Question texts are "質問c-q", so 質問2-1 is row 7, just after the header of category
                // 20.
                b.append(dict("question", "質問" + c + "-" + q, "answer", "回答" + c + "-" + q));
            }
            b.append("</array></dict>\n");
        }
        return b.append(TAIL).toString();
    }

    /**
     * Takes key and value pairs in turn; an odd count throws ArrayIndexOutOfBoundsException on the
     * last key.
     */
    private static String dict(String... keyValues) {
        StringBuilder b = new StringBuilder("<dict>");
        for (int i = 0; i < keyValues.length; i += 2) {
            b.append("<key>").append(keyValues[i]).append("</key><string>").append(keyValues[i + 1]).append("</string>");
        }
        return b.append("</dict>\n").toString();
    }

    /**
     * The files are written after start, so only screens opened later see them; the second
     * dictionary entry's typeID 77 is not in TYPES.
     */
    private static MainActivity startWithData() {
        MainActivity activity = TestApp.start("1");
        TestApp.write(activity, "data_type.plist", TYPES);
        TestApp.write(activity, "data_FAQ.plist", faqs());
        TestApp.write(activity, "data_dictionary.plist", HEAD
                + dict("name", "空き缶", "typeID", "1", "comment", "中をすすいでから出してください。")
                + dict("name", "謎の品", "typeID", "77", "comment", "種類の分からない品")
                + TAIL);
        return activity;
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static Bitmap bitmap(View root, int id) {
        // Casts to BitmapDrawable, so it throws if the icon is some other kind of drawable.
        return ((BitmapDrawable) ((ImageView) root.findViewById(id)).getDrawable()).getBitmap();
    }

    private static String rowText(ListView list, int position) {
        return text(list.getAdapter().getView(position, null, list), R.id.text_label);
    }

    @Test
    public void howToListDetailAndLinks() throws Exception {
        MainActivity activity = startWithData();
        TestApp.openMenuRow(activity, 3);
        assertTrue(main(activity) instanceof HowToFragment);

        ListView list = (ListView) main(activity).getView().findViewById(R.id.howto_list_view);
        // One row for each of the two types in TYPES.
        assertEquals(2, list.getAdapter().getCount());
        View row0 = list.getAdapter().getView(0, null, list);
        View row1 = list.getAdapter().getView(1, null, list);
        assertEquals("燃やすごみ", text(row0, R.id.type_label));
        assertEquals("その他", text(row1, R.id.type_label));
        assertTrue(bitmap(row0, R.id.icon_view).sameAs(activity.decodeFile("image_type1")));
        // Type 99 has no icon file of its own, so its row shows the default type image.
        assertTrue(bitmap(row1, R.id.icon_view).sameAs(activity.decodeFile("image_type_default")));

        clickRow(list, 0);
        View detail = topModal(activity);
        assertEquals("燃やすごみ", text(detail, R.id.name_label));
        assertEquals("生ごみ、紙くず", text(detail, R.id.example_text_view));

        // The marks become links, in order, to the targets of "links".
        WebView web = (WebView) detail.findViewById(R.id.howto_web_view);
        // The shadow keeps the last loadDataWithBaseURL call; the base URL matters for how
        // relative links arrive later.
        String base = shadowOf(web).getLastLoadDataWithBaseURL().baseUrl;
        String html = shadowOf(web).getLastLoadDataWithBaseURL().data;
        // Cutting to <body> keeps any braces in the head out of the check that no mark stays
        // unreplaced.
        html = html.substring(html.indexOf("<body>"));
        assertFalse(html.contains("{"));
        assertTrue(Html.fromHtml(html).toString().contains("よくある質問と市のサイトもご覧ください。"));
        // The groups are the href and the link text; the text goes through Html.fromHtml so
        // entities compare as plain words.
        Matcher m = Pattern.compile("<a href=\"([^\"]*)\">([^<]*)</a>").matcher(html);
        List<String> hrefs = new ArrayList<>();
        List<String> words = new ArrayList<>();
        while (m.find()) {
            hrefs.add(m.group(1));
            words.add(Html.fromHtml(m.group(2)).toString());
        }
        // The "links" value split at commas gives the targets, with the first mark linked to the
        // first target.
        assertEquals("[4-20-0, http://example.com/gomi]", hrefs.toString());
        assertEquals("[よくある質問, 市のサイト]", words.toString());

        // A screen link, a relative href that the web view hands on resolved against the page's base
        // (base + href): the FAQ opens at category 20, pushed.
        assertTrue(base.startsWith("file:///"));
        // A relative href reaches the client already resolved against the page's base, so the test
        // passes base + href; true means the client took the URL itself.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, base + hrefs.get(0)));
        TestApp.idle();
        View faq = topModal(activity);
        ListView faqList = (ListView) faq.findViewById(R.id.faq_list_view);
        assertNotNull(faqList);
        // Row 6 is the header of category 20.
        assertEquals(6, faqList.getFirstVisiblePosition());
        assertEquals("分類20", rowText(faqList, faqList.getFirstVisiblePosition()));
        // A pushed screen shows back in place of the menu button.
        assertEquals(View.VISIBLE, faq.findViewById(R.id.back_button).getVisibility());
        assertEquals(View.INVISIBLE, faq.findViewById(R.id.menu_button).getVisibility());
        click(faq.findViewById(R.id.back_button));
        // Back pops only the FAQ, and the how-to detail is on top again.
        assertSame(detail, topModal(activity));

        // A web link goes to a viewer outside the app.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, hrefs.get(1)));
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("http://example.com/gomi", intent.getDataString());
        // Opening the outside viewer leaves the modal stack as it was.
        assertSame(detail, topModal(activity));
    }

    @Test
    public void dictionaryDetailShowsEntryAndOpensItsType() {
        MainActivity activity = startWithData();
        TestApp.openMenuRow(activity, 2);
        ListView list = (ListView) main(activity).getView().findViewById(R.id.dictionary_list_view);

        clickRow(list, 0);
        View detail = topModal(activity);
        assertEquals("空き缶", text(detail, R.id.name_label));
        // The type name comes from TYPES by typeID 1, not from the dictionary entry.
        assertEquals("燃やすごみ", text(detail, R.id.type_label));
        assertEquals("中をすすいでから出してください。", text(detail, R.id.comment_text_view));

        // This control pushes the how-to detail of the entry's type on top of the dictionary
        // detail.
        click(detail.findViewById(R.id.to_type_detail_control));
        View typeDetail = topModal(activity);
        assertNotNull(typeDetail.findViewById(R.id.howto_web_view));
        assertEquals("燃やすごみ", text(typeDetail, R.id.name_label));
        assertEquals("生ごみ、紙くず", text(typeDetail, R.id.example_text_view));
        click(typeDetail.findViewById(R.id.back_button));
        // Two backs unwind both pushed screens, leaving no modal.
        click(detail.findViewById(R.id.back_button));
        assertNull(topModal(activity));

        // An entry whose type is not in the data: no type shown, and the type row opens nothing.
        clickRow(list, 1);
        View unknown = topModal(activity);
        assertEquals("謎の品", text(unknown, R.id.name_label));
        assertEquals("", text(unknown, R.id.type_label));
        // With the type missing, the click pushes nothing and the dictionary detail stays on top.
        click(unknown.findViewById(R.id.to_type_detail_control));
        assertSame(unknown, topModal(activity));
    }

    @Test
    public void faqHeadersQuestionsAnswerAndAnchor() {
        MainActivity activity = startWithData();
        TestApp.openMenuRow(activity, 4);
        ListView list = (ListView) main(activity).getView().findViewById(R.id.faq_list_view);

        // 24 = 4 categories × (1 header + 5 questions).
        assertEquals(24, list.getAdapter().getCount());
        assertEquals(0, list.getFirstVisiblePosition());
        View header = list.getAdapter().getView(6, null, list);
        View question = list.getAdapter().getView(7, null, list);
        assertEquals("分類20", text(header, R.id.text_label));
        // Headers have no icon view and are disabled, so tapping them opens nothing.
        assertNull(header.findViewById(R.id.icon_view));
        assertFalse(list.getAdapter().isEnabled(6));
        assertEquals("質問2-1", text(question, R.id.text_label));
        assertNotNull(((ImageView) question.findViewById(R.id.icon_view)).getDrawable());
        assertTrue(list.getAdapter().isEnabled(7));

        clickRow(list, 7);
        View answer = topModal(activity);
        assertEquals("質問2-1", text(answer, R.id.question_label));
        assertEquals("回答2-1", text(answer, R.id.answer_text_view));
        click(answer.findViewById(R.id.back_button));
        assertNull(topModal(activity));

        // Opened with an anchor, as a how-to link does: the list starts at that category's header.
        activity.pushMainFragment(4, 30, 0);
        TestApp.idle();
        ListView pushed = (ListView) topModal(activity).findViewById(R.id.faq_list_view);
        assertEquals(12, pushed.getFirstVisiblePosition());
        assertEquals("分類30", rowText(pushed, 12));
    }
}
