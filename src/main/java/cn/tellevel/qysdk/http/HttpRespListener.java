/*
 * Receives an HTTP response body or a failure message; onSuccess also returns a boolean.
 */
package cn.tellevel.qysdk.http;

public interface HttpRespListener {
    boolean onSuccess(String resp);

    void onFail(String errorMessage);
}
