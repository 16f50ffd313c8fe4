/*
 * Runs a Callable and turns any Exception into a null result. It logs the error with a numeric
 * code and a description and, when the SDK has a context, saves a custom exception log tagged
 * "SdkError" plus the code.
 */
package cn.tellevel.qysdk.exception;

import android.content.Context;

import cn.tellevel.qysdk.QuYouSdk;
import cn.tellevel.qysdk.utils.CrashLogger;
import cn.tellevel.qysdk.utils.FLogUtils;

import java.util.concurrent.Callable;

/**
 * 统一执行可能抛异常的操作：失败时记录错误码与操作描述，并保存为自定义异常日志。
 */
public class ExceptionHandler {

    private static volatile ExceptionHandler instance;

    /**
     * Lazy singleton with a double check. volatile makes the constructed instance visible to other
     * threads once it is assigned.
     */
    public static ExceptionHandler getInstance() {
        if (instance == null) {
            synchronized (ExceptionHandler.class) {
                if (instance == null) {
                    instance = new ExceptionHandler();
                }
            }
        }
        return instance;
    }

    /**
     * 执行操作，成功返回其结果，失败返回 null。
     */
    public <T> T safeExecute(Callable<T> action, int code, String what) {
        try {
            return action.call();
        } catch (Exception e) {
            // Only Exception is caught; an Error thrown by the action propagates. With code 1001,
            // for example, the log line starts with "[1001]" and the saved log is tagged
            // "SdkError1001".
            FLogUtils.getInstance().e("[" + code + "] " + what + " 失败", e);
            Context context = QuYouSdk.getInstance().getContext();
            // Without a context, the failure is only logged and no log is saved.
            if (context != null) {
                CrashLogger.getInstance(context).saveCustomExceptionLog(
                        "错误码: " + code + "\n操作: " + what + "\n异常: " + e, "SdkError" + code);
            }
            // An action that succeeds and returns null gives the same result, so callers cannot
            // tell the two cases apart.
            return null;
        }
    }
}
