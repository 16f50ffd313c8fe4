/*
 * Declares the channel operations the SDK can delegate: post-init notice, login, role update,
 * payment with order and role, logout, account switch and exit, each given the calling activity.
 */
package cn.tellevel.qysdk.adapter;

import android.app.Activity;

import cn.tellevel.qysdk.bean.GameRoleBean;
import cn.tellevel.qysdk.bean.OrderBean;

/**
 * 渠道适配器接口
 */
public interface IQYChannelAdapter {

    void initSuccess(Activity activity);

    void login(Activity activity);

    void updateGameRole(Activity activity, GameRoleBean gameRoleBean);

    void pay(Activity activity, OrderBean orderBean, GameRoleBean gameRoleBean);

    void loginOut(Activity activity);

    void setSwitchUser(Activity activity);

    void exit(Activity activity);
}
