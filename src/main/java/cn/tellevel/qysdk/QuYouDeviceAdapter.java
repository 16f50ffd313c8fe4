/*
 * Supplies device identifiers through IQYDeviceAdapter. The Android ID comes from LwCommonUtils
 * and uses the registered Application when no activity is given. The channel id is read from the
 * APK by getChannelFromApk with the prefix "qycpid". OAID is never obtained: the async form
 * reports failure with a null exception, and the sync form returns "".
 */
package cn.tellevel.qysdk;

import android.app.Activity;
import android.app.Application;

import cn.tellevel.qysdk.adapter.IQYDeviceAdapter;
import cn.tellevel.qysdk.listener.DeviceListener;
import cn.tellevel.qysdk.utils.LwCommonUtils;

/**
 * 默认设备适配器：Android ID、签名文件中的渠道号（META-INF/qycpid_渠道号）。
 * OAID 需要设备厂商的服务，本实现没有接入，异步获取报告失败，同步获取返回空串。
 */
public class QuYouDeviceAdapter implements IQYDeviceAdapter {

    private static final String SIGN_CPID_PREFIX = "qycpid";

    private Application application;

    @Override
    public void register(Application application) {
        // Kept for getAndroidID(null). Until register runs, that call passes null along.
        this.application = application;
    }

    @Override
    public void getOAID(Activity activity, DeviceListener listener) {
        listener.onFailed(null, "OAID service unavailable");
    }

    @Override
    public String getOAID(Activity activity) {
        return "";
    }

    @Override
    public String getAndroidID(Activity activity) {
        String androidId = LwCommonUtils.getAndroidId(activity != null ? activity : application);
        // A null Android ID is turned into "", so callers never receive null from this method.
        return androidId == null ? "" : androidId;
    }

    @Override
    public String getSignCpid(Activity activity) {
        return LwCommonUtils.getChannelFromApk(activity, SIGN_CPID_PREFIX);
    }
}
