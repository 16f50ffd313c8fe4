/*
 * Declares the lifecycle hooks an activity adapter receives. They mirror Activity callbacks
 * (create with a boolean flag, start, resume, pause, stop, restart, destroy, new intent, activity
 * result) and add attachBaseContext, onInitApplication and a varargs init.
 */
package cn.tellevel.qysdk.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

/**
 * 活动生命周期适配器接口
 */
public interface IQYActivityAdapter {

    void init(Activity activity, Object... args);

    void onInitApplication(Context applicationContext);

    void attachBaseContext(Context context);

    void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data);

    void onCreate(Activity activity, boolean isFirst);

    void onDestroy(Activity activity);

    void onNewIntent(Intent intent);

    void onPause(Activity activity);

    void onStart(Activity activity);

    void onRestart(Activity activity);

    void onResume(Activity activity);

    void onStop(Activity activity);
}
