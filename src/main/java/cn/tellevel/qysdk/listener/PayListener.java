/*
 * Receives the payment outcome. Each case carries the game's order id, and success also carries
 * the SDK order id and extras.
 */
package cn.tellevel.qysdk.listener;

public interface PayListener {
    void onSuccess(String sdkOrderId, String cpOrderId, String extrasParams);

    void onCancel(String cpOrderId);

    void onFailed(String cpOrderId, String msg);
}
