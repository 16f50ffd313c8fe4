/*
 * Hooks the SDK into the app process: each lifecycle callback runs the parent class first, then
 * QuYouSdk, then BstSDKManager, and onCreate turns on BstLog output only after both managers have
 * been set up.
 */
package cn.tellevel.qysdk;

import android.content.Context;

import com.bstsdk.usrcck.BstApp;
import com.bstsdk.usrcck.BstSDKManager;
import com.bstsdk.usrcck.units.BstLog;

public class QuYouSdkApplication extends BstApp {

    @Override
    public void onCreate() {
        super.onCreate();
        QuYouSdk.getInstance().initApplication(this);
        BstSDKManager.getInstance().onAppCreate(this);
        BstLog.enable();
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        QuYouSdk.getInstance().attachBaseContext(base);
        BstSDKManager.getInstance().attachBaseContext(this, base);
    }
}
