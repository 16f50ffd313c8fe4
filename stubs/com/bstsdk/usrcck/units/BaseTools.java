/*
 * Stand-in for the channel SDK that the union plug-in calls. It is not the real channel
 * SDK (a sign-in and billing service that cannot be had here): it only lets the plug-in run.
 */
package com.bstsdk.usrcck.units;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

public class BaseTools {
    /** Lower-case hex MD5 of the UTF-8 bytes. */
    public static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
