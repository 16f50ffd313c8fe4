/*
 * Shows the notice page in a centered 300 by 300 dp dialog: setDialog fixes the window size during
 * construction, and onCreate, after the base class has built the WebView, hides its scroll bars
 * and loads the notice URL from the SDK config.
 */
package cn.tellevel.qysdk.dialogs;

import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import cn.tellevel.qysdk.QuYouSdkConfig;
import cn.tellevel.qysdk.utils.FLogUtils;
import cn.tellevel.qysdk.utils.LwCommonUtils;

/**
 * 公告弹窗，加载公告页面
 */
public class InitDialog extends BaseDialog {

    public InitDialog(Context context) {
        super(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FLogUtils.getInstance().d("InitDialog.onCreate -> notice dialog created");

        // These calls must follow super.onCreate, which creates webView; the overscroll effect
        // appears only when the content actually scrolls.
        webView.setVerticalScrollBarEnabled(false);
        webView.setHorizontalScrollBarEnabled(false);
        webView.setOverScrollMode(View.OVER_SCROLL_IF_CONTENT_SCROLLS);

        loadUrl();
    }

    @Override
    protected void setDialog(Window window) {
        WindowManager.LayoutParams layoutParams = window.getAttributes();
        layoutParams.gravity = Gravity.CENTER;
        // 300 dp converts to device pixels, for example 900 px at density 3; the same pixel values
        // go into width and height for getDialogWidth and getDialogHeight.
        layoutParams.width = LwCommonUtils.dip2px(getContext(), 300);
        this.width = layoutParams.width;
        layoutParams.height = LwCommonUtils.dip2px(getContext(), 300);
        this.height = layoutParams.height;
        window.setAttributes(layoutParams);
    }

    @Override
    protected void loadUrl() {
        String url = QuYouSdkConfig.getInstance().getNoticeUrl();
        FLogUtils.getInstance().d("InitDialog.loadUrl -> " + url);
        // The error view's retry click also calls this, and the URL is read from config on each
        // call, so a retry picks up a changed notice URL.
        webView.loadUrl(url);
    }
}
