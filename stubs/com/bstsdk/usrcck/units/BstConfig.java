/*
 * Stand-in for the channel SDK that the union plug-in calls. It is not the real channel
 * SDK (a sign-in and billing service that cannot be had here): it only lets the plug-in run.
 */
package com.bstsdk.usrcck.units;

public class BstConfig {
    public static String APP_ID = "10001";
}
