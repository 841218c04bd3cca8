/*
 * Feeds PlistParser.parse streams built from strings and checks the object tree it returns: an
 * array becomes an ArrayList, a dict a HashMap and a string a String, nested to any depth. Every
 * call goes through parse, which also checks that the parser closed the stream. The second test
 * shows that input which is not a complete property list gives null rather than an exception.
 */
package jp.selmetia.app.Selmetia0028;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PlistParserTest {

    /**
     * Two lines, each ending in a newline; the last test keeps only the first one, the XML
     * declaration.
     */
    private static final String HEAD = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
            + "<!DOCTYPE plist PUBLIC \"-//Apple//DTD PLIST 1.0//EN\" \"http://www.apple.com/DTDs/PropertyList-1.0.dtd\">\n";

    /** A stream that remembers whether it was closed. */
    private static class Stream extends ByteArrayInputStream {
        /**
         * Set only by the close override below, so it records whether the parser called close.
         */
        boolean closed;

        Stream(String text) throws IOException {
            super(text.getBytes("UTF-8"));
        }

        @Override
        public void close() throws IOException {
            // The flag is set before the superclass call, so it records the call even if that call
            // throws.
            closed = true;
            super.close();
        }
    }

    /**
     * Every test input goes through here, so the stream has to be closed for null results as well
     * as for parsed trees.
     */
    private static Object parse(String text) throws IOException {
        Stream stream = new Stream(text);
        Object result = new PlistParser().parse(stream);
        assertTrue("stream left open", stream.closed);
        return result;
    }

    @Test
    public void nestedArraysAndDictsComeBackAsListsAndMapsOfStrings() throws IOException {
        // The indentation and newlines between elements must not turn into values; the sizes
        // asserted below would catch any that did.
        Object root = parse(HEAD + "<plist version=\"1.0\">\n<array>\n"
                + "\t<dict>\n"
                + "\t\t<key>yearMonth</key>\n\t\t<string>202604</string>\n"
                + "\t\t<key>areaArray</key>\n\t\t<array>\n"
                + "\t\t\t<dict>\n\t\t\t\t<key>areaID</key>\n\t\t\t\t<string>1</string>\n"
                + "\t\t\t\t<key>dateDictionary</key>\n\t\t\t\t<dict>\n"
                + "\t\t\t\t\t<key>1</key>\n\t\t\t\t\t<string>1,3</string>\n"
                + "\t\t\t\t\t<key>2</key>\n\t\t\t\t\t<string></string>\n"
                + "\t\t\t\t</dict>\n\t\t\t</dict>\n"
                + "\t\t</array>\n"
                + "\t\t<key>subject</key>\n\t\t<string>ごみ &amp; 資源</string>\n"
                + "\t</dict>\n"
                + "\t<string>last</string>\n"
                + "</array>\n</plist>\n");

        // The casts require these concrete classes: another List or Map type would fail with
        // ClassCastException.
        ArrayList<?> top = (ArrayList<?>) root;
        assertEquals(2, top.size());
        assertEquals("last", top.get(1));
        HashMap<?, ?> month = (HashMap<?, ?>) top.get(0);
        assertEquals(3, month.size());
        assertEquals("202604", month.get("yearMonth"));
        // The &amp; entity comes back decoded as a plain ampersand.
        assertEquals("ごみ & 資源", month.get("subject"));
        ArrayList<?> areas = (ArrayList<?>) month.get("areaArray");
        assertEquals(1, areas.size());
        HashMap<?, ?> area = (HashMap<?, ?>) areas.get(0);
        assertEquals("1", area.get("areaID"));
        HashMap<?, ?> days = (HashMap<?, ?>) area.get("dateDictionary");
        assertEquals(2, days.size());
        assertEquals("1,3", days.get("1"));
        // An empty string element gives "", not null.
        assertEquals("", days.get("2"));

        // A bare plist with no declaration or DOCTYPE also parses; the comparison is element by
        // element.
        assertEquals(Arrays.asList("a", "b"), parse("<plist><array><string>a</string><string>b</string></array></plist>"));
    }

    @Test
    public void streamThatIsNoPropertyListGivesNull() throws IOException {
        // Empty input, text that is not XML, XML with another root element and a plist cut off
        // mid-element each give null.
        assertNull(parse(""));
        assertNull(parse("not xml at all"));
        // Keeps the declaration line from HEAD but no plist DOCTYPE, so only the root element
        // differs.
        assertNull(parse(HEAD.substring(0, HEAD.indexOf('\n') + 1) + "<html><body>a</body></html>"));
        assertNull(parse(HEAD + "<plist version=\"1.0\">\n<array>\n<string>cut off"));
    }
}
