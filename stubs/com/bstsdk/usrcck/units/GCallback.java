/*
 * Stand-in for the channel SDK that the union plug-in calls. It is not the real channel
 * SDK (a sign-in and billing service that cannot be had here): it only lets the plug-in run.
 */
package com.bstsdk.usrcck.units;

public interface GCallback {
    void sdk_init_success();

    void sdk_init_fail();

    void sdk_login_success(String uid);

    void sdk_login_fail(int code, String msg);

    void sdk_logout();

    void sdk_recharge_success(String msg);

    void sdk_recharge_fail(int code, String msg);

    void exit_app();

    void relogin();

    void js_create_order_success_callback(String msg);

    void show_float_view(String msg);

    void close_sdk_rechargewindow();

    void show_sdk_webview_width(int width);

    void show_sdk_webview();

    void hide_sdk_loginwindow();
}
