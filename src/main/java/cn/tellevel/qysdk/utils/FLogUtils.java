/*
 * Singleton logger over android.util.Log that prefixes each message with the first caller frame
 * outside this class. That frame is found by scanning the current thread's stack trace. Output is
 * gated by a debug flag that starts as true. Messages longer than 2000 characters are split into
 * consecutive chunks before logging. Error overloads can append a throwable's stack trace to the
 * message.
 */
package cn.tellevel.qysdk.utils;

import android.text.TextUtils;
import android.util.Log;

public class FLogUtils {
    /**
     * Used when no tag is given or the tag is null or blank.
     */
    private static final String DEFAULT_TAG = "YQSDK";
    /**
     * Messages longer than this are split; e.g. 4500 characters are logged as pieces of 2000, 2000
     * and 500.
     */
    private static final int CHUNK_SIZE = 2000;
    /**
     * volatile so the double-checked locking in getInstance never hands out a partly built
     * instance.
     */
    private static volatile FLogUtils fLogUtils;
    /**
     * Starts true, so everything is logged until debug(false) is called.
     */
    private boolean debug = true;

    private FLogUtils() {
    }

    /**
     * Checks once without the lock and again inside it, so only the first callers pay for
     * synchronization and only one instance is built.
     */
    public static FLogUtils getInstance() {
        if (fLogUtils == null) {
            synchronized (FLogUtils.class) {
                if (fLogUtils == null) {
                    fLogUtils = new FLogUtils();
                }
            }
        }
        return fLogUtils;
    }

    public void e(String content) {
        e(DEFAULT_TAG, content);
    }

    public void e(String content, Throwable throwable) {
        e(DEFAULT_TAG, content, throwable);
    }

    public void e(String tag, String content) {
        String targetStackTraceMsg = targetStackTraceMsg();
        if (this.debug) {
            printLog(Log.ERROR, safeTag(tag), msgFormat(targetStackTraceMsg, content));
        }
    }

    public void e(String tag, String content, Throwable throwable) {
        String targetStackTraceMsg = targetStackTraceMsg();
        // A null throwable contributes nothing, leaving the content unchanged.
        String throwableStr = throwable == null ? "" : Log.getStackTraceString(throwable);
        if (!TextUtils.isEmpty(throwableStr)) {
            // Null content is turned into "null" first so the stack trace can be appended without
            // a NullPointerException.
            content = content == null ? "null" : content;
            content += ("\n" + throwableStr);
        }
        if (this.debug) {
            printLog(Log.ERROR, safeTag(tag), msgFormat(targetStackTraceMsg, content));
        }
    }

    public void d(String content) {
        d(DEFAULT_TAG, content);
    }

    public void d(String tag, String content) {
        String targetStackTraceMsg = targetStackTraceMsg();
        if (this.debug) {
            printLog(Log.DEBUG, safeTag(tag), msgFormat(targetStackTraceMsg, content));
        }
    }

    /**
     * Returns this so it can be chained, e.g. getInstance().debug(false).d(...).
     */
    public FLogUtils debug(boolean debug) {
        this.debug = debug;
        return this;
    }

    public boolean isDebug() {
        return debug;
    }

    private String targetStackTraceMsg() {
        StackTraceElement targetElement = getTargetStackTraceElement();
        if (targetElement != null) {
            return "at " + targetElement.getClassName() + "." +
                    targetElement.getMethodName() + "(" +
                    targetElement.getFileName() + ":" +
                    targetElement.getLineNumber() + ")";
        }
        return "";
    }

    /**
     * Walks from the top of the stack. The flag turns on at an FLogUtils frame, and the first
     * non-FLogUtils frame after one is returned. For a call from dealInitData through e(String,
     * Throwable) and e(tag, content, throwable), that is the dealInitData frame. Returns null when
     * none qualifies.
     */
    private StackTraceElement getTargetStackTraceElement() {
        StackTraceElement[] stackArray = Thread.currentThread().getStackTrace();
        boolean shouldTrace = false;
        for (StackTraceElement e : stackArray) {
            boolean isLogMethod = e.getClassName().equals(FLogUtils.class.getName());
            if (shouldTrace && !isLogMethod) {
                return e;
            }
            shouldTrace = isLogMethod;
        }
        return null;
    }

    /**
     * Without a caller location, only the message is logged, with null shown as "null".
     */
    private String msgFormat(String targetStackTraceMsg, String localMsg) {
        localMsg = localMsg == null ? "null" : localMsg;
        if (targetStackTraceMsg == null || targetStackTraceMsg.isEmpty()) {
            return localMsg;
        }
        return targetStackTraceMsg + "\n" + localMsg;
    }

    /**
     * Chunks are cut at fixed character offsets, not at line breaks, so one line can be split
     * across two log entries.
     */
    private void printLog(int priority, String tag, String content) {
        if (content == null) {
            log(priority, tag, "null");
            return;
        }

        int contentLen = content.length();
        if (contentLen <= CHUNK_SIZE) {
            log(priority, tag, content);
            return;
        }

        int start = 0;
        while (start < contentLen) {
            int end = Math.min(contentLen, start + CHUNK_SIZE);
            String chunk = content.substring(start, end);
            log(priority, tag, chunk);
            start = end;
        }
    }

    /**
     * Only the ERROR priority goes to Log.e; every other priority is logged with Log.d.
     */
    private void log(int priority, String tag, String content) {
        if (priority == Log.ERROR) {
            Log.e(tag, content);
        } else {
            Log.d(tag, content);
        }
    }

    /**
     * A tag that is null or only whitespace is replaced by the default tag.
     */
    private String safeTag(String tag) {
        return tag == null || tag.trim().isEmpty() ? DEFAULT_TAG : tag;
    }
}
