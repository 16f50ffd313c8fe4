/*
 * Shows a fixed-size centred web dialog that, once created, loads the update URL currently held by
 * QuYouSdkConfig.
 */
package cn.tellevel.qysdk.dialogs;

import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;

import cn.tellevel.qysdk.QuYouSdkConfig;
import cn.tellevel.qysdk.utils.FLogUtils;
import cn.tellevel.qysdk.utils.LwCommonUtils;

/**
 * 更新弹窗，加载初始化接口下发的更新地址（strongUrl）。
 */
public class UpdateDialog extends BaseDialog {

    public UpdateDialog(Context context) {
        super(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        loadUrl();
    }

    @Override
    protected void setDialog(Window window) {
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.gravity = Gravity.CENTER;
        // The size is 300 dp each way, converted to pixels by dip2px. Unlike MenuDialog, it
        // ignores orientation and screen size.
        width = LwCommonUtils.dip2px(getContext(), 300);
        height = LwCommonUtils.dip2px(getContext(), 300);
        lp.width = width;
        lp.height = height;
        window.setAttributes(lp);
    }

    @Override
    protected void loadUrl() {
        // The URL is read from the config singleton at load time, so the dialog shows whatever
        // value the config holds when it is created.
        String url = QuYouSdkConfig.getInstance().getUpdateUrl();
        FLogUtils.getInstance().d("UpdateDialog.loadUrl -> " + url);
        webView.loadUrl(url);
    }
}
