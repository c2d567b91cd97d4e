/*
 * Stand-in for Google's licence library policy (outside code, not part of this project): it
 * names the refusal reason the checker stand-in gives.
 */
package com.google.android.vending.licensing;

import android.content.Context;

public class ServerManagedPolicy {

    public static final int NOT_LICENSED = 0x0231;

    public ServerManagedPolicy(Context context, AESObfuscator obfuscator) {
    }
}
