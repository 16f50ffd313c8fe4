/*
 * Tests SDK initialisation against the test backend. It covers the config filled in from the init
 * answer, the failures from the game id, the answer or the network that reach the init listener,
 * the order of sources for the cpid, and repeated init. It also covers the privacy consent that
 * must come before any init request. Shared static helpers record listener calls as strings, store
 * consent and wait for success, read private fields up a class hierarchy, and recompute a
 * request's sign. The cpid test calls initCPid repeatedly on one config, changing one source per
 * step so the chosen value shows which source wins.
 */
package cn.tellevel.qysdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.view.ViewGroup;
import android.webkit.WebView;

import cn.tellevel.qysdk.bean.UserBean;
import cn.tellevel.qysdk.dialogs.PrivacyDialog;
import cn.tellevel.qysdk.dialogs.bridge.AndroidJavascriptBridge;
import cn.tellevel.qysdk.listener.ExitListener;
import cn.tellevel.qysdk.listener.InitListener;
import cn.tellevel.qysdk.listener.LoginListener;
import cn.tellevel.qysdk.model.QySPConfigManager;
import cn.tellevel.qysdk.storage.QyStorage;
import cn.tellevel.qysdk.utils.CrashLogger;
import cn.tellevel.qysdk.utils.LwCommonUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import qybackend.QyBackendServer;

@RunWith(RobolectricTestRunner.class)
public class InitTest extends SdkTestBase {

    /** Sets the listeners a game sets; their calls are recorded as "init", "initFailed:msg", "login:uid"... */
    static List<String> listen() {
        // Returned to the test so it can assert the exact calls in order.
        List<String> ev = new ArrayList<>();
        QuYouSdk sdk = QuYouSdk.getInstance();
        sdk.setInitListener(new InitListener() {
            public void onSuccess() { ev.add("init"); }
            public void onFailed(String msg) { ev.add("initFailed:" + msg); }
        });
        sdk.setLoginListener(new LoginListener() {
            public void onSuccess(UserBean user) { ev.add("login:" + user.getuID()); }
            public void onCancel() { ev.add("loginCancel"); }
            public void onFailed(String msg) { ev.add("loginFailed:" + msg); }
        });
        sdk.setExitListener(new ExitListener() {
            public void onSuccess() { ev.add("exit"); }
            public void onFailed(String msg) { ev.add("exitFailed:" + msg); }
        });
        return ev;
    }

    static PackageInfo packageInfo(Activity a) {
        // Mutable package info from the shadow package manager, so tests can edit the metadata and
        // update time the SDK reads.
        return shadowOf(a.getPackageManager()).getInternalMutablePackageInfo(a.getPackageName());
    }

    static Activity initialised(SdkTestBase test, List<String> ev) {
        Activity a = test.newActivity();
        // Stores consent first, so init goes to the server instead of showing the privacy dialog.
        consent(a);
        QuYouSdk.getInstance().init(a);
        test.await(() -> ev.contains("init"));
        return a;
    }

    /** A private field of the owner or of its superclasses. */
    static Object field(Object owner, String name) throws Exception {
        Class<?> c = owner.getClass();
        // Walks up until a class declares the name; if none does, getSuperclass reaches null and
        // the loop throws a NullPointerException.
        while (java.util.Arrays.stream(c.getDeclaredFields()).noneMatch(f -> f.getName().equals(name))) {
            c = c.getSuperclass();
        }
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    static void assertSigned(Map<String, String> params) {
        TreeMap<String, Object> unsigned = new TreeMap<>(params);
        // The sign is removed, the rest is sorted by key, and the recomputed sign must equal the
        // one sent.
        Object sign = unsigned.remove("sign");
        assertEquals(LwCommonUtils.getParamSgin(unsigned, QuYouSdkConfig.getInstance().getApikey()), sign);
    }

    @Test
    public void initAppliesTheStandInsConfigAndSucceeds() {
        List<String> ev = listen();
        initialised(this, ev);

        // Only the init success reached the listeners, with no login or failure call.
        assertEquals(List.of("init"), ev);
        QuYouSdkConfig config = QuYouSdkConfig.getInstance();
        assertEquals(server.baseUrl() + QyBackendServer.ROLE_UPLOAD, config.getRoleUrl());
        assertEquals(server.baseUrl() + QyBackendServer.HEARTBEAT, config.getUpDateStatusUrl());
        assertEquals(server.lastSessionToken(), config.getSessionToken());
        assertNotNull(config.getLwFloatMenu());
        // The init request carried the game id and a valid sign.
        Map<String, String> sent = server.lastParams(QyBackendServer.INIT);
        assertEquals(QyBackendServer.WEB_GAME_ID, sent.get("gid"));
        assertSigned(sent);
    }

    @Test
    public void gameIdAndServerFailuresReachInitListenerWithTheirReason() {
        List<String> ev = listen();
        Activity a = newActivity();
        consent(a);
        QuYouSdk sdk = QuYouSdk.getInstance();
        // An explicit unknown game id fails with the server's reason.
        sdk.init(a, "9999");
        await(() -> ev.size() == 1);
        assertEquals("initFailed:unknown game: 9999", ev.get(0));

        // Each omitted field makes init fail with a message naming it, and a 404 from a wrong init
        // URL gives the network error.
        server.game(QyBackendServer.WEB_GAME_ID).omit("refreshTokenUrl");
        sdk.init(a); // gid from QY_GAMEID; no channel adapter yet, so it asks again
        await(() -> ev.size() == 2);
        server.game(QyBackendServer.WEB_GAME_ID).omit("sessionToken");
        sdk.init(a);
        await(() -> ev.size() == 3);
        QuYouSdkConfig.getInstance().setInitUrl(server.baseUrl() + "/no-such-path"); // HTTP 404
        sdk.init(a);
        await(() -> ev.size() == 4);
        assertEquals(List.of("initFailed:初始化失败: refreshTokenUrl missing", "initFailed:初始化失败: sessionToken missing",
                "initFailed:网络错误"), ev.subList(1, 4));
        // After these failures the role URL is left empty.
        assertEquals("", QuYouSdkConfig.getInstance().getRoleUrl());

        // Without the game id in the metadata, init fails at once with no server call, so no await
        // is needed.
        packageInfo(a).applicationInfo.metaData.remove("QY_GAMEID");
        sdk.init(a);
        assertEquals("initFailed:gameId配置出错", ev.get(4));
    }

    @Test
    public void cpidComesFromCacheSignFileManifestGameConfigThenDefault() throws Exception {
        Activity a = newActivity();
        QuYouSdkConfig config = QuYouSdkConfig.getInstance();
        QuYouDeviceAdapter device = new QuYouDeviceAdapter();
        config.initCPid(device, a);
        // With no source set, the cpid falls back to "1".
        assertEquals("1", config.getCpid());

        QySPConfigManager.setSdkCPID(a, "40");
        Bundle meta = packageInfo(a).applicationInfo.metaData;
        meta.putString("QY_CPID", "0"); // "0" counts as unset
        config.initCPid(device, a);
        // The stored 40 wins over a metadata "0" and is copied into storage.
        assertEquals("40", config.getCpid());
        assertEquals("40", QyStorage.getCpid());

        // An integer 30 in the metadata beats the stored 40 once the cached value is reset to "0".
        meta.putInt("QY_CPID", 30);
        QyStorage.saveCpid("0");
        config.initCPid(device, a);
        assertEquals("30", config.getCpid());

        // An apk holding the META-INF entry qycpid_20 gives cpid 20, ahead of the metadata 30.
        File apk = File.createTempFile("signed", ".apk");
        apk.deleteOnExit();
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            zip.putNextEntry(new ZipEntry("META-INF/qycpid_20"));
            zip.closeEntry();
        }
        a.getApplicationInfo().sourceDir = apk.getPath();
        QyStorage.saveCpid("0");
        config.initCPid(device, a);
        assertEquals("20", config.getCpid());

        // A cached non-zero value wins over every other source.
        QyStorage.saveCpid("10");
        config.initCPid(device, a);
        assertEquals("10", config.getCpid());
    }

    @Test
    public void secondInitResumesAndARecreatedActivityAsksTheServerAgain() throws Exception {
        List<String> ev = listen();
        Activity a = initialised(this, ev);
        String token = server.lastSessionToken();
        // The repeat init on this activity and the init on a new one add only one more success
        // between them, yet the token changed, so the server was asked again and b became the
        // SDK's activity.
        QuYouSdk.getInstance().init(a);
        Activity b = newActivity();
        QuYouSdk.getInstance().init(b);
        await(() -> ev.size() == 2);
        // Waits and idles so a late extra success would still be caught by the equality below.
        Thread.sleep(300);
        idle();
        assertEquals(List.of("init", "init"), ev);
        assertNotEquals(token, server.lastSessionToken());
        assertSame(b, QuYouSdk.getInstance().getActivity());
    }

    @Test
    public void privacyDialogComesFirstAndAgreeStoresConsentStartsCrashLoggerAndInits() throws Exception {
        List<String> ev = listen();
        Activity a = newActivity();
        QuYouSdk.getInstance().init(a);
        PrivacyDialog dialog = (PrivacyDialog) latestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("https://sdk.example/privacy-guide?gid=1001&cid=1", lastUrl(dialog));
        // Without consent no init request goes out, even after waiting.
        Thread.sleep(200);
        idle();
        assertNull(server.lastParams(QyBackendServer.INIT));

        Field cooldown = CrashLogger.class.getDeclaredField("sLastInitTs"); // static, outlives the test before
        cooldown.setAccessible(true);
        cooldown.set(null, 0L);
        // Agreeing closes the dialog, stores consent, starts the crash logger and then sends init.
        page(dialog).privacyAgree();
        idle();
        assertFalse(dialog.isShowing());
        assertTrue(QySPConfigManager.getUserIsAllowPrivacy(a));
        // isInitialized is private on the logger and is read through the field helper.
        assertTrue((Boolean) field(CrashLogger.getInstance(a), "isInitialized"));
        await(() -> ev.contains("init"));
        assertEquals(QyBackendServer.WEB_GAME_ID, server.lastParams(QyBackendServer.INIT).get("gid"));
    }

    @Test
    public void privacyActionListenerTakesRefuseAndAgree() {
        Activity a = newActivity();
        List<String> got = new ArrayList<>();
        // A dialog built directly with its own listener, not through init.
        PrivacyDialog dialog = new PrivacyDialog(a);
        dialog.setPrivacyActionListener(new PrivacyDialog.PrivacyActionListener() {
            public void onAgree() { got.add("agree"); }
            public void onRefuse() { got.add("refuse"); }
        });
        dialog.show();
        AndroidJavascriptBridge js = page(dialog);
        // Refuse is reported but leaves the dialog open; agree closes it.
        js.privacyRefuse();
        idle();
        assertTrue(dialog.isShowing());
        js.privacyAgree();
        idle();
        assertEquals(List.of("refuse", "agree"), got);
        assertFalse(dialog.isShowing());
        // With a listener of its own, agreeing does not store consent.
        assertFalse(QySPConfigManager.getUserIsAllowPrivacy(a));
    }

    @Test
    public void cleanIconAsksThenClearsTheWebCacheAndReloads() {
        Activity a = newActivity();
        // A recent invalidation time keeps the first load from clearing, so only the clear from
        // the clean icon is observed.
        QyStorage.saveWebCacheLastInvalidatedAt(System.currentTimeMillis());
        QuYouSdk.getInstance().init(a);
        PrivacyDialog dialog = (PrivacyDialog) latestDialog();
        WebView web = dialog.getDialogWebView();
        String url = lastUrl(dialog);
        ViewGroup frame = (ViewGroup) web.getParent();
        // The clean icon is the last child of the frame holding the WebView.
        android.view.View clean = frame.getChildAt(frame.getChildCount() - 1);

        clean.performClick();
        // The negative button cancels, and nothing is cleared.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(shadowOf(web).wasClearCacheCalled());

        clean.performClick();
        // Navigates away so that the reload back to the dialog's URL can be seen.
        web.loadUrl("about:blank");
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(shadowOf(web).wasClearCacheCalled());
        assertEquals(url, lastUrl(dialog));
        // Clearing also marks the web cache as force-invalidated.
        assertTrue(QyStorage.isWebCacheForceInvalidate());
        assertEquals("缓存已清理，当前页面已重新加载", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void changedPackageUpdateTimeAsksForConsentAgain() {
        List<String> ev = listen();
        Activity a = initialised(this, ev);
        // A later package update time makes the stored consent stale, so the next init shows the
        // privacy dialog and consent reads false.
        packageInfo(a).lastUpdateTime += 1000;
        QuYouSdk.getInstance().init(newActivity());
        assertTrue(latestDialog() instanceof PrivacyDialog);
        assertTrue(latestDialog().isShowing());
        assertFalse(QySPConfigManager.getUserIsAllowPrivacy(a));
    }
}
