/*
 * Turns raw init, login and heartbeat response strings into SDK state. Each string is parsed with
 * QyApiResponse, and its data object is copied into the QuYouSdkConfig singleton and, for some
 * values, into QyStorage. Init takes one of two paths by response code: success/202 or 300. Both
 * paths first validate session settings, then apply shared URLs, then code-specific fields. The ad
 * block comes from the response, or, on plain success without one, from the "adcache" storage.
 * Failures reach the SDK's init or login listener via onFailed, while heartbeat failures are only
 * logged. The two getJsonObj helpers give "" or 0 in place of missing or empty keys.
 */
package cn.tellevel.qysdk.utils;

import android.text.TextUtils;

import cn.tellevel.qysdk.QuYouSdk;
import cn.tellevel.qysdk.QuYouSdkConfig;
import cn.tellevel.qysdk.bean.UserBean;
import cn.tellevel.qysdk.http.QyApiResponse;
import cn.tellevel.qysdk.storage.QyStorage;

import org.json.JSONObject;

/**
 * 功能描述：接口数据处理逻辑
 */

public class DealRespData {

    /**
     * Every false return is preceded by an onFailed call on the init listener, either here or in
     * applySessionConfig, so callers need not report it again.
     */
    public static boolean dealInitData(String resp) {
        try {
            QyApiResponse apiResponse = QyApiResponse.parse(resp);
            JSONObject data = apiResponse.getData();
            // Success and code 202 share this branch; they differ only further down, where success
            // alone stores the cpId and falls back to the ad cache.
            if ((apiResponse.isSuccess() || apiResponse.isCode(202)) && data != null) {
                // Session settings are checked before anything else is written, so a missing token
                // or refresh URL aborts init with no other config changed.
                if (!applySessionConfig(data, false)) {
                    return false;
                }
                applyCommonInitConfig(data);
                // When getPm() returns 3 this whole URL block is skipped. Otherwise each
                // getString/getInt below throws on a missing key, ending in the catch with
                // onFailed. Session and common settings already applied before the throw stay in
                // place.
                if (QuYouSdkConfig.getInstance().getPm() != 3){
                    QuYouSdkConfig.getInstance().setLoginUrl(data.getString("loginPasswordUrl"));
                    QuYouSdkConfig.getInstance().setPayUrl(data.getString("payUrl"));
                    // The one optional key in this block: a missing personalCenterUrl yields ""
                    // instead of failing init.
                    String personalCenterUrl = data.optString("personalCenterUrl", "");
                    QuYouSdkConfig.getInstance().setMenuUrl(personalCenterUrl);

                    QuYouSdkConfig.getInstance().setPrivacyUrl(data.getString("privacy"));
                    QuYouSdkConfig.getInstance().setLevitationUrl(data.getString("levitation_ball"));
                    QuYouSdkConfig.getInstance().setIsUpdate(data.getInt("isStrong"));

                    QuYouSdkConfig.getInstance().setUpdateUrl(data.getString("strongUrl"));
                    QuYouSdkConfig.getInstance().setIsPopup(data.getInt("isPopup"));
                    QuYouSdkConfig.getInstance().setKefuUrl(data.getString("codeUrl"));

                    QyStorage.saveSubUrl(data.getString("subUrl"));

                    QuYouSdkConfig.getInstance().setIsPrivacy(data.getInt("isprivacy"));
                    QuYouSdkConfig.getInstance().setScreen(data.getInt("screen"));
                }

                // Plain success requires "cpId", which is saved both to storage and to config. A
                // missing "sdk" block restores the last cached ad settings.
                if (apiResponse.isSuccess()) {
                    String cpid = data.getString("cpId");
                    QyStorage.saveCpid(cpid);
                    QuYouSdkConfig.getInstance().setCpid(cpid);

                    JSONObject sdkObj = data.optJSONObject("sdk");
                    if (sdkObj != null) {
                        applyAdSdkConfig(sdkObj);
                    } else {
                        loadAdSdkConfigFromCache();
                    }
                }

                // Code 202 applies an "sdk" block when present but, unlike success, neither reads
                // "cpId" nor falls back to the cache.
                if (apiResponse.isCode(202)) {
                    JSONObject sdkObj = data.optJSONObject("sdk");
                    if (sdkObj != null) {
                        applyAdSdkConfig(sdkObj);
                    }
                }

                return true;
            }

            else if (apiResponse.isCode(300) && data != null) {
                if (!applySessionConfig(data, true)) {
                    return false;
                }
                applyCommonInitConfig(data);
                QuYouSdkConfig.getInstance().setCheckUserUrl(getJsonObjString(data, "checkUserUrl"));
                QuYouSdkConfig.getInstance().setCreatePayUrl(getJsonObjString(data, "createPayUrl"));
                QuYouSdkConfig.getInstance().setSdk(getJsonObjString(data, "sdk"));
                String riskMonitorSdkConfig= QuYouSdkConfig.getInstance().getSdk();
                // If "sdk" was absent, getJsonObjString gave "" and new JSONObject("") throws, so
                // init fails through the catch.
                JSONObject riskMonitorSdkJson = new JSONObject(riskMonitorSdkConfig);
                String pluginName=getJsonObjString(riskMonitorSdkJson, "pluginName");
                // An existing plugin name is replaced only when the sdk JSON carries a non-empty
                // one.
                if (!pluginName.isEmpty()){
                    QuYouSdkConfig.getInstance().setPluginName(pluginName);
                }
                return true;
            }
            else {
                // Any other code, or a success/202/300 response whose data is null, reports the
                // server message.
                QuYouSdk.getInstance().getInitListener().onFailed(apiResponse.getMessage());
                return false;
            }
        } catch (Exception e) {
            FLogUtils.getInstance().e("dealInitData parse error", e);
            QuYouSdk.getInstance().getInitListener().onFailed("数据解析出错");
            return false;
        }
    }

    /**
     * isUnionLogin changes only the log text; validation and stored values are the same for both
     * init paths.
     */
    private static boolean applySessionConfig(JSONObject data, boolean isUnionLogin) {
        String sessionToken = data.optString("sessionToken", "");
        String refreshTokenUrl = data.optString("refreshTokenUrl", "");
        String prefix = isUnionLogin ? "dealInitData union failed: " : "dealInitData failed: ";

        // The token is checked first, so when both values are missing only "sessionToken missing"
        // is reported.
        if (TextUtils.isEmpty(sessionToken)) {
            FLogUtils.getInstance().e(prefix + "sessionToken missing");
            QuYouSdk.getInstance().getInitListener().onFailed("初始化失败: sessionToken missing");
            return false;
        }
        if (TextUtils.isEmpty(refreshTokenUrl)) {
            FLogUtils.getInstance().e(prefix + "refreshTokenUrl missing");
            QuYouSdk.getInstance().getInitListener().onFailed("初始化失败: refreshTokenUrl missing");
            return false;
        }

        // Both values are stored only after both pass validation, so a failure never leaves one
        // updated and the other stale.
        QuYouSdkConfig.getInstance().setSessionToken(sessionToken);
        QuYouSdkConfig.getInstance().setRefreshTokenUrl(refreshTokenUrl);
        // Logs the token's length instead of its value.
        FLogUtils.getInstance().d(
                (isUnionLogin ? "dealInitData union" : "dealInitData")
                        + " sessionToken updated, length=" + sessionToken.length()
        );
        return true;
    }

    /**
     * Absent keys become "" through getJsonObjString. noticeUrl is written only when isnotice is
     * 1, so with isnotice 0 any earlier noticeUrl remains in config.
     */
    private static void applyCommonInitConfig(JSONObject data) throws Exception {
        QuYouSdkConfig.getInstance().setRoleUrl(getJsonObjString(data, "roleUpload"));
        QuYouSdkConfig.getInstance().setUpDateStatusUrl(getJsonObjString(data, "heartbeat"));
        QuYouSdkConfig.getInstance().setCrashLoggerServerUrl(getJsonObjString(data, "packLogUrl"));
        int isNotice = data.optInt("isnotice", 0);
        QuYouSdkConfig.getInstance().setIsNotice(isNotice);
        if (isNotice == 1) {
            QuYouSdkConfig.getInstance().setNoticeUrl(getJsonObjString(data, "noticeUrl"));
        }
    }

    /**
     * 解析 sdk 块并写入配置与本地缓存（初始化 code=200/202 共用）
     */
    private static void applyAdSdkConfig(JSONObject sdkObj) {
        // Errors here are caught and only logged, so a malformed ad block never fails init;
        // dealInitData still returns true.
        try {
            int adSdk = sdkObj.optInt("adSdk", 0);
            // A missing or zero adSdk returns before touching config or cache, keeping whatever
            // was there before.
            if (adSdk == 0) {
                return;
            }
            QuYouSdkConfig.getInstance().setAdsdk(adSdk);
            // adSet goes into the same sdk field that the code-300 path fills with the raw sdk
            // JSON.
            QuYouSdkConfig.getInstance().setSdk(sdkObj.optString("adSet", ""));
            QuYouSdkConfig.getInstance().setPayStatus(sdkObj.optString("payStatus", ""));
            QuYouSdkConfig.getInstance().setAdApiRecordUrl(sdkObj.optString("adApiRecordUrl", ""));
            QuYouSdkConfig.getInstance().setLoginStayUrl(sdkObj.optString("loginStay", ""));
            // Reads back the value just set: adSdk 1 also sets the plugin name to "ads".
            if (QuYouSdkConfig.getInstance().getAdsdk() == 1) {
                QuYouSdkConfig.getInstance().setPluginName("ads");
            }
            // The cache is filled from the config getters after the setters run, so it mirrors
            // exactly what was applied.
            QyStorage.saveAdCache(adSdk,
                    QuYouSdkConfig.getInstance().getSdk(),
                    QuYouSdkConfig.getInstance().getPayStatus(),
                    QuYouSdkConfig.getInstance().getAdApiRecordUrl(),
                    QuYouSdkConfig.getInstance().getLoginStayUrl());
        } catch (Exception e) {
            FLogUtils.getInstance().e("applyAdSdkConfig error", e);
        }
    }

    /**
     * 初始化 code=200 未返回 sdk 块时，从本地缓存还原广告相关配置
     */
    private static void loadAdSdkConfigFromCache() {
        // Uses the same 0 sentinel as applyAdSdkConfig: nothing cached means config is left as is.
        int adSdk = QyStorage.getAdCacheSdk();
        if (adSdk == 0) {
            return;
        }
        FLogUtils.getInstance().d("loadAdSdkConfigFromCache: 本地缓存");
        QuYouSdkConfig.getInstance().setAdsdk(adSdk);
        QuYouSdkConfig.getInstance().setSdk(QyStorage.getAdCacheAdSet());
        QuYouSdkConfig.getInstance().setPayStatus(QyStorage.getAdCachePayStatus());
        QuYouSdkConfig.getInstance().setAdApiRecordUrl(QyStorage.getAdCacheAdApiRecordUrl());
        QuYouSdkConfig.getInstance().setLoginStayUrl(QyStorage.getAdCacheLoginStay());
        // Repeats the adSdk 1 → "ads" plugin rule so cached and fresh ad settings end in the same
        // state.
        if (QuYouSdkConfig.getInstance().getAdsdk() == 1) {
            QuYouSdkConfig.getInstance().setPluginName("ads");
        }
        FLogUtils.getInstance().d("loadAdSdkConfigFromCache adSdk=" + adSdk
                + ", adSet=" + QuYouSdkConfig.getInstance().getSdk()
                + ", payStatus=" + QuYouSdkConfig.getInstance().getPayStatus()
                + ", adApiRecordUrl=" + QuYouSdkConfig.getInstance().getAdApiRecordUrl()
                + ", loginStay=" + QuYouSdkConfig.getInstance().getLoginStayUrl());
    }

    /**
     * On success, the value of "stoken" fills both token and userToken. The int "sid" becomes a
     * string, e.g. 12345 → "12345". Nothing is written to QyStorage here.
     */
    public static boolean dealLoginData(String resp) {
        try {
            QyApiResponse apiResponse = QyApiResponse.parse(resp);
            if (apiResponse.isSuccess() && apiResponse.getData() != null) {
                JSONObject data = apiResponse.getData();
                UserBean userBean = new UserBean();
                userBean.setToken(data.getString("stoken"));
                userBean.setUserToken(data.getString("stoken"));
                userBean.setuID(data.getInt("sid") + "");
                QuYouSdkConfig.getInstance().setUserBean(userBean);
                return true;
            }
            // A non-success code or missing data reports the server message to the login listener
            // and returns false.
            QuYouSdk.getInstance().getLoginListener().onFailed(apiResponse.getMessage());
            return false;
        } catch (Exception e) {
            FLogUtils.getInstance().e("dealLoginData parse error", e);
            QuYouSdk.getInstance().getLoginListener().onFailed("数据解析出错");
            return false;
        }
    }

    /**
     * Fails silently: a non-success response just returns, and parse errors are only logged, with
     * no listener call.
     */
    public static void dealHeartbeatData(String resp) {
        try {
            QyApiResponse apiResponse = QyApiResponse.parse(resp);
            if (!apiResponse.isSuccess() || apiResponse.getData() == null) {
                return;
            }
            JSONObject data = apiResponse.getData();
            // Each push field has a fallback: a fixed title, an empty logo and type, and a null
            // URL when "pushUrl" is absent.
            String pushTitle = "您有一条新消息";
            if (data.has("pushTitle")) {
                pushTitle = data.getString("pushTitle");
            }
            String pushLogo = "";
            if (data.has("pushLogo")) {
                pushLogo = data.getString("pushLogo");
            }
            String pushUrl = null;
            if (data.has("pushUrl")) {
                pushUrl = data.getString("pushUrl");
            }
            String pushType = "";
            if (data.has("pushType")) {
                pushType = data.getString("pushType");
            }
            // Only pushType "1" or "2" shows anything, through the tips view or the float menu;
            // any other value, including "", does nothing.
            if ("1".equals(pushType)) {
                LwCommonUtils.showTipsOnTop(QuYouSdk.getInstance().getActivity(), pushTitle, pushUrl);
            } else if ("2".equals(pushType)) {
                QuYouSdkConfig.getInstance().getLwFloatMenu().callShowFloatMsg(pushLogo, pushTitle, pushUrl);
            }
        } catch (Exception e) {
            FLogUtils.getInstance().e("dealHeartbeatData parse error", e);
        }
    }

    /**
     * Returns "" when the object is null, the key is missing or its value is empty. org.json's
     * getString converts non-string values, so a number 5 comes back as "5".
     */
    public static String getJsonObjString(JSONObject jsonObject, String key) throws Exception {
        String resp = "";
        if (jsonObject != null && jsonObject.has(key) && !TextUtils.isEmpty(jsonObject.getString(key))) {
            resp = jsonObject.getString(key);
        }
        return resp;
    }

    /**
     * Returns 0 for a null object, a missing key or an empty value. getInt accepts numeric strings
     * like "12" but throws for text like "abc".
     */
    public static Integer getJsonObjInt(JSONObject jsonObject, String key) throws Exception {
        Integer resp = 0;
        if (jsonObject != null && jsonObject.has(key) && !TextUtils.isEmpty(jsonObject.getString(key))) {
            resp = jsonObject.getInt(key);
        }
        return resp;
    }

}
