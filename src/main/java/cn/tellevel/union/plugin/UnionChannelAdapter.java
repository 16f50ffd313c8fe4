/*
 * Bridges the game-facing QuYouSdk to the Bst channel SDK. initSuccess starts Bst and registers
 * one GCallback that routes init, login, logout and account-change events back to QuYouSdk
 * listeners, so it must run before login or pay. A channel uid from Bst login is posted to the
 * check-user server by mLogin2Server, which turns the reply into a UserBean stored in
 * QuYouSdkConfig. pay asks the create-pay server for an order and then either opens Bst recharge
 * with an MD5-signed order or a web pay dialog. The uid field is shared by the callbacks, login
 * and the pay signature.
 */
package cn.tellevel.union.plugin;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import cn.tellevel.qysdk.QuYouDeviceAdapter;
import cn.tellevel.qysdk.QuYouSdk;
import cn.tellevel.qysdk.QuYouSdkConfig;
import cn.tellevel.qysdk.adapter.IQYChannelAdapter;
import cn.tellevel.qysdk.bean.GameRoleBean;
import cn.tellevel.qysdk.bean.OrderBean;
import cn.tellevel.qysdk.bean.UserBean;
import cn.tellevel.qysdk.dialogs.InitDialog;
import cn.tellevel.qysdk.dialogs.PayDialog;
import cn.tellevel.qysdk.dialogs.UpdateDialog;
import cn.tellevel.qysdk.http.HttpParameter;
import cn.tellevel.qysdk.http.HttpRespListener;
import cn.tellevel.qysdk.http.HttpUtils;
import cn.tellevel.qysdk.utils.FLogUtils;
import cn.tellevel.qysdk.utils.LwCommonUtils;

import com.bstsdk.usrcck.BstSDKManager;
import com.bstsdk.usrcck.model.GameRoleData;
import com.bstsdk.usrcck.model.OrderInfo;
import com.bstsdk.usrcck.units.BaseTools;
import com.bstsdk.usrcck.units.BstConfig;
import com.bstsdk.usrcck.units.GCallback;

import java.util.Map;

import org.json.JSONObject;

/**
 * 渠道SDK接口(适配器接口)
 */
public class UnionChannelAdapter implements IQYChannelAdapter {
    /**
     * When true, mLogin2Server reports its outcome to the switch-account listener instead of the
     * login listener and clears the flag, so only one result is routed that way.
     */
    private boolean isPlatformSwitch = false;
    /**
     * Captured in initSuccess; used for the dialogs and for the login-failure toast in the
     * callback.
     */
    private Activity mActivity;
    /**
     * Channel user id; empty means no channel login. Set by sdk_login_success, cleared by
     * sdk_logout, relogin, loginOut and setSwitchUser.
     */
    private String uid = "";
    private boolean isLogin=false;
    /**
     * Holds the last order passed to pay.
     */
    private OrderBean orderBean;
    @Override
    public void initSuccess(Activity act) {
        //第三方SDK初始化
        this.mActivity = act;

        FLogUtils.getInstance().d("start---initSuccess");
        // The notice dialog appears only when the config flag equals 1, and the update dialog only
        // when an update URL is configured; both are shown before Bst init starts.
        if (QuYouSdkConfig.getInstance().getIsNotice() == 1)
            new InitDialog(mActivity).show();

        if (!TextUtils.isEmpty(QuYouSdkConfig.getInstance().getUpdateUrl()))
            new UpdateDialog(mActivity).show();
        // Bst onCreate is called with the activity before init so the SDK has it when registering
        // the callback.
        BstSDKManager.getInstance().onCreate(act);
        BstSDKManager.getInstance().init(mActivity, new GCallback() {
            @Override
            public void sdk_init_success() {
                //初始化成功，在此处调用初始化完成的回调
                QuYouSdk.getInstance().getInitListener().onSuccess();
                Log.i("GCallback", "初始化成功");
            }

            @Override
            public void sdk_init_fail() {
                //初始化失败，在此处调用初始化失败的回调
                QuYouSdk.getInstance().getInitListener().onFailed("联运SDK初始化失败！");
                Log.i("GCallback", "初始化失败");
            }

            @Override
            public void sdk_login_success(String uid) {
                //验证成功，在此处验证游戏服务器
                UnionChannelAdapter.this.uid = uid;
                // The uid is stored before the server check, so a later login() can retry the
                // check without showing Bst login again even if this one fails.
                mLogin2Server(uid);
                isLogin = true;
            }

            @Override
            public void sdk_login_fail(int i, String resp) {
                // The Bst failure text is both shown to the user and passed to the login listener.
                Toast.makeText(mActivity, resp, Toast.LENGTH_SHORT).show();
                //验证失败，提示描述给用户
                QuYouSdk.getInstance().getLoginListener().onFailed(resp);
            }

            @Override
            public void sdk_logout() {
                //注销成功，开发者在此处进行注销处理
                UnionChannelAdapter.this.uid = "";
                // Clearing uid makes the next login() show the Bst login window.
                QuYouSdk.getInstance().getLogoutListener().onSuccess();

            }

            @Override
            public void sdk_recharge_success(String s) {
                //不用处理
            }

            @Override
            public void sdk_recharge_fail(int i, String s) {
                //不用处理
            }

            @Override
            public void exit_app() {
                //退出应用
                System.exit(0);
            }

            @Override
            public void relogin() {
                //切换账号
                BstSDKManager.getInstance().SdkChangeAccount();
                QuYouSdk.getInstance().getLogoutListener().onSuccess();
                FLogUtils.getInstance().e("切换账号: " + QuYouSdkConfig.getInstance().getUserBean().toString());
                UnionChannelAdapter.this.uid = "";
            }

            @Override
            public void js_create_order_success_callback(String s) {
                //不用处理
            }

            @Override
            public void show_float_view(String s) {
                //不用处理
            }

            @Override
            public void close_sdk_rechargewindow() {
                //不用处理
            }

            @Override
            public void show_sdk_webview_width(int i) {
                //不用处理
            }

            @Override
            public void show_sdk_webview() {
                //不用处理
            }

            @Override
            public void hide_sdk_loginwindow() {
                //不用处理
            }
        });

    }

    @Override
    public void login(Activity activity) {
        //渠道登录
        if (TextUtils.isEmpty(QuYouSdkConfig.getInstance().getOaid())) {
            QuYouDeviceAdapter quYouDeviceAdapter = new QuYouDeviceAdapter();
            QuYouSdkConfig.getInstance().refreshOaidAfterConsent(quYouDeviceAdapter, activity);
        }
        // Three cases: uid known but no server user (null bean, null or empty uID) repeats the
        // server check silently; uid and server user both known reports the stored user with no
        // network call; no uid opens the Bst login window, whose result arrives through
        // sdk_login_success.
        if (!TextUtils.isEmpty(uid)) {
            if (QuYouSdkConfig.getInstance().getUserBean() == null
                    || QuYouSdkConfig.getInstance().getUserBean().getuID() == null
                    || QuYouSdkConfig.getInstance().getUserBean().getuID().isEmpty()) {
                //跳过验证和登录弹窗
                mLogin2Server(uid);
            } else {
                FLogUtils.getInstance().e("已登录: login()");
                QuYouSdk.getInstance().getLoginListener()
                        .onSuccess(QuYouSdkConfig.getInstance().getUserBean());
            }

        } else {
            FLogUtils.getInstance().e("拉起登录: SdkShowLogin()");
            BstSDKManager.getInstance().SdkShowLogin();

        }
    }

    /**
     * 将第三方的用户信息上传给游戏服进行验证返回即可
     *
     * @param userId 第三方userId
     */
    private void mLogin2Server(String userId) {
        // Request is the shared base parameters plus the channel uid.
        Map<String, Object> map = HttpParameter.baseParameter();
        map.put("uid", userId);
        FLogUtils.getInstance().e("mLogin2Server参数: " +map.toString());

        String urlString = QuYouSdkConfig.getInstance().getCheckUserUrl();
        HttpUtils.getInstance().post(urlString, map, new HttpRespListener() {
            @Override
            public boolean onSuccess(String response) {
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    // code and msg are read with getInt and getString, which throw when either is
                    // absent, sending even a success reply without msg into the parse-failure
                    // branch.
                    int code = jsonObject.getInt("code");
                    String msg = jsonObject.getString("msg");

                    if (code == 200) {
                        // data is read as text and parsed as a second JSONObject; sid, stoken and
                        // isreg are all required.
                        String data = jsonObject.getString("data");
                        JSONObject jsonData = new JSONObject(data);
                        String sid = jsonData.getString("sid");
                        String stoken = jsonData.getString("stoken");
                        boolean isreg=jsonData.getBoolean("isreg");
                        // Only when the server reports a fresh registration are the issued u and p
                        // saved under the keys account and password in the "data" store.
                        if(isreg){
                            String u=jsonData.getString("u");
                            String p=jsonData.getString("p");
                            LwCommonUtils.putString("data","account",u);
                            LwCommonUtils.putString("data","password",p);
                        }
                        // The server's sid becomes the user id, and stoken is stored both as the
                        // game token and as the user token.
                        UserBean userBean = new UserBean();
                        userBean.setuID(sid);
                        userBean.setToken(stoken);//游戏服token
                        userBean.setUserToken(stoken);
                        QuYouSdkConfig.getInstance().setUserBean(userBean);

                        isLogin = true;
                        // Success goes to exactly one listener, chosen by isPlatformSwitch.
                        if (isPlatformSwitch) {
                            isPlatformSwitch = false;
                            QuYouSdk.getInstance().getSwitchAccountListener().onSuccess(userBean);
                        } else
                            QuYouSdk.getInstance().getLoginListener().onSuccess(userBean);

                    } else {
                        if (isPlatformSwitch) {
                            isPlatformSwitch = false;
                            // The message carries the server code and text, e.g. code 500 with msg
                            // "x" gives "请求失败,state=500提示:x".
                            QuYouSdk.getInstance().getSwitchAccountListener().onFailed("请求失败,state=" + code + "提示:" + msg);
                        } else {
                            QuYouSdk.getInstance().getLoginListener().onFailed("请求失败,state=" + code + "提示:" + msg);
                        }
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    // Any JSON error from the lines above ends here, with the same listener choice
                    // as on success.
                    if (isPlatformSwitch) {
                        isPlatformSwitch = false;
                        QuYouSdk.getInstance().getSwitchAccountListener().onFailed("YQSDK解析数据失败");
                    } else {
                        QuYouSdk.getInstance().getLoginListener().onFailed("YQSDK解析数据失败");
                    }
                }
                return false;
            }

            @Override
            public void onFail(String reason) {
                // Network failures get a prefix that depends on whether this was an account switch
                // or a login.
                if (isPlatformSwitch) {
                    isPlatformSwitch = false;
                    QuYouSdk.getInstance().getSwitchAccountListener().onFailed("切换账号失败：" + reason);
                } else {
                    QuYouSdk.getInstance().getLoginListener().onFailed("登录失败：" + reason);
                }
            }
        });
    }

    @Override
    public void loginOut(Activity activity) {
        //渠道注销
        uid = "";
        FLogUtils.getInstance().e("UnionChannelAdapter: loginOut");
    }

    @Override
    public void setSwitchUser(Activity activity) {
        //渠道切换账号
        uid = "";
        FLogUtils.getInstance().e("UnionChannelAdapter: setSwitchUser");
    }

    @Override
    public void exit(Activity activity) {
        //渠道退出
        FLogUtils.getInstance().e("UnionChannelAdapter: exit");
    }

    /*上报渠道角色信息*/
    @Override
    public void updateGameRole(Activity activity, GameRoleBean gameRoleBean) {

        // Copies the role into Bst's model; a null or blank level becomes "1" and a null or blank
        // VIP level "0". The friend list is fixed to "[]" and the event name to "0", while pay
        // uses "4".
        GameRoleData gameRoleData = new GameRoleData();
        gameRoleData.setServerId(gameRoleBean.getServerID());
        gameRoleData.setServerName(gameRoleBean.getServerName());
        gameRoleData.setRoleId(gameRoleBean.getGameRoleID());
        gameRoleData.setRoleName(gameRoleBean.getGameRoleName());
        gameRoleData.setRoleLevel((gameRoleBean.getLevel() == null || gameRoleBean.getLevel().trim().isEmpty()) ? "1" : gameRoleBean.getLevel());
        gameRoleData.setRoleBalance(gameRoleBean.getGameBalance());
        gameRoleData.setPartyRoleId(gameRoleBean.getPartyRoleId());
        gameRoleData.setRolePower(gameRoleBean.getGameRolePower());
        gameRoleData.setVipLevel((gameRoleBean.getVipLevel() == null || gameRoleBean.getVipLevel().trim().isEmpty()) ? "0" : gameRoleBean.getVipLevel());
        gameRoleData.setRoleGender(gameRoleBean.getGameRoleGender());
        gameRoleData.setPartyName(gameRoleBean.getPartyName());
        gameRoleData.setProfessionId(gameRoleBean.getProfessionId());
        gameRoleData.setProfession(gameRoleBean.getProfession());
        gameRoleData.setFriendList("[]");
        gameRoleData.setEventName("0");
        BstSDKManager.getInstance().SdkUploadGameRoleInfo(gameRoleData);
    }

    @Override
    public void pay(Activity activity, OrderBean orderBean, GameRoleBean gameRoleBean) {
        this.orderBean=orderBean;
        // goodsCount and tm are sent as strings; tm is Unix time in seconds.
        Map<String, Object> map = HttpParameter.baseParameter();
        map.put("amount", orderBean.getAmount());
        map.put("gameOrderId", orderBean.getGameOrderId());
        map.put("gameRoleID", gameRoleBean.getGameRoleID());
        map.put("goodsID", orderBean.getGoodsID());
        map.put("goodsName", orderBean.getGoodsName());
        map.put("goodsCount", "" + orderBean.getGoodsCount());
        map.put("goodsDesc", orderBean.getGoodsDesc());
        map.put("extrasParams", orderBean.getExtrasParams());
        map.put("isWeiGame", orderBean.getIsWeiGame());
        map.put("tm", "" + System.currentTimeMillis() / 1000);

        String urlString = QuYouSdkConfig.getInstance().getCreatePayUrl();
        HttpUtils.getInstance().post(urlString, map, new HttpRespListener() {
            @Override
            public boolean onSuccess(String response) {
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    int code = jsonObject.getInt("code");
                    // Code 200 opens Bst recharge, code 300 opens the web PayDialog with the
                    // returned payUrl, and any other code only shows the server msg.
                    if (code == 200) {

                        String data = jsonObject.optString("data");
                        JSONObject jsonData = new JSONObject(data);
                        String orderId = jsonData.optString("orderid");
                        // The charged amount comes from the server reply, not from orderBean;
                        // optString gives "" when it is absent, and Double.valueOf("") then throws
                        // into the catch below.
                        String amount=jsonData.optString("amount");
                        GameRoleData gameRoleData = new GameRoleData();
                        gameRoleData.setServerId(gameRoleBean.getServerID());
                        gameRoleData.setServerName(gameRoleBean.getServerName());
                        gameRoleData.setRoleId(gameRoleBean.getGameRoleID());
                        gameRoleData.setRoleName(gameRoleBean.getGameRoleName());
                        gameRoleData.setRoleLevel((gameRoleBean.getLevel() == null || gameRoleBean.getLevel().trim().isEmpty()) ? "1" : gameRoleBean.getLevel());
                        gameRoleData.setRoleBalance(gameRoleBean.getGameBalance());
                        gameRoleData.setPartyRoleId(gameRoleBean.getPartyRoleId());
                        gameRoleData.setRolePower(gameRoleBean.getGameRolePower());
                        gameRoleData.setVipLevel((gameRoleBean.getVipLevel() == null || gameRoleBean.getVipLevel().trim().isEmpty()) ? "0" : gameRoleBean.getVipLevel());
                        gameRoleData.setRoleGender(gameRoleBean.getGameRoleGender());
                        gameRoleData.setPartyName(gameRoleBean.getPartyName());
                        gameRoleData.setProfessionId(gameRoleBean.getProfessionId());
                        gameRoleData.setProfession(gameRoleBean.getProfession());
                        gameRoleData.setFriendList("[]");
                        gameRoleData.setEventName("4");
                        OrderInfo orderInfo = new OrderInfo();
                        orderInfo.setCpOrderID(orderBean.getGameOrderId());
                        orderInfo.setAmount(Double.valueOf(amount));
                        orderInfo.setCount(orderBean.getGoodsCount());
                        orderInfo.setGoodsID(orderBean.getGoodsID());
                        orderInfo.setGoodsName(orderBean.getGoodsName());
                        orderInfo.setGoodsDesc(orderBean.getGoodsDesc());
                        orderInfo.setExtrasParams("[]");
                        String timestamp = String.valueOf(System.currentTimeMillis());
                        // The plain text is the fixed key=value template followed directly by the
                        // YQ_YMKEY manifest value, then MD5-hashed. Amount is in cents, rounded:
                        // 6.0 gives 600 and 0.1 gives round(10.000000000000002) = 10. The
                        // timestamp here is milliseconds, unlike tm in the request, and the same
                        // string is passed to SdkShowRecharge so both sides hash equal text.
                        String paySign = ("amount={amount}&app_id={app_id}&cporder={cporder}&timestamp={timestamp}&uid={uid}" + LwCommonUtils.getMetaData(QuYouSdk.getInstance().getContext(), "YQ_YMKEY"))
                                .replace("{amount}", "" + Math.round(orderInfo.getAmount() * 100)).replace("{app_id}", BstConfig.APP_ID)
                                .replace("{cporder}", orderInfo.getCpOrderID()).replace("{uid}", uid)
                                .replace("{timestamp}", timestamp);
                        paySign = BaseTools.md5(paySign);
                        FLogUtils.getInstance().e("签名： "+paySign);
                        BstSDKManager.getInstance().SdkShowRecharge(gameRoleData, orderInfo, timestamp, paySign);

                    } else if (code == 300) {
                        String data = jsonObject.optString("data");
                        JSONObject jsonData = new JSONObject(data);
                        String payUrl = jsonData.optString("payUrl");

                        // The pay URL is stored in the shared config before the dialog is built.
                        QuYouSdkConfig.getInstance().setPayUrl(payUrl);
                        PayDialog payDialog = new PayDialog(activity);
                        payDialog.setData(orderBean, gameRoleBean);
                        payDialog.show();
                    } else {
                        String msg = jsonObject.optString("msg", "请求失败");
                        FLogUtils.getInstance().e("请求失败,state=" + code + "\n错误提示:" + msg);
                        if (activity != null) {
                            // Wrapped in runOnUiThread so the toast is posted to the main thread
                            // whichever thread delivers the response; a null activity skips the
                            // toast and leaves only the log line.
                            activity.runOnUiThread(() -> Toast.makeText(activity.getApplicationContext(), msg, Toast.LENGTH_LONG).show());
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // Parse errors in the pay flow are reported through the init listener, not
                    // through any pay callback.
                    QuYouSdk.getInstance().getInitListener().onFailed("解析数据失败");
                }
                return false;
            }

            @Override
            public void onFail(String reason) {
                FLogUtils.getInstance().e("联运支付配置出错!" + reason);
                // Network failures in the pay flow are also reported through the init listener,
                // with the raw reason.
                QuYouSdk.getInstance().getInitListener().onFailed(reason);
            }
        });

    }

}
