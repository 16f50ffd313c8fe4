/*
 * Stateless static facade over LwCommonUtils typed put/get calls, each addressed by a group name,
 * a key and, for reads, a fallback. Values are spread across the groups "initxml", "data",
 * "userbean", "adcache" and "qy_web_cache". Several saves write the same value into both "initxml"
 * and "data", while the matching getter reads only "initxml". A user bean is kept as five separate
 * strings and rebuilt only when its token is present. The "adcache" group holds the last applied
 * ad block so DealRespData can restore it when an init response omits it.
 */
package cn.tellevel.qysdk.storage;

import android.text.TextUtils;

import cn.tellevel.qysdk.bean.UserBean;
import cn.tellevel.qysdk.utils.LwCommonUtils;

public final class QyStorage {
    /**
     * Private constructor: every member is static, so the class is never instantiated.
     */
    private QyStorage() {}

    public static void saveVersionCode(String versionCode) {
        LwCommonUtils.putString("data", "versioncode", versionCode);
    }

    /**
     * Falls back to "0" rather than "" when no cpid has been saved, so an empty check will not
     * detect the unset case.
     */
    public static String getCpid() {
        return LwCommonUtils.getString("initxml", "cpid", "0");
    }

    public static void saveCpid(String cpid) {
        LwCommonUtils.putString("initxml", "cpid", cpid);
    }

    public static String getOaid() {
        return LwCommonUtils.getString("initxml", "oaid", "");
    }

    /**
     * Written to both groups, but getOaid reads only "initxml"; the same pattern holds for
     * androidId and imei.
     */
    public static void saveOaid(String oaid) {
        LwCommonUtils.putString("initxml", "oaid", oaid);
        LwCommonUtils.putString("data", "oaid", oaid);
    }

    public static String getAndroidId() {
        return LwCommonUtils.getString("initxml", "androidid", "");
    }

    public static void saveAndroidId(String androidId) {
        LwCommonUtils.putString("initxml", "androidid", androidId);
        LwCommonUtils.putString("data", "androidid", androidId);
    }

    public static String getImei() {
        return LwCommonUtils.getString("initxml", "imei", "");
    }

    public static void saveImei(String imei) {
        LwCommonUtils.putString("initxml", "imei", imei);
        LwCommonUtils.putString("data", "imei", imei);
    }

    public static String getModel() {
        return LwCommonUtils.getString("data", "model", "");
    }

    public static void saveModel(String model) {
        LwCommonUtils.putString("data", "model", model);
    }

    public static String getUserAgent() {
        return LwCommonUtils.getString("initxml", "userAgent", "");
    }

    /**
     * The copy in "data" uses the key "ua", not "userAgent", so code reading the "data" group must
     * use that shorter key.
     */
    public static void saveUserAgent(String userAgent) {
        LwCommonUtils.putString("initxml", "userAgent", userAgent);
        LwCommonUtils.putString("data", "ua", userAgent);
    }

    /**
     * True while the stored int is 0, which includes the case where nothing was ever stored;
     * markInitDone stores 1 and resetInitFlag stores 0 again.
     */
    public static boolean isFirstInit() {
        return LwCommonUtils.getInt("initxml", "initfrist", 0) == 0;
    }

    public static void markInitDone() {
        LwCommonUtils.putInt("initxml", "initfrist", 1);
    }

    public static void resetInitFlag() {
        LwCommonUtils.putInt("initxml", "initfrist", 0);
    }

    public static void saveRoleId(String roleId) {
        LwCommonUtils.putString("data", "roleId", roleId);
    }

    /**
     * Clearing stores an empty string rather than removing the key.
     */
    public static void clearRoleId() {
        saveRoleId("");
    }

    public static void saveSdkVersion(String sdkVersion) {
        LwCommonUtils.putString("data", "sdkVersion", sdkVersion);
    }

    public static void saveSubUrl(String subUrl) {
        LwCommonUtils.putString("data", "subUrl", subUrl);
    }

    public static void saveAdPlatform(String adPlatform) {
        LwCommonUtils.putString("data", "adPlatform", adPlatform);
    }

    public static String getSessionToken() {
        return LwCommonUtils.getString("data", "sessionToken", "");
    }

    public static void saveSessionToken(String sessionToken) {
        LwCommonUtils.putString("data", "sessionToken", sessionToken);
    }

    /**
     * As with clearRoleId, an empty string is stored in place of the token rather than the key
     * being removed.
     */
    public static void clearSessionToken() {
        saveSessionToken("");
    }

    /**
     * Lives in its own "qy_web_cache" group together with the force flag below; a never-saved
     * value reads back as 0L.
     */
    public static void saveWebCacheLastInvalidatedAt(long timestamp) {
        LwCommonUtils.putLong("qy_web_cache", "lastInvalidatedAt", timestamp);
    }

    public static long getWebCacheLastInvalidatedAt() {
        return LwCommonUtils.getLong("qy_web_cache", "lastInvalidatedAt", 0L);
    }

    public static void setWebCacheForceInvalidate(boolean force) {
        LwCommonUtils.putBoolean("qy_web_cache", "forceInvalidate", force);
    }

    public static boolean isWebCacheForceInvalidate() {
        return LwCommonUtils.getBoolean("qy_web_cache", "forceInvalidate", false);
    }

    /**
     * A null bean is treated as a logout and routed to clearUserBean, so passing null never leaves
     * stale fields behind.
     */
    public static void saveUserBean(UserBean userBean) {
        if (userBean == null) {
            clearUserBean();
            return;
        }
        LwCommonUtils.putString("userbean", "token", userBean.getToken());
        LwCommonUtils.putString("userbean", "userToken", userBean.getUserToken());
        LwCommonUtils.putString("userbean", "channelToken", userBean.getChannelToken());
        LwCommonUtils.putString("userbean", "uID", userBean.getuID());
        LwCommonUtils.putString("userbean", "userName", userBean.getUserName());
    }

    /**
     * Emptying "token" is what makes restoreUserBean return null afterwards; the other four fields
     * are blanked for consistency.
     */
    public static void clearUserBean() {
        LwCommonUtils.putString("userbean", "token", "");
        LwCommonUtils.putString("userbean", "userToken", "");
        LwCommonUtils.putString("userbean", "channelToken", "");
        LwCommonUtils.putString("userbean", "uID", "");
        LwCommonUtils.putString("userbean", "userName", "");
    }

    /**
     * Only the token decides whether a user is present. With a token saved, missing fields come
     * back as "" rather than causing a null result.
     */
    public static UserBean restoreUserBean() {
        String token = LwCommonUtils.getString("userbean", "token", "");
        if (TextUtils.isEmpty(token)) {
            return null;
        }
        UserBean userBean = new UserBean();
        userBean.setToken(token);
        userBean.setUserToken(LwCommonUtils.getString("userbean", "userToken", ""));
        userBean.setChannelToken(LwCommonUtils.getString("userbean", "channelToken", ""));
        userBean.setuID(LwCommonUtils.getString("userbean", "uID", ""));
        userBean.setUserName(LwCommonUtils.getString("userbean", "userName", ""));
        return userBean;
    }

    /**
     * All five ad fields are written together from DealRespData.applyAdSdkConfig. An adSdk of 0 is
     * treated by the loader as "no cache", so it is never written here by that caller.
     */
    public static void saveAdCache(int adSdk, String adSet, String payStatus, String adApiRecordUrl, String loginStay) {
        LwCommonUtils.putInt("adcache", "adSdk", adSdk);
        LwCommonUtils.putString("adcache", "adSet", adSet);
        LwCommonUtils.putString("adcache", "payStatus", payStatus);
        LwCommonUtils.putString("adcache", "adApiRecordUrl", adApiRecordUrl);
        LwCommonUtils.putString("adcache", "loginStay", loginStay);
    }

    /**
     * A result of 0 means nothing was cached, and DealRespData.loadAdSdkConfigFromCache returns
     * early on it.
     */
    public static int getAdCacheSdk() {
        return LwCommonUtils.getInt("adcache", "adSdk", 0);
    }

    public static String getAdCacheAdSet() {
        return LwCommonUtils.getString("adcache", "adSet", "");
    }

    public static String getAdCachePayStatus() {
        return LwCommonUtils.getString("adcache", "payStatus", "");
    }

    public static String getAdCacheAdApiRecordUrl() {
        return LwCommonUtils.getString("adcache", "adApiRecordUrl", "");
    }

    public static String getAdCacheLoginStay() {
        return LwCommonUtils.getString("adcache", "loginStay", "");
    }
}
