/*
 * Declares advertising event hooks: init, login, registration, role creation, payment success with
 * extra data, and payment failure.
 */
package cn.tellevel.qysdk.listener;

import cn.tellevel.qysdk.bean.GameRoleBean;

public interface AdsListener {
    void onInit();

    void onLoginSuccess();

    void onRegisterSuccess();

    void onCreateGameRole(GameRoleBean gameRoleBean);

    void onPaySuccess(String extra);

    void onPayFailed(boolean failed, String msg);
}
