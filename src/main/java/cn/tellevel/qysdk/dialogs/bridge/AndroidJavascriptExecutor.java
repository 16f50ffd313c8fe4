/*
 * Carries out the actions that page JavaScript dispatches through the dialog host, switching on
 * the action tag and passing along the payload string. Every action needs the host's activity;
 * when it is null, nothing runs. Most branches close the dialog first and then notify the SDK
 * singleton's login, pay, exit, ads or role listeners, or start SDK flows such as login, logout
 * and polling. Some branches parse the payload as JSON. Parse failures are logged rather than
 * rethrown, so a malformed message from the page cannot break the caller.
 */
package cn.tellevel.qysdk.dialogs.bridge;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import cn.tellevel.qysdk.QuYouSdk;
import cn.tellevel.qysdk.QuYouSdkConfig;
import cn.tellevel.qysdk.bean.UserBean;
import cn.tellevel.qysdk.dialogs.InitDialog;
import cn.tellevel.qysdk.dialogs.KefuDialog;
import cn.tellevel.qysdk.dialogs.LoginDialog;
import cn.tellevel.qysdk.h5.QyH5ActionSupport;
import cn.tellevel.qysdk.http.HttpParameter;
import cn.tellevel.qysdk.model.QySPConfigManager;
import cn.tellevel.qysdk.utils.DealRespData;
import cn.tellevel.qysdk.utils.FLogUtils;
import cn.tellevel.qysdk.utils.LwCommonUtils;
import cn.tellevel.qysdk.utils.LwToastUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class AndroidJavascriptExecutor {
    /**
     * Provides the dialog being driven: its activity, context, WebView and dismissal, plus
     * optional overrides for the privacy flow.
     */
    private final DialogJavascriptHost host;

    public AndroidJavascriptExecutor(DialogJavascriptHost host) {
        this.host = host;
    }

    /**
     * method is the tag chosen by the bridge, and data is its payload or an empty string; tags
     * with no matching case are ignored.
     */
    public void execute(String method, String data) {
        Activity activity = host.getDialogActivity();
        // Returning here drops the action silently. For example, a "pay" result that arrives after
        // the activity has gone never reaches the pay listener.
        if (activity == null) return;
        FLogUtils.getInstance().d("AndroidJavascript execute -> method=" + method + ", data=" + data);
        switch (method) {
            case "h5_init":
                // Dismissal comes before the follow-up step in most branches, so any dialog that
                // the follow-up opens is not closed by this dismissal.
                host.dismissDialog();
                QyH5ActionSupport.handleInit(activity);
                break;
            case "close":
                host.dismissDialog();
                break;
            case "privacyAgree":
                handlePrivacyAgree();
                break;
            case "privacyRefuse":
                handlePrivacyRefuse();
                break;
            case "h5_privacyAgree":
                host.dismissDialog();
                QyH5ActionSupport.handleH5PrivacyAgree(host.getDialogContext(), activity);
                break;
            case "h5_privacyRefuse":
                host.dismissDialog();
                QyH5ActionSupport.handleH5PrivacyRefuse(activity);
                break;
            case "loginFail":
                host.dismissDialog();
                QuYouSdk.getInstance().getLoginListener().onFailed("登录失败!");
                break;
            case "login":
                host.dismissDialog();
                QuYouSdk.getInstance().login(activity);
                break;
            case "loginSuccess":
                // The dialog stays open here; it is dismissed only inside dispatchLoginSuccess,
                // after the payload has been accepted.
                handleLoginSuccess(data);
                break;
            case "logout":
                host.dismissDialog();
                QuYouSdk.getInstance().logout(activity);
                break;
            case "loginCancel":
                host.dismissDialog();
                QuYouSdk.getInstance().getLoginListener().onCancel();
                break;
            case "closeNotice":
                handleCloseNotice(activity);
                break;
            case "openNotice":
                handleOpenNotice();
                break;
            case "h5_pay":
                handleH5Pay(activity, data);
                break;
            case "h5_updateGameRole":
                handleH5UpdateGameRole(activity, data);
                break;
            case "h5_exit":
                // The branches for h5_exit, toast, copy, joinQQun, chatQQ, exit, openWeiXin and
                // register leave the dialog open.
                QyH5ActionSupport.handleExit(activity);
                break;
            case "paySuccess":
                handlePaySuccess(data);
                break;
            case "payCancel":
                handlePayCancel(data);
                break;
            case "payFail":
                handlePayFail(data);
                break;
            case "toast":
                LwToastUtils.init().show(data);
                break;
            case "loadUrl":
                handleLoadUrl(data);
                break;
            case "copy":
                if (LwCommonUtils.copy(data, host.getDialogContext())) {
                    LwToastUtils.init().show("已复制到粘贴板!");
                }
                break;
            case "update":
                // The payload is used as the URI to view, and the dialog is dismissed only after
                // startActivity returns.
                host.getDialogContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(data)));
                host.dismissDialog();
                break;
            case "joinQQun":
                if (!LwCommonUtils.joinQQGroup(data, host.getDialogContext())) {
                    LwToastUtils.init().show("未安装手Q或安装的版本不支持！");
                }
                break;
            case "chatQQ":
                if (!LwCommonUtils.chatQQ(data, host.getDialogContext())) {
                    LwToastUtils.init().show("未安装手Q或安装的版本不支持！");
                }
                break;
            case "exit":
                QuYouSdk.getInstance().getExitListener().onSuccess();
                break;
            case "openWeiXin":
                if (LwCommonUtils.openWeiXin(data, host.getDialogContext())) {
                    LwToastUtils.init().show("已复制到粘贴板，请使用！");
                } else {
                    LwToastUtils.init().show("您还没有安装微信，请安装后使用！");
                }
                break;
            case "switchAccount":
                // Dismissal is deferred to the callback passed into the token refresh, so the
                // dialog stays up until that refresh runs the callback.
                handleSwitchAccount(data);
                break;
            case "register":
                QuYouSdk.getInstance().getAdsListener().onRegisterSuccess();
                break;
            default:
                break;
        }
    }

    /**
     * Dismisses before consulting the override. As a result, the dialog closes even when the
     * override returns true and skips the default steps.
     */
    private void handlePrivacyAgree() {
        FLogUtils.getInstance().d("QYSDK-PrivacyDialog: JS callback privacyAgree");
        host.dismissDialog();
        if (host.handlePrivacyAgreeOverride()) {
            return;
        }
        FLogUtils.getInstance().d("QYSDK-PrivacyDialog: execute default privacyAgree flow");
        // The consent flag is stored before the SDK is told about consent and before permissions
        // are requested.
        QySPConfigManager.setUserIsAllowPrivacy(host.getDialogContext(), true);
        QuYouSdk.getInstance().onPrivacyConsentGranted(host.getDialogContext());
        QuYouSdk.getInstance().initPermission();
    }

    private void handlePrivacyRefuse() {
        FLogUtils.getInstance().d("QYSDK-PrivacyDialog: JS callback privacyRefuse");
        // There is no dismissal on this path. Unless the override returns true, the whole app
        // process is killed.
        if (host.handlePrivacyRefuseOverride()) {
            return;
        }
        FLogUtils.getInstance().d("QYSDK-PrivacyDialog: execute default privacyRefuse flow");
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    private void handleLoginSuccess(String data) {
        // dispatchLoginSuccess runs only when DealRespData.dealLoginData returns true; otherwise
        // nothing else happens and the dialog stays visible.
        if (DealRespData.dealLoginData(data)) {
            dispatchLoginSuccess();
        }
    }

    private void handlePayCancel(String data) {
        host.dismissDialog();
        // The pay listener is called before parsing, so it fires even for a malformed payload;
        // only the ads callback depends on a valid {"pullState":…, "gameOrderId":…} object.
        QuYouSdk.getInstance().getPayListener().onCancel("取消支付!");
        try {
            JSONObject gameOrder = new JSONObject(data);
            QuYouSdk.getInstance().getAdsListener().onPayFailed(gameOrder.getBoolean("pullState"), gameOrder.getString("gameOrderId"));
        } catch (JSONException e) {
            FLogUtils.getInstance().e("handlePayCancel parse error", e);
        }
    }

    private void handlePaySuccess(String data) {
        host.dismissDialog();
        FLogUtils.getInstance().d("支付成功");
        try {
            JSONObject gameOrder = new JSONObject(data);
            // Here parsing comes first: if the payload lacks gameOrderId or is not JSON, neither
            // the pay listener nor the ads listener is called.
            QuYouSdk.getInstance().getPayListener().onSuccess("", gameOrder.getString("gameOrderId"), "");
            QuYouSdk.getInstance().getAdsListener().onPaySuccess(gameOrder.getString("gameOrderId"));
        } catch (JSONException e) {
            FLogUtils.getInstance().e("handlePaySuccess parse error", e);
        }
    }

    private void handlePayFail(String data) {
        host.dismissDialog();
        // The raw payload string is passed to the listener before parsing. As in the cancel path,
        // only the ads callback and the log line need valid JSON.
        QuYouSdk.getInstance().getPayListener().onFailed(data, "");
        try {
            JSONObject gameOrder = new JSONObject(data);
            QuYouSdk.getInstance().getAdsListener().onPayFailed(gameOrder.getBoolean("pullState"), gameOrder.getString("gameOrderId"));
            FLogUtils.getInstance().d("支付失败: " + gameOrder);
        } catch (JSONException e) {
            FLogUtils.getInstance().e("handlePayFail parse error", e);
        }
    }

    private void handleSwitchAccount(String data) {
        try {
            UserBean userBean = QuYouSdkConfig.getInstance().getUserBean();
            QuYouSdk.getInstance().refreshSessionTokenForSwitchAccount(data, userBean, new Runnable() {
                @Override
                public void run() {
                    host.dismissDialog();
                }
            });
        } catch (Exception e) {
            FLogUtils.getInstance().e("切换账号出错:" + e.getMessage());
        }
    }

    private void handleLoadUrl(String url) {
        // Skips the load when the host reports its WebView inactive or returns none, so a URL sent
        // after the dialog has closed is ignored.
        if (!host.isDialogWebViewActive()) {
            FLogUtils.getInstance().d("handleLoadUrl skipped: dialog webView inactive");
            return;
        }
        try {
            WebView targetWebView = host.getDialogWebView();
            if (targetWebView == null) {
                FLogUtils.getInstance().d("handleLoadUrl skipped: dialog webView is null");
                return;
            }
            // HttpParameter.getHttpConcat() is appended to the URL exactly as the page sent it, so
            // the page must send a URL that the suffix can be joined onto.
            targetWebView.loadUrl(url + HttpParameter.getHttpConcat());
        } catch (Exception e) {
            FLogUtils.getInstance().e("加载出错:" + e.getMessage());
        }
    }

    private void handleOpenNotice() {
        host.dismissDialog();
        int noticeState = QuYouSdkConfig.getInstance().getIsNotice();
        boolean shouldShowToday = LwCommonUtils.isShowNoticeToday();
        FLogUtils.getInstance().d("BaseDialog.handleOpenNotice -> hasNotice=" + noticeState + ", shouldShowToday=" + shouldShowToday + ", noticeUrl=" + QuYouSdkConfig.getInstance().getNoticeUrl());
        // The notice opens only when both checks pass. For example, noticeState 0, or a notice
        // already shown today, just leaves the dialog dismissed.
        if (noticeState == 1 && shouldShowToday) {
            InitDialog initDialog = new InitDialog(host.getDialogContext());
            FLogUtils.getInstance().d("BaseDialog.handleOpenNotice -> showing InitDialog");
            initDialog.show();
        }
    }

    private void handleCloseNotice(Activity activity) {
        host.dismissDialog();
        // Checked again because the page may send this tag while the activity is finishing or
        // destroyed, which a null check alone would miss.
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
            FLogUtils.getInstance().d("handleCloseNotice skipped: activity invalid");
            return;
        }
        // Order matters. A stored user counts as a completed login; failing that, an already
        // visible login dialog blocks a second one; only then does login start.
        if (QuYouSdkConfig.getInstance().getUserBean() != null) {
            FLogUtils.getInstance().d("handleCloseNotice -> user already logged in, dispatch login success");
            dispatchLoginSuccess();
            return;
        }
        if (LoginDialog.isAnyDialogShowing()) {
            FLogUtils.getInstance().d("handleCloseNotice skipped: login dialog already showing");
            return;
        }
        QuYouSdk.getInstance().login(activity);
    }

    /**
     * Shared by the loginSuccess and closeNotice paths, so both leave the same state behind:
     * dialog closed, post-login flag set, float menu shown and polling started.
     */
    private void dispatchLoginSuccess() {
        host.dismissDialog();
        KefuDialog.markNeedShowAfterLogin();
        if (QuYouSdkConfig.getInstance().getLwFloatMenu() != null) {
            QuYouSdkConfig.getInstance().getLwFloatMenu().callShowFloat();
        }
        // The listener is called only when both it and the stored user exist; the float menu and
        // polling steps do not depend on either.
        if (QuYouSdk.getInstance().getLoginListener() != null && QuYouSdkConfig.getInstance().getUserBean() != null) {
            QuYouSdk.getInstance().getLoginListener().onSuccess(QuYouSdkConfig.getInstance().getUserBean());
        }
        QuYouSdk.getInstance().startPolling();
    }

    private void handleH5Pay(Activity activity, String data) {
        try {
            QyH5ActionSupport.handlePay(activity, data);
        } catch (Exception e) {
            FLogUtils.getInstance().e("H5 pay parse error: " + e.getMessage());
            // Errors thrown by the H5 pay handling are turned into a pay failure for the game
            // instead of escaping execute.
            QuYouSdk.getInstance().getPayListener().onFailed("", "pay failed " + e.getMessage());
        }
    }

    private void handleH5UpdateGameRole(Activity activity, String data) {
        try {
            QyH5ActionSupport.handleUpdateGameRole(activity, data);
        } catch (Exception e) {
            FLogUtils.getInstance().e("H5 role parse error: " + e.getMessage());
            // In the same way, role-update errors go to the role listener as an "upload failed"
            // message.
            QuYouSdk.getInstance().getGameRoleListener().onFailed("upload failed " + e.getMessage());
        }
    }
}
