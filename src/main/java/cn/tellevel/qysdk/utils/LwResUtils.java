/*
 * Looks up resource ids by name and type through the SDK's context, falling back to the SDK's
 * activity. When neither is set, the lookup is logged and 0 is returned.
 */
package cn.tellevel.qysdk.utils;

import android.content.Context;

import cn.tellevel.qysdk.QuYouSdk;

/**
 * 按名称获取资源ID，找不到时返回0。
 */
public class LwResUtils {

    public static int getStyleRes(String name) {
        return getRes(name, "style");
    }

    public static int getDrawableRes(String name) {
        return getRes(name, "drawable");
    }

    /**
     * The SDK context, or the SDK activity when no context was attached; null before either.
     */
    static Context sdkContext() {
        // Package-private so other utilities here, such as the toast helper, pick the context the
        // same way.
        Context context = QuYouSdk.getInstance().getContext();
        return context != null ? context : QuYouSdk.getInstance().getActivity();
    }

    private static int getRes(String name, String type) {
        Context context = sdkContext();
        if (context == null) {
            FLogUtils.getInstance().e("LwResUtils: context is null, type=" + type + ", name=" + name);
            return 0;
        }
        // A name with no match also yields 0 here, so callers cannot tell it from a missing
        // context.
        return LwCommonUtils.getResourcesID(name, type, context);
    }
}
