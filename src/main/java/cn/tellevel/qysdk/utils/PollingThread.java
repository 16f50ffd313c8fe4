/*
 * Runs a background heartbeat: one named thread posts a status update about every 60 seconds, but
 * only while a user is logged in, and acts on each reply. startPolling and stopPolling share the
 * thread reference and the isLoop flag, and both take the instance lock. A 500 reply ends the
 * session through QuYouSdk. A successful reply is handed to DealRespData.
 */
package cn.tellevel.qysdk.utils;

import android.text.TextUtils;

import cn.tellevel.qysdk.QuYouSdk;
import cn.tellevel.qysdk.QuYouSdkConfig;
import cn.tellevel.qysdk.http.HttpParameter;
import cn.tellevel.qysdk.http.HttpRespListener;
import cn.tellevel.qysdk.http.HttpUtils;
import cn.tellevel.qysdk.http.QyApiResponse;

/**
 * 轮询线程工具类
 * 专门用于心跳等轮询任务
 */
public class PollingThread {

    /**
     * Null while stopped; startPolling builds a thread only when this is null, so repeated starts
     * keep a single running thread.
     */
    private Thread thread;
    /**
     * Starts true, so it reads true before the first start. stopPolling clears it, and the loop
     * checks it once a second.
     */
    private boolean isLoop = true;

    /**
     * 初始化线程
     */
    private void initThread() {
        thread = new Thread(() -> {
            while (isLoop && !Thread.currentThread().isInterrupted()) {
                try {
                    // 执行轮询任务
                    // 只有登录时才执行心跳
                    if (QuYouSdkConfig.getInstance().getUserBean()!=null){
                        upDateStatus();
                    }

                    // 等待60秒，检查中断状态
                    for (int i = 0; i < 60; i++) {
                        if (!isLoop || Thread.currentThread().isInterrupted()) {
                            break;
                        }
                        Thread.sleep(1000);
                    }
                } catch (InterruptedException e) {
                    // Sets the interrupt flag again, because the exception cleared it, then leaves
                    // the loop.
                    Thread.currentThread().interrupt();
                    break;
                }
            }
            FLogUtils.getInstance().d("PollingThread安全退出");
        });
        thread.setName("PollingThread");
    }

    /**
     * 开始轮询
     */
    public synchronized void startPolling() {
        if (thread == null) {
            isLoop = true;
            initThread();
            thread.start();
        }
    }

    /**
     * 停止轮询
     */
    public synchronized void stopPolling() {
        isLoop = false;
        if (thread != null) {
            thread.interrupt();
            // Dropping the reference lets a later startPolling build a fresh thread, since a
            // finished Thread cannot be started again.
            thread = null;
        }
    }

    /**
     * 获取轮询状态
     */
    public boolean getPlollingState() {
        // Reports the flag, not whether the thread is alive.
        return isLoop;
    }

    /**
     * 更新状态
     */
    private void upDateStatus() {
        String upDateStatusUrl = QuYouSdkConfig.getInstance().getUpDateStatusUrl();
        if (TextUtils.isEmpty(upDateStatusUrl)) {
            FLogUtils.getInstance().d("心跳地址为空，跳过本次轮询请求");
            return;
        }

        HttpUtils.getInstance().post(upDateStatusUrl, HttpParameter.upDateStatus(), new HttpRespListener() {
            @Override
            public boolean onSuccess(String resp) {
                QyApiResponse apiResponse = QyApiResponse.parse(resp);

                // A 500 code is handled as an expired session, and the heartbeat data handling
                // below is skipped.
                if (apiResponse.isCode(500)) {
                    FLogUtils.getInstance().e("心跳返回500，退出登录");
                    QuYouSdk.getInstance().handleSessionInvalid("心跳返回500");
                    return false;
                }

                if (apiResponse.isSuccess()) {
                    DealRespData.dealHeartbeatData(resp);
                }

                return false;
            }

            @Override
            public void onFail(String msg) {
                FLogUtils.getInstance().e("心跳异常: " + msg);
            }
        });
    }
}
