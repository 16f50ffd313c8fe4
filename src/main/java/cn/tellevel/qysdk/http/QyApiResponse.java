/*
 * Wraps a raw API response body as parsed JSON with its code, msg and data fields, so callers can
 * test the result code without handling JSON errors. parse never throws: an empty body, or text
 * that is not a JSON object, becomes code 0 with an empty message. isJson tells those cases apart
 * from a real reply.
 */
package cn.tellevel.qysdk.http;

import android.text.TextUtils;

import org.json.JSONObject;

public final class QyApiResponse {
    private static final int SESSION_INVALID_CODE = 100401;
    private static final int SUCCESS_CODE = 200;

    private final String rawBody;
    private final JSONObject rootObject;
    private final int code;
    private final String message;
    private final JSONObject data;

    private QyApiResponse(String rawBody, JSONObject rootObject, int code, String message, JSONObject data) {
        this.rawBody = rawBody;
        this.rootObject = rootObject;
        this.code = code;
        this.message = message;
        this.data = data;
    }

    public static QyApiResponse parse(String rawBody) {
        if (TextUtils.isEmpty(rawBody)) {
            // A null or empty body is stored as an empty raw body, so getRawBody does not return
            // null for it.
            return new QyApiResponse("", null, 0, "", null);
        }
        try {
            JSONObject jsonObject = new JSONObject(rawBody);
            return new QyApiResponse(
                    rawBody,
                    jsonObject,
                    jsonObject.optInt("code", 0),
                    jsonObject.optString("msg", ""),
                    jsonObject.optJSONObject("data"));
        } catch (Exception ignored) {
            // Invalid JSON keeps the raw text for callers but reports code 0 and an empty message.
            return new QyApiResponse(rawBody, null, 0, "", null);
        }
    }

    public String getRawBody() {
        return rawBody;
    }

    public JSONObject getRootObject() {
        return rootObject;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public JSONObject getData() {
        return data;
    }

    public boolean isJson() {
        return rootObject != null;
    }

    public boolean isCode(int targetCode) {
        return code == targetCode;
    }

    public boolean isSuccess() {
        return isCode(SUCCESS_CODE);
    }

    public boolean isSessionInvalid() {
        return isCode(SESSION_INVALID_CODE);
    }
}
