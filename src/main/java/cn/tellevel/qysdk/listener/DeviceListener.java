/*
 * Receives an async device value, or a failure with an exception that may be null.
 */
package cn.tellevel.qysdk.listener;

public interface DeviceListener {
    void onSuccess(String s);

    void onFailed(Exception e, String s);
}
