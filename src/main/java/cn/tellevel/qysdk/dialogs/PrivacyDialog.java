/*
 * Shows a privacy page in a fixed-size, centred dialog, using the web view it inherits from
 * BaseDialog. onCreate hides the scrollbars, lays a small round cache-clearing icon over the
 * page's top-right corner, and then loads the configured privacy URL with game and cp ids
 * appended. The agree and refuse actions go to an optional listener, and returning false hands
 * control back to the base dialog's default flow. The listener is read only when an action fires,
 * so it can be set at any time before the user taps.
 */
package cn.tellevel.qysdk.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;

import cn.tellevel.qysdk.QuYouSdk;
import cn.tellevel.qysdk.QuYouSdkConfig;
import cn.tellevel.qysdk.utils.FLogUtils;
import cn.tellevel.qysdk.utils.LwCommonUtils;
import cn.tellevel.qysdk.utils.LwResUtils;
import cn.tellevel.qysdk.utils.LwToastUtils;
import cn.tellevel.qysdk.web.QyWebCacheManager;

public class PrivacyDialog extends BaseDialog {

    /**
     * Optional; while null, both privacy actions report themselves unhandled.
     */
    private PrivacyActionListener privacyActionListener;

    public PrivacyDialog(Context context) {
        super(context);
    }

    public void setPrivacyActionListener(PrivacyActionListener privacyActionListener) {
        FLogUtils.getInstance().d("QYSDK-PrivacyDialog: setPrivacyActionListener=" + (privacyActionListener != null));
        this.privacyActionListener = privacyActionListener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FLogUtils.getInstance().d("QYSDK-PrivacyDialog: onCreate");
        webView.setVerticalScrollBarEnabled(false);//隐藏滚动条
        webView.setHorizontalScrollBarEnabled(false);
        //仅在内容可滚动时显示越界滚动效果
        webView.setOverScrollMode(View.OVER_SCROLL_IF_CONTENT_SCROLLS);
        // The icon is added before the first load, and both steps use the inherited webView.
        installCacheInvalidateAction();
        loadUrl();
    }

    private void installCacheInvalidateAction() {
        // The icon is positioned with FrameLayout gravity, so if the web view is missing or not
        // held directly by a FrameLayout, the method returns and no icon appears.
        if (webView == null || !(webView.getParent() instanceof FrameLayout)) {
            return;
        }

        FrameLayout parent = (FrameLayout) webView.getParent();
        ImageView cleanView = new ImageView(getContext());
        cleanView.setImageResource(LwResUtils.getDrawableRes("clean"));
        cleanView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        GradientDrawable background = new GradientDrawable();
        background.setColor(Color.parseColor("#66FFFFFF"));
        background.setShape(GradientDrawable.OVAL);
        cleanView.setBackground(background);
        // A 24dp square with 4dp padding on every side leaves 16dp for the glyph inside the
        // translucent oval.
        int iconSize = LwCommonUtils.dip2px(getContext(), 24);
        int padding = LwCommonUtils.dip2px(getContext(), 4);
        cleanView.setPadding(padding, padding, padding, padding);

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(iconSize, iconSize);
        params.gravity = Gravity.TOP | Gravity.END;
        params.rightMargin = LwCommonUtils.dip2px(getContext(), 8);
        params.topMargin = LwCommonUtils.dip2px(getContext(), 8);

        cleanView.setOnClickListener(v -> showCacheInvalidateConfirmDialog());
        // Added after the web view, so it is drawn above the page at the top-right corner, 8dp in
        // from both edges.
        parent.addView(cleanView, params);
    }

    private void showCacheInvalidateConfirmDialog() {
        new AlertDialog.Builder(getContext())
                .setTitle("\u6e05\u7406\u7f13\u5b58")
                .setMessage("\u786e\u5b9a\u6e05\u9664\u7f13\u5b58\uff1f")
                .setNegativeButton("\u53d6\u6d88", null)
                .setPositiveButton("\u786e\u5b9a", (dialog, which) -> {
                    FLogUtils.getInstance().d("QYSDK-PrivacyDialog: manual invalidate web cache");
                    // Clears the SDK-wide cache and this web view's cache, passing a reason tag,
                    // then reloads the same URL so the page is fetched again.
                    QuYouSdk.getInstance().invalidateWebCache();
                    QyWebCacheManager.invalidateWebCacheNow(webView, "privacy_manual_action");
                    loadUrl();
                    LwToastUtils.init().show("\u7f13\u5b58\u5df2\u6e05\u7406\uff0c\u5f53\u524d\u9875\u9762\u5df2\u91cd\u65b0\u52a0\u8f7d");
                })
                .show();
    }

    @Override
    protected void setDialog(Window window) {
        WindowManager.LayoutParams mWindowAttributes = window.getAttributes();
        //设置对话框显示的位置
        mWindowAttributes.gravity = Gravity.CENTER | Gravity.CENTER;//设置居中居中
        //设置窗口宽高
        width = LwCommonUtils.dip2px(getContext(), 300);
        height = LwCommonUtils.dip2px(getContext(), 300);
        mWindowAttributes.width = width;
        mWindowAttributes.height = height;
        //设置窗口属性
        window.setAttributes(mWindowAttributes);
    }

    @Override
    protected void loadUrl() {
        String gameId = QuYouSdkConfig.getInstance().getGameId();
        String cpid = QuYouSdkConfig.getInstance().getCpid();
        String privacyUrl = QuYouSdkConfig.getInstance().getPrivacyUrl();
        String appending = privacyUrl != null && privacyUrl.contains("?") ? "&" : "?";
        String url = privacyUrl + appending + "gid=" + gameId + "&cid=" + cpid;
        webView.loadUrl(url);
    }

    @Override
    protected boolean onPrivacyAgreeAction() {
        // Returning false means not handled, so BaseDialog runs its own agree flow.
        if (privacyActionListener == null) {
            FLogUtils.getInstance().d("QYSDK-PrivacyDialog: onAgree fallback to default qysdk flow");
            return false;
        }
        FLogUtils.getInstance().d("QYSDK-PrivacyDialog: onAgree handled by custom listener");
        privacyActionListener.onAgree();
        return true;
    }

    @Override
    protected boolean onPrivacyRefuseAction() {
        // Mirrors the agree case: with no listener, the default refuse flow runs.
        if (privacyActionListener == null) {
            FLogUtils.getInstance().d("QYSDK-PrivacyDialog: onRefuse fallback to default qysdk flow");
            return false;
        }
        FLogUtils.getInstance().d("QYSDK-PrivacyDialog: onRefuse handled by custom listener");
        privacyActionListener.onRefuse();
        return true;
    }

    /**
     * Implemented by callers who want to take over the agree and refuse results instead of the
     * SDK's default handling.
     */
    public interface PrivacyActionListener {
        void onAgree();

        void onRefuse();
    }
}
