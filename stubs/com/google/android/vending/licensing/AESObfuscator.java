/*
 * Stand-in for Google's licence library obfuscator (outside code, not part of this project): the
 * policy stand-in stores nothing, so there is nothing to obfuscate.
 */
package com.google.android.vending.licensing;

public class AESObfuscator {

    public AESObfuscator(byte[] salt, String applicationId, String deviceId) {
    }
}
