package com.jalrator.barolo.util;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class SHA256 {

	/**
	 * SHA-256 is a cryptographic function similar to MD5 and
	 * SHA-1 only that the generated value is of higher length.
	 *
	 * SHA-256 returns the byte array of the digest for given string.
	 */

	public static byte[] digestBytes(String s) {
		byte[] b = null;
		if ( s.equals("") ) {
			return null;
		}
		try {
			MessageDigest md = MessageDigest.getInstance("SHA-256");
			b = md.digest(s.getBytes("UTF-8"));
		} catch ( NoSuchAlgorithmException e ) {
			// SHA-256 should be present in all Java implementations.
		} catch ( UnsupportedEncodingException e2 ) {
			// UTF-8 should be present in all Java implementations.
		}
		return b;
	}


	/**
	 * Calculate the SHA-256 hash digest for a String, returning the
	 * 64-digit hex representation.
	 */
	public static String digestHex(String s) {
		String digest = "UTF-8 Encoding not supported";
		try {
			MessageDigest md = MessageDigest.getInstance("SHA-256");
			digest = toHex(md.digest(s.getBytes("UTF-8")));
		} catch ( NoSuchAlgorithmException e ) {
			digest = "SHA 256 not supported";
		} catch ( UnsupportedEncodingException e2 ) {
			// should never happen as UTF-8 is a required encoding.
		}
		return digest;
	}


	// format a byte array as a hex byte array
	public static String toHex(byte[] byteData) {
		StringBuffer sb = new StringBuffer(byteData.length * 2);
		for ( int i = 0; i < byteData.length; i++ ) {
			int v = byteData[i] >> 4 & 0xf;
			int v2 = byteData[i] & 0xf;

			if ( v > 9 ) {
				v += 65 - 10;
			}
			else {
				v += 48;
			}
			sb.append((char) v);

			if ( v2 > 9 ) {
				v2 += 65 - 10;
			}
			else {
				v2 += 48;
			}
			sb.append((char) v2);
		}

		return sb.toString();
	}
}
