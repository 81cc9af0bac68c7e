package app.ifree.purchase;

import android.content.ContentValues;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;

import java.io.InputStream;
import java.util.Arrays;
import java.util.List;

/**
 * Reads the purchase server's answer: an "xml" element whose children, each named by one of the
 * TAG_* constants, hold the values as text.
 */
public class DataParser implements IPurchasing {
	/**
	 * Child names that readInfo stores; any other child is read past and dropped.
	 */
	private static final List<String> TAGS = Arrays.asList(
			TAG_COUNTRY, TAG_ID, TAG_PHONE, TAG_BODY, TAG_ERROR, TAG_PRICE, TAG_NO_SIM);

	/**
	 * Returns each known child's text under its name, or null when the answer can't be read.
	 */
	public ContentValues readInfo(InputStream stream) {
		try {
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(stream, null);
			parser.nextTag();
			parser.require(XmlPullParser.START_TAG, null, TAG_XML);

			ContentValues values = new ContentValues();
			// nextTag gives END_TAG at the closing xml tag, which ends the loop. A child with
			// nested elements makes nextText throw, so the whole answer becomes null.
			while (parser.nextTag() == XmlPullParser.START_TAG) {
				String name = parser.getName();
				String text = parser.nextText();
				if (TAGS.contains(name))
					values.put(name, text);
			}
			// A truncated answer, or one whose children are followed by something else, throws
			// here and gives null.
			parser.require(XmlPullParser.END_TAG, null, TAG_XML);
			return values;
		} catch (Exception e) {
			HackedLog.e(LOG_TAG, "DataParser.readInfo", e);
			return null;
		}
	}
}
