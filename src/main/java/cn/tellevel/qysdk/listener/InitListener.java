/*
 * Receives the SDK init outcome: success, or failure with a message.
 */
package cn.tellevel.qysdk.listener;

public interface InitListener {
    void onSuccess();

    void onFailed(String msg);
}
