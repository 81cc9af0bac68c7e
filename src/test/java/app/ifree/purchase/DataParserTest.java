package app.ifree.purchase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.content.ContentValues;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class DataParserTest {
	/**
	 * The answer goes in as UTF-8 bytes. readInfo passes no encoding, so the parser takes it from
	 * the stream.
	 */
	private static ContentValues read(String answer) {
		return new DataParser().readInfo(new ByteArrayInputStream(answer.getBytes(StandardCharsets.UTF_8)));
	}

	@Test
	public void eachKnownChildIsStoredUnderItsName() {
		// The other child is read past without being stored.
		ContentValues values = read("<?xml version=\"1.0\"?>\n<xml>\n <price>30 RUB</price>\n <id>771</id>\n <phone>4444</phone>\n"
				+ " <body>PAY 771</body>\n <other>x</other>\n</xml>");
		assertEquals("30 RUB", values.getAsString(IPurchasing.TAG_PRICE));
		assertEquals("771", values.getAsString(IPurchasing.TAG_ID));
		assertEquals("4444", values.getAsString(IPurchasing.TAG_PHONE));
		assertEquals("PAY 771", values.getAsString(IPurchasing.TAG_BODY));
		assertFalse(values.containsKey("other"));
	}

	@Test
	public void aBrokenAnswerGivesNull() {
		// An unclosed child, a wrong root and an empty stream all throw inside readInfo, which
		// turns each into null.
		assertNull(read("<xml><price>30 RUB</xml>"));
		assertNull(read("<html>Not found</html>"));
		assertNull(read(""));
	}
}
