/*
 * Process-wide singleton that holds the SDK's configuration: server URLs, the channel id, device
 * identifiers, the session token, the current user and display flags. Most members are plain
 * getters and setters filled in by other code. Some values are mirrored into QyStorage so they
 * survive a restart, among them cpid, the session token, the user bean, the device ids and the ad
 * platform. The setup calls run in this order: init records the version, initCPid resolves cpid,
 * and initDevice registers the device library once and fills the device ids from storage or the
 * adapter. After privacy consent, refreshOaidAfterConsent fetches a fresh OAID and posts the
 * device info. Apart from creating the singleton, nothing here is synchronized, and adapter
 * callbacks can write oaid after the calling method has returned.
 */
package cn.tellevel.qysdk;

import android.app.Activity;
import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;

import cn.tellevel.qysdk.adapter.IQYDeviceAdapter;
import cn.tellevel.qysdk.bean.UserBean;
import cn.tellevel.qysdk.http.HttpParameter;
import cn.tellevel.qysdk.http.HttpRespListener;
import cn.tellevel.qysdk.http.HttpUtils;
import cn.tellevel.qysdk.listener.DeviceListener;
import cn.tellevel.qysdk.model.QySPConfigManager;
import cn.tellevel.qysdk.storage.QyStorage;
import cn.tellevel.qysdk.utils.FLogUtils;
import cn.tellevel.qysdk.utils.LwCommonUtils;
import cn.tellevel.qysdk.utils.LwFloatMenu;

import java.util.Map;

public class QuYouSdkConfig {

    /**
     * Fallback value for diyUa, used at start-up and whenever setDiyUa receives null or blank
     * text.
     */
    private static final String DEFAULT_DIY_UA_SUFFIX = "ws_androidsdk";

    /** WebView 缓存默认保留时长（6 小时） */
    public static final long DEFAULT_WEB_CACHE_TTL_MILLIS = 6 * 60 * 60 * 1000L;

    /**
     * volatile, so the double-checked locking in getInstance hands other threads a fully
     * constructed object.
     */
    private static volatile QuYouSdkConfig quYouSdkConfig;

    /**
     * 运营商渠道id
     */
    private String mark = "3";

    /**
     * Kept as "1" when initCPid finds no valid value in any of its four sources.
     */
    private String cpid = "1";
    private int  pm = 1;
    private String regUid;

    private final String baseUrl = "https://sdk.example";
    private String gameId = "";
    private String upDateStatusUrl = "";
    private String privacyUrl = "https://sdk.example/privacy-guide";
    /** 初始化地址 */
    private String initUrl = "https://sdk.example/prod-api/game/ws_init";
    /**
     * Used only when switchAccountUrl is empty; getLoginUrl then appends the shared query string
     * to it.
     */
    private String loginUrl = "";
    private boolean isPrivacysShow = true;
    /**
     * When non-empty, getLoginUrl returns this value unchanged, in place of loginUrl.
     */
    private String switchAccountUrl = "";
    private String menuUrl = "";
    private String payUrl = "";
    /**
     * Stores the URL with its query string already appended by setNoticeUrl.
     */
    private String noticeUrl = "";
    private String payStatus;
    private String roleUrl = "";
    private String levitationUrl = "";
    private String kefuUrl = "";
    /**
     * uploadRealDeviceInfo sends nothing while this is null or empty.
     */
    private String redoDevInfoUrl;
    private String adApiRecordUrl;
    private String loginStayUrl;
    private LwFloatMenu lwFloatMenu;
    private int isNotice = 0;
    private int isPrivacy = 0;

    private Integer isPopup = 0;

    /**
     * For the device ids an empty string means "not collected yet"; initDevice compares each one
     * with "" to decide whether to query the storage or the adapter.
     */
    private String imei = "";

    private String oaid = "";
    private String androidid = "";
    private String UA = "";
    private String diyUa = DEFAULT_DIY_UA_SUFFIX;
    private String versioncode = "";
    private String versionname = "";

    private String model = "";

    /**
     * Empty means the token has not been loaded; getSessionToken then reads it from QyStorage.
     */
    private String sessionToken = "";

    private String apikey = "";

    /**
     * setUserBean is the only method here that assigns this field; restoreUserBeanFromSP returns
     * the stored copy without assigning it.
     */
    private UserBean userBean;

    /**
     * 当前游戏方向 0默认toast 1横屏 2竖屏
     */
    private int screen = 2;

    private String checkUserUrl = "";

    private String createPayUrl = "";

    private String refreshTokenUrl = "";

    private String sdk = "";

    /**
     * 是否真实设备登录（1:是 0:否）；仅为 1 时 initDevice 注册设备库并采集 OAID/imei/androidid/model
     */
    private int isRealDev = 1;

    /** 设备库是否已 register 过 */
    private boolean deviceLibRegistered = false;

    /**
     * setAdsdk also persists this value as text through QyStorage.saveAdPlatform.
     */
    private Integer adsdk = 0;

    private String pluginName = "";

    private int isUpdate = 0;


    private String updateUrl = "";

    public boolean canReadWriteSDcard = false;
    public boolean canReadPhoneState = false;

    //记录游戏是否已经调用roleupinterface
    public boolean IsRoleupInterfaceCall = false;

    //记录上次提交的角色ID
    public String submitRoleId = "";

    /**
     * Default endpoint, which setCrashLoggerServerUrl can replace.
     */
    private String crashLoggerServerUrl = "https://sdk.example/prod-api/game/packLogReport";

    private boolean enableCrashLogger = true;

    private boolean enableAnrWatchDog = false;

    public void setCrashLoggerServerUrl(String crashLoggerServerUrl) {
        this.crashLoggerServerUrl = crashLoggerServerUrl;
    }

    public String getCrashLoggerServerUrl() {
        return crashLoggerServerUrl;
    }

    public boolean isEnableCrashLogger() {
        return enableCrashLogger;
    }

    public void setEnableCrashLogger(boolean enableCrashLogger) {
        this.enableCrashLogger = enableCrashLogger;
    }

    public boolean isEnableAnrWatchDog() {
        return enableAnrWatchDog;
    }

    public void setEnableAnrWatchDog(boolean enableAnrWatchDog) {
        this.enableAnrWatchDog = enableAnrWatchDog;
    }

    public String getSdkVersion() {
        // Read again from QySPConfigManager on every call, through the context that QuYouSdk
        // holds, rather than cached here.
        return QySPConfigManager.getSdkVersion(QuYouSdk.getInstance().getContext());
    }
    public static QuYouSdkConfig getInstance() {
        // The unsynchronized first check skips the lock once the instance exists; the second
        // check, inside the lock, stops two threads that both saw null from each building an
        // instance.
        if (quYouSdkConfig == null) {
            synchronized (QuYouSdkConfig.class) {
                if (quYouSdkConfig == null) {
                    quYouSdkConfig = new QuYouSdkConfig();
                }
            }
        }
        return quYouSdkConfig;
    }

    public String getLoginStayUrl() {
        return loginStayUrl;
    }

    public void setLoginStayUrl(String loginStayUrl) {
        this.loginStayUrl = loginStayUrl;
    }

    public String getAdApiRecordUrl() {
        return adApiRecordUrl;
    }

    public void setAdApiRecordUrl(String adApiRecordUrl) {
        this.adApiRecordUrl = adApiRecordUrl;
    }

    public String getKefuUrl() {
        return kefuUrl;
    }

    public void setKefuUrl(String kefuUrl) {
        this.kefuUrl = kefuUrl;
    }

    /**
     * 注册ID
     */
    public String getRegUid() { return regUid; }

    public void setRegUid(String regUid) { this.regUid = regUid; }

    public int getPm() {
        return pm;
    }

    public void setPm(int pm) { this.pm = pm; }

    public Integer getIsPopup() {
        return isPopup;
    }

    public void setIsPopup(Integer isPopup) {
        this.isPopup = isPopup;
    }

    public String getRedoDevInfoUrl() {
        return redoDevInfoUrl;
    }

    public void setRedoDevInfoUrl(String redoDevInfoUrl) { this.redoDevInfoUrl = redoDevInfoUrl; }

    /**
     * 上报真实设备信息到服务端
     */
    private void uploadRealDeviceInfo() {
        // A null or empty URL returns before any request is made, so nothing is reported until
        // redoDevInfoUrl has been set.
        if (TextUtils.isEmpty(redoDevInfoUrl)) {
            FLogUtils.getInstance().d("redoDevInfoUrl is empty, skip upload");
            return;
        }
        // The request body is only the shared base parameters from HttpParameter; this method adds
        // no fields of its own.
        Map<String, Object> params = HttpParameter.baseParameter();
        HttpUtils.getInstance().post(redoDevInfoUrl, params, new HttpRespListener() {
            @Override
            public boolean onSuccess(String response) {
                // The result is only logged, and nothing in this object changes on success or
                // failure.
                FLogUtils.getInstance().d("uploadRealDeviceInfo success");
                return false;
            }

            @Override
            public void onFail(String err) {
                FLogUtils.getInstance().e("uploadRealDeviceInfo fail: " + err);
            }
        });
    }

    public void init(Activity activity){
        // Appending "" turns the numeric version code into text; only the code is persisted, while
        // versionname lives in memory only.
        versioncode = LwCommonUtils.getVerCode(activity)+ "";
        QyStorage.saveVersionCode(versioncode);
        versionname = LwCommonUtils.getVerName(activity)+""  ;
    }

    /**
     * 读取渠道号（CPID）
     * @param adapter 设备适配器（用于 sign 文件读取）
     * @param activity Activity（用于 assets 读取）
     */
    public void initCPid(IQYDeviceAdapter adapter,Activity activity) {
        FLogUtils.getInstance().d("initCPid");

        // 优先级1: 从cache中读取
        String cachedCpid = QyStorage.getCpid();
        // A valid cached value wins and is not written again. Every later source that succeeds
        // saves its value to QyStorage, so the next launch stops at this step.
        if (isValidCpid(cachedCpid)) {
            cpid = cachedCpid;
            FLogUtils.getInstance().d("cache 读取CPID配置文件：" + cpid);
            return;
        }

        // 优先级2: 从sign文件中读取
        String signCpid = (adapter != null && activity != null) 
                ? adapter.getSignCpid(activity) 
                : "";
        // The sign-file lookup runs only when both the adapter and the activity are non-null;
        // otherwise "" is used, which fails the check and moves on to the manifest.
        if (isValidCpid(signCpid)) {
            cpid = signCpid;
            QyStorage.saveCpid(cpid);
            FLogUtils.getInstance().d("sign读取CPID配置文件:" + cpid);
            return;
        }

        // 优先级3: 从manifest中读取
        String manifestCpid = getManifestCpid(activity);
        // getManifestCpid returns "" for a null activity, a missing key or any lookup error, so
        // each of these falls through to the assets step.
        if (isValidCpid(manifestCpid)) {
            cpid = manifestCpid;
            QyStorage.saveCpid(cpid);
            FLogUtils.getInstance().d("manifest读取CPID配置文件:" + cpid);
            return;
        }

        // 优先级4: 从assets中读取
        String assetsCpid = QySPConfigManager.getSdkCPID(activity);
        // Last source. If it also fails, cpid keeps whatever value it held before this call.
        if (isValidCpid(assetsCpid)) {
            cpid = assetsCpid;
            QyStorage.saveCpid(cpid);
            FLogUtils.getInstance().d("assets读取CPID配置文件:" + cpid);
            return;
        }

        // 全部读取失败，使用默认值
        FLogUtils.getInstance().d("CPID读取失败，沿用默认值:" + cpid);
    }
    
    /**
     * 判断CPID是否有效
     * @param cpidValue 待检查的CPID值
     * @return 有效返回true，无效返回false
     */
    private boolean isValidCpid(String cpidValue) {
        // Besides null and empty text, only a value that reads "0" after trimming is rejected. For
        // example, " 0 " is rejected and "12" is accepted.
        return !TextUtils.isEmpty(cpidValue) && !"0".equals(cpidValue.trim());
    }
    
    /**
     * 从Manifest中读取CPID（QY_CPID）
     * @param activity Activity实例
     * @return CPID字符串，如果不存在返回空字符串
     */
    private String getManifestCpid(Activity activity) {
        // The catch covers every exception, including the one getApplicationInfo throws for an
        // unknown package, so the caller only ever gets a string.
        try {
            if (activity == null) {
                return "";
            }
            PackageManager packageManager = activity.getPackageManager();
            ApplicationInfo applicationInfo = packageManager.getApplicationInfo(
                    activity.getPackageName(),
                    PackageManager.GET_META_DATA
            );
            Bundle metaData = applicationInfo.metaData;
            if (metaData != null) {
                // Android parses a numeric meta-data value into an Integer, so the value is read
                // as Object; String.valueOf then turns 123 into "123".
                Object value = metaData.get("QY_CPID");
                return value != null ? String.valueOf(value).trim() : "";
            }
        } catch (Exception e) {
            FLogUtils.getInstance().e("manifest读取CPID失败:" + e.getMessage());
        }
        return "";
    }

    /**
     * 初始化设备信息
     * @param iqyDeviceAdapter 设备适配器（负责设备库 register、OAID、备用 OAID 等）
     * @param activity 用于注册设备库、采集 imei/androidid/model，可为 null
     */
    public void initDevice(IQYDeviceAdapter iqyDeviceAdapter, Activity activity) {
        // With isRealDev other than 1 the method returns at once, so the device ids keep their
        // current values (initially "") and the library is not registered.
        if (isRealDev != 1) {
            return;

        }

        // A null activity leaves the Application null, so ensureDeviceRegister skips registration
        // this time and a later call can still perform it.
        Application initRiskApp = activity != null ? activity.getApplication() : null;
        ensureDeviceRegister(initRiskApp, iqyDeviceAdapter);
        oaid = QyStorage.getOaid();
        // An OAID already in storage skips the adapter lookup entirely.
        if (oaid.equals("")) {
            // The field is updated only when the callback runs; until then getOaid returns "".
            iqyDeviceAdapter.getOAID(activity, new DeviceListener() {
                @Override
                public void onSuccess(String s) {
                    oaid = s;
                    QyStorage.saveOaid(oaid);
                }

                @Override
                public void onFailed(Exception e, String s) {
                    if (e != null) {
                        FLogUtils.getInstance().e("获取OAID失败", e);
                    } else {
                        FLogUtils.getInstance().e("获取OAID失败: " + s);
                    }

                    // Fallback through the adapter's single-argument getOAID; the result is stored
                    // only when it is non-empty.
                    oaid = iqyDeviceAdapter.getOAID(activity);
                    if (!oaid.equals("")) {
                        QyStorage.saveOaid(oaid);
                    }

                    FLogUtils.getInstance().d("--------------获取失败 ------------");

                }
            });
        }

        androidid = QyStorage.getAndroidId();
        // Same cache-first rule as the OAID, except the queried value is saved even when empty,
        // which leaves "" in storage and triggers a new query on the next call.
        if (androidid.equals("")) {
            androidid = iqyDeviceAdapter.getAndroidID(activity);
            QyStorage.saveAndroidId(androidid);
        }

        imei = QyStorage.getImei();
        if (imei.equals("")) {
            imei = LwCommonUtils.getIMEI(activity);
            QyStorage.saveImei(imei);
        }

        model = QyStorage.getModel();
        if (model.equals("")) {
            model = LwCommonUtils.deviceModel();
            QyStorage.saveModel(model);
        }

    }


    public String check(String gameId) {
        // A non-empty argument wins. An empty one reads the QY_GAMEID meta-data through QuYouSdk's
        // context; for example, check("") with QY_GAMEID set to 88 stores and returns "88".
        if (!gameId.isEmpty()) {
            this.gameId = gameId;
        } else {
            this.gameId = LwCommonUtils.getMetaData(QuYouSdk.getInstance().getContext(), "QY_GAMEID");
        }
        return this.gameId;
    }

    public String getUA() {
        // An empty UA field is not filled from storage; the stored value is read again on every
        // call until setUA supplies one.
        if (UA.equals("")) {
            return QyStorage.getUserAgent() ;
        }
        return UA;
    }

    public void setUA(String UA) {
        this.UA = UA;
    }

    public String getGameId() {
        return gameId;
    }

    public String getLoginUrl() {
        // With switchAccountUrl empty, a loginUrl of "L" and a query string of "a=1" give "L?a=1";
        // the query string is rebuilt on each call.
        if (null == switchAccountUrl || switchAccountUrl.isEmpty()) {
            return loginUrl + "?" + HttpParameter.getHttpConcat();
        }
        return switchAccountUrl;
    }

    public void setLoginUrl(String loginUrl) {
        this.loginUrl = loginUrl;
    }

    public String getSwitchAccountUrl() {
        return switchAccountUrl;
    }

    public void setSwitchAccountUrl(String switchAccountUrl) {
        this.switchAccountUrl = switchAccountUrl;
    }

    public String getMenuUrl() {
        // The query string is appended on each call, so it reflects the current parameters;
        // noticeUrl, by contrast, gets it once in setNoticeUrl.
        return menuUrl + "?" + HttpParameter.getHttpConcat();
    }

    public void setMenuUrl(String menuUrl) {
        this.menuUrl = menuUrl;
    }


    public String getPayUrl() {
        return payUrl;
    }

    public void setPayUrl(String payUrl) {
        this.payUrl = payUrl;
    }

    public String getNoticeUrl() {
        return noticeUrl;
    }

    public void setNoticeUrl(String noticeUrl) {
        this.noticeUrl = noticeUrl + "?" + HttpParameter.getHttpConcat();
    }

    public String getPayStatus() {
        return payStatus;
    }

    public void setPayStatus(String payStatus) {
        this.payStatus = payStatus;
    }

    public String getRoleUrl() {
        return roleUrl;
    }

    public void setRoleUrl(String roleUrl) {
        this.roleUrl = roleUrl;
    }

    public LwFloatMenu getLwFloatMenu() {
        return lwFloatMenu;
    }

    public void setLwFloatMenu(LwFloatMenu lwFloatMenu) {
        this.lwFloatMenu = lwFloatMenu;
    }

    public String getCpid() {
        return cpid;
    }

    public void setCpid(String cpid) {
        this.cpid = cpid;
    }

    public String getImei() {
        return imei;
    }

    public String getOaid() {
        return oaid;
    }

    public String getAndroidid() {
        return androidid;
    }


    public String getVersioncode() {
        return versioncode;
    }

    public String getVersionname() {
        return versionname;
    }

    public String getModel() {
        return model;
    }


    public String getSessionToken() {
        // Lazy load from storage. An empty token is never cached, so every call reads storage
        // again until a non-empty token is set.
        if (TextUtils.isEmpty(sessionToken)) {
            sessionToken = QyStorage.getSessionToken();
        }
        return sessionToken;
    }

    public void setSessionToken(String sessionToken) {
        // Null becomes "" and any other value is trimmed before it is saved, so storage never
        // holds surrounding whitespace; clearSessionToken saves "" this way.
        this.sessionToken = sessionToken == null ? "" : sessionToken.trim();
        QyStorage.saveSessionToken(this.sessionToken);
    }

    public void clearSessionToken() {
        setSessionToken("");
    }

    /**
     * 标记需要强制清除 WebView 缓存。
     */
    public void requestInvalidateWebCache() {
        // Only sets a persisted flag; this method clears no cache itself.
        QyStorage.setWebCacheForceInvalidate(true);
    }


    public UserBean getUserBean() {
        return userBean;
    }

    public void setUserBean(UserBean userBean) {
        this.userBean = userBean;
        // Setting null also deletes the stored copy, so a later restoreUserBeanFromSP finds no
        // user.
        saveUserBeanToSP(userBean);
    }

    private void saveUserBeanToSP(UserBean userBean) {
        if (userBean == null) {
            QyStorage.clearUserBean();
            return;
        }
        QyStorage.saveUserBean(userBean);
    }

    public UserBean restoreUserBeanFromSP() {
        // Returns the stored copy only; getUserBean keeps returning the old value unless
        // setUserBean is called with it.
        return QyStorage.restoreUserBean();
    }

    public String getApikey() {
        return apikey;
    }

    public void setApikey(String apikey) {
        this.apikey = apikey;
    }

    public String getMark() {
        return mark;
    }

    public String getUpDateStatusUrl() {
        return upDateStatusUrl;
    }

    public void setUpDateStatusUrl(String upDateStatusUrl) {
        this.upDateStatusUrl = upDateStatusUrl;
    }

    public String getLevitationUrl() {
        return levitationUrl;
    }

    public void setLevitationUrl(String levitationUrl) {
        this.levitationUrl = levitationUrl;
    }


    public int getIsNotice() {
        return isNotice;
    }

    public void setIsNotice(int isNotice) {
        this.isNotice = isNotice;
    }

    /**
     * 当前游戏方向 0默认toast 1横屏 2竖屏
     */
    public int getScreen() {
        return screen;
    }

    /**
     * 当前游戏方向 0默认toast 1横屏 2竖屏
     */
    public void setScreen(int screen) {
        this.screen = screen;
    }

    /**
     * 是否竖屏
     */
    public boolean isLandScape() {
        return getScreen() == 2;
    }

    public String getPrivacyUrl() {
        return privacyUrl;
    }

    public void setPrivacyUrl(String privacyUrl) {
        this.privacyUrl = privacyUrl;
    }

    public int getIsPrivacy() {
        return isPrivacy;
    }

    public void setIsPrivacy(int isPrivacy) {
        this.isPrivacy = isPrivacy;
    }

    public String getCheckUserUrl() {
        return checkUserUrl;
    }

    public void setCheckUserUrl(String checkUserUrl) {
        this.checkUserUrl = checkUserUrl;
    }

    public String getCreatePayUrl() {
        return createPayUrl;
    }

    public void setCreatePayUrl(String createPayUrl) {
        this.createPayUrl = createPayUrl;
    }

    public String getRefreshTokenUrl() {
        return refreshTokenUrl;
    }

    public void setRefreshTokenUrl(String refreshTokenUrl) {
        this.refreshTokenUrl = refreshTokenUrl;
    }

    public String getUpdateUrl() {
        return updateUrl;
    }

    public void setUpdateUrl(String updateUrl) {
        this.updateUrl = updateUrl;
    }

    public String getSdk() {
        return sdk;
    }

    public void setSdk(String sdk) {
        this.sdk = sdk;
    }


    public Integer getAdsdk() {
        return adsdk;
    }

    public void setAdsdk(Integer adsdk) {

        // The value is persisted as text before the field is assigned; for example, 2 is saved as
        // "2".
        QyStorage.saveAdPlatform(adsdk + "");
        this.adsdk = adsdk;
    }

    public String getPluginName() {
        return pluginName;
    }

    public void setPluginName(String pluginName) {
        this.pluginName = pluginName;
    }

    public int getIsRealDev() {
        return isRealDev;
    }

    /**
     * 是否真实设备登录（1:是 0:否）
     */
    public void setIsRealDev(int isRealDev) {
        this.isRealDev = isRealDev;
    }

    /**
     * 对 {@link IQYDeviceAdapter#register} 仅生效一次
     *
     * @param application 进程 Application，为 null 时不注册
     */
    private void ensureDeviceRegister(Application application, IQYDeviceAdapter adapter) {
        // The flag is set only after register returns, so an earlier call that skipped
        // registration because of a null Application or adapter, or whose register threw, leaves a
        // later call free to register.
        if (deviceLibRegistered) {
            return;
        }
        if (application == null || adapter == null) {
            return;
        }
        adapter.register(application);
        deviceLibRegistered = true;
    }

    public int getIsUpdate() {
        return isUpdate;
    }

    public void setIsUpdate(int isUpdate) {
        this.isUpdate = isUpdate;
    }
    public boolean isPrivacysShow() {
        return isPrivacysShow;
    }
    public void setPrivacysShow(boolean privacysShow) {
        isPrivacysShow = privacysShow;
    }

    /**
     * 隐私政策同意后重新获取一次 OAID，成功后上报真实设备信息
     */
    public void refreshOaidAfterConsent(IQYDeviceAdapter adapter, Activity activity) {
        // Unlike initDevice, this ignores any cached OAID and always asks the adapter again,
        // registering the device library first if needed.
        if (adapter == null || activity == null) {
            return;
        }
        ensureDeviceRegister(activity.getApplication(), adapter);
        adapter.getOAID(activity, new DeviceListener() {
            @Override
            public void onSuccess(String newOaid) {
                // An empty result is ignored, and failures do nothing, so the previous oaid and
                // the stored copy stay in place.
                if (TextUtils.isEmpty(newOaid)) {
                    return;
                }
                oaid = newOaid;
                FLogUtils.getInstance().d("获取新的: " + oaid);
                QyStorage.saveOaid(newOaid);
                // Setting isRealDev to 1 means later initDevice calls will collect device ids, and
                // the device info is uploaded only after the new OAID has been saved.
                isRealDev = 1;
                uploadRealDeviceInfo();
            }

            @Override
            public void onFailed(Exception e, String s) {
            }
        });
    }

    public boolean isRoleupInterfaceCall() {
        return IsRoleupInterfaceCall;
    }

    public void setRoleupInterfaceCall(boolean roleupInterfaceCall) {
        IsRoleupInterfaceCall = roleupInterfaceCall;
    }

    public String getSubmitRoleId() {
        return submitRoleId;
    }

    public void setSubmitRoleId(String submitRoleId) {
        this.submitRoleId = submitRoleId;
    }

    public String getDiyUa() {
        return diyUa;
    }

    public void setDiyUa(String diyUa) {
        // Blank text restores the default and other text is trimmed: " abc " becomes "abc", and "
        // " becomes the default suffix.
        if (diyUa == null || diyUa.trim().isEmpty()) {
            this.diyUa = DEFAULT_DIY_UA_SUFFIX;
            return;
        }
        this.diyUa = diyUa.trim();
    }

    public String getInitUrl() {
        return initUrl;
    }

    public void setInitUrl(String initUrl) {
        this.initUrl = initUrl;
    }
}
