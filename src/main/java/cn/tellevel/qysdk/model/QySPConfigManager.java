/*
 * Static getter and setter pairs that read and write SDK settings, each under a fixed string key,
 * by delegating to the typed set/get helpers inherited from SPConfigBase with the caller's
 * Context. Each getter passes its own fallback value. Most fallbacks are 0, "" or false, but
 * "sdk_version" falls back to "1.0.0", "sdk_float_position" to 2 and "game_is_request_permission"
 * to true. No pair depends on another, so they can be called in any order.
 */
package cn.tellevel.qysdk.model;

import android.content.Context;

import cn.tellevel.qysdk.model.config.SPConfigBase;

/**
 * Holds no state of its own, so all values live behind the inherited helpers and the Context
 * passed in.
 */
public class QySPConfigManager extends SPConfigBase {
    public static void setAdsdk(Context context, int value) {
        setIntData(context, "adsdk", value);
    }
    public static int  getAdsdk(Context context) {
        return getIntData(context, "adsdk", 0);
    }


    /**
     * The key keeps its mixed case "sdK_type"; the setter and getter must use the identical
     * literal or the getter will only ever see its fallback of 0.
     */
    public static void setSdkType(Context context, int value) {
        setIntData(context, "sdK_type", value);

    }
    public static int getSdkType(Context context) {
        return getIntData(context, "sdK_type", 0);
    }

    public static void setSdkCPID(Context context, String value) {
        setStringData(context, "cpid", value);

    }
    public static String getSdkCPID(Context context) {
        return getStringData(context, "cpid", "");
    }

    public static void setGameId(Context context, String value) {
        setStringData(context, "gameid", value);

    }
    public static String getGameId(Context context) {
        return getStringData(context, "gameid", "");
    }

    public static void setSdkVersion(Context context, String value) {
        setStringData(context, "sdk_version", value);
    }
    /**
     * Callers that never set a version get "1.0.0" rather than an empty string.
     */
    public static String getSdkVersion(Context context) {
        return getStringData(context, "sdk_version", "1.0.0");
    }



    public static void setSdkDebug(Context context, boolean value) {
        setBooleanData(context, "sdk_debug", value);
    }
    public static boolean getSdkDebug( Context context) {
        return getBooleanData(context, "sdk_debug", false);
    }


    public static void setSdkFloatPosition(Context context, int value) {
        setIntData(context, "sdk_float_position", value);
    }
    /**
     * Unlike the other int settings, the fallback here is 2, not 0.
     */
    public static int getSdkFloatPosition(Context context) {
        return getIntData(context, "sdk_float_position",2);
    }


    /**
     * The name spelling "Recrod" is part of the public method name, so callers must use it as
     * written; the stored key is "user_permission_record".
     */
    public static void setPermissionUserRecrod(Context context, String value) {
        setStringData(context, "user_permission_record", value);
    }
    public static String getPermissionUserRecrod(Context context) {
        return getStringData(context, "user_permission_record", "");
    }


    public static void setGameRequestPermission(Context context, boolean value) {
        setBooleanData(context, "game_is_request_permission", value);
    }
    /**
     * Defaults to true, so until something stores false the code treats the game as requesting
     * permissions.
     */
    public static boolean getGameRequestPermission( Context context) {
        return getBooleanData(context, "game_is_request_permission", true);
    }


    public static void setGamePermissionInstructions(Context context, boolean value) {
        setBooleanData(context, "game_is_permission_instructions", value);
    }
    public static boolean getGamePermissionInstructions( Context context) {
        return getBooleanData(context, "game_is_permission_instructions", false);
    }


    public static void setUserIsAllowPrivacy(Context context, boolean value) {
        setBooleanData(context, "user_is_allow_privacy", value);
    }
    public static boolean getUserIsAllowPrivacy( Context context) {
        return getBooleanData(context, "user_is_allow_privacy", false);
    }

    /**
     * Stored as a long with fallback 0, which a caller can compare against a fresh value to detect
     * a change.
     */
    public static void setPackageLastUpdateTime(Context context, long value) {
        setLongData(context, "package_last_update_time", value);
    }
    public static long getPackageLastUpdateTime( Context context) {
        return getLongData(context, "package_last_update_time", 0);
    }

     public static void setGameIsPrivacyShow(Context context, boolean value) {
        setBooleanData(context, "game_is_privacy_show", value);
    }
    public static boolean getGameIsPrivacyShow( Context context) {
        return getBooleanData(context, "game_is_privacy_show", false);
    }
}
