/*
 * Sends SDK HTTP requests with OkHttp through one shared instance and delivers POST results to
 * listeners on the main thread. A SESSION_PROTECTED POST waits in a pending list while a
 * session-token refresh is in progress. If its response carries the session-invalid code, the
 * request is either replayed once under a newer token or parked while a single refresh runs
 * through QuYouSdk. sessionGateLock guards the refresh flag and the pending list, which the
 * caller's thread, OkHttp callbacks and the main thread all touch. When the refresh ends, the
 * parked requests are failed, not resent.
 */
package cn.tellevel.qysdk.http;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import cn.tellevel.qysdk.QuYouSdk;
import cn.tellevel.qysdk.QuYouSdkConfig;
import cn.tellevel.qysdk.exception.ExceptionUtils;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import cn.tellevel.qysdk.utils.FLogUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HttpUtils {
    /**
     * SESSION_PROTECTED requests take part in queuing and session-invalid handling. BYPASS_SESSION
     * requests are sent at once, and their responses go straight to onSuccess even when they carry
     * the session-invalid code.
     */
    public enum SessionRequestPolicy {
        SESSION_PROTECTED,
        BYPASS_SESSION
    }

    /**
     * With a value of 1, a request that first gets 100401 at replayCount 0 may be replayed once. A
     * second 100401 at replayCount 1 no longer replays.
     */
    private static final int MAX_SESSION_REPLAY_COUNT = 1;
    private static volatile HttpUtils httpUtils;

    public static HttpUtils getInstance() {
        // Double-checked locking: the volatile field makes the instance built inside the locked
        // block visible to other threads.
        if (httpUtils == null) {
            synchronized (HttpUtils.class) {
                if (httpUtils == null) {
                    httpUtils = new HttpUtils();
                }
            }
        }
        return httpUtils;
    }

    private final Object sessionGateLock = new Object();

    /**
     * Set true by the first 100401 that starts a refresh and reset by drainPendingPostRequests. It
     * is read and written only under sessionGateLock.
     */
    private boolean sessionRefreshInFlight = false;
    private final List<PendingPostRequest> pendingPostRequests = new ArrayList<>();

    private Handler handler;
    private OkHttpClient okHttpClient;
    public HttpUtils() {
        // Bound to the main Looper, so listener callbacks and replays run on the main thread.
        handler = new Handler(Looper.getMainLooper());
        okHttpClient = new OkHttpClient();

        isLog = true;
    }

    private boolean isLog;

    public void post(String url, Map<String, Object> parameterMap, HttpRespListener httpRespListener) {
        post(url, parameterMap, httpRespListener, SessionRequestPolicy.SESSION_PROTECTED);
    }

    public void post(String url, Map<String, Object> parameterMap, HttpRespListener httpRespListener, SessionRequestPolicy policy) {
        // The parameters are copied, so changes the caller makes after post do not reach the
        // request, and a null map becomes an empty form.
        PendingPostRequest pendingRequest = new PendingPostRequest(
                url,
                parameterMap == null ? new HashMap<String, Object>() : new HashMap<>(parameterMap),
                httpRespListener,
                policy,
                0);
        submitPostRequest(pendingRequest);
    }

    private void submitPostRequest(PendingPostRequest pendingRequest) {
        // A BYPASS_SESSION request never waits, even while a refresh is in progress.
        if (pendingRequest.policy == SessionRequestPolicy.SESSION_PROTECTED && shouldQueueProtectedRequest()) {
            enqueuePendingPostRequest(pendingRequest, "sessionToken 刷新中");
            return;
        }
        executePostRequest(pendingRequest);
    }

    private boolean shouldQueueProtectedRequest() {
        synchronized (sessionGateLock) {
            return sessionRefreshInFlight;
        }
    }

    private void enqueuePendingPostRequest(PendingPostRequest pendingRequest, String reason) {
        synchronized (sessionGateLock) {
            pendingPostRequests.add(pendingRequest);
        }
        FLogUtils.getInstance().d("HTTP请求进入会话挂起队列: " + pendingRequest.url + ", reason=" + reason);
    }

    private void executePostRequest(final PendingPostRequest pendingRequest) {
        // The token is read once here and captured by the callback, so the response handler can
        // tell whether the session changed while the request was in flight.
        String requestSessionToken = QuYouSdkConfig.getInstance().getSessionToken();
        boolean hasSessionToken = !TextUtils.isEmpty(requestSessionToken);

        httpRequestLog(pendingRequest.url, "POST", pendingRequest.parameterMap, hasSessionToken);

        FormBody.Builder bodyBuilder = new FormBody.Builder();
        for (String key : pendingRequest.parameterMap.keySet()) {
            // Null values are sent as empty strings and others through string concatenation; for
            // example, Integer 2 becomes "2".
            if (pendingRequest.parameterMap.get(key) == null) {
                bodyBuilder.add(key, "");
            } else {
                bodyBuilder.add(key, "" + pendingRequest.parameterMap.get(key));
            }
        }

        Request.Builder builder = new Request.Builder()
                .post(bodyBuilder.build())
                .url(pendingRequest.url);

        if (hasSessionToken) {
            // The header is left out entirely when no session token is set.
            builder.addHeader("X-Sdk-Session-Token", "Bearer " + requestSessionToken);
        }

        Request request = builder.build();
        okHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                httpResponseLog(pendingRequest.url, "IOException" + e);
                if (pendingRequest.listener != null) {
                    handler.post(() -> pendingRequest.listener.onFail("IOException"));
                }
            }

            @Override
            public void onResponse(Call call, Response response) {
                // A non-2xx status yields an empty string. The body is read here on the OkHttp
                // thread because it cannot be read once response.close() has run below.
                final String finalResult = response.isSuccessful() ? ExceptionUtils.safeIoOperation(() -> {
                    String responseBody = response.body().string();
                    try {
                        response.body().close();
                    } catch (Exception e) {
                        ExceptionUtils.handleIOException(e, "关闭HTTP响应流");
                    }
                    return responseBody;
                }, "读取HTTP响应体") : "";
                response.close();

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (pendingRequest.listener != null) {
                            // Null or empty covers both a non-2xx status and a body read that
                            // failed or returned nothing, and both are reported as 网络错误.
                            if (finalResult == null || finalResult.isEmpty()) {
                                httpResponseLog(pendingRequest.url, "网络错误");
                                pendingRequest.listener.onFail("网络错误");
                                return;
                            }

                            // When this returns true, the request has been replayed, parked or
                            // handed to relogin, and the listener is not called here.
                            if (pendingRequest.policy == SessionRequestPolicy.SESSION_PROTECTED
                                    && handleSessionInvalidIfNeeded(pendingRequest, requestSessionToken, finalResult)) {
                                httpResponseLog(pendingRequest.url, finalResult);
                                return;
                            }

                            httpResponseLog(pendingRequest.url, finalResult);
                            pendingRequest.listener.onSuccess(finalResult);
                        }
                    }
                });
            }
        });
    }

    public void get(String url, Map<String, String> parameterMap) {
        // Unlike post, parameterMap must be non-null here, since it is iterated directly.
        HttpUrl.Builder urlBuilder = HttpUrl.get(url).newBuilder();
        for (String key : parameterMap.keySet()) {
            urlBuilder.addQueryParameter(key, parameterMap.get(key));
        }

        String sessionToken = QuYouSdkConfig.getInstance().getSessionToken();

        Request.Builder builder = new Request.Builder()
                .get()
                .url(urlBuilder.build());
        if (!TextUtils.isEmpty(sessionToken)) {
            builder.addHeader("X-Sdk-Session-Token", "Bearer " + sessionToken);
        }
        Request request = builder.build();

        okHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // GET results go only to QuYouSdk's init listener, and they are called on OkHttp's
                // callback thread rather than through the handler.
                QuYouSdk.getInstance().getInitListener().onFailed("网络错误");
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.isSuccessful()) {
                    String body = response.body().string();
                    // Any successful response that does not carry the session-invalid code counts
                    // as init success, whatever its code.
                    if (handleSessionInvalidIfNeeded(body)) {
                        QuYouSdk.getInstance().getInitListener().onFailed(getSessionInvalidMessage(QyApiResponse.parse(body)));
                        return;
                    }
                    FLogUtils.getInstance().d("Init GET response=" + body);
                    QuYouSdk.getInstance().getInitListener().onSuccess();
                } else {
                    response.close();
                    QuYouSdk.getInstance().getInitListener().onFailed("网络错误");
                }
            }
        });
    }

    /**
     * Example: a request sent with token T1 gets 100401 after the current token has become T2.
     * That response is stale, so at replayCount 0 the request is replayed once under T2 and true
     * is returned.
     */
    private boolean handleSessionInvalidIfNeeded(final PendingPostRequest pendingRequest, String requestSessionToken, String responseBody) {
        QyApiResponse qyApiResponse = QyApiResponse.parse(responseBody);
        if (!qyApiResponse.isSessionInvalid()) {
            return false;
        }

        String invalidMessage = getSessionInvalidMessage(qyApiResponse);
        String currentSessionToken = QuYouSdkConfig.getInstance().getSessionToken();

        // A stale response requires a non-empty request token, so a request sent without a token
        // never counts as stale.
        if (!TextUtils.isEmpty(requestSessionToken) && !TextUtils.equals(requestSessionToken, currentSessionToken)) {
            if (pendingRequest.replayCount < MAX_SESSION_REPLAY_COUNT) {
                FLogUtils.getInstance().d("检测到旧 sessionToken 回包，按最新会话重放请求: " + pendingRequest.url);
                replayPostRequest(pendingRequest.nextReplay());
            } else {
                FLogUtils.getInstance().e("旧 sessionToken 回包已超过最大重放次数，忽略: " + pendingRequest.url);
            }
            return true;
        }

        // A repeat 100401 after a replay under the same token ends the replay path, and relogin is
        // requested with the current token.
        if (pendingRequest.replayCount >= MAX_SESSION_REPLAY_COUNT) {
            FLogUtils.getInstance().e("当前 sessionToken 下请求重复 100401，终止重放并回退退出流程: " + pendingRequest.url);
            QuYouSdk.getInstance().onSessionTokenRefreshedRequireRelogin(QuYouSdkConfig.getInstance().getSessionToken(), invalidMessage);
            return true;
        }

        boolean shouldStartRefresh = false;
        synchronized (sessionGateLock) {
            // The replay copy is parked first. Only the caller that flips the flag from false
            // starts the refresh, so concurrent 100401 responses produce one refresh.
            pendingPostRequests.add(pendingRequest.nextReplay());
            if (!sessionRefreshInFlight) {
                sessionRefreshInFlight = true;
                shouldStartRefresh = true;
            }
        }

        if (shouldStartRefresh) {
            FLogUtils.getInstance().e("检测到 100401，启动单飞 sessionToken 刷新");
            startSessionRefresh(invalidMessage);
        } else {
            FLogUtils.getInstance().d("检测到 100401，但刷新已在进行，当前请求进入挂起队列: " + pendingRequest.url);
        }
        return true;
    }

    /**
     * Used by the GET path: there is no replay or queue, just QuYouSdk.handleSessionInvalid with
     * the server's message.
     */
    private boolean handleSessionInvalidIfNeeded(String responseBody) {
        QyApiResponse qyApiResponse = QyApiResponse.parse(responseBody);
        if (!qyApiResponse.isSessionInvalid()) {
            return false;
        }
        QuYouSdk.getInstance().handleSessionInvalid(getSessionInvalidMessage(qyApiResponse));
        return true;
    }

    private void startSessionRefresh(final String invalidMessage) {
        QuYouSdk.getInstance().refreshSessionTokenForSessionInvalid(invalidMessage, new QuYouSdk.SessionRefreshResultCallback() {
            @Override
            public void onSuccess(String newToken) {
                // Draining clears the flag before listeners run, so protected requests submitted
                // from here on are sent at once. Parked requests, including replay copies, are
                // failed with the invalid message and never resent.
                List<PendingPostRequest> pendingRequests = drainPendingPostRequests();
                FLogUtils.getInstance().d(
                        "sessionToken 刷新成功，但当前登录态已失效，挂起请求按失败回调，count=" + pendingRequests.size());
                for (PendingPostRequest pendingRequest : pendingRequests) {
                    if (pendingRequest.listener != null) {
                        pendingRequest.listener.onFail(invalidMessage);
                    }
                }
                QuYouSdk.getInstance().onSessionTokenRefreshedRequireRelogin(newToken, invalidMessage);
            }

            @Override
            public void onFailed(String error) {
                List<PendingPostRequest> pendingRequests = drainPendingPostRequests();
                FLogUtils.getInstance().e("sessionToken 刷新失败，清空挂起请求，count=" + pendingRequests.size());
                for (PendingPostRequest pendingRequest : pendingRequests) {
                    if (pendingRequest.listener != null) {
                        pendingRequest.listener.onFail(error);
                    }
                }
                QuYouSdk.getInstance().onSessionTokenRefreshFailed(error);
            }
        });
    }

    /**
     * Resets the flag and empties the list in one locked step, then returns a snapshot so the
     * callbacks run outside the lock.
     */
    private List<PendingPostRequest> drainPendingPostRequests() {
        synchronized (sessionGateLock) {
            sessionRefreshInFlight = false;
            List<PendingPostRequest> currentRequests = new ArrayList<>(pendingPostRequests);
            pendingPostRequests.clear();
            return currentRequests;
        }
    }

    /**
     * Runs executePostRequest on the main handler directly, which skips submitPostRequest's queue
     * check.
     */
    private void replayPostRequest(final PendingPostRequest pendingRequest) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                executePostRequest(pendingRequest);
            }
        });
    }

    /**
     * Falls back to the fixed message when the response is null or its msg is empty.
     */
    private String getSessionInvalidMessage(QyApiResponse qyApiResponse) {
        String defaultMessage = "登录已失效，请重新登录";
        if (qyApiResponse == null) {
            return defaultMessage;
        }
        return !TextUtils.isEmpty(qyApiResponse.getMessage()) ? qyApiResponse.getMessage() : defaultMessage;
    }

    /**
     * Immutable record of one POST. nextReplay shares the same parameter map and listener and only
     * raises the count.
     */
    private static class PendingPostRequest {
        private final String url;
        private final Map<String, Object> parameterMap;
        private final HttpRespListener listener;
        private final SessionRequestPolicy policy;
        private final int replayCount;

        private PendingPostRequest(String url, Map<String, Object> parameterMap, HttpRespListener listener,
                                   SessionRequestPolicy policy, int replayCount) {
            this.url = url;
            this.parameterMap = parameterMap;
            this.listener = listener;
            this.policy = policy;
            this.replayCount = replayCount;
        }

        private PendingPostRequest nextReplay() {
            return new PendingPostRequest(url, parameterMap, listener, policy, replayCount + 1);
        }
    }

    public void httpRequestLog(String url, String method, Map<String, Object> parameterMap, boolean hasSessionToken) {
        if (isLog) {
            // 用户token不写入日志
            Map<String, Object> logParameterMap = parameterMap;
            // The map is copied only when it holds token, so the request keeps the real token
            // while the log shows ***.
            if (parameterMap != null && parameterMap.containsKey("token")) {
                logParameterMap = new HashMap<>(parameterMap);
                logParameterMap.put("token", "***");
            }
            StringBuilder logBuilder = new StringBuilder();
            logBuilder.append("[HTTP发起请求]")
                    .append("\n请求地址=").append(url)
                    .append("\n请求方式=").append(method)
                    .append("\nX-Sdk-Session-Token=").append(hasSessionToken ? "Bearer ***" : "<empty>")
                    .append("\n请求参数=").append(logParameterMap);
            FLogUtils.getInstance().d(logBuilder.toString());
        }
    }

    public void httpResponseLog(String url, String result) {
        if (isLog) {
            StringBuilder logBuilder = new StringBuilder();
            logBuilder.append("[HTTP请求回调]")
                    .append("\n请求地址=").append(url)
                    .append("\n请求回调=").append(result);
            FLogUtils.getInstance().d(logBuilder.toString());
        }
    }
}
