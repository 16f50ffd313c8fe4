/*
 * Builds a dialog whose content is a rounded, white-backed WebView stacked above a hidden error
 * view, and serves as the host for the JavaScript bridge that page scripts reach through the
 * "ws_android" interface. Subclasses set the window size in setDialog, which the constructor calls
 * before onCreate, and load the page in loadUrl; webView stays null until onCreate has built the
 * view tree. Navigation goes through handleUrlLoading, which hands payment and dial schemes to
 * other apps. Asynchronous WebView callbacks are checked with isWebViewActive, and dismiss tears
 * the WebView down so late callbacks find nothing to act on.
 */
package cn.tellevel.qysdk.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import cn.tellevel.qysdk.QuYouSdkConfig;
import cn.tellevel.qysdk.dialogs.bridge.AndroidJavascriptBridge;
import cn.tellevel.qysdk.dialogs.bridge.AndroidJavascriptExecutor;
import cn.tellevel.qysdk.dialogs.bridge.DialogJavascriptHost;
import cn.tellevel.qysdk.storage.QyStorage;
import cn.tellevel.qysdk.utils.ErrorView;
import cn.tellevel.qysdk.utils.FLogUtils;
import cn.tellevel.qysdk.utils.LwCommonUtils;
import cn.tellevel.qysdk.utils.LwResUtils;
import cn.tellevel.qysdk.web.QyWebCacheManager;
import cn.tellevel.qysdk.widgets.FLinearLayout;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * 通用WebView对话框基类。
 * 负责集中管理WebView配置、URL拦截（支付协议）、
 * JS桥接调用以及生命周期中的加载回退处理。
 */
public abstract class BaseDialog extends Dialog implements DialogJavascriptHost {

    /**
     * 上下文
     */
    protected Context context;

    /**
     * 游戏Dialog元素
     */
    protected WebView webView;

    /**
     * 加载状态
     */
    protected boolean loadingSuccess = true;

    /**
     * 错误视图
     */
    protected View errView;

    /**
     * 弹出框宽
     */
    protected int width = 0;

    /**
     * 弹出框高
     */
    protected int height = 0;

    /**
     * WebView 生命周期监护标记。
     * 标记 Dialog 关闭后 WebView 已被主动销毁，结合 isShowing() 过滤此后到达的异步回调。
     */
    private boolean webViewDestroyed = false;

    /**
     * The style resource is looked up by name at runtime; setParameters runs here, before
     * onCreate, so a subclass's setDialog sees a window with no content yet and can only set
     * attributes and the width and height fields.
     */
    public BaseDialog(Context context) {
        super(context, LwResUtils.getStyleRes("yqyx_dialog_style"));
        this.context = context;
        setParameters();
        //按返回键和点击空白不取消对话框
        setCanceledOnTouchOutside(false);
        // With back presses and outside touches ignored, the dialog closes only through explicit
        // dismiss calls, for example dismissDialog invoked from the bridge.
        setCancelable(false);
    }

    /**
     * Clearing the two focus flags lets inputs in the page take focus and raise the soft keyboard;
     * ADJUST_PAN shifts the window instead of resizing it, and the keyboard starts hidden.
     * setDialog runs last, so a subclass can override any of these attributes.
     */
    private void setParameters() {
        //去掉 FLAG_NOT_FOCUSABLE 和 FLAG_ALT_FOCUSABLE_IM 标记，支持获取焦点和输入法
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN | WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        setDialog(getWindow());
    }

    /**
     * 设置dialog的窗体参数
     */
    protected abstract void setDialog(Window window);

    /**
     * 加载URL
     */
    protected abstract void loadUrl();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // createView fills webView and errView, so a subclass must call super.onCreate before it
        // touches either field.
        setContentView(this.createView());
    }

    private View createView() {
        // The error view is appended after the frame in the vertical layout and starts out GONE;
        // it replaces the page visually only when onPageFinished swaps the two visibilities.
        errView = new ErrorView(getContext()).creatErrView();
        FLinearLayout fl = new FLinearLayout(getContext());
        fl.setOrientation(LinearLayout.VERTICAL);
        FrameLayout frameLayout = new FrameLayout(getContext());
        frameLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        // The 6 dp radius is converted to pixels; clipToOutline with the BACKGROUND outline
        // provider clips the WebView's square corners to this rounded shape.
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(Color.WHITE);  // 纯白底色
        shape.setCornerRadius(LwCommonUtils.dip2px(getContext(), 6));
        frameLayout.setBackground(shape);
        //按背景圆角裁剪内容
        frameLayout.setClipToOutline(true);
        frameLayout.setOutlineProvider(ViewOutlineProvider.BACKGROUND);
        webView = new WebView(getContext());
        // The flag is cleared for the new instance, because isWebViewActive rejects every callback
        // while it is true.
        webViewDestroyed = false;
        FrameLayout.LayoutParams webViewParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        webView.setLayoutParams(webViewParams);
        webView.setBackgroundColor(Color.WHITE);  // 纯白底色
        
        webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        fl.addView(frameLayout);
        frameLayout.addView(webView);
        fl.addView(errView);
        errView.setVisibility(View.GONE);

        // 提取 WebView 配置逻辑
        configureWebView(webView);
        // Order matters: settings, including the custom user agent, are applied before the bridge
        // and client are attached, and both steps finish before any subclass calls loadUrl.
        webViewSetting();

        // 保存 UA
        String ua = QyStorage.getUserAgent();
        // When the stored value is empty, the WebView's agent string is read instead; it already
        // carries the custom suffix added in configureWebView. The string is URL-encoded as UTF-8
        // and saved so later dialogs reuse it. If encoding fails, the raw string is saved.
        if (ua.equals("")) {
            ua = webView.getSettings().getUserAgentString();
            try {
                ua = URLEncoder.encode(ua, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            QyStorage.saveUserAgent(ua);
        }
        // The config singleton receives the encoded value, whether it was read from storage or
        // computed just now.
        QuYouSdkConfig.getInstance().setUA(ua);

        return fl;
    }

    /**
     * Dialog 关闭时按需回收 WebView。
     */
    @Override
    public void dismiss() {
        // Cleanup runs before super.dismiss, so the WebView is flagged and detached while the
        // dialog still reports showing; after that isWebViewActive fails, because webView is null.
        cleanupWebViewOnDismiss();
        super.dismiss();
    }

    /**
     * 子类可覆写，控制 dismiss 时是否自动清理 WebView。
     */
    protected boolean shouldCleanupWebViewOnDismiss() {
        // Returning false keeps the WebView alive across dismiss; webView then stays set, and
        // callbacks pass isWebViewActive again whenever the dialog is showing.
        return true;
    }

    /**
     * 统一执行 WebView 清理：解绑回调、移出父布局并在主线程销毁。
     */
    protected void cleanupWebViewOnDismiss() {
        if (!shouldCleanupWebViewOnDismiss()) {
            return;
        }
        try {
            WebView destroyingWebView = webView;
            if (destroyingWebView != null) {
                // 先切断回调，阻断 dismiss 后继续回到旧 WebView 实例。
                webViewDestroyed = true;
                webView = null;

                // The interface name must match the one registered in webViewSetting; the clients
                // are cleared and loading is stopped before the view leaves its parent.
                destroyingWebView.removeJavascriptInterface("ws_android");
                destroyingWebView.setWebChromeClient(null);
                destroyingWebView.setWebViewClient(null);
                destroyingWebView.stopLoading();
                destroyingWebView.onPause();
                destroyingWebView.clearFocus();
                ViewGroup parent = destroyingWebView.getParent() instanceof ViewGroup
                        ? (ViewGroup) destroyingWebView.getParent()
                        : null;
                if (parent != null) {
                    parent.removeView(destroyingWebView);
                }
                destroyingWebView.removeAllViews();
                // destroy is posted to the main looper rather than called inline, so it runs after
                // the current call has returned and the view is already detached. An exception
                // anywhere in the sequence is logged and swallowed, so super.dismiss still runs.
                new Handler(Looper.getMainLooper()).post(destroyingWebView::destroy);
            }
        } catch (Exception e) {
            FLogUtils.getInstance().e(getClass().getSimpleName() + ".cleanupWebViewOnDismiss error: " + e.getMessage());
        }
    }

    /**
     * 集中配置 WebView 参数。
     */
    private void configureWebView(WebView view) {
        WebSettings settings = view.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        // With wide viewport and overview mode off, the page is laid out at the WebView's own
        // width instead of being zoomed out to fit.
        settings.setUseWideViewPort(false);
        settings.setLoadWithOverviewMode(false);
        // 禁用缩放
        settings.setSupportZoom(false);
        settings.setBuiltInZoomControls(false);
        settings.setDisplayZoomControls(false);
        settings.setSupportMultipleWindows(false);
        settings.setAllowFileAccess(true);
        settings.setLoadsImagesAutomatically(true);
        settings.setDomStorageEnabled(true);
        // 字体缩放固定为100%，不跟随系统字号
        settings.setTextZoom(100);
        settings.setDatabaseEnabled(true);
        // 媒体自动播放无需用户手势
        settings.setMediaPlaybackRequiresUserGesture(false);
        // 不主动获取初始焦点
        settings.setNeedInitialFocus(false);
        // 不保存密码和表单数据
        settings.setSavePassword(false);
        settings.setSaveFormData(false);
        settings.setDefaultTextEncodingName("utf-8");
        // HTTPS 页面不加载 HTTP 资源
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);

        QyWebCacheManager.applyCachePolicy(view, settings);

        // The custom agent is appended after a ";" only if it is non-empty and not already
        // contained, so building another dialog does not stack duplicates. For example, base A
        // with custom B gives "A;B", and a null on either side counts as empty.
        String originalUa = settings.getUserAgentString();
        String diyUa = QuYouSdkConfig.getInstance().getDiyUa();
        String safeOriginalUa = originalUa != null ? originalUa : "";
        String safeDiyUa = diyUa != null ? diyUa : "";
        if (!safeDiyUa.isEmpty() && !safeOriginalUa.contains(safeDiyUa)) {
            String newUa = safeOriginalUa.isEmpty() ? safeDiyUa : safeOriginalUa + ";" + safeDiyUa;
            settings.setUserAgentString(newUa);
        }

        // 仅可调试构建开启 WebView 远程调试
        WebView.setWebContentsDebuggingEnabled((getContext().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
    }

    private void webViewSetting() {
        //绑定加载失败的view的事件
        errView.setOnClickListener(v -> {
            loadingSuccess = true;
            loadUrl();
        });
        //Android通过这个方法将Android中的方法绑定到js对象上
        webView.addJavascriptInterface(new AndroidJavascriptBridge(this), "ws_android");
        webView.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return handleUrlLoading(view, url, false);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // A request without a URL is consumed so nothing loads; both overloads pass
                // postDial=false, so ordinary http(s) links fall through to the WebView.
                if (request == null || request.getUrl() == null) {
                    return true;
                }
                return handleUrlLoading(view, request.getUrl().toString(), false);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // onPageFinished can arrive after dismiss; the guard stops injection and
                // visibility changes on a destroyed instance.
                if (!isWebViewActive(view)) {
                    return;
                }
                injectWindowOpenCompat(view);
                logWebRuntimeSnapshot(view, url);
                //判断是否显示error页面
                if (loadingSuccess) {
                    webView.setVisibility(View.VISIBLE);
                    errView.setVisibility(View.GONE);
                } else {
                    webView.setVisibility(View.GONE);
                    errView.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onReceivedError(WebView webView, WebResourceRequest webResourceRequest, WebResourceError webResourceError) {
                super.onReceivedError(webView, webResourceRequest, webResourceError);
                // 只有主页面加载失败才显示错误页，子资源失败不影响
                if (webResourceRequest.isForMainFrame()) {
                    loadingSuccess = false;
                }
            }

            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                super.onReceivedHttpError(view, request, errorResponse);
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                return super.shouldInterceptRequest(view, request);
            }
        });
    }

    /**
     * 解析URL并尝试交由系统或默认WebView处理，返回是否已消费。
     * 通过返回值控制是否需要继续由WebView原生逻辑处理URL，
     * 避免错误地拦截普通http/https页面跳转。
     */
    private boolean handleUrlLoading(WebView view, String url, boolean postDial) {
        // Returning true for an inactive view or an empty URL consumes the navigation, so nothing
        // loads into a dismissed dialog.
        if (!isWebViewActive(view)) {
            return true;
        }
        if (TextUtils.isEmpty(url)) {
            return true;
        }
        // Payment-app schemes open through an ACTION_VIEW intent on the dialog's context; if no
        // app handles one, the exception is logged and the URL is still consumed, so the WebView
        // never tries to load the custom scheme itself.
        if (url.startsWith("weixin://")) {
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                context.startActivity(intent);
            } catch (Exception ex) {
                FLogUtils.getInstance().e(getClass().getSimpleName() + ".openWeixin failed: " + ex.getMessage());
            }
            return true;
        }

        if (url.startsWith("alipays://") || url.startsWith("alipay")) {
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                context.startActivity(intent);
            } catch (Exception ex) {
                FLogUtils.getInstance().e(getClass().getSimpleName() + ".openAlipay failed: " + ex.getMessage());
            }
            return true;
        }

        // tel: links open the dialer prefilled with the number through ACTION_DIAL, which needs no
        // call permission; this intent is started from getContext() rather than the stored
        // context.
        if (url.startsWith("tel:")) {
            try {
                Uri uri = Uri.parse(url);
                Intent intent = new Intent(Intent.ACTION_DIAL);
                intent.setData(uri);
                getContext().startActivity(intent);
            } catch (Exception ex) {
                FLogUtils.getInstance().e(getClass().getSimpleName() + ".openDial failed: " + ex.getMessage());
            }
            return true;
        }

        if (url.startsWith("http") || url.startsWith("https")) {
            // URLs on this host are loaded by hand with an explicit Referer header; returning true
            // cancels the WebView's own navigation, so only the header-carrying load happens.
            if (url.contains("wx.tenpay.com")) {
                HashMap<String, String> map = new HashMap<>(1);
                map.put("Referer", "https://game.example");
                view.loadUrl(url, map);
                return true;
            }
            // postDial forces an explicit loadUrl, but every caller in this class passes false, so
            // ordinary http(s) URLs return false and the WebView navigates on its own.
            if (postDial) {
                view.loadUrl(url);
                return true;
            }
            return false;
        }

        // 其他未支持的scheme视作已处理
        FLogUtils.getInstance().e(getClass().getSimpleName() + ".consumeUnsupportedScheme url=" + url);
        return true;
    }

    /**
     * 注入最小兼容层：window.open 打开外部支付/拨号协议时改为直接跳转。
     * 注入结果不做处理。
     */
    private void injectWindowOpenCompat(WebView view) {
        if (!isWebViewActive(view)) {
            return;
        }
        // A window flag makes repeated injection on each onPageFinished patch window.open only
        // once per page. External-scheme URLs, matched case-insensitively by prefix, are assigned
        // to location.href, which sends them through shouldOverrideUrlLoading into
        // handleUrlLoading; all other URLs go to the saved original open.
        String script = "(function(){"
                + "try{"
                + "if(window.__qysdkWindowOpenCompatPatched){return 'skip';}"
                + "window.__qysdkWindowOpenCompatPatched=true;"
                + "var rawOpen=window.open;"
                + "window.open=function(url,target,features){"
                + "var str=String(url||'');"
                + "var lower=str.toLowerCase();"
                + "var isExternalScheme=lower.indexOf('weixin://')===0|| lower.indexOf('alipays://')===0|| lower.indexOf('alipay')===0|| lower.indexOf('tel:')===0;"
                + "if(isExternalScheme){window.location.href=str;return null;}"
                + "if(typeof rawOpen==='function'){return rawOpen.call(window,url,target,features);}"
                + "return null;"
                + "};"
                + "return 'patched';"
                + "}catch(e){"
                + "return 'error:'+String(e);"
                + "}"
                + "})();";
        // The script's return value ('skip', 'patched' or an error string) is ignored.
        view.evaluateJavascript(script, result -> {
        });
    }

    /**
     * Unwraps ContextWrapper layers recursively until it finds an Activity, and returns null for
     * contexts such as the application context; dispatchJsAction then drops the call.
     */
    private static Activity scanForActivity(Context context) {
        if (context == null) {
            return null;
        }
        if (context instanceof Activity) {
            return (Activity) context;
        }
        if (context instanceof ContextWrapper) {
            return scanForActivity(((ContextWrapper) context).getBaseContext());
        }
        return null;
    }

    @Override
    public Context getDialogContext() {
        return context;
    }

    @Override
    public Activity getDialogActivity() {
        return scanForActivity(context);
    }

    @Override
    public WebView getDialogWebView() {
        return webView;
    }

    @Override
    public boolean isDialogWebViewActive() {
        // False after dismiss-time cleanup or while the dialog is not showing, for callers that
        // must not touch a torn-down WebView.
        return isWebViewActive(webView);
    }

    @Override
    public int getDialogWidth() {
        // Width and height are the pixel values a subclass stored in setDialog, or 0 if it never
        // set them.
        return width;
    }

    @Override
    public int getDialogHeight() {
        return height;
    }

    @Override
    public boolean isDialogLandscape() {
        return QuYouSdkConfig.getInstance().isLandScape();
    }

    @Override
    public void dismissDialog() {
        dismiss();
    }

    @Override
    public boolean handlePrivacyAgreeOverride() {
        return onPrivacyAgreeAction();
    }

    @Override
    public boolean handlePrivacyRefuseOverride() {
        return onPrivacyRefuseAction();
    }

    /**
     * 隐私同意操作的子类扩展点，默认走公共逻辑。
     */
    protected boolean onPrivacyAgreeAction() {
        return false;
    }

    /**
     * 隐私拒绝操作的子类扩展点，默认走公共逻辑。
     */
    protected boolean onPrivacyRefuseAction() {
        return false;
    }

    @Override
    public void dispatchJsAction(String argJson, String methodName) {
        // The action is posted to the Activity's UI thread, so the executor touches views on the
        // main thread even when the bridge is called from another thread; each call builds a new
        // executor with this dialog as host.
        Activity activity = scanForActivity(context);
        if (activity == null) {
            FLogUtils.getInstance().e("dispatchJsAction skipped: activity is null, method=" + methodName);
            return;
        }
        activity.runOnUiThread(() -> new AndroidJavascriptExecutor(this).execute(methodName, argJson));
    }

    /**
     * A view counts as active only if it is the current webView instance, cleanup has not run and
     * the dialog is showing; a callback holding a torn-down instance fails the identity check.
     */
    private boolean isWebViewActive(WebView view) {
        return view != null
                && view == webView
                && !webViewDestroyed
                && isShowing();
    }

    /**
     * 采集 WebView 页面运行环境快照，解析失败时记录错误日志。
     */
    private void logWebRuntimeSnapshot(WebView view, String url) {
        if (!isWebViewActive(view)) {
            return;
        }
        // The page reports its URL, user agent, viewport size, pixel ratio and whether the two
        // bridge objects exist, as one JSON string.
        String script = "(function(){"
                + "try{"
                + "return JSON.stringify({"
                + "href:String(location.href||''),"
                + "ua:String(navigator.userAgent||''),"
                + "innerWidth:Number(window.innerWidth||0),"
                + "innerHeight:Number(window.innerHeight||0),"
                + "dpr:Number(window.devicePixelRatio||0),"
                + "hasWsAndroid:typeof window.ws_android !== 'undefined',"
                + "hasQyAndroid:typeof window.QyAndroid !== 'undefined'"
                + "});"
                + "}catch(e){return JSON.stringify({error:String(e)})}"
                + "})();";
        view.evaluateJavascript(script, result -> {
            // The callback is asynchronous, so activity is checked again before the result is
            // handled.
            if (!isWebViewActive(view)) {
                return;
            }
            String logTag = getClass().getSimpleName() + ".env";
            try {
                // evaluateJavascript 返回字符串会被二次 JSON 包装，这里先脱一层再解析。
                String unwrap = result == null ? "" : result;
                if (unwrap.startsWith("\"") && unwrap.endsWith("\"") && unwrap.length() >= 2) {
                    unwrap = unwrap
                            .substring(1, unwrap.length() - 1)
                            .replace("\\\\", "\\")
                            .replace("\\\"", "\"");
                }
                new JSONObject(unwrap);
            } catch (Exception e) {
                FLogUtils.getInstance().e(logTag + " -> parseError=" + e.getMessage());
            }
        });
    }
}
