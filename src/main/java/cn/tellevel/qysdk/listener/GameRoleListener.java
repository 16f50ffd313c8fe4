/*
 * Receives the outcome of reporting a game role: success, or failure with a message.
 */
package cn.tellevel.qysdk.listener;

public interface GameRoleListener {
    void onSuccess();

    void onFailed(String msg);
}
