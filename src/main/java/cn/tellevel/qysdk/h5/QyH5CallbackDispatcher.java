/*
 * Sends SDK results back into the H5 page. Each result handler builds a JSON object and runs
 * window.<name>(json) through the QyJsEvaluator set by setJsEvaluator. The JSON is concatenated
 * into the script as an object literal, so the page function receives an object rather than a
 * string. Until an evaluator is set, results are dropped. Each result handler catches its own
 * exceptions and only logs them, so errors while building or evaluating never propagate to the SDK
 * listener that called it. Logout also clears the page's web state and reloads the configured
 * entry URL.
 */
package cn.tellevel.qysdk.h5;

import android.text.TextUtils;

import cn.tellevel.qysdk.QuYouSdkConfig;
import cn.tellevel.qysdk.bean.UserBean;
import cn.tellevel.qysdk.utils.FLogUtils;

import org.json.JSONObject;

public class QyH5CallbackDispatcher {

    /**
     * Target for all script evaluation; when null, evaluate does nothing.
     */
    private QyJsEvaluator jsEvaluator;
    /**
     * Page to load after logout; it is only ever set from a non-empty value.
     */
    private String logoutReloadUrl;

    public void setJsEvaluator(QyJsEvaluator jsEvaluator) {
        this.jsEvaluator = jsEvaluator;
    }

    /**
     * Null or empty input is ignored, so a previously set URL is kept.
     */
    public void setLogoutReloadUrl(String logoutReloadUrl) {
        if (!TextUtils.isEmpty(logoutReloadUrl)) {
            this.logoutReloadUrl = logoutReloadUrl;
        }
    }

    /**
     * isSucc is forwarded as given; gid comes from the global SDK config and cid from the caller.
     */
    public void handleInitCallBack(int isSucc, String msg, String cpID) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("isSuccess", isSucc);
            jsonObject.put("msg", msg);
            jsonObject.put("gid", QuYouSdkConfig.getInstance().getGameId());
            jsonObject.put("cid", cpID);
            String result = jsonObject.toString();
            FLogUtils.getInstance().d("QyH5CallbackDispatcher.handleInitCallBack -> " + result);
            evaluate("window.initResult(" + result + ")");
        } catch (Exception e) {
            FLogUtils.getInstance().e("QyH5CallbackDispatcher.handleInitCallBack error", e);
        }
    }

    public void handleLoginCallBack(int isSucc, String msg, UserBean userBean) {
        try {
            JSONObject jsonObject = new JSONObject();
            // Success fields are sent only when isSucc is 1 and a user exists. A success code with
            // a null user is reported as isSuccess 0 without uid or token.
            if (isSucc == 1 && userBean != null) {
                jsonObject.put("isSuccess", 1);
                jsonObject.put("uid", userBean.getuID());
                jsonObject.put("gid", QuYouSdkConfig.getInstance().getGameId());
                jsonObject.put("token", userBean.getToken());
                jsonObject.put("msg", msg);
            } else {
                jsonObject.put("isSuccess", 0);
                jsonObject.put("msg", msg);
            }
            // token 不写入日志
            FLogUtils.getInstance().d("QyH5CallbackDispatcher.handleLoginCallBack -> isSuccess="
                    + jsonObject.optInt("isSuccess") + " uid=" + jsonObject.optString("uid") + " msg=" + msg);
            evaluate("window.loginResult(" + jsonObject + ")");
        } catch (Exception e) {
            FLogUtils.getInstance().e("QyH5CallbackDispatcher.handleLoginCallBack error", e);
        }
    }

    /**
     * type serves as both the isSuccess value and the message switch: 1 reads as success, and any
     * other value as failure.
     */
    public void handleLogOutCallBack(int type) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("isSuccess", type);
            jsonObject.put("msg", type == 1 ? "logout success" : "logout failed");
            FLogUtils.getInstance().d("QyH5CallbackDispatcher.handleLogOutCallBack -> " + jsonObject);
            evaluate("window.logOutResult(" + jsonObject + ")");
            // Web state is cleared and the entry page reloaded for every logout result, success or
            // failure, but only when an evaluator exists. The reload is skipped if no URL was set.
            if (jsEvaluator != null) {
                jsEvaluator.clearHistory();
                jsEvaluator.clearCache(true);
                jsEvaluator.clearFormData();
                // 退出登录后重新加载H5入口页。
                if (!TextUtils.isEmpty(logoutReloadUrl)) {
                    jsEvaluator.loadUrl(logoutReloadUrl);
                }
            }
        } catch (Exception e) {
            FLogUtils.getInstance().e("QyH5CallbackDispatcher.handleLogOutCallBack error", e);
        }
    }

    /**
     * There are three outcomes: 1 with uid and token, -1 for cancel, and 0 for anything else,
     * including success with a null user. Unlike login, the success payload carries no gid.
     */
    public void handleSwitchAccountCallBack(int isSucc, String msg, UserBean userBean) {
        try {
            JSONObject jsonObject = new JSONObject();
            if (isSucc == 1 && userBean != null) {
                jsonObject.put("isSuccess", 1);
                jsonObject.put("uid", userBean.getuID());
                jsonObject.put("token", userBean.getToken());
                jsonObject.put("msg", msg);
            } else if (isSucc == -1) {
                jsonObject.put("isSuccess", -1);
                jsonObject.put("msg", msg);
            } else {
                jsonObject.put("isSuccess", 0);
                jsonObject.put("msg", msg);
            }
            // token 不写入日志
            FLogUtils.getInstance().d("QyH5CallbackDispatcher.handleSwitchAccountCallBack -> isSuccess="
                    + jsonObject.optInt("isSuccess") + " uid=" + jsonObject.optString("uid") + " msg=" + msg);
            evaluate("window.switchAccountResult(" + jsonObject + ")");
        } catch (Exception e) {
            FLogUtils.getInstance().e("QyH5CallbackDispatcher.handleSwitchAccountCallBack error", e);
        }
    }

    public void handlePayCallBack(int isSucc, String msg, String sdkOrderID, String cpOrderID, String extraParams) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("isSuccess", isSucc);
            jsonObject.put("msg", msg);
            // JSONObject.put with a null value removes the key, so null or empty ids are written
            // as "" to keep every key present for the page.
            jsonObject.put("sdkOrderID", TextUtils.isEmpty(sdkOrderID) ? "" : sdkOrderID);
            jsonObject.put("cpOrderID", TextUtils.isEmpty(cpOrderID) ? "" : cpOrderID);
            jsonObject.put("extrasParams", TextUtils.isEmpty(extraParams) ? "" : extraParams);
            // Pay results carry isWeiGame 1, matching the flag set on H5 orders in
            // QyH5ActionSupport.handlePay.
            jsonObject.put("isWeiGame", 1);
            evaluate("window.payResult(" + jsonObject + ")");
        } catch (Exception e) {
            FLogUtils.getInstance().e("QyH5CallbackDispatcher.handlePayCallBack error", e);
        }
    }

    public void handleExitCallBack(int isSucc, String msg) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("isSuccess", isSucc);
            jsonObject.put("msg", msg);
            FLogUtils.getInstance().d("QyH5CallbackDispatcher.handleExitCallBack -> " + jsonObject);
            // The page function name here starts with a capital E, unlike the other result
            // functions.
            evaluate("window.ExitResult(" + jsonObject + ")");
        } catch (Exception e) {
            FLogUtils.getInstance().e("QyH5CallbackDispatcher.handleExitCallBack error", e);
        }
    }

    public void handleUpdateGameRoleCallBack(int isSucc, String msg) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("isSuccess", isSucc);
            jsonObject.put("msg", msg);
            FLogUtils.getInstance().d("QyH5CallbackDispatcher.handleUpdateGameRoleCallBack -> " + jsonObject);
            evaluate("window.updateGameRoleResult(" + jsonObject + ")");
        } catch (Exception e) {
            FLogUtils.getInstance().e("QyH5CallbackDispatcher.handleUpdateGameRoleCallBack error", e);
        }
    }

    private void evaluate(String script) {
        if (jsEvaluator != null) {
            jsEvaluator.evaluateJavascript(script);
        }
    }
}
