/*
 * Robolectric tests of the actions a web page can call through AndroidJavascriptBridge while a
 * LoginDialog is open. Setup configures the web game on the test server, stores consent, sets init
 * and exit listeners that record into events, and initialises the SDK. It then opens the login
 * dialog and keeps the dialog's bridge in page. Each test drives the bridge directly and reads the
 * visible result through Robolectric shadows: toasts, clipboard, loaded URLs, SharedPreferences,
 * window size, started intents, MediaStore inserts, and whether the dialog is still showing.
 */
package cn.tellevel.qysdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import cn.tellevel.qysdk.bean.GameRoleBean;
import cn.tellevel.qysdk.dialogs.LoginDialog;
import cn.tellevel.qysdk.dialogs.bridge.AndroidJavascriptBridge;
import cn.tellevel.qysdk.listener.AdsListener;
import cn.tellevel.qysdk.listener.ExitListener;
import cn.tellevel.qysdk.listener.InitListener;
import cn.tellevel.qysdk.utils.LwCommonUtils;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;

import qybackend.QyBackendServer;

@RunWith(RobolectricTestRunner.class)
public class PageActionsTest extends SdkTestBase {

    /**
     * Valid base64 image input for savePic; the saved bytes are later checked to begin with the
     * PNG signature.
     */
    private static final String PNG = "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8DwHwAFBQIAX8jx0gAAAABJRU5ErkJggg==";
    /**
     * The listeners set in setup fill this list in the order they fire.
     */
    private final List<String> events = new ArrayList<>();
    private Activity activity;
    private LoginDialog dialog;
    private AndroidJavascriptBridge page;

    /** A web game (screen 2) initialised with consent stored; login opens LoginDialog. */
    @Before
    public void openLoginDialog() throws Exception {
        // Screen 2 is set before init, so the SDK picks it up in its init request.
        server.game(QyBackendServer.WEB_GAME_ID).screen(2);
        activity = newActivity();
        consent(activity);
        QuYouSdk sdk = QuYouSdk.getInstance();
        sdk.setInitListener(new InitListener() {
            public void onSuccess() { events.add("init"); }
            public void onFailed(String msg) { events.add("initFailed " + msg); }
        }).setExitListener(new ExitListener() {
            public void onSuccess() { events.add("exit"); }
            public void onFailed(String msg) { events.add("exitFailed"); }
        });
        sdk.init(activity);
        // init is asynchronous, so login waits until the init listener has recorded its event.
        await(() -> events.contains("init"));
        sdk.login(activity);
        idle();
        // The dialog is read only after idle, so the one that login showed is captured.
        dialog = (LoginDialog) latestDialog();
        page = page(dialog);
    }

    @Test
    public void pageCallsWsAndroidActionsInSdkDialog() throws Exception {
        // toastAfter runs the action, drains the looper and asserts exactly one new toast before
        // it returns the toast's text.
        assertEquals("hello", toastAfter(() -> page.toast("hello")));
        // The clipboard starts empty, so paste gives an empty string before copy is used.
        assertEquals("", LwCommonUtils.paste(activity));
        assertEquals("已复制到粘贴板!", toastAfter(() -> page.copy("invite-123")));
        assertEquals("invite-123", clipboard());

        // loadUrl adds SDK parameters to the given address; the check only requires gid=1001 among
        // the appended pairs, so their order does not matter.
        String next = server.baseUrl() + QyBackendServer.PAGE + "next?";
        page.loadUrl(next);
        idle();
        String loaded = lastUrl(dialog);
        assertTrue(loaded, loaded.startsWith(next));
        assertTrue(loaded, Arrays.asList(loaded.substring(next.length()).split("&")).contains("gid=1001"));

        // Bridge storage writes to the named SharedPreferences file, which reading key a through
        // the platform API confirms; getData returns the given default when a key is missing.
        assertTrue(page.saveData("page", "k", "v") && page.saveData("page", "a", "1"));
        assertEquals("v", page.getData("page", "k", "none"));
        assertTrue(page.removeData("page", "k"));
        assertEquals("none", page.getData("page", "k", "none"));
        assertEquals("1", activity.getSharedPreferences("page", Context.MODE_PRIVATE).getString("a", ""));
        assertTrue(page.clearData("page"));
        assertEquals("none", page.getData("page", "a", "none"));

        // getWindow returns JSON, and the expected 300 by 300 dp is converted with dip2px so the
        // check holds at any screen density.
        JSONObject window = new JSONObject(page.getWindow());
        assertEquals(LwCommonUtils.dip2px(activity, 300), window.getInt("width"));
        assertEquals(LwCommonUtils.dip2px(activity, 300), window.getInt("height"));
        assertTrue(page.isLandScape());

        List<String> ads = new ArrayList<>();
        // Only onRegisterSuccess records, so register from the page must reach the ads listener
        // exactly once.
        QuYouSdk.getInstance().setAdsListener(new AdsListener() {
            public void onInit() { }
            public void onLoginSuccess() { }
            public void onRegisterSuccess() { ads.add("register"); }
            public void onCreateGameRole(GameRoleBean role) { }
            public void onPaySuccess(String extra) { }
            public void onPayFailed(boolean failed, String msg) { }
        });
        page.register("{}");
        // exitGame reports through the exit listener set in setup, which records exit.
        page.exitGame();
        idle();
        assertEquals(List.of("register"), ads);
        assertTrue(events.contains("exit"));

        // close is checked last because it dismisses the dialog the other actions run in.
        page.close();
        idle();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void externalAppsOpenOrToastWhenMissing() {
        // With Robolectric's default settings these intents are recorded even though no app
        // handles them.
        page.joinQQun("key1");
        page.chatQQ("10000");
        page.openWeiXin("wx-id");
        idle();
        // Three intents were started and each getNextStartedActivity call takes the latest one
        // left, so the checks run in reverse order of the calls.
        assertEquals("com.tencent.mm", shadowOf(activity).getNextStartedActivity().getComponent().getPackageName());
        assertTrue(shadowOf(activity).getNextStartedActivity().getDataString().contains("uin=10000"));
        assertTrue(shadowOf(activity).getNextStartedActivity().getDataString().endsWith("k%3Dkey1"));
        assertEquals("已复制到粘贴板，请使用！", ShadowToast.getTextOfLatestToast());

        // checkActivities(true) makes starting an unresolved intent fail, which sends each method
        // to its missing-app toast; openWeiXin still copies its argument to the clipboard.
        shadowOf(activity.getApplication()).checkActivities(true);
        String noQq = "未安装手Q或安装的版本不支持！";
        assertEquals(noQq, toastAfter(() -> page.joinQQun("key1")));
        assertEquals(noQq, toastAfter(() -> page.chatQQ("10000")));
        assertEquals("您还没有安装微信，请安装后使用！", toastAfter(() -> page.openWeiXin("wx-2")));
        assertEquals("wx-2", clipboard());
        // Nothing was started in this phase, so no intent is left to read.
        assertNull(shadowOf(activity).getNextStartedActivity());

        // Switching back lets update's view intent be recorded; update also dismisses the dialog.
        shadowOf(activity.getApplication()).checkActivities(false);
        page.update("https://example.com/app.apk");
        idle();
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://example.com/app.apk", view.getDataString());
        assertFalse(dialog.isShowing());
    }

    /**
     * Returns the text of the first item of the primary clip, so a clip must already exist.
     */
    private String clipboard() {
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        return clipboard.getPrimaryClip().getItemAt(0).getText().toString();
    }

    /**
     * The count check fails the test if the action shows no toast or more than one, so an older
     * toast can't pass for the result.
     */
    private String toastAfter(Runnable pageAction) {
        int before = ShadowToast.shownToastCount();
        pageAction.run();
        idle();
        assertEquals(before + 1, ShadowToast.shownToastCount());
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void savePicStoresBase64PngAndRejectsBadInput() throws Exception {
        // Robolectric's default MediaStore stream fails to close on Java 17 (java.io not opened to
        // it), so the test hands the resolver a stream for each insert id instead.
        ShadowBitmapFactory.setAllowInvalidImageData(false); // bytes that are no image decode to null
        // Streams are registered for insert URIs ending in 1 to 3, and each adds a fresh buffer to
        // saved when opened, so saved counts the images actually written.
        ShadowContentResolver resolver = shadowOf(activity.getContentResolver());
        resolver.setNextDatabaseIdForInserts(0);
        List<ByteArrayOutputStream> saved = new ArrayList<>();
        for (int id = 1; id <= 3; id++) {
            resolver.registerOutputStreamSupplier(Uri.parse(MediaStore.Images.Media.EXTERNAL_CONTENT_URI + "/" + id), () -> {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                saved.add(out);
                return out;
            });
        }
        // Both plain base64 and a data URL with the base64 prefix must save.
        assertEquals("保存成功", toastAfter(() -> page.savePic(PNG)));
        assertEquals("保存成功", toastAfter(() -> page.savePic("data:image/png;base64," + PNG)));
        assertEquals(2, saved.size());
        for (ByteArrayOutputStream out : saved) {
            assertTrue(out.toString(StandardCharsets.ISO_8859_1).startsWith("\u0089PNG"));
        }
        assertEquals("image/png", resolver.getInsertStatements().get(0).getContentValues()
                .getAsString(MediaStore.Images.Media.MIME_TYPE));

        // Each of these four inputs must show the failure toast; the unchanged counts afterwards
        // show none of them inserted a row or opened a stream.
        assertEquals("保存失败", toastAfter(() -> page.savePic("aGVsbG8gd29ybGQ=")));
        assertEquals("保存失败", toastAfter(() -> page.savePic("")));
        assertEquals("保存失败", toastAfter(() -> page.savePic("not base64!")));
        assertEquals("保存失败", toastAfter(() -> page.savePic("data:image/png;base64,")));
        assertEquals(2, resolver.getInsertStatements().size());
        assertEquals(2, saved.size());
    }
}
