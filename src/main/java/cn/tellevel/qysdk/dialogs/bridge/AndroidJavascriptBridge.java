/*
 * Exposes a fixed set of methods to page JavaScript running in the SDK's dialog WebViews. Most
 * methods do no work themselves: each passes an action tag plus an optional payload string to the
 * host's dispatchJsAction, and the host decides how and where that action runs. The storage,
 * window-size and orientation methods return their answer straight to the calling script instead.
 * The picture-saving method also bypasses dispatch.
 */
package cn.tellevel.qysdk.dialogs.bridge;

import android.webkit.JavascriptInterface;

import cn.tellevel.qysdk.utils.LwCommonUtils;
import cn.tellevel.qysdk.utils.SavePicUtils;

import org.json.JSONObject;

public class AndroidJavascriptBridge {
    /**
     * Receives every dispatched action and supplies the dialog state (size, orientation, activity)
     * that the query methods report back to the page.
     */
    private final DialogJavascriptHost host;

    public AndroidJavascriptBridge(DialogJavascriptHost host) {
        this.host = host;
    }

    /**
     * dispatchJsAction takes the payload first and the action tag second; actions that carry no
     * payload send an empty string.
     */
    @JavascriptInterface
    public void close() { host.dispatchJsAction("", "close"); }

    @JavascriptInterface
    public void privacyAgree() { host.dispatchJsAction("", "privacyAgree"); }

    @JavascriptInterface
    public void privacyRefuse() { host.dispatchJsAction("", "privacyRefuse"); }

    @JavascriptInterface
    public void h5_privacyAgree() { host.dispatchJsAction("", "h5_privacyAgree"); }

    @JavascriptInterface
    public void h5_privacyRefuse() { host.dispatchJsAction("", "h5_privacyRefuse"); }

    /**
     * The script-facing name and the dispatched tag differ here ("init" becomes "h5_init"), and
     * the executor matches only on the tag, so both sides must change together when renaming.
     */
    @JavascriptInterface
    public void init() { host.dispatchJsAction("", "h5_init"); }

    @JavascriptInterface
    public void login() { host.dispatchJsAction("", "login"); }

    @JavascriptInterface
    public void loginSuccess(String data) { host.dispatchJsAction(data, "loginSuccess"); }

    @JavascriptInterface
    public void logout() { host.dispatchJsAction("", "logout"); }

    @JavascriptInterface
    public void loginFail(String data) { host.dispatchJsAction(data, "loginFail"); }

    @JavascriptInterface
    public void loginCancel() { host.dispatchJsAction("", "loginCancel"); }

    @JavascriptInterface
    public void openNotice() { host.dispatchJsAction("", "openNotice"); }

    @JavascriptInterface
    public void closeNotice() { host.dispatchJsAction("", "closeNotice"); }

    /**
     * Sends the tag "h5_pay", which is distinct from the paySuccess, payCancel and payFail result
     * tags further down.
     */
    @JavascriptInterface
    public void pay(String data) { host.dispatchJsAction(data, "h5_pay"); }

    @JavascriptInterface
    public void updateGameRole(String data) { host.dispatchJsAction(data, "h5_updateGameRole"); }

    /**
     * Dispatches "h5_exit", while exitGame below dispatches the plain "exit" tag, so the two
     * script methods lead to different handling.
     */
    @JavascriptInterface
    public void exit() { host.dispatchJsAction("", "h5_exit"); }

    /* ---------- Storage utility methods ---------- */
    @JavascriptInterface
    public boolean saveData(String spName, String key, String value) {
        // The storage methods go to LwCommonUtils directly and hand its result back to the script
        // without going through the host, so they work without any dialog state.
        return LwCommonUtils.putString(spName, key, value);
    }

    @JavascriptInterface
    public String getData(String spName, String key, String defaultValue) {
        return LwCommonUtils.getString(spName, key, defaultValue);
    }

    @JavascriptInterface
    public boolean removeData(String spName, String key) {
        return LwCommonUtils.removeSp(spName, key);
    }

    @JavascriptInterface
    public boolean clearData(String spName) {
        return LwCommonUtils.clearSp(spName);
    }

    @JavascriptInterface
    public void paySuccess(String data) { host.dispatchJsAction(data, "paySuccess"); }

    @JavascriptInterface
    public void payCancel(String data) { host.dispatchJsAction(data, "payCancel"); }

    @JavascriptInterface
    public void payFail(String data) { host.dispatchJsAction(data, "payFail"); }

    @JavascriptInterface
    public void toast(String data) { host.dispatchJsAction(data, "toast"); }

    @JavascriptInterface
    public void loadUrl(String data) { host.dispatchJsAction(data, "loadUrl"); }

    @JavascriptInterface
    public void copy(String data) { host.dispatchJsAction(data, "copy"); }

    @JavascriptInterface
    public void update(String data) { host.dispatchJsAction(data, "update"); }

    @JavascriptInterface
    public String getWindow() {
        // Builds a JSON string such as {"width":720,"height":1280} from the host's current dialog
        // size; if building it throws, the script receives an empty string instead.
        try {
            JSONObject object = new JSONObject();
            object.put("width", host.getDialogWidth());
            object.put("height", host.getDialogHeight());
            return object.toString();
        } catch (Exception e) {
            return "";
        }
    }

    @JavascriptInterface
    public boolean isLandScape() {
        // Answered synchronously from the host, so the page can choose a layout before it
        // dispatches anything.
        return host.isDialogLandscape();
    }

    /* ---------- JS extended interfaces ---------- */
    @JavascriptInterface
    public void joinQQun(String data) { host.dispatchJsAction(data, "joinQQun"); }

    @JavascriptInterface
    public void chatQQ(String data) { host.dispatchJsAction(data, "chatQQ"); }

    @JavascriptInterface
    public void exitGame() { host.dispatchJsAction("", "exit"); }

    @JavascriptInterface
    public void openWeiXin(String data) { host.dispatchJsAction(data, "openWeiXin"); }

    @JavascriptInterface
    public void switchAccount(String data) { host.dispatchJsAction(data, "switchAccount"); }

    @JavascriptInterface
    public void savePic(String data) {
        // Unlike the other actions, this is not routed through dispatchJsAction; the base64
        // payload and the host's activity go straight to SavePicUtils.
        SavePicUtils.dealBase64WithPermission(host.getDialogActivity(), data);
    }

    @JavascriptInterface
    public void register(String data) { host.dispatchJsAction(data, "register"); }
}
