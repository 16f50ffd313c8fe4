/*
 * Loads plugin descriptions from JSON assets, creates each plugin's lifecycle adapter by
 * reflection, and passes every host lifecycle call on to those adapters, with a built-in default
 * adapter always first. The single instance builds its lists once, in the constructor. init()
 * fills pluginBeans, then getPlugins() turns them into iqyActivityAdapters and the index-aligned
 * adapterBeans. Channel adapters are created on request by plugin name and fall back to the
 * default channel adapter. onCreate also forces immersive full screen and swallows the back key
 * before it reaches the adapters.
 */
package cn.tellevel.qysdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;

import cn.tellevel.qysdk.adapter.DefActivityAdapter;
import cn.tellevel.qysdk.adapter.DefIQYChannelAdapter;
import cn.tellevel.qysdk.adapter.IQYActivityAdapter;
import cn.tellevel.qysdk.adapter.IQYChannelAdapter;
import cn.tellevel.qysdk.bean.PluginBean;
import cn.tellevel.qysdk.model.QySPConfigManager;
import cn.tellevel.qysdk.utils.CrashLogger;
import cn.tellevel.qysdk.utils.EdgeSwipeUtils;
import cn.tellevel.qysdk.utils.FLogUtils;
import cn.tellevel.qysdk.utils.LwCommonUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public final class QuYouSdkManager {

    /**
     * 单例对象
     */
    private static volatile QuYouSdkManager quYouSdkManager;

    /**
     * 插件bean集合
     */
    private List<PluginBean> pluginBeans = new ArrayList<>();

    /**
     * 活动插件适配器集合
     */
    private List<IQYActivityAdapter> iqyActivityAdapters = new ArrayList<>();

    /**
     * 与 iqyActivityAdapters 同下标的插件bean（加载失败的插件不在其中）
     */
    private List<PluginBean> adapterBeans = new ArrayList<>();

    /**
     * 渠道适配器
     */
    private IQYChannelAdapter iqyChannelAdapter;

    /**
     * init() must run before getPlugins(), because getPlugins() reads pluginBeans.get(0) and walks
     * the beans that init() parsed. The lists are not rebuilt after construction.
     */
    private QuYouSdkManager() {
        init();
        getPlugins();
    }

    public static QuYouSdkManager getInstance() {
        // Double-checked locking: the volatile field lets this unlocked check see a fully built
        // instance. The second check inside the lock stops two threads that both saw null from
        // each building a manager and scanning the assets twice.
        if (quYouSdkManager == null) {
            synchronized (QuYouSdkManager.class) {
                if (quYouSdkManager == null) {
                    quYouSdkManager = new QuYouSdkManager();
                }
            }
        }
        return quYouSdkManager;
    }

    private void init() {
        // Index 0 is an entry with no config, paired with the DefActivityAdapter added at index 0
        // in getPlugins(). getPlugins() pairs each adapter it loads with its bean in adapterBeans,
        // which init(Activity) reads.
        pluginBeans.add(new PluginBean());
        // Asset names come from LwCommonUtils for the qy_plugin path, using the context held by
        // QuYouSdk; each name is then read whole as a string.
        List<String> file_arr = LwCommonUtils.getAssets(QuYouSdk.getInstance().getContext(), "qy_plugin");
        for (String s : file_arr) {
            String file_st = LwCommonUtils.getAssetsToString(QuYouSdk.getInstance().getContext(), s);
            if (file_st == null) continue;
            JSONObject file_json;
            try {
                file_json = new JSONObject(file_st);
                PluginBean pluginBean = new PluginBean();
                // getString and getJSONObject throw JSONException when a key is missing or has the
                // wrong type, so a file lacking any of the six fields, or whose expand is not an
                // object, is dropped whole and never reaches pluginBeans.
                pluginBean.setPlugin_name(file_json.getString("plugin_name"));
                pluginBean.setLifecycle_c_name(file_json.getString("lifecycle_c_name"));
                pluginBean.setSdk_c_name(file_json.getString("sdk_c_name"));
                pluginBean.setVersion(file_json.getString("version"));
                pluginBean.setDescription(file_json.getString("description"));
                pluginBean.setExpand(file_json.getJSONObject("expand").toString());
                pluginBeans.add(pluginBean);
            } catch (JSONException e) {
                FLogUtils.getInstance().e("解析插件配置失败: " + e.getMessage());
            }
        }
    }

    //获取插件
    private void getPlugins() {
        //添加默认适配器
        iqyActivityAdapters.add(new DefActivityAdapter());
        adapterBeans.add(pluginBeans.get(0));
        //0是默认适配器
        for (int i = 1; i < pluginBeans.size(); i++) {
            try {
                @SuppressWarnings("unchecked")
                Class<IQYActivityAdapter> clazz = (Class<IQYActivityAdapter>) Class.forName(pluginBeans.get(i).getLifecycle_c_name());
                IQYActivityAdapter iqyActivityAdapter = clazz.newInstance();
                iqyActivityAdapters.add(iqyActivityAdapter);
                // Example: with beans [unconfigured, A, B] where B fails to load, the adapters are
                // [default, A] and adapterBeans is [unconfigured, A], so the indices stay matched.
                adapterBeans.add(pluginBeans.get(i));
            } catch (Exception e) {
                FLogUtils.getInstance().e("加载插件生命周期适配器失败: " + e.getMessage());
            }
        }
    }

    /**
     * 获取渠道适配器。
     * <p>按指定 pluginName 查找；未命中或创建失败则返回默认实现。</p>
     *
     * @param pluginName 插件名称
     * @return 渠道适配器实例
     */
    protected IQYChannelAdapter getChannelAdapter(String pluginName) {
        String targetClassName = "";
        // The loop does not stop at a match, so if two beans share a name, the later bean's class
        // wins; an empty target afterwards means no match.
        for (PluginBean item : pluginBeans) {
            if (item.getPlugin_name().equals(pluginName)) {
                targetClassName = item.getSdk_c_name();
            }
        }
        if (!targetClassName.isEmpty()) {//找到了
            try {
                // An unknown class, a failed construction, or a class that does not implement
                // IQYChannelAdapter lands in the catch and falls through to the default.
                Class<IQYChannelAdapter> clazz = (Class<IQYChannelAdapter>) Class.forName(targetClassName);
                IQYChannelAdapter adapter = clazz.newInstance();
                FLogUtils.getInstance().e("QuYouSdkManager.getChannelAdapter pluginName=" + pluginName + " adapter=" + targetClassName);
                // Every call replaces the cached iqyChannelAdapter, whether with a new plugin
                // instance or a new default.
                iqyChannelAdapter = adapter;
                return iqyChannelAdapter;
            } catch (Exception e) {
                FLogUtils.getInstance().e("创建渠道适配器失败: " + e.getMessage());
            }
        }
        FLogUtils.getInstance().e("QuYouSdkManager.getChannelAdapter fallback default, pluginName=" + pluginName);
        iqyChannelAdapter = new DefIQYChannelAdapter();
        return iqyChannelAdapter;
    }

    /**
     * 若当前插件列表中有且仅有一个有名称的插件，则返回该插件名。
     *
     * @return 唯一插件名；无插件或多插件时返回空字符串
     */
    protected String getSingleBundledPluginName() {
        String name = "";
        int count = 0;
        for (PluginBean item : pluginBeans) {
            String pluginName = item.getPlugin_name();
            // Null or empty names are not counted. Example: names null, "a" give "a"; names null,
            // "a", "b" return "" as soon as "b" is seen.
            if (pluginName == null || pluginName.isEmpty()) {
                continue;
            }
            count++;
            if (count > 1) {
                return "";
            }
            name = pluginName;
        }
        return count == 1 ? name : "";
    }

    protected void init(Activity activity) {
        // Adapter i gets the expand JSON of adapterBeans entry i, so the default adapter receives
        // the expand of the unconfigured first bean.
        for (int i = 0; i < iqyActivityAdapters.size(); i++) {
            String expand = adapterBeans.get(i).getExpand();
            iqyActivityAdapters.get(i).init(activity, expand);
        }
    }

    protected void onInitApplication(Context applicationContext) {
        //初始化崩溃日志收集
        if (QySPConfigManager.getUserIsAllowPrivacy(applicationContext)) {
            CrashLogger.getInstance(applicationContext).init();
        }

        //执行各个生命周期适配器的onInitApplication方法
        for (IQYActivityAdapter iqyActivityAdapter : iqyActivityAdapters) {
            iqyActivityAdapter.onInitApplication(applicationContext);
        }

        //禁用左右滑动返回功能
        if (applicationContext instanceof Activity) {
            Activity activity = (Activity) applicationContext;
            EdgeSwipeUtils.disableEdgeSwipeBack(activity, true);
        }
    }

    /**
     * 隐私授权首次通过后补做运行期初始化。
     * <p>启动阶段若因未授权跳过了部分工具初始化，授权通过后需要在这里补齐。</p>
     *
     * @param applicationContext 应用级上下文
     */
    protected void onPrivacyConsentGranted(Context applicationContext) {
        if (applicationContext == null) {
            return;
        }
        // The logger always gets the application-level context, whatever kind of context was
        // passed in.
        Context realContext = applicationContext.getApplicationContext();
        CrashLogger.getInstance(realContext).init();
    }

    protected void attachBaseContext(Context context) {
        // This and every forwarding method below call the adapters in list order, so the default
        // adapter runs before any plugin adapter.
        for (IQYActivityAdapter iqyActivityAdapter : iqyActivityAdapters) {
            iqyActivityAdapter.attachBaseContext(context);
        }
    }

    protected void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        for (IQYActivityAdapter iqyActivityAdapter : iqyActivityAdapters) {
            iqyActivityAdapter.onActivityResult(activity, requestCode, resultCode, data);
        }
    }

    protected void onCreate(Activity activity, boolean isFirst) {
        //隐藏底部虚拟按键与状态栏并保持不自动恢复
        int uiOptions = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // 隐藏导航栏
                | View.SYSTEM_UI_FLAG_FULLSCREEN // 隐藏状态栏
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY; // 粘性沉浸，用户从边缘滑动时显示一下
        activity.getWindow().getDecorView().setSystemUiVisibility(uiOptions);

        //拦截返回键
        disableBackPress(activity);

        //执行各个生命周期适配器的onCreate方法
        for (IQYActivityAdapter iqyActivityAdapter : iqyActivityAdapters) {
            iqyActivityAdapter.onCreate(activity, isFirst);
        }
    }

    /**
     * 屏蔽物理返回键
     */
    private void disableBackPress(Activity activity) {
        // The listener returns true for every BACK key event, both press and release, so the key
        // is consumed; any other key returns false and goes on as usual.
        activity.getWindow().getDecorView().setOnKeyListener((v, keyCode, event) -> {
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                FLogUtils.getInstance().d("Back press disabled");
                return true; // 拦截返回键
            }
            return false;
        });
    }

    /**
     * The default adapter stops polling and removes the float menu before plugin adapters get the
     * call.
     */
    protected void onDestroy(Activity activity) {
        for (IQYActivityAdapter iqyActivityAdapter : iqyActivityAdapters) {
            iqyActivityAdapter.onDestroy(activity);
        }
    }

    protected void onNewIntent(Intent intent) {
        for (IQYActivityAdapter iqyActivityAdapter : iqyActivityAdapters) {
            iqyActivityAdapter.onNewIntent(intent);
        }
    }

    protected void onPause(Activity activity) {
        for (IQYActivityAdapter iqyActivityAdapter : iqyActivityAdapters) {
            iqyActivityAdapter.onPause(activity);
        }
    }

    protected void onStart(Activity activity) {
        for (IQYActivityAdapter iqyActivityAdapter : iqyActivityAdapters) {
            iqyActivityAdapter.onStart(activity);
        }
    }

    protected void onRestart(Activity activity) {
        for (IQYActivityAdapter iqyActivityAdapter : iqyActivityAdapters) {
            iqyActivityAdapter.onRestart(activity);
        }
    }

    /**
     * The default adapter restores the user and restarts polling before plugin adapters see
     * onResume.
     */
    protected void onResume(Activity activity) {
        for (IQYActivityAdapter iqyActivityAdapter : iqyActivityAdapters) {
            iqyActivityAdapter.onResume(activity);
        }
    }

    protected void onStop(Activity activity) {
        for (IQYActivityAdapter iqyActivityAdapter : iqyActivityAdapters) {
            iqyActivityAdapter.onStop(activity);
        }
    }

}
