/*
 * Produces a repeatable byte stream for SecureRandom. Each seed is hashed together with the
 * previous state. Output then comes in 20-byte SHA-1 blocks of that state plus a counter, so the
 * same seed sequence always yields the same bytes.
 */
package com.cyreria.androidwrapper.security;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandomSpi;

/**
 * SHA-1 based generator whose output depends on the seed alone, so that the same seed
 * derives the same key in every run.
 */
public final class SHA1PRNG extends SecureRandomSpi {

	private final MessageDigest digest;
	private byte[] state = new byte[0];
	private long counter = 0;

	public SHA1PRNG() throws NoSuchAlgorithmException {
		digest = MessageDigest.getInstance("SHA-1");
	}

	@Override
	protected final void engineSetSeed(byte[] seed) {
		// Hashing the old state in means a second seed extends the first rather than replacing it.
		digest.update(state);
		digest.update(seed);
		state = digest.digest();
		counter = 0;
	}

	@Override
	protected final void engineNextBytes(byte[] bytes) {
		int i = 0;
		while (i < bytes.length) {
			digest.update(state);
			for (int b = 0; b < 8; b++)
				digest.update((byte) (counter >>> (8 * b)));
			counter++;
			byte[] block = digest.digest();
			for (int j = 0; j < block.length && i < bytes.length; j++)
				bytes[i++] = block[j];
		}
	}

	@Override
	protected final byte[] engineGenerateSeed(int numBytes) {
		byte[] seed = new byte[numBytes];
		engineNextBytes(seed);
		return seed;
	}
}
