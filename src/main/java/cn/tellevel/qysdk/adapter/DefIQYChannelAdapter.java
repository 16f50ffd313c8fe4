/*
 * Default channel adapter, returned when no plugin supplies one. After init it shows update and
 * notice dialogs, builds the float menu and reports success. Login and pay open dialogs unless one
 * is already showing, and logout and exit ask for confirmation first. Shared state lives in the
 * QuYouSdkConfig and QuYouSdk singletons rather than here.
 */
package cn.tellevel.qysdk.adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.TextUtils;

import cn.tellevel.qysdk.QuYouSdk;
import cn.tellevel.qysdk.QuYouSdkConfig;
import cn.tellevel.qysdk.bean.GameRoleBean;
import cn.tellevel.qysdk.bean.OrderBean;
import cn.tellevel.qysdk.dialogs.InitDialog;
import cn.tellevel.qysdk.dialogs.LoginDialog;
import cn.tellevel.qysdk.dialogs.PayDialog;
import cn.tellevel.qysdk.dialogs.UpdateDialog;
import cn.tellevel.qysdk.listener.AdsListener;
import cn.tellevel.qysdk.storage.QyStorage;
import cn.tellevel.qysdk.utils.FLogUtils;
import cn.tellevel.qysdk.utils.LwFloatMenuBuilder;
import cn.tellevel.qysdk.utils.LwResUtils;

/**
 * 默认渠道适配器
 */
public class DefIQYChannelAdapter implements IQYChannelAdapter {

    /**
     * Holds the most recently created login dialog; each login call replaces it, and the pay
     * dialog field below works the same way.
     */
    private LoginDialog loginDialog;
    private PayDialog payDialog;

    @Override
    public void initSuccess(Activity activity) {
        //判断是否要更新
        int isUpdate = QuYouSdkConfig.getInstance().getIsUpdate();
        //更新地址
        String updateUrl = QuYouSdkConfig.getInstance().getUpdateUrl();
        // isUpdate 1 with a URL is a forced update, so only the update dialog shows. Otherwise the
        // notice shows when isNotice is 1, and the update dialog shows whenever a URL exists. So
        // isUpdate 0, isNotice 1 and a URL show both, and isUpdate 1 without a URL also lands in
        // that branch. In every case the float menu, the success callback and the role id clearing
        // follow.
        if (isUpdate == 1 && !TextUtils.isEmpty(updateUrl)) {//强更
            new UpdateDialog(activity).show();
        } else {
            //判断是否要公告
            int isNotice = QuYouSdkConfig.getInstance().getIsNotice();
            if (isNotice == 1) {
                new InitDialog(activity).show();
            }
            //判断是否弹出更新
            if (!TextUtils.isEmpty(updateUrl)) {
                new UpdateDialog(activity).show();
            }
        }

        //显示悬浮球
        QuYouSdkConfig.getInstance().setLwFloatMenu(
                new LwFloatMenuBuilder(activity)
                        .setLogoRes(LwResUtils.getDrawableRes("lw_logo"))
                        .setDefOffsetY(50)
                        .setViewAlpha(0.6f)
                        .setRotateLogo(true)
                        .build()
        );

        //初始化成功
        QuYouSdk.getInstance().getInitListener().onSuccess();

        //清空RoleId
        QyStorage.clearRoleId();

        //注册事件分发
        QuYouSdk.getInstance().setAdsListener(new AdsListener() {
            @Override
            public void onInit() {

            }

            @Override
            public void onLoginSuccess() {

            }

            @Override
            public void onRegisterSuccess() {

            }

            @Override
            public void onCreateGameRole(GameRoleBean gameRoleBean) {

            }

            @Override
            public void onPaySuccess(String extra) {

            }

            @Override
            public void onPayFailed(boolean failed, String msg) {

            }
        });
    }

    @Override
    public void login(Activity activity) {
        // The check is static on LoginDialog, so a login call while any login dialog is showing
        // returns silently instead of stacking another.
        if (LoginDialog.isAnyDialogShowing()) {
            return;
        }
        loginDialog = new LoginDialog(activity);
        loginDialog.show();
    }

    @Override
    public void updateGameRole(Activity activity, GameRoleBean gameRoleBean) {

    }

    @Override
    public void pay(Activity activity, OrderBean orderBean, GameRoleBean gameRoleBean) {
        // Same guard as login, but the skip is logged.
        if (PayDialog.isAnyDialogShowing()) {
            FLogUtils.getInstance().d("DefIQYChannelAdapter.pay skipped: pay dialog already showing");
            return;
        }
        payDialog = new PayDialog(activity);
        // Order and role are set before show, so the dialog has them when it appears.
        payDialog.setData(orderBean, gameRoleBean);
        payDialog.show();
    }

    @Override
    public void loginOut(Activity activity) {
        //启动注销流程
        new AlertDialog.Builder(activity)
                .setTitle("注销")
                .setMessage("是否退出当前账号?")
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Only the confirm button starts logout; cancel has no listener and just
                        // closes the dialog. An exception from the token refresh goes to the
                        // logout listener's onFailed instead of propagating.
                        try {
                            QuYouSdk.getInstance().refreshSessionTokenForLogout(activity);
                        } catch (Exception e) {
                            QuYouSdk.getInstance().getLogoutListener().onFailed(e.getMessage());
                        }
                    }
                })
                .setNegativeButton("取消", null)
                .show();
    }

    @Override
    public void setSwitchUser(Activity activity) {
    }

    @Override
    public void exit(Activity activity) {
        // Cancel has no listener, so declining only closes the dialog and nothing is torn down.
        new AlertDialog.Builder(activity)
                .setTitle("退出")
                .setMessage("是否退出游戏?")
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Teardown order is float menu, user, polling, exit listener, then role
                        // id, so polling has already stopped when the listener runs.
                        QuYouSdkConfig.getInstance().getLwFloatMenu().destroyFloat();
                        //清空用户数据
                        QuYouSdkConfig.getInstance().setUserBean(null);
                        //立即停止定时任务
                        QuYouSdk.getInstance().stopPolling();
                        //执行具体的退出操作
                        QuYouSdk.getInstance().getExitListener().onSuccess();
                        //清空RoleId
                        QyStorage.clearRoleId();
                    }
                })
                .setNegativeButton("取消", null)
                .show();
    }
}
