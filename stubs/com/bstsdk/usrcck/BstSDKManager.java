/*
 * Stand-in for the channel SDK that the union plug-in calls. It is not the real channel
 * SDK (a sign-in and billing service that cannot be had here): it only lets the plug-in run.
 */
package com.bstsdk.usrcck;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;

import com.bstsdk.usrcck.model.GameRoleData;
import com.bstsdk.usrcck.model.OrderInfo;
import com.bstsdk.usrcck.units.GCallback;

import java.util.UUID;

/**
 * Init reports success; login reports a stand-in account id (kept until SdkChangeAccount);
 * the role is kept; recharge never takes money and answers unpaid.
 */
public class BstSDKManager {

    public static final int RECHARGE_UNPAID = -1;

    private static final BstSDKManager INSTANCE = new BstSDKManager();

    private GCallback callback;
    private String accountId = "";
    private GameRoleData gameRoleData;
    private OrderInfo lastOrder;
    private String lastSign = "";
    private String lastTimestamp = "";

    public static BstSDKManager getInstance() {
        return INSTANCE;
    }

    public void onAppCreate(Application application) {
    }

    public void attachBaseContext(Application application, Context base) {
    }

    public void onCreate(Activity activity) {
    }

    public void init(Activity activity, GCallback callback) {
        this.callback = callback;
        callback.sdk_init_success();
    }

    public void SdkShowLogin() {
        if (accountId.isEmpty()) {
            accountId = "bst" + UUID.randomUUID().toString().replace("-", "").substring(0, 12);
        }
        callback.sdk_login_success(accountId);
    }

    public void SdkChangeAccount() {
        accountId = "";
    }

    public void SdkUploadGameRoleInfo(GameRoleData gameRoleData) {
        this.gameRoleData = gameRoleData;
    }

    public void SdkShowRecharge(GameRoleData gameRoleData, OrderInfo orderInfo, String timestamp, String sign) {
        this.gameRoleData = gameRoleData;
        this.lastOrder = orderInfo;
        this.lastSign = sign;
        this.lastTimestamp = timestamp;
        callback.sdk_recharge_fail(RECHARGE_UNPAID, "unpaid: " + orderInfo.getCpOrderID());
    }

    public GameRoleData getGameRoleData() {
        return gameRoleData;
    }

    public OrderInfo getLastOrder() {
        return lastOrder;
    }

    public String getLastSign() {
        return lastSign;
    }

    public String getLastTimestamp() {
        return lastTimestamp;
    }

    /** The callback given to init, through which the channel's own screens report (logout, relogin). */
    public GCallback getCallback() {
        return callback;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public void onDestroy() {
    }

    public void onNewIntent(Intent intent) {
    }

    public void onPause() {
    }

    public void onStart() {
    }

    public void onRestart() {
    }

    public void onResume() {
    }

    public void onStop() {
    }
}
