/*
 * Reads the game's properties file from assets and copies each entry that is present and
 * non-empty, trimmed, into QySPConfigManager. Keys that are absent or empty leave the stored
 * values as they were, so the file only has to list what it changes.
 */
package cn.tellevel.qysdk.model;

import android.app.Activity;
import android.text.TextUtils;

import cn.tellevel.qysdk.utils.FLogUtils;
import cn.tellevel.qysdk.utils.LwCommonUtils;

import java.util.Properties;

/**
 * 读取 assets 中的游戏配置文件，写入 QySPConfigManager。文件中缺少的项保持原值。
 */
public class QyGameConfig {

    public static final String CONFIG_FILE = "qy_game_config.properties";

    public static void initConfig(Activity activity) {
        // A null result is taken as an unreadable file: it is logged and nothing is written.
        Properties props = LwCommonUtils.readPropertites(activity, CONFIG_FILE);
        if (props == null) {
            FLogUtils.getInstance().e("游戏配置文件读取失败: " + CONFIG_FILE);
            return;
        }
        String privacyShow = props.getProperty("privacy_show");
        if (!TextUtils.isEmpty(privacyShow)) {
            // parseBoolean gives true only for "true" in any letter case; any other text, such as
            // "yes", stores false.
            QySPConfigManager.setGameIsPrivacyShow(activity, Boolean.parseBoolean(privacyShow.trim()));
        }
        String sdkType = props.getProperty("sdk_type");
        if (!TextUtils.isEmpty(sdkType)) {
            // Integer.parseInt throws NumberFormatException on a non-numeric value such as "a",
            // and that ends this method before cpid and sdk_version are read.
            QySPConfigManager.setSdkType(activity, Integer.parseInt(sdkType.trim()));
        }
        String cpid = props.getProperty("cpid");
        if (!TextUtils.isEmpty(cpid)) {
            QySPConfigManager.setSdkCPID(activity, cpid.trim());
        }
        String sdkVersion = props.getProperty("sdk_version");
        if (!TextUtils.isEmpty(sdkVersion)) {
            QySPConfigManager.setSdkVersion(activity, sdkVersion.trim());
        }
    }
}
