/*
 * Computes MD5 digests of strings and byte ranges through one shared MessageDigest created when
 * the class loads. The byte-array methods are synchronized on the class because that single
 * instance keeps state between update and digest. Strings are hashed as UTF-8, and getMd5String
 * renders the 16-byte digest as 32 zero-padded lowercase hex characters.
 */
package com.raltevik.crt.ext;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

public class MD5 {
	
	public static int DIGEST_LENGTH = 16;
	
	public static byte[] getMd5Digest(String str) {
		try {
			return getMd5Digest(str.getBytes("utf-8"));
		}
		catch (UnsupportedEncodingException ex) {
			throw new RuntimeException(ex);
		}
	}
	
	/**
	 * The length check runs only when assertions are enabled; otherwise arrays of any length are
	 * compared.
	 */
	public static boolean equals(byte[] digest1, byte[] digest2) {
		assert(digest1.length == DIGEST_LENGTH && digest2.length == DIGEST_LENGTH);
		return Arrays.equals(digest1, digest2);
	}
	
	public static synchronized byte[] getMd5Digest(byte[] buf) {
		return md5Algorithm.digest(buf);
	}

	public static synchronized byte[] getMd5Digest(byte[] buf, int offset, int len) {
		md5Algorithm.update(buf, offset, len);
		return md5Algorithm.digest();
	}
	
	public static String getMd5String(String str) {
		return String.format("%032x", new BigInteger(1, getMd5Digest(str)));
	}
	
	private static MessageDigest md5Algorithm;
	
	static {
		try {
			md5Algorithm = MessageDigest.getInstance("MD5");
		}
		catch (NoSuchAlgorithmException ex) {
			throw new RuntimeException(ex);
		}
	}
};
