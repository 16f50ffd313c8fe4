/*
 * Decides on each WebView setup whether to wipe all stored web data, using a timestamp and a force
 * flag kept in QyStorage, and sets the cache mode to match. A wipe stops the current load, clears
 * the WebView's cache and history, deletes all WebStorage data and removes all cookies. Each group
 * of steps catches and logs its own exceptions, so a failure in one group does not skip the
 * others.
 */
package cn.tellevel.qysdk.web;

import android.content.Context;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;

import cn.tellevel.qysdk.QuYouSdkConfig;
import cn.tellevel.qysdk.storage.QyStorage;
import cn.tellevel.qysdk.utils.FLogUtils;

public final class QyWebCacheManager {

    private QyWebCacheManager() {
    }

    /**
     * Clears all web data and loads without cache when a forced clear is pending, when no clear
     * was ever recorded (timestamp 0 or less), or after DEFAULT_WEB_CACHE_TTL_MILLIS (6 hours);
     * otherwise uses the default cache mode.
     */
    public static void applyCachePolicy(WebView webView, WebSettings webSettings) {
        if (webView == null || webSettings == null) {
            return;
        }

        // With the 6-hour TTL, a last wipe 7 hours ago gives 7 ≥ 6 and wipes again, while one 5
        // hours ago keeps LOAD_DEFAULT unless the force flag is set.
        long now = System.currentTimeMillis();
        boolean forceInvalidate = QyStorage.isWebCacheForceInvalidate();
        long lastInvalidatedAt = QyStorage.getWebCacheLastInvalidatedAt();
        // 缓存有效期 6 小时
        boolean shouldInvalidate = forceInvalidate
                || lastInvalidatedAt <= 0
                || (now - lastInvalidatedAt) >= QuYouSdkConfig.DEFAULT_WEB_CACHE_TTL_MILLIS;

        if (shouldInvalidate) {
            invalidateWebCacheNow(webView, forceInvalidate ? "force" : "ttl_expired");
            // Recording the time and clearing the force flag after the wipe means later calls
            // inside the TTL keep the cache.
            QyStorage.saveWebCacheLastInvalidatedAt(now);
            QyStorage.setWebCacheForceInvalidate(false);
            // Only this load bypasses the cache; the next call inside the TTL gets LOAD_DEFAULT
            // again.
            webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
            return;
        }

        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
    }

    public static void invalidateWebCacheNow(WebView webView, String reason) {
        try {
            webView.stopLoading();
            // Passing true clears the disk cache files as well as the in-memory cache.
            webView.clearCache(true);
            webView.clearHistory();
        } catch (Exception e) {
            FLogUtils.getInstance().e("QyWebCacheManager.invalidateWebCacheNow clearWebView error: " + e.getMessage());
        }

        clearWebStorage();
        clearCookies(webView.getContext());
        FLogUtils.getInstance().d("QyWebCacheManager.invalidateWebCacheNow reason=" + reason);
    }

    private static void clearWebStorage() {
        try {
            WebStorage.getInstance().deleteAllData();
        } catch (Exception e) {
            FLogUtils.getInstance().e("QyWebCacheManager.clearWebStorage error: " + e.getMessage());
        }
    }

    private static void clearCookies(Context context) {
        try {
            CookieManager cookieManager = CookieManager.getInstance();
            // A null callback means nothing is notified when removal finishes; flush then writes
            // the emptied cookie store to persistent storage.
            cookieManager.removeAllCookies(null);
            cookieManager.flush();
        } catch (Exception e) {
            FLogUtils.getInstance().e("QyWebCacheManager.clearCookies error: " + e.getMessage());
        }
    }
}
