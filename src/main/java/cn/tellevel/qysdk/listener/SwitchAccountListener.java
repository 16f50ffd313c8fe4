/*
 * Receives the outcome of an account switch: the new user, a cancel, or a failure message.
 */
package cn.tellevel.qysdk.listener;

import cn.tellevel.qysdk.bean.UserBean;

public interface SwitchAccountListener {
    void onSuccess(UserBean userBean);

    void onCancel();

    void onFailed(String msg);
}
