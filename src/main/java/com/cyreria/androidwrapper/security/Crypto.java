/*
 * Encrypts and decrypts strings with AES under a key derived from a text seed, and writes
 * ciphertext as uppercase hex. Both directions build the key through getRawKey, which adds the SPL
 * provider on first use and seeds its SHA1PRNG with the seed's UTF-8 bytes. Decryption recovers
 * the text only if that derivation gives the same key for the same seed. Any exception yields
 * null, while a null seed returns the input unchanged.
 */
package com.cyreria.androidwrapper.security;

import java.security.SecureRandom;
import java.security.Security;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public final class Crypto {

	/**
	 * Set once the SPL provider has been added, so later calls skip adding it again; getRawKey
	 * needs it before asking for SHA1PRNG from "SPL".
	 */
	static boolean sIsInitialized = false;

	public static String encrypt(String seed, String cleartext) {

		if (seed != null)
			try {
				byte[] rawKey = getRawKey(seed.getBytes("UTF-8"));
				byte[] result = cleartext.getBytes("UTF-8");
				SecretKeySpec skeySpec = new SecretKeySpec(rawKey, "AES");
				Cipher cipher = Cipher.getInstance("AES");
				cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
				cleartext = toHex(cipher.doFinal(result));
			} catch (Exception ex) {
				cleartext = null;
			}
		return cleartext;
	}

	public static String decrypt(String seed, String text) {
		if (seed != null)
			try {
				byte[] rawKey = getRawKey(seed.getBytes("UTF-8"));

				// Each pair of hex digits becomes one byte, so "AB" parses as 171 and byteValue
				// turns it into -85; an odd trailing digit is dropped by the halving.
				byte[] enc = new byte[text.length() / 2];
				for (int i = 0; i < enc.length; i++) {
					enc[i] = (Integer.valueOf(
							text.substring(i * 2, i * 2 + 2), 16)).byteValue();
				}
				SecretKeySpec skeySpec = new SecretKeySpec(rawKey, "AES");
				Cipher cipher = Cipher.getInstance("AES");
				cipher.init(Cipher.DECRYPT_MODE, skeySpec);
				byte[] result = cipher.doFinal(enc);

				text = new String(result, "UTF-8");
			} catch (Exception ex) {
				text = null;
			}
		return text;
	}

	private static byte[] getRawKey(byte[] seed) throws Exception {
		KeyGenerator kgen = KeyGenerator.getInstance("AES");

		if (!sIsInitialized) {
			Security.addProvider(new SplSecurittyProvider());
			sIsInitialized = true;
		}

		SecureRandom sr = SecureRandom.getInstance("SHA1PRNG", "SPL");
		sr.setSeed(seed);
		kgen.init(128, sr);
		SecretKey skey = kgen.generateKey();
		byte[] raw = skey.getEncoded();
		return raw;
	}

	private static String toHex(byte[] buf) {

		if (buf == null)
			return "";

		StringBuffer result = new StringBuffer(2 * buf.length);

		for (int i = 0; i < buf.length; i++) {
			byte byte0 = buf[i];
			// The shift binds tighter than the mask, so this takes the high nibble with sign bits
			// cleared: byte 0xAB gives 'A' here and 'B' next.
			result.append("0123456789ABCDEF".charAt(byte0 >> 4 & 0xf))
					.append("0123456789ABCDEF".charAt(byte0 & 0xf));
		}
		return result.toString();
	}

}
