/*
 * Holds one plugin description as six strings, each "" until set. The underscore names are used as
 * they stand in both the fields and the accessors, and no value is checked or parsed here.
 */
package cn.tellevel.qysdk.bean;

/**
 * 插件描述（assets 中 qy_plugin 开头的 json）
 */
public class PluginBean {

    private String plugin_name = "";
    private String lifecycle_c_name = "";
    private String sdk_c_name = "";
    /**
     * version is kept as text, so no ordering or comparison of versions happens in this class.
     */
    private String version = "";
    private String description = "";
    /**
     * Like every other field here, expand is "" until set, never null unless null is passed in.
     */
    private String expand = "";

    public String getPlugin_name() {
        return plugin_name;
    }

    public void setPlugin_name(String plugin_name) {
        this.plugin_name = plugin_name;
    }

    public String getLifecycle_c_name() {
        return lifecycle_c_name;
    }

    public void setLifecycle_c_name(String lifecycle_c_name) {
        this.lifecycle_c_name = lifecycle_c_name;
    }

    public String getSdk_c_name() {
        return sdk_c_name;
    }

    public void setSdk_c_name(String sdk_c_name) {
        this.sdk_c_name = sdk_c_name;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getExpand() {
        return expand;
    }

    public void setExpand(String expand) {
        this.expand = expand;
    }
}
