/*
 * Singleton facade that a game calls to initialise the SDK, log in, pay, report roles, handle
 * expired sessions and forward Activity lifecycle events. init records the current Activity,
 * validates the loader parameters and sets up configuration. It then shows a privacy dialog if
 * consent is still needed, or else sends the init request. A successful response sets
 * iqyChannelAdapter, and login, logout, pay, exit and role upload all stop while it is null.
 * Expired sessions, main-account logout and sub-account switches share one token-refresh path,
 * guarded by sessionTokenRefreshing and a 2-second throttle. Login, role and switch state is kept
 * in the QuYouSdkConfig singleton.
 */
package cn.tellevel.qysdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import cn.tellevel.qysdk.adapter.IQYChannelAdapter;
import cn.tellevel.qysdk.adapter.IQYDeviceAdapter;
import cn.tellevel.qysdk.bean.GameRoleBean;
import cn.tellevel.qysdk.bean.OrderBean;
import cn.tellevel.qysdk.bean.UserBean;
import cn.tellevel.qysdk.dialogs.KefuDialog;
import cn.tellevel.qysdk.dialogs.PrivacyDialog;
import cn.tellevel.qysdk.exception.ExceptionHandler;
import cn.tellevel.qysdk.http.HttpParameter;
import cn.tellevel.qysdk.http.HttpRespListener;
import cn.tellevel.qysdk.http.HttpUtils;
import cn.tellevel.qysdk.http.QyApiResponse;
import cn.tellevel.qysdk.listener.AdsListener;
import cn.tellevel.qysdk.listener.ExitListener;
import cn.tellevel.qysdk.listener.GameRoleListener;
import cn.tellevel.qysdk.listener.InitListener;
import cn.tellevel.qysdk.listener.LoginListener;
import cn.tellevel.qysdk.listener.LogoutListener;
import cn.tellevel.qysdk.listener.PayListener;
import cn.tellevel.qysdk.listener.SessionTokenRefreshListener;
import cn.tellevel.qysdk.listener.SwitchAccountListener;
import cn.tellevel.qysdk.model.QyGameConfig;
import cn.tellevel.qysdk.model.QySPConfigManager;
import cn.tellevel.qysdk.screen.NotchScreenManager;
import cn.tellevel.qysdk.storage.QyStorage;
import cn.tellevel.qysdk.utils.CrashLogger;
import cn.tellevel.qysdk.utils.DealRespData;
import cn.tellevel.qysdk.utils.FLogUtils;
import cn.tellevel.qysdk.utils.LwCommonUtils;
import cn.tellevel.qysdk.utils.PollingThread;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class QuYouSdk {
    /**
     * volatile makes the double-checked locking in getInstance work, because another thread cannot
     * see a reference to a half-constructed instance.
     */
    private volatile static QuYouSdk quYouSdk;
    private Application application;
    /**
     * Replaced on every init call. The previous value is compared with the new one to detect a
     * recreated Activity. Alerts, privacy checks, device setup and getCrashLogger all use this
     * field, so it must be set by init before they run.
     */
    private Activity activity;
    private Context context;

    private PrivacyDialog privacyDialog;
    /**
     * Set when the privacy dialog is shown. It is cleared by the dialog's dismiss listener, when
     * consent is no longer needed, or when init runs with a different Activity. This stops
     * repeated init or initRequest calls from stacking several dialogs.
     */
    private boolean privacyDialogShowing = false;
    private IQYDeviceAdapter iqyDeviceAdapter;
    /**
     * Stays null until the init request succeeds and a channel adapter is chosen by plugin name.
     * Every channel-facing method checks it first and reports to the init listener when it is
     * missing.
     */
    private IQYChannelAdapter iqyChannelAdapter;
    private InitListener initListener;
    private ExitListener exitListener;
    private LoginListener loginListener;
    private PayListener payListener;
    private LogoutListener logoutListener;
    private GameRoleListener gameRoleListener;
    private SwitchAccountListener switchAccountListener;
    private SessionTokenRefreshListener sessionTokenRefreshListener;
    private AdsListener adsListener;
    /**
     * Created fresh on each init, so startPolling does nothing before the first init.
     */
    private PollingThread thread;
    /**
     * A handleSessionInvalid call within this many milliseconds of the last accepted one is
     * ignored. For example, if a call is accepted at t=10000, a call at t=11500 is dropped, and a
     * call at t=12000 passes because 12000-10000 is not below 2000.
     */
    private static final long SESSION_INVALID_THROTTLE_MS = 2000L;
    /**
     * Sent as the "status" request parameter so the refresh endpoint can tell the three reasons
     * for a refresh apart.
     */
    private static final int REFRESH_STATUS_SESSION_INVALID = 0;
    private static final int REFRESH_STATUS_LOGOUT_MAIN_ACCOUNT = 1;
    private static final int REFRESH_STATUS_SWITCH_SUB_ACCOUNT = 2;
    /**
     * Zero means the next invalid-session report is always accepted. Every refresh outcome handler
     * resets it to zero so that a fresh expiry after a completed refresh is not throttled.
     */
    private long lastSessionInvalidHandleAt = 0L;
    /**
     * True from the moment a refresh request or listener refresh starts until a success or failure
     * handler clears it. While it is true, handleSessionInvalid ignores new reports and
     * refreshSessionTokenInternal rejects new requests.
     */
    private boolean sessionTokenRefreshing = false;

    /**
     * Lazy double-checked singleton: the lock is taken only while the instance is still null.
     */
    public static QuYouSdk getInstance() {
        if (quYouSdk == null) {
            synchronized (QuYouSdk.class) {
                if (quYouSdk == null) {
                    quYouSdk = new QuYouSdk();
                }
            }
        }
        return quYouSdk;
    }

    /**
     * Internal result channel for requestSessionTokenRefresh. Each caller decides how success and
     * failure change the local login state.
     */
    private interface SessionRefreshCallback{
        void onSuccess(String sessionToken);
        void onFailed(String message);
    }

    /**
     * Starts polling only when init has created the thread and a user is logged in. Exceptions are
     * logged rather than thrown, so callers in the session flows never fail on this step.
     */
    public void startPolling(){
        try {
            if (thread != null){
                if (QuYouSdkConfig.getInstance().getUserBean() != null){//用户登录成功后再开启轮询
                    thread.startPolling();
                }
            }
        } catch (Exception e) {
            FLogUtils.getInstance().e("startPolling error: " + e.getMessage());
        }

    }

    /**
     * Stops only when the thread exists and reports that it is polling, so calling this repeatedly
     * is harmless.
     */
    public void stopPolling(){
        try {
            if (null != thread && thread.getPlollingState()){
                thread.stopPolling();
            }
        } catch (Exception e) {
            FLogUtils.getInstance().e("stopPolling error: " + e.getMessage());
        }

    }

    /**
     * Clears everything tied to the logged-in user: user bean, switch URL, role-upload flag,
     * submitted role id, stored role id, polling and the floating menu. Every call inside this
     * class passes false, so a freshly refreshed session token survives the cleanup.
     */
    public void performLogoutCleanup(boolean clearSessionToken){
        if (clearSessionToken){
            QuYouSdkConfig.getInstance().clearSessionToken();
        }
        QuYouSdkConfig.getInstance().setUserBean(null);
        QuYouSdkConfig.getInstance().setSwitchAccountUrl("");
        QuYouSdkConfig.getInstance().setRoleupInterfaceCall(false);
        QuYouSdkConfig.getInstance().setSubmitRoleId("");
        QyStorage.clearRoleId();
        stopPolling();
        if(QuYouSdkConfig.getInstance().getLwFloatMenu()!=null){
            QuYouSdkConfig.getInstance().getLwFloatMenu().callHideFloat();
        }
    }

    /**
     * Same cleanup as logout, except the session token is never cleared and the switch-account URL
     * is set to the next account's URL instead of being emptied.
     */
    public void performSwitchAccountCleanup(String nextSwitchAccountUrl){
        QuYouSdkConfig.getInstance().setSwitchAccountUrl(nextSwitchAccountUrl);
        QuYouSdkConfig.getInstance().setUserBean(null);
        QuYouSdkConfig.getInstance().setRoleupInterfaceCall(false);
        QuYouSdkConfig.getInstance().setSubmitRoleId("");
        QyStorage.clearRoleId();
        stopPolling();
        if(QuYouSdkConfig.getInstance().getLwFloatMenu()!=null){
            QuYouSdkConfig.getInstance().getLwFloatMenu().callHideFloat();
        }
    }

    /**
     * Handles an expired session in a fixed order: throttle check, check for a refresh in
     * progress, stop polling, then one of three routes. With refreshTokenUrl it refreshes from the
     * server and, even on success, still logs the user out so they log in again. Without that URL
     * but with a SessionTokenRefreshListener, it hands the refresh to the app. Otherwise it logs
     * out locally.
     */
    public void handleSessionInvalid(String message){
        long now = System.currentTimeMillis();
        if (now - lastSessionInvalidHandleAt < SESSION_INVALID_THROTTLE_MS){
            FLogUtils.getInstance().d("会话失效处理命中节流，忽略重复触发");
            return;
        }
        if (sessionTokenRefreshing){
            FLogUtils.getInstance().d("会话失效处理命中刷新中状态，忽略重复触发");
            return;
        }
        // The timestamp is recorded only for accepted calls, so ignored calls do not push the
        // throttle window forward.
        lastSessionInvalidHandleAt = now;
        FLogUtils.getInstance().e("会话已失效，准备统一执行退出流程: " + message);
        try {
            // Polling is stopped before any refresh so that polling cannot raise further
            // invalid-session reports while the token is being replaced.
            stopPolling();
            String url = QuYouSdkConfig.getInstance().getRefreshTokenUrl();
            if (!TextUtils.isEmpty(url)){
                // Set before the asynchronous request. It is cleared through
                // onSessionTokenRefreshedRequireRelogin, which calls applyRefreshedSessionToken,
                // or through onSessionTokenRefreshFailed.
                sessionTokenRefreshing = true;
                requestSessionTokenRefresh(url, REFRESH_STATUS_SESSION_INVALID, message, new SessionRefreshCallback() {
                    @Override
                    public void onSuccess(String sessionToken) {
                        onSessionTokenRefreshedRequireRelogin(sessionToken, message);
                    }

                    @Override
                    public void onFailed(String refreshMessage) {
                        onSessionTokenRefreshFailed(refreshMessage);
                    }
                });
                return;
            }
            // In the app-driven route, the flag stays true until the app calls
            // onSessionTokenRefreshed, applyRefreshedSessionToken or onSessionTokenRefreshFailed.
            // Until then every later handleSessionInvalid call returns early.
            if (sessionTokenRefreshListener != null){
                sessionTokenRefreshing = true;
                sessionTokenRefreshListener.refreshSessionToken(
                        QuYouSdkConfig.getInstance().getSessionToken(),
                        TextUtils.isEmpty(message) ? "登录已失效，请重新登录" : message
                );
                return;
            }
            // With no refresh route, the user is logged out locally and the old session token is
            // kept. The logout listener still receives onSuccess.
            performLogoutCleanup(false);
            if (logoutListener != null){
                logoutListener.onSuccess();
            }
        } catch (Exception e) {
            // Any exception in the steps above is reported as a logout failure. The caller's
            // message is used when present, otherwise the exception message.
            FLogUtils.getInstance().e("统一会话失效处理失败: " + e.getMessage());
            if (logoutListener != null){
                logoutListener.onFailed(TextUtils.isEmpty(message) ? e.getMessage() : message);
            }
        }
    }

    /**
     * Posts only the status code to the refresh URL, passing SessionRequestPolicy.BYPASS_SESSION.
     * Success needs both a successful response and a non-empty token from extractSessionToken. A
     * successful response without a token falls through to onFailed, using the server message or,
     * when that is empty, the caller's message.
     */
    private void requestSessionTokenRefresh(String url, int status, String message, SessionRefreshCallback callback){
        Map<String, Object> param = new HashMap<>();
        param.put("status", status);
        HttpUtils.getInstance().post(url, param, new HttpRespListener() {
            @Override
            public boolean onSuccess(String resp) {
                FLogUtils.getInstance().d(resp);
                try {
                    QyApiResponse response = QyApiResponse.parse(resp);
                    if (response.isSuccess()){
                        String sessionToken = extractSessionToken(response);
                        if (!TextUtils.isEmpty(sessionToken)) {
                            callback.onSuccess(sessionToken);
                            return false;
                        }
                    }
                    // Reached both for failed responses and for successful ones that carry no
                    // usable token.
                    callback.onFailed(TextUtils.isEmpty(response.getMessage()) ? message : response.getMessage());
                } catch (Exception e) {
                    // callback.onSuccess runs inside this try block, so an exception thrown from
                    // it is also reported here through onFailed.
                    callback.onFailed("sessionToken 刷新结果解析失败");
                }
                return false;
            }

            @Override
            public void onFail(String errorMessage) {
                callback.onFailed(errorMessage);
            }
        }, HttpUtils.SessionRequestPolicy.BYPASS_SESSION);
    }

    /**
     * Shared entry for the explicit refresh flows. A missing URL or a refresh already in progress
     * fails at once without touching the flag. Otherwise it sets the flag, stops polling and sends
     * the request. Callers' callbacks are responsible for clearing sessionTokenRefreshing.
     */
    private void refreshSessionTokenInternal(int status, String failMessage, SessionRefreshCallback callback){
        String url = QuYouSdkConfig.getInstance().getRefreshTokenUrl();
        if (TextUtils.isEmpty(url)){
            callback.onFailed("refreshTokenUrl missing");
            return;
        }
        if (sessionTokenRefreshing){
            callback.onFailed("sessionToken 正在刷新中");
            return;
        }
        sessionTokenRefreshing = true;
        stopPolling();
        requestSessionTokenRefresh(url, status, failMessage, callback);
    }

    /**
     * On success it stores the new token, clears the local login, reports logout success and then
     * starts login again on the given Activity. On failure it only clears the guards and reports
     * the message, leaving the user logged in and polling stopped.
     */
    public void refreshSessionTokenForLogout(Activity activity){
        refreshSessionTokenInternal(REFRESH_STATUS_LOGOUT_MAIN_ACCOUNT, "退出主账号会话刷新失败", new SessionRefreshCallback() {
            @Override
            public void onSuccess(String sessionToken) {
                sessionTokenRefreshing = false;
                lastSessionInvalidHandleAt = 0L;
                QuYouSdkConfig.getInstance().setSessionToken(sessionToken);
                FLogUtils.getInstance().d("退出主账号刷新 sessionToken 成功，准备执行本地退出清理");
                performLogoutCleanup(false);
                if (logoutListener != null){
                    logoutListener.onSuccess();
                }
                // Login is restarted only on an Activity that is still alive, because the channel
                // adapter's login uses it.
                if (activity != null && !activity.isFinishing() && !activity.isDestroyed()){
                    login(activity);
                }
            }

            @Override
            public void onFailed(String message) {
                sessionTokenRefreshing = false;
                lastSessionInvalidHandleAt = 0L;
                FLogUtils.getInstance().e("退出主账号刷新 sessionToken 失败: " + message);
                if (logoutListener != null){
                    logoutListener.onFailed(message);
                }
            }
        });
    }

    /**
     * On success it stores the new token, runs the switch cleanup with the target URL, runs
     * onDismiss and then notifies the listener with the account being switched from. On failure
     * the user and switch URL are left unchanged and only the listener is told.
     */
    public void refreshSessionTokenForSwitchAccount(String switchAccountUrl, UserBean switchFromUserBean, Runnable onDismiss){
        refreshSessionTokenInternal(REFRESH_STATUS_SWITCH_SUB_ACCOUNT, "切换子账号会话刷新失败", new SessionRefreshCallback() {
            @Override
            public void onSuccess(String sessionToken) {
                sessionTokenRefreshing = false;
                lastSessionInvalidHandleAt = 0L;
                QuYouSdkConfig.getInstance().setSessionToken(sessionToken);
                FLogUtils.getInstance().d("切换子账号刷新 sessionToken 成功，准备切换账号");
                performSwitchAccountCleanup(switchAccountUrl);
                if (onDismiss != null){
                    onDismiss.run();
                }
                if (switchAccountListener != null){
                    switchAccountListener.onSuccess(switchFromUserBean);
                }
            }

            @Override
            public void onFailed(String message) {
                sessionTokenRefreshing = false;
                lastSessionInvalidHandleAt = 0L;
                FLogUtils.getInstance().e("切换子账号刷新 sessionToken 失败: " + message);
                if (switchAccountListener != null){
                    switchAccountListener.onFailed(message);
                }
            }
        });
    }

    /**
     * Public counterpart of SessionRefreshCallback, for callers outside this class that trigger a
     * session-expiry refresh themselves.
     */
    public interface SessionRefreshResultCallback {
        void onSuccess(String sessionToken);
        void onFailed(String message);
    }

    /**
     * Passes results straight through and does not store the token or clear
     * sessionTokenRefreshing. The flag stays set until applyRefreshedSessionToken,
     * onSessionTokenRefreshed, onSessionTokenRefreshFailed or
     * onSessionTokenRefreshedRequireRelogin runs.
     */
    public void refreshSessionTokenForSessionInvalid(String message, SessionRefreshResultCallback callback){
        refreshSessionTokenInternal(REFRESH_STATUS_SESSION_INVALID, message, new SessionRefreshCallback() {
            @Override
            public void onSuccess(String sessionToken) {
                callback.onSuccess(sessionToken);
            }

            @Override
            public void onFailed(String refreshMessage) {
                callback.onFailed(refreshMessage);
            }
        });
    }

    /**
     * Looks for the token in this order: data.sessionToken, data.SessionToken, root sessionToken,
     * root SessionToken. The first non-empty value wins. For example, data {} and root
     * {"SessionToken":"abc"} yields "abc". The result is an empty string when nothing is found or
     * the response is null.
     */
    private String extractSessionToken(QyApiResponse response){
        if (response == null){
            return "";
        }
        JSONObject dataObject = response.getData();
        if (dataObject != null) {
            String lowerCase = dataObject.optString("sessionToken", "");
            if (!TextUtils.isEmpty(lowerCase)){
                return lowerCase;
            }
            String upperCase = dataObject.optString("SessionToken", "");
            if (!TextUtils.isEmpty(upperCase)){
                return upperCase;
            }
        }
        JSONObject rootObject = response.getRootObject();
        if (rootObject != null) {
            String lowerCase = rootObject.optString("sessionToken", "");
            if (!TextUtils.isEmpty(lowerCase)){
                return lowerCase;
            }
            return rootObject.optString("SessionToken", "");
        }
        return "";
    }

    /**
     * For apps refreshing through SessionTokenRefreshListener: stores the token and resumes
     * polling if a user is still logged in.
     */
    public void onSessionTokenRefreshed(String newToken){
        applyRefreshedSessionToken(newToken, true);
    }

    /**
     * Always clears the refresh guard and the throttle timestamp, even when the token is empty. An
     * empty token keeps the old cached one. Polling restarts only when both the argument is true
     * and a user bean is present.
     */
    public void applyRefreshedSessionToken(String newToken, boolean restartPollingIfNeeded){
        sessionTokenRefreshing = false;
        lastSessionInvalidHandleAt = 0L;
        if (!TextUtils.isEmpty(newToken)){
            QuYouSdkConfig.getInstance().setSessionToken(newToken);
            FLogUtils.getInstance().d("sessionToken 刷新成功，已更新本地缓存");
        } else {
            FLogUtils.getInstance().e("sessionToken 刷新成功回调为空，保留旧 token");
        }
        if (restartPollingIfNeeded && QuYouSdkConfig.getInstance().getUserBean() != null){
            startPolling();
        }
    }

    /**
     * A failed refresh always ends as a completed logout. The listener gets onSuccess, not
     * onFailed, because the local state has been cleared.
     */
    public void onSessionTokenRefreshFailed(String message){
        sessionTokenRefreshing = false;
        lastSessionInvalidHandleAt = 0L;
        FLogUtils.getInstance().e("sessionToken 刷新失败，回退到注销流程: " + message);
        performLogoutCleanup(false);
        if (logoutListener != null){
            logoutListener.onSuccess();
        }
    }

    /**
     * Stores the new token without restarting polling, since the following cleanup removes the
     * user anyway. The app is then told the logout succeeded, so it must log in again with a valid
     * token.
     */
    public void onSessionTokenRefreshedRequireRelogin(String newToken, String message){
        applyRefreshedSessionToken(newToken, false);
        FLogUtils.getInstance().e("sessionToken 已刷新，但当前登录态不可继续复用，回退到登录流程: " + message);
        performLogoutCleanup(false);
        if (logoutListener != null){
            logoutListener.onSuccess();
            FLogUtils.getInstance().e("调用退出登录");
        }
    }

    /**
     * Returns the singleton so the call can be chained with the listener setters.
     */
    public QuYouSdk invalidateWebCache(){
        QuYouSdkConfig.getInstance().requestInvalidateWebCache();
        return quYouSdk;
    }

    /**
     * Equivalent to init with empty loader parameters.
     */
    public void init(Activity activity){
        init(activity,"");
    }

    public void init(Activity activity,String loaderParams){
        NotchScreenManager.getInstance().setDisplayInNotch(activity);
        // Each init replaces the polling thread reference, so polling started later uses this new
        // thread.
        thread = new PollingThread();
        iqyDeviceAdapter = ExceptionHandler.getInstance().safeExecute(
            () -> (IQYDeviceAdapter)Class.forName("cn.tellevel.qysdk.QuYouDeviceAdapter").newInstance(), 
            1005, "初始化设备适配器"
        );
        // The first-init flag is marked done immediately, so any later init in the same process
        // takes the repeat branch. Only initApplication resets the flag.
        final boolean isFirstInit = QyStorage.isFirstInit();
        if (isFirstInit){
            QyStorage.markInitDone();
        }
        FLogUtils.getInstance().d("YQSDK","YQSDK执行初始化..");
        Activity lastActivity = this.activity;
        this.activity = activity;
        // Counts as recreated only when an earlier Activity existed and differs from this one. The
        // very first init sees a null previous Activity and reports false.
        final boolean isActivityRecreated = (lastActivity != null) && (lastActivity != activity);
        // Runs before any consent check below, so an app update has already reset consent when
        // tryShowPrivacyDialogIfNeeded decides whether to show the dialog.
        syncPrivacyStateOnPackageUpdate(activity);

        String checkResult = QuYouSdkConfig.getInstance().check(loaderParams);
        // An empty result from check means the game id configuration is invalid. Init stops before
        // any configuration or network work.
        if (checkResult.isEmpty()){
            getInstance().getInitListener().onFailed("gameId配置出错");
            FLogUtils.getInstance().e("初始化 gameId配置出错!");
            return;
        }
        // The order matters: base config, game config and the CP id from the device adapter are
        // set up before the manager initialises with the Activity.
        QuYouSdkConfig.getInstance().init(activity);
        QyGameConfig.initConfig(activity);
        QuYouSdkConfig.getInstance().initCPid(iqyDeviceAdapter,activity);
        QuYouSdkManager.getInstance().init(activity);
        // First init: role-upload state is reset, then either the privacy dialog is shown or, once
        // consent is not needed, the init request is sent.
        if (isFirstInit){
            QuYouSdkConfig.getInstance().setRoleupInterfaceCall(false);
            QuYouSdkConfig.getInstance().setSubmitRoleId("");

            if (tryShowPrivacyDialogIfNeeded(activity)) {
                return;
            }
            initRequest();
            return;
        } else {
            // A repeat init sends the request again only when the channel adapter is missing, the
            // Activity was recreated, or a logged-in user has lost the menu or status URLs.
            // Otherwise it just resumes polling.
            boolean needReinit = false;

            // 检查渠道适配器是否为空
            if (iqyChannelAdapter == null) {
                FLogUtils.getInstance().e("渠道适配器为空，需要重新初始化");
                needReinit = true;
            }

            // 检查Activity是否被重新创建
            if (isActivityRecreated) {
                FLogUtils.getInstance().e("Activity被重新创建，需要重新初始化");
                needReinit = true;
            }
            // 弹窗绑定 Activity 即将变化时，释放旧实例描述，避免沿用已失效引用。
            if (privacyDialog != null && lastActivity != null && lastActivity != activity) {
                privacyDialogShowing = false;
                privacyDialog = null;
            }

            // 已登录时检查网络配置是否仍在
            if (!needReinit && QuYouSdkConfig.getInstance().getUserBean() != null) {
                String menuUrl = QuYouSdkConfig.getInstance().getMenuUrl();
                String upDateStatusUrl = QuYouSdkConfig.getInstance().getUpDateStatusUrl();

                if (TextUtils.isEmpty(menuUrl) || TextUtils.isEmpty(upDateStatusUrl)) {
                    FLogUtils.getInstance().e("网络配置丢失，需要重新初始化");
                    needReinit = true;
                }
            }

            if (needReinit) {
                FLogUtils.getInstance().d("重新执行初始化流程");
                QuYouSdkConfig.getInstance().setRoleupInterfaceCall(false);
                QuYouSdkConfig.getInstance().setSubmitRoleId("");

                if (tryShowPrivacyDialogIfNeeded(activity)) {
                    return;
                }
                initRequest();
            } else {
                // 无需重新初始化时恢复轮询状态
                FLogUtils.getInstance().d("SDK已初始化，恢复状态");
                // startPolling itself still requires a logged-in user, so this does nothing before
                // login.
                QuYouSdk.getInstance().startPolling();
            }
        }

    }

    /**
     * Consent is needed only when the game config asks for the privacy dialog and the user has not
     * yet allowed it. A null Activity never needs consent.
     */
    private boolean isNeedPrivacyConsent(Activity activity) {
        if (activity == null) {
            return false;
        }
        return QySPConfigManager.getGameIsPrivacyShow(activity)
                && !QySPConfigManager.getUserIsAllowPrivacy(activity);
    }

    /**
     * Returns true while consent is still needed so that callers stop their flow. A new dialog is
     * created only when none is showing, so repeated calls keep a single dialog. When consent is
     * not needed, stale dialog state is cleared and false is returned.
     */
    private boolean tryShowPrivacyDialogIfNeeded(Activity activity) {
        if (activity == null) {
            return false;
        }
        if (!isNeedPrivacyConsent(activity)) {
            privacyDialogShowing = false;
            privacyDialog = null;
            return false;
        }
        if (!privacyDialogShowing && (privacyDialog == null || !privacyDialog.isShowing())) {
            privacyDialog = new PrivacyDialog(activity);
            // The dismiss listener clears both fields so a later call can show the dialog again if
            // consent is still missing.
            privacyDialog.setOnDismissListener(dialog -> {
                privacyDialogShowing = false;
                privacyDialog = null;
            });
            privacyDialog.show();
            privacyDialogShowing = true;
        }
        return true;
    }

    /**
     * Compares the package's lastUpdateTime with the stored value. When they differ, as after an
     * app update, consent is revoked and the new time is stored, so the reset happens once per
     * change.
     */
    private void syncPrivacyStateOnPackageUpdate(Activity activity) {
        if (activity == null) {
            return;
        }
        try {
            long packageLastUpdateTime = activity.getPackageManager()
                    .getPackageInfo(activity.getPackageName(), 0).lastUpdateTime;
            long storedLastUpdateTime = QySPConfigManager.getPackageLastUpdateTime(activity);
            if (storedLastUpdateTime != packageLastUpdateTime) {
                QySPConfigManager.setUserIsAllowPrivacy(activity, false);
                QySPConfigManager.setPackageLastUpdateTime(activity, packageLastUpdateTime);
            }
        } catch (Exception e) {
            // A failure to read the package info leaves both the stored consent and the stored
            // time unchanged.
            FLogUtils.getInstance().e("读取包更新时间失败:" + e.getMessage());
        }
    }

    /**
     * Device information is collected only after consent. Without consent this returns silently
     * and initRequest carries on.
     */
    private void initDevice(){
        if (isNeedPrivacyConsent(activity)) {
            FLogUtils.getInstance().d("隐私未同意，跳过设备信息采集");
            return;
        }
        QuYouSdkConfig.getInstance().initDevice(iqyDeviceAdapter,activity);
    }

    public CrashLogger getCrashLogger(){
        // Depends on activity having been set by init. Before that, activity is null and this call
        // throws.
        return CrashLogger.getInstance(activity.getApplicationContext());
    }

    public void initPermission(){
        if (isNeedPrivacyConsent(activity)) {
            FLogUtils.getInstance().d("隐私未同意，先完成隐私弹窗后再请求权限");
            tryShowPrivacyDialogIfNeeded(activity);
            return;
        }
        // Marks phone-state reading as unavailable and records that permission handling has
        // happened before sending the init request.
        QuYouSdkConfig.getInstance().canReadPhoneState = false;
        QySPConfigManager.setPermissionUserRecrod(activity, "true");
        initRequest();
    }

    /**
     * Gate for the init network call. Without consent it re-shows the privacy dialog and returns.
     * Otherwise it collects device info and posts the init parameters with
     * SessionRequestPolicy.BYPASS_SESSION. The channel adapter is selected and told initSuccess
     * only when dealInitData accepts the response.
     */
    public void initRequest(){
        if (isNeedPrivacyConsent(activity)) {
            FLogUtils.getInstance().d("隐私未同意，先完成隐私弹窗后再初始化");
            tryShowPrivacyDialogIfNeeded(activity);
            return;
        }
        initDevice();
        Map<String, Object> param = HttpParameter.initParameter();
        
        HttpUtils.getInstance().post(QuYouSdkConfig.getInstance().getInitUrl(), param,
            new HttpRespListener() {
                @Override
                public boolean onSuccess(String resp) {
                    boolean result = DealRespData.dealInitData(resp);
                    if (result) {
                        String sdkPlugin = QuYouSdkConfig.getInstance().getPluginName();
                        iqyChannelAdapter = QuYouSdkManager.getInstance().getChannelAdapter(sdkPlugin);
                        iqyChannelAdapter.initSuccess(activity);
                    }
                    return false;
                }
                
                @Override
                public void onFail(String errorMessage) {
                    FLogUtils.getInstance().e("初始化配置出错!" + errorMessage);
                    // Network failure reaches the game through the init listener.
                    QuYouSdk.getInstance().getInitListener().onFailed(errorMessage);
                }
            }, HttpUtils.SessionRequestPolicy.BYPASS_SESSION);
    }

    /**
     * Login, logout, exit and back handling all forward to the channel adapter, and all report an
     * init failure while it is null.
     */
    public void login(Activity activity){
        if (iqyChannelAdapter == null){
            getInstance().getInitListener().onFailed("初始化失败，IQYChannelAdapter为空");
            return;
        }
        iqyChannelAdapter.login(activity);
    }

    public void logout(Activity activity){
        FLogUtils.getInstance().d("调用logout()!");
        if (iqyChannelAdapter == null){
            getInstance().getInitListener().onFailed("初始化失败，IQYChannelAdapter为空");
            return;
        }
        iqyChannelAdapter.loginOut(activity);
    }

    /**
     * Checks run in this order: adapter, order, role, role uploaded, role id present, role id
     * matching the uploaded one. Only then are blank role fields filled and the channel's pay
     * called. Each failure notifies the pay listener and shows an alert.
     */
    public void pay(Activity activity, OrderBean orderBean, GameRoleBean gameRoleBean){
        if (iqyChannelAdapter == null){
            getInstance().getInitListener().onFailed("初始化失败，IQYChannelAdapter为空");
            showSdkAlertTips("请等待初始化成功后，再调用支付接口");
            return;
        }
        if (orderBean == null){
            // With no order there is no game order id, so the fixed code "404" stands in as the
            // first argument.
            getInstance().getPayListener().onFailed("404", "订单对象为空");
            showSdkAlertTips("pay:订单对象为空");
            return;
        }
        String cpOrderId = orderBean.getGameOrderId();
        if (gameRoleBean == null){
            getInstance().getPayListener().onFailed(cpOrderId, "角色对象为空");
            showSdkAlertTips("pay:角色对象为空");
            return;
        }
        // Auto upload the role once before pay if it has not been uploaded yet.
        if (!QuYouSdkConfig.getInstance().isRoleupInterfaceCall()){
            FLogUtils.getInstance().d("pay: role not uploaded, auto upload before pay. cpOrderId=" + cpOrderId);
            setGameRole(activity, gameRoleBean, new RoleUploadCallback() {
                @Override
                public void onSuccess() {
                    FLogUtils.getInstance().d("pay: role upload success, continue pay. cpOrderId=" + cpOrderId);
                    QuYouSdk.this.pay(activity, orderBean, gameRoleBean);
                }

                @Override
                public void onFailed(String message) {
                    String failMessage = "未调用角色上报接口，自动补上报失败";
                    if (!TextUtils.isEmpty(message)){
                        failMessage += "：" + message;
                    }
                    QuYouSdk.getInstance().getPayListener().onFailed(cpOrderId, failMessage);
                    showSdkAlertTips("pay:角色上报失败，请先完成角色上报");
                }
            });
            return;
        }
        String gameRoleID = gameRoleBean.getGameRoleID();
        if (gameRoleID.isEmpty()){
            getInstance().getPayListener().onFailed(cpOrderId, "角色ID为空");
            showSdkAlertTips("pay:角色ID为空");
            return;
        }
        String roleID = QuYouSdkConfig.getInstance().getSubmitRoleId();
        // A match needs a non-empty uploaded id equal to the pay role id. For example, uploading
        // role "1001" and then paying with role "1002" fails with a mismatch.
        boolean isMatch = !roleID.isEmpty() && gameRoleID.equals(roleID);
        if (isMatch){
            String vipLevel = gameRoleBean.getVipLevel();
            String gameBalance = gameRoleBean.getGameBalance();
            String partyName = gameRoleBean.getPartyName();
            String partyId = gameRoleBean.getPartyId();
            String roleCreateTime = gameRoleBean.getRoleCreateTime();
            String gameRoleGender = gameRoleBean.getGameRoleGender();
            String gameRolePower = gameRoleBean.getGameRolePower();
            String partyRoleId = gameRoleBean.getPartyRoleId();
            String partyRoleName = gameRoleBean.getPartyRoleName();
            String professionId = gameRoleBean.getProfessionId();
            String profession = gameRoleBean.getProfession();
            String friendlist = gameRoleBean.getFriendlist();

            // Blank numeric-like fields become "-1" and blank text fields become "default". These
            // values are written back into the caller's bean before it is passed to the channel.
            if (TextUtils.isEmpty(vipLevel)){
                vipLevel = "-1";
            }
            if (TextUtils.isEmpty(gameBalance)){
                gameBalance = "-1";
            }
            gameRoleBean.setGameBalance(gameBalance);
            if (TextUtils.isEmpty(partyName)){
                partyName = "default";
            }
            gameRoleBean.setPartyName(partyName);
            if (TextUtils.isEmpty(roleCreateTime)){
                roleCreateTime = "-1";
            }
            gameRoleBean.setRoleCreateTime(roleCreateTime);
            if (TextUtils.isEmpty(partyId)){
                partyId = "-1";
            }
            gameRoleBean.setPartyId(partyId);
            if (TextUtils.isEmpty(gameRoleGender)){
                gameRoleGender = "default";
            }
            gameRoleBean.setGameRoleGender(gameRoleGender);

            if (TextUtils.isEmpty(gameRolePower)){
                gameRolePower = "-1";
            }
            gameRoleBean.setGameRolePower(gameRolePower);

            if (TextUtils.isEmpty(partyRoleId)){
                partyRoleId = "-1";
            }
            gameRoleBean.setPartyRoleId(partyRoleId);

            if (TextUtils.isEmpty(partyRoleName)){
                partyRoleName = "default";
            }
            gameRoleBean.setPartyRoleName(partyRoleName);

            if (TextUtils.isEmpty(professionId)){
                professionId = "-1";
            }
            gameRoleBean.setProfessionId(professionId);

            if (TextUtils.isEmpty(profession)){
                profession = "default";
            }
            gameRoleBean.setProfession(profession);

            if (TextUtils.isEmpty(friendlist)){
                friendlist = "default";
            }
            gameRoleBean.setFriendlist(friendlist);

            // vipLevel is written last, after all other defaults, just before the bean goes to the
            // channel.
            gameRoleBean.setVipLevel(vipLevel);
            iqyChannelAdapter.pay(activity, orderBean, gameRoleBean);
        } else {
            getInstance().getPayListener().onFailed(cpOrderId, "角色ID不匹配");
            showSdkAlertTips("支付接口的角色ID与角色上报的不匹配，请检查");
        }
    }

    /** 以弹窗提示 SDK 对接问题。 */
    void showSdkAlertTips(String message) {
        // Uses the Activity stored by init. Both buttons simply dismiss the dialog.
        new AlertDialog.Builder(activity)
                .setTitle("SDK 对接提示")
                .setMessage(message)
                .setPositiveButton("确定", null)
                .setNegativeButton("取消", null)
                .show();
    }

    public void exit(Activity activity){

        if (iqyChannelAdapter == null){
            getInstance().getInitListener().onFailed("初始化失败，IQYChannelAdapter为空");
            return;
        }
        iqyChannelAdapter.exit(activity);
    }
    /**
     * Back presses take the same channel exit path as exit.
     */
    public void onBackPressed(Activity activity){
        if (iqyChannelAdapter == null){
            getInstance().getInitListener().onFailed("初始化失败，IQYChannelAdapter为空");
            return;
        }
        iqyChannelAdapter.exit(activity);
    }


    /**
     * Public upload without a follow-up callback. Results reach only the game role listener.
     */
    public void setGameRole(Activity activity,GameRoleBean gameRoleBean){
        setGameRole(activity, gameRoleBean, null);
    }

    /**
     * Wraps updateGameRole. On success it records the uploaded role id and marks the upload done,
     * forwards the role to the channel, then notifies the listener and the optional callback. On
     * failure it clears both values, still forwards the role to the channel, and reports the
     * error.
     */
    private void setGameRole(Activity activity, GameRoleBean gameRoleBean, RoleUploadCallback callback){
        if (iqyChannelAdapter == null){
            getInstance().getInitListener().onFailed("初始化失败，IQYChannelAdapter为空");
            if (callback != null) {
                callback.onFailed("初始化失败，IQYChannelAdapter为空");
            }
            return;
        }

        updateGameRole(activity, gameRoleBean, new HttpRespListener() {
            @Override
            public boolean onSuccess(String resp) {
                // resp is String.valueOf(createRole) from updateGameRole, so only "true" marks the
                // role as newly created.
                if (!TextUtils.isEmpty(resp)){
                    if ("true".equals(resp)){
                        gameRoleBean.setCreateRole(true);
                    }
                }

                // These two values are what pay checks later. Setting them here is what lets the
                // retried pay succeed.
                QuYouSdkConfig.getInstance().setRoleupInterfaceCall(true);
                QuYouSdkConfig.getInstance().setSubmitRoleId(gameRoleBean.getGameRoleID());
                iqyChannelAdapter.updateGameRole(activity,gameRoleBean);

                QuYouSdk.getInstance().getGameRoleListener().onSuccess();
                if (callback != null) {
                    callback.onSuccess();
                }
                return false;
            }

            @Override
            public void onFail(String errorMessage) {
                QuYouSdkConfig.getInstance().setRoleupInterfaceCall(false);
                QuYouSdkConfig.getInstance().setSubmitRoleId("");
                iqyChannelAdapter.updateGameRole(activity,gameRoleBean);
                QuYouSdk.getInstance().getGameRoleListener().onFailed(errorMessage);
                if (callback != null) {
                    callback.onFailed(errorMessage);
                }
            }
        });

    }

    private interface RoleUploadCallback {
        void onSuccess();
        void onFailed(String message);
    }
    /**
     * Requires a logged-in user and a role with a non-empty id. The id is saved to local storage
     * before the request is sent, whatever its outcome. The listener receives createRole as text
     * on success, or a message on failure.
     */
    public void updateGameRole(Activity activity,GameRoleBean gameRoleBean,HttpRespListener listener){
        if (QuYouSdkConfig.getInstance().getUserBean() == null){
            getInstance().getGameRoleListener().onFailed("请登录");
            return;
        }
        if (gameRoleBean == null){
            getInstance().getGameRoleListener().onFailed("角色对象为空，请检查");
            showSdkAlertTips("setGameRole:角色对象为空，请检查");
            return;
        }
        String roleID = gameRoleBean.getGameRoleID();
        if (roleID.isEmpty()){
            getInstance().getGameRoleListener().onFailed("角色ID为空，请检查");
            showSdkAlertTips("setGameRole:角色ID为空，请检查");
            return;
        }

        QyStorage.saveRoleId(roleID);

        Map<String, Object> param = HttpParameter.upGameRoleParameter(gameRoleBean);

        HttpUtils.getInstance().post(QuYouSdkConfig.getInstance().getRoleUrl(), param, new HttpRespListener() {
            @Override
            public boolean onSuccess(String resp) {
                boolean reported = false;
                try {
                    QyApiResponse response = QyApiResponse.parse(resp);
                    if (response.isSuccess() && response.getData() != null) {
                        JSONObject dataObject = response.getData();
                        // getBoolean throws when createRole is missing or is not a boolean. That
                        // lands in the catch block before reported is set, so it counts as an
                        // upload failure.
                        boolean createRole = dataObject.getBoolean("createRole");
                        // Success is reported before the optional popup and push handling. A later
                        // error in those steps is then only logged, and the upload is not turned
                        // into a failure.
                        listener.onSuccess(String.valueOf(createRole));
                        reported = true;
                        // An isPopup value of 1 asks the customer-service dialog to try showing
                        // after the role upload.
                        if (QuYouSdkConfig.getInstance().getIsPopup() == 1){
                            KefuDialog.tryShowAfterFirstRoleUpload(activity);
                        }
                        String pushTitle = "您有一条新消息";
                        if(dataObject.has("pushTitle")) pushTitle = dataObject.getString("pushTitle");
                        String pushLogo="";
                        if(dataObject.has("pushLogo")) pushLogo = dataObject.getString("pushLogo");
                        String pushUrl = null;
                        if(dataObject.has("pushUrl")) pushUrl = dataObject.getString("pushUrl");
                        String pushType = "";
                        if(dataObject.has("pushType")) pushType = dataObject.getString("pushType");
                        // Push type "1" shows a tip on the current Activity, type "2" shows a
                        // message on the floating menu, and any other value shows nothing. Title,
                        // logo and URL fall back to the defaults set above when absent.
                        if("1".equals(pushType)){
                            LwCommonUtils.showTipsOnTop(QuYouSdk.getInstance().getActivity(),pushTitle,pushUrl);
                        }else if("2".equals(pushType)){
                            QuYouSdkConfig.getInstance().getLwFloatMenu().callShowFloatMsg(pushLogo,pushTitle,pushUrl);
                        }
                    } else {
                        listener.onFail(!TextUtils.isEmpty(response.getMessage()) ? response.getMessage() : "角色上报失败");
                    }
                } catch (Exception e) {
                    FLogUtils.getInstance().e("upGameRole response parse error", e);
                    // A push that fails after the success was reported is only logged.
                    if (!reported) {
                        listener.onFail("角色上报结果解析出错");
                    }
                }
                return false;
            }

            @Override
            public void onFail(String errorMessage) {
                listener.onFail(errorMessage);
            }
        });
    }

    /**
     * Resets the first-init flag, so the first init of this process takes the first-init branch
     * again.
     */
    public void initApplication(Application application){
        QyStorage.resetInitFlag();
        QuYouSdkManager.getInstance().onInitApplication(application);
        setApplication(application);
    }

    public void onPrivacyConsentGranted(Context context) {
        QuYouSdkManager.getInstance().onPrivacyConsentGranted(context);
    }

    /**
     * Keeps the base context for getContext and passes it to the manager.
     */
    public void attachBaseContext(Context context){
        this.context = context;
        QuYouSdkManager.getInstance().attachBaseContext(context);
    }

    /**
     * The lifecycle methods below only forward to QuYouSdkManager and keep no state here.
     */
    public void onCreate(Activity activity, boolean isFirst) {
        QuYouSdkManager.getInstance().onCreate(activity, isFirst);
    }

    public void onPause(Activity activity){
        QuYouSdkManager.getInstance().onPause(activity);
    }

    public void onResume(Activity activity){
        QuYouSdkManager.getInstance().onResume(activity);
    }

    public void onStop(Activity activity){
        QuYouSdkManager.getInstance().onStop(activity);
    }

    public void onRestart(Activity activity){
        QuYouSdkManager.getInstance().onRestart(activity);
    }
    public void onStart(Activity activity){
        QuYouSdkManager.getInstance().onStart(activity);
    }

    public void onDestroy(Activity activity){
        QuYouSdkManager.getInstance().onDestroy(activity);
    }

    public void onNewIntent(Intent intent){
        QuYouSdkManager.getInstance().onNewIntent(intent);
    }

    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data){
        QuYouSdkManager.getInstance().onActivityResult(activity, requestCode, resultCode, data);
    }


    public Activity getActivity() {
        return activity;
    }

    public Context getContext() {
        return context;
    }

    public ExitListener getExitListener() {
        return exitListener;
    }

    /**
     * Listener setters that return the singleton can be chained. The ads, game-role and
     * application setters return nothing.
     */
    public QuYouSdk setExitListener(ExitListener exitListener) {
        this.exitListener = exitListener;
        return quYouSdk;
    }

    /**
     * May be null if the game never set it, and many failure paths above call onFailed on it
     * directly.
     */
    public InitListener getInitListener() {
        return initListener;
    }

    public QuYouSdk setInitListener(InitListener initListener) {
        this.initListener = initListener;
        return quYouSdk;
    }

    public AdsListener getAdsListener() {
        return adsListener;
    }

    public void setAdsListener(AdsListener adsListener) {
        this.adsListener = adsListener;
    }

    public LoginListener getLoginListener() {
        return loginListener;
    }

    public QuYouSdk setLoginListener(LoginListener loginListener) {
        this.loginListener = loginListener;
        return quYouSdk;
    }

    public LogoutListener getLogoutListener() {
        return logoutListener;
    }

    public QuYouSdk setLogoutListener(LogoutListener logoutListener) {
        this.logoutListener = logoutListener;
        return quYouSdk;
    }

    public PayListener getPayListener() {
        return payListener;
    }

    public QuYouSdk setPayListener(PayListener payListener) {
        this.payListener = payListener;
        return quYouSdk;
    }

    public SwitchAccountListener getSwitchAccountListener() {
        return switchAccountListener;
    }

    public QuYouSdk setSwitchAccountListener(SwitchAccountListener switchAccountListener) {
        this.switchAccountListener = switchAccountListener;
        return quYouSdk;
    }

    public SessionTokenRefreshListener getSessionTokenRefreshListener() {
        return sessionTokenRefreshListener;
    }

    public QuYouSdk setSessionTokenRefreshListener(SessionTokenRefreshListener sessionTokenRefreshListener) {
        this.sessionTokenRefreshListener = sessionTokenRefreshListener;
        return quYouSdk;
    }

    /**
     * Role-upload results from setGameRole and updateGameRole are reported here.
     */
    public GameRoleListener getGameRoleListener() {
        return gameRoleListener;
    }

    public void setGameRoleListener(GameRoleListener gameRoleListener) {
        this.gameRoleListener = gameRoleListener;
    }

    public Application getApplication() {
        return application;
    }

    public void setApplication(Application application) {
        this.application = application;
    }

}
