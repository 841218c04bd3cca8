/*
 * Turns an XML property list stream into Java objects using Android's pull parser. parse skips to
 * the first element, which must be plist, and hands its first child element to parseValue.
 * parseValue builds nested values recursively and always returns with the parser on the value's
 * own end tag, so the loop that called it can go on reading siblings. Any exception makes parse
 * return null, and the stream is closed on every path.
 */
package jp.selmetia.app.Selmetia0028;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Reads an XML property list: array as ArrayList, dict as HashMap, every other value as its text.
 */
public class PlistParser {

    /**
     * Returns the root value of the property list, or null when the stream is not a property list.
     * The stream is closed.
     */
    public Object parse(InputStream inputStream) {
        try {
            XmlPullParser parser = Xml.newPullParser();
            // A null encoding lets the parser take the encoding from the XML declaration.
            parser.setInput(inputStream, null);
            int eventType = parser.getEventType();
            // Skips the XML declaration, comments and whitespace before the first element; a
            // document with no element gives null.
            while (eventType != XmlPullParser.START_TAG) {
                if (eventType == XmlPullParser.END_DOCUMENT) return null;
                eventType = parser.next();
            }
            // A root element with any other name makes parse return null.
            if (!parser.getName().equals("plist")) return null;
            while (true) {
                eventType = parser.next();
                // The first child element of plist is the only value read; whitespace text before
                // it is skipped.
                if (eventType == XmlPullParser.START_TAG) return parseValue(parser);
                // An empty plist element, or a document ending early, gives null.
                if (eventType == XmlPullParser.END_TAG || eventType == XmlPullParser.END_DOCUMENT) return null;
            }
        } catch (Exception e) {
            // Parse errors, I/O errors and runtime errors all end here as null, so callers cannot
            // tell an empty plist from a broken one.
            return null;
        } finally {
            try {
                // Runs after every return above, so the caller's stream is closed in every case.
                if (inputStream != null) inputStream.close();
            } catch (IOException e) {
            }
        }
    }

    // 開始タグの位置から値を読み、対応する終了タグの位置で戻る
    private Object parseValue(XmlPullParser parser) throws XmlPullParserException, IOException {
        String name = parser.getName();
        if (name.equals("array")) {
            ArrayList<Object> array = new ArrayList<Object>();
            while (true) {
                int eventType = parser.next();
                if (eventType == XmlPullParser.START_TAG) {
                    // Each nested element is read recursively until its own end tag, so the next
                    // END_TAG seen here belongs to this array.
                    array.add(parseValue(parser));
                } else if (eventType == XmlPullParser.END_TAG) {
                    return array;
                } else if (eventType == XmlPullParser.END_DOCUMENT) {
                    throw new XmlPullParserException("unexpected end of document");
                }
            }
        } else if (name.equals("dict")) {
            HashMap<String, Object> dict = new HashMap<String, Object>();
            String key = null;
            while (true) {
                int eventType = parser.next();
                if (eventType == XmlPullParser.START_TAG) {
                    if (parser.getName().equals("key")) {
                        // nextText reads the key's text and leaves the parser on </key>, so the
                        // following next() moves toward the value.
                        key = parser.nextText();
                    } else {
                        // The value is paired with the most recent key; a value with no key before
                        // it is stored under null. A repeated key overwrites the earlier value.
                        dict.put(key, parseValue(parser));
                        key = null;
                    }
                } else if (eventType == XmlPullParser.END_TAG) {
                    return dict;
                } else if (eventType == XmlPullParser.END_DOCUMENT) {
                    throw new XmlPullParserException("unexpected end of document");
                }
            }
        }
        // string, integer, real, date and every other element come back as their text. An empty
        // element such as <true/> gives "".
        return parser.nextText();
    }
}
