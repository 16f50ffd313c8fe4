/*
 * Receives the exit outcome; the example game finishes its activity on success.
 */
package cn.tellevel.qysdk.listener;

public interface ExitListener {
    void onSuccess();

    void onFailed(String msg);
}
