package cn.tellevel.qysdk.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.Toast;

/**
 * Toast 工具，可在任意线程调用。
 */
public class LwToastUtils {

    private static final LwToastUtils INSTANCE = new LwToastUtils();

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private LwToastUtils() {
    }

    public static LwToastUtils init() {
        return INSTANCE;
    }

    /**
     * Shows a short toast with the SDK context, or the SDK activity when no context was attached.
     * Empty text and a missing context are logged and skipped. Off the main thread the toast is
     * posted to it.
     */
    public void show(String msg) {
        if (TextUtils.isEmpty(msg)) {
            return;
        }
        final Context ctx = LwResUtils.sdkContext();
        if (ctx == null) {
            FLogUtils.getInstance().e("LwToastUtils.show skipped: context is null, msg=" + msg);
            return;
        }
        if (Looper.myLooper() == Looper.getMainLooper()) {
            Toast.makeText(ctx, msg, Toast.LENGTH_SHORT).show();
        } else {
            mainHandler.post(() -> Toast.makeText(ctx, msg, Toast.LENGTH_SHORT).show());
        }
    }
}
