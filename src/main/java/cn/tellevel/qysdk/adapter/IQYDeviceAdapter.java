/*
 * Declares how device identifiers are supplied: registration with the Application, OAID through a
 * DeviceListener or as a string, the Android ID and a signature channel id.
 */
package cn.tellevel.qysdk.adapter;

import android.app.Activity;
import android.app.Application;

import cn.tellevel.qysdk.listener.DeviceListener;

/**
 * 设备信息适配器接口
 */
public interface IQYDeviceAdapter {

    void register(Application application);

    void getOAID(Activity activity, DeviceListener listener);

    String getOAID(Activity activity);

    String getAndroidID(Activity activity);

    String getSignCpid(Activity activity);
}
