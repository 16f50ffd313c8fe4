/*
 * Lets an activity's window draw into the display cut-out along the short edges of the screen. It
 * is a lazily created singleton with no state of its own; setDisplayInNotch changes only the
 * window passed to it.
 */
package cn.tellevel.qysdk.screen;

import android.app.Activity;
import android.os.Build;
import android.view.Window;
import android.view.WindowManager;

import cn.tellevel.qysdk.utils.FLogUtils;

/**
 * 刘海屏适配：允许窗口内容延伸到刘海区域。
 */
public class NotchScreenManager {

    /**
     * volatile, so the double-checked locking in getInstance cannot hand another thread a partly
     * built instance.
     */
    private static volatile NotchScreenManager instance;

    private NotchScreenManager() {
    }

    public static NotchScreenManager getInstance() {
        if (instance == null) {
            synchronized (NotchScreenManager.class) {
                if (instance == null) {
                    instance = new NotchScreenManager();
                }
            }
        }
        return instance;
    }

    /**
     * Uses the cut-out along the short edges on API 28+. Older systems have no public cut-out API,
     * so nothing is changed there.
     */
    public void setDisplayInNotch(Activity activity) {
        if (activity == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            return;
        }
        Window window = activity.getWindow();
        // The attributes are changed and then passed back through setAttributes, since that call
        // is what makes the window apply the new cut-out mode.
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        window.setAttributes(lp);
        FLogUtils.getInstance().d("NotchScreenManager.setDisplayInNotch -> SHORT_EDGES");
    }
}
