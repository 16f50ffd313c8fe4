/*
 * Forwards the host activity's lifecycle events to the BstSDKManager singleton and hands the
 * activity to QuYouSdkConfig on init. QuYouSdk polling is tied to the foreground: it starts on
 * resume and stops on pause. A private helper finds the Application from a Context, falling back
 * to framework getters reached by reflection.
 */
package cn.tellevel.union.plugin;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;

import cn.tellevel.qysdk.QuYouSdk;
import cn.tellevel.qysdk.QuYouSdkConfig;
import cn.tellevel.qysdk.adapter.IQYActivityAdapter;

import com.bstsdk.usrcck.BstSDKManager;

import java.lang.reflect.Method;

/**
 * 主Activity生命周期回调接口
 */
public class UnionActivityAdapter implements IQYActivityAdapter {

    /*初始化SDK配置*/
    @Override
    public void init(Activity act, Object... args) {
        // The activity goes to the shared config; any extra args are ignored.
        QuYouSdkConfig.getInstance().init(act);
    }

    @Override
    public void attachBaseContext(Context base) {

    }

    @Override
    public void onInitApplication(Context context) {

    }

    /**
     * Tries the context itself, then its application context, then two framework static getters;
     * returns null when every step fails, including for a null context.
     */
    private Application resolveApplication(Context context) {
        if (context instanceof Application) {
            return (Application) context;
        }
        if (context != null) {
            Context appContext = context.getApplicationContext();
            if (appContext instanceof Application) {
                return (Application) appContext;
            }
        }

        // ActivityThread.currentApplication is tried first and AppGlobals.getInitialApplication
        // only if it yields null; both classes are looked up by name.
        Application app = resolveApplicationByReflection("android.app.ActivityThread", "currentApplication");
        if (app != null) {
            return app;
        }
        return resolveApplicationByReflection("android.app.AppGlobals", "getInitialApplication");
    }

    /**
     * Invokes a public no-argument static method with a null receiver; any Throwable (class or
     * method absent, access refused, non-Application result) ends in null instead of propagating.
     */
    private Application resolveApplicationByReflection(String className, String methodName) {
        try {
            Class<?> cls = Class.forName(className);
            Method m = cls.getMethod(methodName);
            Object result = m.invoke(null);
            if (result instanceof Application) {
                return (Application) result;
            }
        } catch (Throwable ignored) {
        }
        return null;
    }

    @Override
    public void onActivityResult(Activity act, int requestCode, int resultCode, Intent data) {
        // Only the result codes and intent are passed on; the activity argument is not used.
        BstSDKManager.getInstance().onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreate(Activity act, boolean isFirstCreate) {
        BstSDKManager.getInstance().onCreate(act);

    }

    @Override
    public void onDestroy(Activity act) {
        BstSDKManager.getInstance().onDestroy();
    }

    @Override
    public void onNewIntent(Intent intent) {
        BstSDKManager.getInstance().onNewIntent(intent);
    }


    @Override
    public void onPause(Activity act) {
        BstSDKManager.getInstance().onPause();
        // Paired with startPolling in onResume, so polling runs only between resume and pause.
        QuYouSdk.getInstance().stopPolling();
    }

    @Override
    public void onStart(Activity act) {
        BstSDKManager.getInstance().onStart();
    }

    @Override
    public void onRestart(Activity act) {
        BstSDKManager.getInstance().onRestart();
    }

    @Override
    public void onResume(Activity act) {
        BstSDKManager.getInstance().onResume();
        QuYouSdk.getInstance().startPolling();
    }

    @Override
    public void onStop(Activity act) {
        BstSDKManager.getInstance().onStop();
    }


}
