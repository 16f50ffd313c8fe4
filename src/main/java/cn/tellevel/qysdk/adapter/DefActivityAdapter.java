/*
 * Default lifecycle adapter that the manager always puts first. It initializes QuYouSdkConfig with
 * the activity, restores a saved user when none is in memory, starts polling on resume and stops
 * it on pause and destroy, and removes the float menu on destroy. The other callbacks only log.
 */
package cn.tellevel.qysdk.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import cn.tellevel.qysdk.QuYouSdk;
import cn.tellevel.qysdk.QuYouSdkConfig;
import cn.tellevel.qysdk.bean.UserBean;
import cn.tellevel.qysdk.utils.FLogUtils;

/**
 * 默认活动适配器
 */
public class DefActivityAdapter implements IQYActivityAdapter {

    @Override
    public void init(Activity activity, Object... args) {
        QuYouSdkConfig.getInstance().init(activity);
        FLogUtils.getInstance().d("init");
    }

    @Override
    public void onInitApplication(Context applicationContext) {
        FLogUtils.getInstance().d("onInitApplication");
    }

    @Override
    public void attachBaseContext(Context context) {
        FLogUtils.getInstance().d("attachBaseContext");
    }

    @Override
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        FLogUtils.getInstance().d("onActivityResult");
    }

    @Override
    public void onCreate(Activity activity, boolean isFirst) {
        FLogUtils.getInstance().d("onCreate");
        //应用启动时恢复UserBean
        if (QuYouSdkConfig.getInstance().getUserBean() == null) {
            UserBean restoredUserBean = QuYouSdkConfig.getInstance().restoreUserBeanFromSP();
            if (restoredUserBean != null) {
                QuYouSdkConfig.getInstance().setUserBean(restoredUserBean);
                FLogUtils.getInstance().d("UserBean已从SharedPreferences恢复");
            }
        }
    }

    @Override
    public void onDestroy(Activity activity) {
        QuYouSdk.getInstance().stopPolling();
        // The float menu exists only once init success has built it, so it can still be null here.
        if (QuYouSdkConfig.getInstance().getLwFloatMenu() != null) {
            QuYouSdkConfig.getInstance().getLwFloatMenu().destroyFloat();
        }
        FLogUtils.getInstance().d("onDestroy");
    }

    @Override
    public void onNewIntent(Intent intent) {
        FLogUtils.getInstance().d("onNewIntent");
    }

    @Override
    public void onPause(Activity activity) {
        FLogUtils.getInstance().d("onPause");
        // A finishing or destroyed activity skips the stop here; onDestroy stops polling in that
        // case.
        if (!activity.isFinishing() && !activity.isDestroyed()) {
            QuYouSdk.getInstance().stopPolling();
        }
    }

    @Override
    public void onStart(Activity activity) {
        FLogUtils.getInstance().d("onStart");
    }

    @Override
    public void onRestart(Activity activity) {
        FLogUtils.getInstance().d("onRestart");
    }

    @Override
    public void onResume(Activity activity) {
        FLogUtils.getInstance().d("onResume");
        //应用从后台回到前台时检查UserBean是否存在
        if (QuYouSdkConfig.getInstance().getUserBean() == null) {
            UserBean restoredUserBean = QuYouSdkConfig.getInstance().restoreUserBeanFromSP();
            if (restoredUserBean != null) {
                QuYouSdkConfig.getInstance().setUserBean(restoredUserBean);
            }
        }
        // Polling restarts on every resume, whether or not a user was restored.
        QuYouSdk.getInstance().startPolling();
    }

    @Override
    public void onStop(Activity activity) {
        FLogUtils.getInstance().d("onStop");
    }
}
