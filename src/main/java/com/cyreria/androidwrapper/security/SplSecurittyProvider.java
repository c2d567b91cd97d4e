/*
 * Defines a java.security Provider named "SPL" with one entry, which maps SecureRandom.SHA1PRNG to
 * the SHA1PRNG class so Crypto can request that generator by provider name.
 */
package com.cyreria.androidwrapper.security;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.security.Provider;

public final class SplSecurittyProvider extends Provider {

	public SplSecurittyProvider() {
		super("SPL", 1.0, "GNU provider v1.0 implementing SHA-1");
		final Provider prov = this;
		AccessController.doPrivileged(new PrivilegedAction() {
			@Override
			public final Object run() {
				prov.put("SecureRandom.SHA1PRNG", SHA1PRNG.class.getName());
				return null;
			}
		});
	}

}
