/*
 * Receives the login outcome: the logged-in UserBean, a cancel, or a failure message.
 */
package cn.tellevel.qysdk.listener;

import cn.tellevel.qysdk.bean.UserBean;

public interface LoginListener {
    void onSuccess(UserBean userBean);

    void onCancel();

    void onFailed(String msg);
}
