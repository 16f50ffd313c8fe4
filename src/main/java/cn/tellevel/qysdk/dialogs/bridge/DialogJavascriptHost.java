/*
 * Declares what a dialog hosting the ws_android bridge exposes: context, activity, WebView and
 * whether it is active, size and orientation, dismissal, privacy agree and refuse overrides, and
 * JS action dispatch by method name.
 */
package cn.tellevel.qysdk.dialogs.bridge;

import android.app.Activity;
import android.content.Context;
import android.webkit.WebView;

/**
 * 承载 ws_android 桥接的对话框。
 */
public interface DialogJavascriptHost {
    Context getDialogContext();

    Activity getDialogActivity();

    WebView getDialogWebView();

    boolean isDialogWebViewActive();

    int getDialogWidth();

    int getDialogHeight();

    boolean isDialogLandscape();

    void dismissDialog();

    boolean handlePrivacyAgreeOverride();

    boolean handlePrivacyRefuseOverride();

    void dispatchJsAction(String argJson, String methodName);
}
