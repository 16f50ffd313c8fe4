package cn.tellevel.qysdk.listener;

/**
 * 游戏自行刷新 sessionToken 时实现，结果通过 QuYouSdk.onSessionTokenRefreshed、
 * onSessionTokenRefreshFailed 或 onSessionTokenRefreshedRequireRelogin 回传。
 */
public interface SessionTokenRefreshListener {
    void refreshSessionToken(String sessionToken, String message);
}
