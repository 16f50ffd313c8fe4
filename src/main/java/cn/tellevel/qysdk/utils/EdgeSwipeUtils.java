package cn.tellevel.qysdk.utils;

import android.app.Activity;
import android.graphics.Rect;
import android.os.Build;
import android.view.View;
import android.view.Window;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * 禁用屏幕左右边缘的系统返回手势（Android 10+）。
 */
public class EdgeSwipeUtils {

    /**
     * Width of each excluded edge strip, in dp.
     */
    private static final int EDGE_WIDTH_DP = 48;

    private static final Map<View, View.OnLayoutChangeListener> LISTENERS = new WeakHashMap<>();

    /**
     * With disable true the left and right edge strips of the decor view are excluded from the
     * back gesture, and kept in step with every re-layout; false clears the exclusion. The system
     * honours at most 200dp of height per edge unless the navigation bar is hidden sticky.
     */
    public static void disableEdgeSwipeBack(Activity activity, boolean disable) {
        if (activity == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            return;
        }
        Window window = activity.getWindow();
        if (window == null) {
            return;
        }
        View decor = window.getDecorView();
        synchronized (LISTENERS) {
            View.OnLayoutChangeListener old = LISTENERS.remove(decor);
            if (old != null) {
                decor.removeOnLayoutChangeListener(old);
            }
            if (!disable) {
                decor.setSystemGestureExclusionRects(Collections.<Rect>emptyList());
                return;
            }
            View.OnLayoutChangeListener listener = (v, l, t, r, b, ol, ot, or, ob) -> applyRects(v);
            decor.addOnLayoutChangeListener(listener);
            LISTENERS.put(decor, listener);
        }
        // Already laid out: apply now; otherwise the listener applies after the first layout.
        applyRects(decor);
    }

    private static void applyRects(View view) {
        int width = view.getWidth();
        int height = view.getHeight();
        if (width <= 0 || height <= 0) {
            return;
        }
        int edge = Math.min(LwCommonUtils.dip2px(view.getContext(), EDGE_WIDTH_DP), width / 2);
        List<Rect> rects = new ArrayList<>(2);
        rects.add(new Rect(0, 0, edge, height));
        rects.add(new Rect(width - edge, 0, width, height));
        view.setSystemGestureExclusionRects(rects);
    }
}
