/*
 * Turns requests from an H5 game page into QuYouSdk calls for privacy consent, init, pay, role
 * update and exit. handlePay and handleUpdateGameRole parse a JSON params string. They read each
 * field through optString or optInt, which accept several spellings of the same key, and fill
 * GameRoleBean and OrderBean before handing them to the SDK. Pay beans then go through
 * default-filling, so the checked role and order fields reach the SDK non-empty. Parsing errors
 * are thrown to the caller rather than handled here.
 */
package cn.tellevel.qysdk.h5;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import cn.tellevel.qysdk.QuYouSdk;
import cn.tellevel.qysdk.bean.GameRoleBean;
import cn.tellevel.qysdk.bean.OrderBean;
import cn.tellevel.qysdk.model.QySPConfigManager;
import cn.tellevel.qysdk.utils.FLogUtils;

import java.math.BigDecimal;
import java.util.UUID;

import org.json.JSONObject;

public final class QyH5ActionSupport {

    private QyH5ActionSupport() {
    }

    /**
     * Records privacy consent in shared config, tells the SDK consent was granted, then starts
     * init, so consent is stored before init is called. A null argument makes this a no-op.
     */
    public static void handleH5PrivacyAgree(Context activityContext, Activity activity) {
        if (activityContext == null || activity == null) {
            return;
        }
        QySPConfigManager.setUserIsAllowPrivacy(activityContext, true);
        QuYouSdk.getInstance().onPrivacyConsentGranted(activityContext);
        QuYouSdk.getInstance().init(activity);
    }

    /**
     * Refusing only closes the activity; nothing is stored here.
     */
    public static void handleH5PrivacyRefuse(Activity activity) {
        if (activity != null) {
            activity.finish();
        }
    }

    public static void handleInit(Activity activity) {
        if (activity != null) {
            QuYouSdk.getInstance().init(activity);
        }
    }

    /**
     * Builds role and order beans from the JSON params and starts SDK payment. Malformed JSON
     * throws a JSONException, and a non-numeric amount throws NumberFormatException from
     * parseAmount. Both propagate, and QyH5SdkDelegate.pay turns them into a failed pay callback.
     */
    public static void handlePay(Activity activity, String params) throws Exception {
        if (activity == null) {
            return;
        }
        JSONObject jsonObject = new JSONObject(params);
        GameRoleBean roleBean = new GameRoleBean();
        // Keys are tried left to right: with {"roleId":"7","gameRoleID":"9"} the role id becomes
        // "9".
        roleBean.setGameRoleID(optString(jsonObject, "gameRoleID", "gameRoleId", "roleId"));
        roleBean.setGameRoleName(optString(jsonObject, "gameRoleName", "roleName"));
        roleBean.setServerID(optString(jsonObject, "serverID", "serverId"));
        roleBean.setServerName(optString(jsonObject, "serverName"));
        applyPayRoleDefaults(roleBean);

        OrderBean orderBean = new OrderBean();
        // With only productName "Gems" present, both the goods description and the goods name
        // become "Gems".
        orderBean.setGoodsDesc(optString(jsonObject, "goodsDesc", "productDesc", "productName"));
        orderBean.setGameOrderId(optString(jsonObject, "gameOrderId", "orderId"));
        orderBean.setGoodsName(optString(jsonObject, "goodsName", "productName"));
        // Count falls back to 1 when neither key is present or the value cannot be read as an int.
        orderBean.setGoodsCount(optInt(jsonObject, 1, "goodsCount", "quantity"));
        // If both amount and price are absent, the empty string maps to BigDecimal.ZERO; "6.00"
        // becomes 6.00 with its scale kept.
        orderBean.setAmount(parseAmount(optString(jsonObject, "amount", "price")));
        orderBean.setGoodsID(optString(jsonObject, "goodsID", "goodsId", "productId"));
        orderBean.setExtrasParams(optString(jsonObject, "extrasParams", "extras", "extra", "ext"));
        // H5 订单统一标记为小游戏支付。
        orderBean.setIsWeiGame(1);
        // Defaults run after all parsing, so only fields that are still empty get filled.
        applyPayOrderDefaults(orderBean);
        FLogUtils.getInstance().d("QyH5ActionSupport.handlePay final order=" + orderBean);
        FLogUtils.getInstance().d("QyH5ActionSupport.handlePay final role=" + roleBean);

        QuYouSdk.getInstance().pay(activity, orderBean, roleBean);
    }

    /**
     * Fills each empty role field with a fixed placeholder; TextUtils.isEmpty treats null and ""
     * alike. handlePay never reads level from the params, so this check is what supplies it.
     */
    private static void applyPayRoleDefaults(GameRoleBean roleBean) {
        if (TextUtils.isEmpty(roleBean.getGameRoleID())) {
            roleBean.setGameRoleID("h5_role_1");
        }
        if (TextUtils.isEmpty(roleBean.getGameRoleName())) {
            roleBean.setGameRoleName("H5默认角色");
        }
        if (TextUtils.isEmpty(roleBean.getServerID())) {
            roleBean.setServerID("1");
        }
        if (TextUtils.isEmpty(roleBean.getServerName())) {
            roleBean.setServerName("默认服务器");
        }
        if (TextUtils.isEmpty(roleBean.getLevel())) {
            roleBean.setLevel("1");
        }
    }

    /**
     * Fills empty order fields. A missing game order id becomes a random UUID with its hyphens
     * removed, which is 32 hex characters, so each defaulted order gets its own id.
     */
    private static void applyPayOrderDefaults(OrderBean orderBean) {
        if (TextUtils.isEmpty(orderBean.getGameOrderId())) {
            orderBean.setGameOrderId(UUID.randomUUID().toString().replace("-", ""));
        }
        if (TextUtils.isEmpty(orderBean.getGoodsName())) {
            orderBean.setGoodsName("默认商品");
        }
        // This runs after the goods name default, so an order with neither a name nor a
        // description gets the default name in both.
        if (TextUtils.isEmpty(orderBean.getGoodsDesc())) {
            orderBean.setGoodsDesc(orderBean.getGoodsName());
        }
        if (TextUtils.isEmpty(orderBean.getGoodsID())) {
            orderBean.setGoodsID("101");
        }
        if (TextUtils.isEmpty(orderBean.getExtrasParams())) {
            orderBean.setExtrasParams("h5_pay");
        }
    }

    /**
     * Reads the full role profile and passes it to setGameRole. Unlike handlePay, no defaults are
     * applied, so any field whose keys are all absent or null is sent as an empty string.
     */
    public static void handleUpdateGameRole(Activity activity, String params) throws Exception {
        if (activity == null) {
            return;
        }
        JSONObject jsonObject = new JSONObject(params);
        GameRoleBean roleBean = new GameRoleBean();
        roleBean.setServerID(optString(jsonObject, "serverID", "serverId"));
        roleBean.setServerName(optString(jsonObject, "serverName"));
        roleBean.setGameRoleName(optString(jsonObject, "gameRoleName", "roleName"));
        roleBean.setGameRoleID(optString(jsonObject, "gameRoleID", "gameRoleId", "roleId"));
        roleBean.setLevel(optString(jsonObject, "level", "roleLevel"));
        roleBean.setVipLevel(optString(jsonObject, "vipLevel", "0"));
        roleBean.setGameBalance(optString(jsonObject, "gameBalance", "0"));
        roleBean.setPartyName(optString(jsonObject, "partyName"));
        roleBean.setRoleCreateTime(optString(jsonObject, "roleCreateTime", "0"));
        roleBean.setPartyId(optString(jsonObject, "partyId", "0"));
        roleBean.setGameRoleGender(optString(jsonObject, "gameRoleGender"));
        roleBean.setGameRolePower(optString(jsonObject, "gameRolePower", "0"));
        roleBean.setPartyRoleId(optString(jsonObject, "partyRoleId", "0"));
        roleBean.setPartyRoleName(optString(jsonObject, "partyRoleName"));
        roleBean.setProfessionId(optString(jsonObject, "professionId", "0"));
        roleBean.setProfession(optString(jsonObject, "profession"));
        roleBean.setFriendlist(optString(jsonObject, "friendlist"));
        QuYouSdk.getInstance().setGameRole(activity, roleBean);
    }

    public static void handleExit(Activity activity) {
        if (activity != null) {
            QuYouSdk.getInstance().exit(activity);
        }
    }

    /**
     * Returns the first key that is present with a non-null value, converted to a string (a number
     * 12 gives "12"). A JSON null is skipped so the next key is tried. Returns "" when no key
     * matches.
     */
    private static String optString(JSONObject jsonObject, String... keys) {
        for (String key : keys) {
            if (jsonObject.has(key) && !jsonObject.isNull(key)) {
                return jsonObject.optString(key, "");
            }
        }
        return "";
    }

    /**
     * Uses the same key search as optString. The first present, non-null key decides the result
     * even if its value is not numeric; in that case defaultValue is returned and later keys are
     * not tried.
     */
    private static int optInt(JSONObject jsonObject, int defaultValue, String... keys) {
        for (String key : keys) {
            if (jsonObject.has(key) && !jsonObject.isNull(key)) {
                return jsonObject.optInt(key, defaultValue);
            }
        }
        return defaultValue;
    }

    /**
     * Null or empty input maps to zero. Any other text must be a valid decimal, or the constructor
     * throws.
     */
    private static BigDecimal parseAmount(String amount) {
        if (amount == null || amount.isEmpty()) {
            return BigDecimal.ZERO;
        }
        return new BigDecimal(amount);
    }
}
