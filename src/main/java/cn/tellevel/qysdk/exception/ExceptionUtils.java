/*
 * Static helpers that run a Callable and, on any Exception, log it with a description and return
 * null instead of throwing.
 */
package cn.tellevel.qysdk.exception;

import cn.tellevel.qysdk.utils.FLogUtils;

import java.util.concurrent.Callable;

/**
 * IO 操作的异常兜底。
 */
public class ExceptionUtils {

    /**
     * 执行 IO 操作，成功返回其结果，失败记录日志并返回 null。
     */
    public static <T> T safeIoOperation(Callable<T> action, String what) {
        try {
            return action.call();
        } catch (Exception e) {
            handleIOException(e, what);
            return null;
        }
    }

    /**
     * Only logs; the exception is not rethrown, so the caller continues.
     */
    public static void handleIOException(Exception e, String what) {
        FLogUtils.getInstance().e(what + " 出错", e);
    }
}
