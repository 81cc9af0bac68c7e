package com.raltevik.crt.ext;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MD5Test {
	@Test
	public void md5StringIsThirtyTwoHexDigitsWithLeadingZeros() {
		assertEquals("d41d8cd98f00b204e9800998ecf8427e", MD5.getMd5String(""));
		assertEquals("900150983cd24fb0d6963f7d28e17f72", MD5.getMd5String("abc"));
		// This digest begins with four zero bytes, so the leading zeros must survive the hex.
		assertEquals("0000000018e6137ac2caab16074784a6", MD5.getMd5String("jk8ssl"));
	}

	@Test
	public void digestOfAPartEqualsTheDigestOfThatPartAlone() {
		byte[] abcd = { 'a', 'b', 'c', 'd' };
		// Offset 1 and length 3 of abcd cover bcd.
		assertArrayEquals(MD5.getMd5Digest("bcd"), MD5.getMd5Digest(abcd, 1, 3));
		assertTrue(MD5.equals(MD5.getMd5Digest(abcd), MD5.getMd5Digest("abcd")));
		assertFalse(MD5.equals(MD5.getMd5Digest(abcd), MD5.getMd5Digest("abc")));
	}
}
