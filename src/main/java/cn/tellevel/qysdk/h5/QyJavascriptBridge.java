/*
 * Exposes methods to JavaScript in a WebView page and forwards each SDK action (privacy consent,
 * init, login, pay, logout, exit, role report) to the QyH5SdkDelegate, together with the Activity
 * it was built with. Each action method logs, then moves the work onto the Activity's UI thread
 * with runOnUiThread, because WebView calls JavascriptInterface methods on a background thread.
 * These methods return nothing to the page. Privacy refusal alone goes to QyH5ActionSupport rather
 * than the delegate. The storage methods run directly on the calling thread and return their
 * result straight to JavaScript.
 */
package cn.tellevel.qysdk.h5;

import android.app.Activity;
import android.webkit.JavascriptInterface;

import cn.tellevel.qysdk.utils.FLogUtils;
import cn.tellevel.qysdk.utils.LwCommonUtils;

/**
 * H5与SDK交互JS接口类（代理模式）
 * 通过代理QyH5SdkDelegate处理所有业务逻辑，保持解耦
 */
public class QyJavascriptBridge {
    /**
     * This Activity does the UI-thread switching for every action and is passed on to the
     * delegate, so it must stay valid for as long as the page can call in.
     */
    private final Activity activity;
    private final QyH5SdkDelegate sdkDelegate;

    /**
     * 构造函数
     *
     * @param activity    Activity实例
     * @param sdkDelegate SDK委托（代理接口）
     */
    public QyJavascriptBridge(Activity activity, QyH5SdkDelegate sdkDelegate) {
        this.activity = activity;
        this.sdkDelegate = sdkDelegate;
    }

    /**
     * H5同意隐私协议
     */
    @JavascriptInterface
    public void h5_privacyAgree() {
        FLogUtils.getInstance().d("H5同意隐私协议()");
        // Only the log line runs on the JavaScript call thread. The consent handling is queued to
        // the UI thread, so this method returns before the delegate has run.
        activity.runOnUiThread(new Runnable() {
            public void run() {
                sdkDelegate.onPrivacyConsentGranted(activity);
            }
        });
    }

    /**
     * H5拒绝隐私协议
     */
    @JavascriptInterface
    public void h5_privacyRefuse() {
        FLogUtils.getInstance().d("H5拒绝隐私协议()");
        activity.runOnUiThread(new Runnable() {
            public void run() {
                QyH5ActionSupport.handleH5PrivacyRefuse(activity);
            }
        });
    }

    /**
     * H5拉起初始化
     */
    @JavascriptInterface
    public void init() {
        FLogUtils.getInstance().d("H5拉起Init()");
        activity.runOnUiThread(new Runnable() {
            public void run() {
                sdkDelegate.initSDK(activity);
            }
        });
    }

    /**
     * H5拉起登录
     */
    @JavascriptInterface
    public void login() {
        FLogUtils.getInstance().d("H5拉起login()");
        activity.runOnUiThread(new Runnable() {
            public void run() {
                sdkDelegate.login(activity);
            }
        });
    }

    /**
     * H5拉起支付
     *
     * @param jsonStr 参数json字符串
     */
    @JavascriptInterface
    public void pay(final String jsonStr) {
        FLogUtils.getInstance().d("H5拉起pay()");
        // jsonStr is passed through unparsed, so the delegate receives the page's string as is,
        // including null or malformed text. Unlike updateGameRole, the payload is not logged.
        activity.runOnUiThread(new Runnable() {
            public void run() {
                sdkDelegate.pay(activity, jsonStr);
            }
        });
    }

    /**
     * H5拉起注销登录
     */
    @JavascriptInterface
    public void logOut() {
        FLogUtils.getInstance().d("H5拉起logOut()");
        activity.runOnUiThread(new Runnable() {
            public void run() {
                sdkDelegate.logout(activity);
            }
        });
    }

    /**
     * H5拉起注销登录的logout方法
     */
    @JavascriptInterface
    public void logout() {
        // Lower-case alias, so a page calling either spelling reaches the same path: it logs as
        // logOut and posts one logout to the UI thread.
        logOut();
    }

    /**
     * H5拉起退出
     */
    @JavascriptInterface
    public void exit() {
        FLogUtils.getInstance().d("H5拉起exit()");
        activity.runOnUiThread(new Runnable() {
            public void run() {
                sdkDelegate.exit(activity);
            }
        });
    }

    /**
     * H5拉起上报角色信息
     *
     * @param jsonStr 角色信息json字符串
     */
    @JavascriptInterface
    public void updateGameRole(final String jsonStr) {
        // The full role JSON is written to the log before it is handed unparsed to setUserInfo.
        FLogUtils.getInstance().d("H5拉起updateGameRole()" + jsonStr);
        activity.runOnUiThread(new Runnable() {
            public void run() {
                sdkDelegate.setUserInfo(activity, jsonStr);
            }
        });
    }

    /**
     * H5存储数据
     *
     * @param spName sp表名
     * @param key    key值
     * @param value  value值
     * @return bool 存储成功返回true,否则返回false
     */
    @JavascriptInterface
    public boolean saveData(final String spName, final String key, final String value) {
        // Unlike the action methods, this runs synchronously on the JavaScript thread, so the page
        // gets the boolean back from its own call.
        return LwCommonUtils.putString(spName, key, value);
    }

    /**
     * H5获取数据
     *
     * @param spName sp表名
     * @param key    key
     * @param defVal 获取不到数据时，默认值
     * @return 获取到的数据
     */
    @JavascriptInterface
    public String getData(final String spName, final String key, final String defVal) {
        return LwCommonUtils.getString(spName, key, defVal);
    }

    /**
     * H5删除数据
     *
     * @param spName sp表名
     * @param key    key
     * @return 删除成功返回true,失败返回false
     */
    @JavascriptInterface
    public boolean removeData(final String spName, final String key) {
        return LwCommonUtils.removeSp(spName, key);
    }

    /**
     * H5清空数据
     *
     * @param spName sp表名
     * @return 清空成功返回true, 失败返回false
     */
    @JavascriptInterface
    public boolean clearData(final String spName) {
        return LwCommonUtils.clearSp(spName);
    }

}
