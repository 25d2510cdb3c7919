package com.jalrator.barolo.util;

import android.util.Base64;

import java.security.GeneralSecurityException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Legacy Blowfish cipher (ECB, zero padding to the 8-byte block) with Base64 helpers for storing
 * its output as text. Keys longer than Blowfish's 56 bytes are cut to 56.
 */
public class Blowfish {

	private final SecretKeySpec key;

	public Blowfish(String key) {
		byte[] bytes = key.getBytes();
		this.key = new SecretKeySpec(Arrays.copyOf(bytes, Math.min(bytes.length, 56)), "Blowfish");
	}

	public byte[] encrypt(byte[] plain) {
		try {
			Cipher cipher = Cipher.getInstance("Blowfish/ECB/NoPadding");
			cipher.init(Cipher.ENCRYPT_MODE, key);
			return cipher.doFinal(Arrays.copyOf(plain, (plain.length + 7) / 8 * 8));
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The plain bytes, zero padding included; empty when the data is no Blowfish output for this key. */
	public byte[] decrypt(byte[] data) {
		try {
			Cipher cipher = Cipher.getInstance("Blowfish/ECB/NoPadding");
			cipher.init(Cipher.DECRYPT_MODE, key);
			return cipher.doFinal(data);
		} catch (GeneralSecurityException e) {
			return new byte[0];
		}
	}

	/** Base64 text of the bytes. */
	public static String encode(byte[] bytes) {
		return Base64.encodeToString(bytes, Base64.NO_WRAP);
	}

	public static byte[] decode(byte[] base64) {
		return Base64.decode(base64, Base64.DEFAULT);
	}

	/** Decrypted bytes as text, without the zero padding. */
	public static String bytesToString(byte[] bytes) {
		return sanitize(new String(bytes));
	}

	/** Strips the zero padding from the end of a decrypted text. */
	public static String sanitize(String text) {
		int end = text.length();
		while (end > 0 && text.charAt(end - 1) == '\0')
			end--;
		return text.substring(0, end);
	}
}
