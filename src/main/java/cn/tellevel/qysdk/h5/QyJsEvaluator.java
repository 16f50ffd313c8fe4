/*
 * Declares the WebView operations a game H5 shell supplies: running script, clearing state and
 * loading a URL.
 */
package cn.tellevel.qysdk.h5;

/**
 * 游戏 H5 外壳实现：回传脚本与重载页面所需的 WebView 操作。
 */
public interface QyJsEvaluator {
    void evaluateJavascript(String script);

    void clearHistory();

    void clearCache(boolean includeDiskFiles);

    void clearFormData();

    void loadUrl(String url);
}
