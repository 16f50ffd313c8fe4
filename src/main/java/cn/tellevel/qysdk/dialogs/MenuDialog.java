/*
 * Shows a centred web dialog whose size depends on screen orientation. After base setup in
 * onCreate, it loads either objUrl or the configured menu URL. setDialog sizes the window from
 * LwCommonUtils.getScreen and also stores the size in the inherited width and height fields.
 */
package cn.tellevel.qysdk.dialogs;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;

import cn.tellevel.qysdk.QuYouSdkConfig;
import cn.tellevel.qysdk.utils.FLogUtils;
import cn.tellevel.qysdk.utils.LwCommonUtils;

/**
 * 个人中心弹窗；设置了 objUrl 时加载该地址（如消息推送链接）。
 */
public class MenuDialog extends BaseDialog {

    private String objUrl = "";

    public MenuDialog(Context context) {
        super(context);
    }

    /**
     * Must be set before the first show(). Null or empty means the personal centre.
     */
    public void setObjUrl(String objUrl) {
        this.objUrl = objUrl;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        loadUrl();
    }

    /**
     * Landscape: 60% of the screen wide and 90% high; portrait: 90% wide and 70% high.
     */
    @Override
    protected void setDialog(Window window) {
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.gravity = Gravity.CENTER;
        int[] screen = LwCommonUtils.getScreen(getContext());
        // screen[0] is used as the width and screen[1] as the height. Wider than tall counts as
        // landscape; a square screen takes the portrait branch. For example, 1920x1080 gives
        // 1152x972, and 1080x1920 gives 972x1344. The int casts drop any fraction.
        if (screen[0] > screen[1]) {
            width = (int) (screen[0] * 0.6f);
            height = (int) (screen[1] * 0.9f);
        } else {
            width = (int) (screen[0] * 0.9f);
            height = (int) (screen[1] * 0.7f);
        }
        lp.width = width;
        lp.height = height;
        window.setAttributes(lp);
    }

    @Override
    protected void loadUrl() {
        // TextUtils.isEmpty is true for both null and "", so either value falls back to the
        // config's menu URL.
        String url = TextUtils.isEmpty(objUrl) ? QuYouSdkConfig.getInstance().getMenuUrl() : objUrl;
        FLogUtils.getInstance().d("MenuDialog.loadUrl -> " + url);
        webView.loadUrl(url);
    }
}
