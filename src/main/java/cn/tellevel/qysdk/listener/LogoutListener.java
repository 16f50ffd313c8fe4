/*
 * Receives the logout outcome: success, or failure with a message.
 */
package cn.tellevel.qysdk.listener;

public interface LogoutListener {
    void onSuccess();

    void onFailed(String msg);
}
