/*
 * Builds the signed request parameters for the SDK's HTTP calls. Most builders start from
 * baseParameter, a fresh HashMap of device, game and SDK values read from QuYouSdkConfig. They add
 * call-specific fields and call sign last, so the signature covers every field already in the map.
 * Results are returned either as a map for posting or, for pay and getHttpConcat, as a key=value
 * string.
 */
package cn.tellevel.qysdk.http;

import cn.tellevel.qysdk.QuYouSdkConfig;
import cn.tellevel.qysdk.bean.GameRoleBean;
import cn.tellevel.qysdk.bean.OrderBean;
import cn.tellevel.qysdk.utils.FLogUtils;
import cn.tellevel.qysdk.utils.LwCommonUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

public class HttpParameter {

    /**
     * 基础参数
     */
    public static Map<String, Object> baseParameter() {
        Map<String, Object> map = new HashMap<>();
        map.put("gid", QuYouSdkConfig.getInstance().getGameId());
        map.put("mark", QuYouSdkConfig.getInstance().getMark());
        map.put("cid", QuYouSdkConfig.getInstance().getCpid());
        map.put("imei", QuYouSdkConfig.getInstance().getImei());
        map.put("oaid", QuYouSdkConfig.getInstance().getOaid());
        map.put("androidid", QuYouSdkConfig.getInstance().getAndroidid());
        map.put("versioncode", QuYouSdkConfig.getInstance().getVersioncode());
        map.put("model", QuYouSdkConfig.getInstance().getModel());
        map.put("sdkVersion", QuYouSdkConfig.getInstance().getSdkVersion());
        map.put("ua", QuYouSdkConfig.getInstance().getUA());
        map.put("isRealDev", QuYouSdkConfig.getInstance().getIsRealDev());
        map.put("pm", QuYouSdkConfig.getInstance().getPm());
        // platform carries the same getPm() value as pm.
        map.put("platform", QuYouSdkConfig.getInstance().getPm());
        map.put("isLandScape", QuYouSdkConfig.getInstance().isLandScape());

        // token is added only when a user bean exists. Before login the map has no token key at
        // all.
        if (QuYouSdkConfig.getInstance().getUserBean() != null) {
            map.put("token", QuYouSdkConfig.getInstance().getUserBean().getToken());
        }

        return map;
    }

    /**
     * 初始化接口参数
     */
    public static Map<String, Object> initParameter() {
        Map<String, Object> map = baseParameter();
        map.put("pid", "1");
        sign(map);
        return map;
    }

    /**
     * 上传游戏角色参数
     * @param gameRoleBean 角色信息
     */
    public static Map<String, Object> upGameRoleParameter(GameRoleBean gameRoleBean) {
        Map<String, Object> map = baseParameter();
        // getUserBean() is called without a null check, so this builder expects a logged-in user.
        map.put("token", QuYouSdkConfig.getInstance().getUserBean().getToken());

        try {
            // Role fields are merged over the base fields, so a role field with the same name
            // replaces the base value. pid and type are put afterwards and win over any role field
            // with those names.
            map.putAll(LwCommonUtils.obj2Map(gameRoleBean));
        } catch (Exception e) {
            FLogUtils.getInstance().e("upGameRoleParameter error", e);
        }

        map.put("pid", "2");
        map.put("type", 2);
        sign(map);
        return map;
    }

    /**
     * 查询支付状态参数
     * @param gameOrderId 游戏订单号
     */
    public static Map<String, Object> payStatusParameter(String gameOrderId, int adsdk) {
        Map<String, Object> map = baseParameter();
        map.put("gameOrderId", gameOrderId);
        map.put("adsdk", adsdk);
        sign(map);
        return map;
    }

    /**
     * 签名算法，签名写入参数的sign字段
     */
    public static void sign(Map<String, Object> sortedMap) {
        // A key-sorted TreeMap copy is signed with the apikey, so the signature does not depend on
        // HashMap order. The sign entry is then added to the original map, and any field put after
        // this call is not covered by it.
        sortedMap.put("sign", LwCommonUtils.getParamSgin(new TreeMap<>(sortedMap), QuYouSdkConfig.getInstance().getApikey()));
    }

    /**
     * 登录停留参数
     */
    public static Map<String, Object> loginStayParameter(){
        // Starts from an empty map rather than baseParameter, so only token and sign are sent.
        // This builder also needs a logged-in user.
        Map<String, Object> map = new HashMap<>();
        map.put("token", QuYouSdkConfig.getInstance().getUserBean().getToken());
        sign(map);
        return map;
    }

    /**
     * 拼接签名后的基础参数为 key=value&key=value 形式
     */
    public static String getHttpConcat(){
        Map<String, Object> map = baseParameter();
        sign(map);
        String concat = "";
        // Pairs are joined in HashMap iteration order, and values are appended through plain
        // string conversion. For example, {gid=1, sign=ab} gives either "gid=1&sign=ab" or
        // "sign=ab&gid=1".
        for (String key : map.keySet()) {
            if (concat.equals("")){
                concat += key + "=" + map.get(key);
            }else {
                concat += "&" + key + "=" + map.get(key);
            }
        }
        return concat;
    }

    /**
     * 支付参数
     * @param orderBean 订单信息
     * @param gameRoleBean 角色信息
     */
    public static String payParameter(OrderBean orderBean, GameRoleBean gameRoleBean){
        Map<String, Object> map = baseParameter();

        // If either conversion throws, type and sign are skipped, and the map built so far is
        // still concatenated and returned.
        try {
            map.putAll(LwCommonUtils.obj2Map(orderBean));
            map.putAll(LwCommonUtils.obj2Map(gameRoleBean));
            map.put("type", 1);
            sign(map);
        } catch (Exception e) {
            FLogUtils.getInstance().e("payParameter error", e);
        }

        return LwCommonUtils.concatParams(map);
    }

    /**
     * 更新状态接口参数
     */
    public static Map<String, Object> upDateStatus(){
        Map<String, Object> map = baseParameter();
        if (QuYouSdkConfig.getInstance().getUserBean() != null) {
            map.put("token", QuYouSdkConfig.getInstance().getUserBean().getToken());
        }
        sign(map);
        return map;
    }

}
