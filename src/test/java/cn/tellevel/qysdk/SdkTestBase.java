package cn.tellevel.qysdk;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.webkit.WebView;

import cn.tellevel.qysdk.dialogs.BaseDialog;
import cn.tellevel.qysdk.dialogs.LoginDialog;
import cn.tellevel.qysdk.dialogs.PayDialog;
import cn.tellevel.qysdk.dialogs.bridge.AndroidJavascriptBridge;
import cn.tellevel.qysdk.http.HttpUtils;
import cn.tellevel.qysdk.model.QySPConfigManager;
import cn.tellevel.qysdk.utils.CrashLogger;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import qybackend.QyBackendServer;

/**
 * Starts the backend stand-in for each test and points the SDK at it. The SDK keeps its state in
 * process-wide singletons, so they are dropped after each test and the next test's Application
 * builds them anew.
 */
public abstract class SdkTestBase {

    protected QyBackendServer server;
    private Thread.UncaughtExceptionHandler defaultHandler;

    @Before
    public void startServer() {
        defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        server = QyBackendServer.start();
        QuYouSdkConfig.getInstance().setInitUrl(server.initUrl());
    }

    @After
    public void resetSdk() throws Exception {
        // A crash logger installed by consent would end the JVM on a late callback's exception.
        Thread.setDefaultUncaughtExceptionHandler(defaultHandler);
        server.stop();
        QuYouSdk.getInstance().stopPolling();
        for (Class<?> type : new Class<?>[]{QuYouSdk.class, QuYouSdkConfig.class, QuYouSdkManager.class,
                HttpUtils.class, CrashLogger.class, LoginDialog.class, PayDialog.class}) {
            for (Field field : type.getDeclaredFields()) {
                if (java.lang.reflect.Modifier.isStatic(field.getModifiers()) && !field.getType().isPrimitive()
                        && !java.lang.reflect.Modifier.isFinal(field.getModifiers())
                        && (field.getType() == type || field.getType() == java.lang.ref.WeakReference.class)) {
                    field.setAccessible(true);
                    field.set(null, null);
                }
            }
        }
    }

    /** Consent stored as an earlier run of this package would have left it. */
    protected static void consent(Activity a) {
        QySPConfigManager.setUserIsAllowPrivacy(a, true);
        QySPConfigManager.setPackageLastUpdateTime(a,
                shadowOf(a.getPackageManager()).getInternalMutablePackageInfo(a.getPackageName()).lastUpdateTime);
    }

    protected Activity newActivity() {
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
        return controller.get();
    }

    /** Runs the main looper until the condition holds, as HTTP answers arrive on it. */
    protected void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        assertTrue("condition not met in time", condition.getAsBoolean());
    }

    protected void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static Dialog latestDialog() {
        return ShadowDialog.getLatestDialog();
    }

    /** The ws_android object a page in the dialog would call. */
    protected static AndroidJavascriptBridge page(BaseDialog dialog) {
        WebView webView = dialog.getDialogWebView();
        return (AndroidJavascriptBridge) shadowOf(webView).getJavascriptInterface("ws_android");
    }

    protected static String lastUrl(BaseDialog dialog) {
        return shadowOf(dialog.getDialogWebView()).getLastLoadedUrl();
    }
}
