/*
 * Exercises the SDK's web dialogs and float ball against the test backend: notice and update
 * dialogs at init, the login dialog, the float ball with its centre, message and hide hint, and
 * the WebView settings the dialogs share. shown() lists the dialogs still showing, so each step
 * can assert exactly which are up. The web cache checks open one login dialog per step and read
 * whether it wiped cache, history and cookies. Each step therefore depends on the invalidation
 * time that the step before left in storage.
 */
package cn.tellevel.qysdk;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.webkit.*;

import cn.tellevel.qysdk.dialogs.*;
import cn.tellevel.qysdk.storage.QyStorage;
import cn.tellevel.qysdk.utils.LwCommonUtils;
import cn.tellevel.qysdk.widgets.floatview.FloatHintDialog;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import qybackend.QyBackendServer;

@RunWith(RobolectricTestRunner.class)
public class DialogsFloatTest extends GameRun {

    /**
     * The shadow keeps every dialog ever shown, so only those still showing are kept, giving for
     * example "[InitDialog, UpdateDialog]" when both are open.
     */
    private static String shown() {
        return ShadowDialog.getShownDialogs().stream().filter(Dialog::isShowing)
                .map(d -> d.getClass().getSimpleName()).collect(Collectors.toList()).toString();
    }

    private String page(String name) {
        return server.baseUrl() + QyBackendServer.PAGE + name;
    }

    /**
     * Tapping the ball opens the personal centre; idle runs the posted work so latestDialog
     * returns the centre.
     */
    private MenuDialog tapBall() {
        floatBall(activity).performClick();
        idle();
        return (MenuDialog) latestDialog();
    }

    @Test
    public void noticeAtInitThenCloseNoticeLeadsToLoginAndOpenNoticeHonoursToday() throws Exception {
        server.game(QyBackendServer.WEB_GAME_ID).notice(true);
        start();
        assertEquals("[InitDialog]", shown());
        InitDialog notice = (InitDialog) latestDialog();
        assertTrue(lastUrl(notice).startsWith(page("notice") + "?"));
        // Closing the notice with no user leads straight to the login dialog.
        page(notice).closeNotice();
        idle();
        assertEquals("[LoginDialog]", shown());
        // Posts the credentials to the backend's login path and hands its answer to the page's
        // success call, as the login page would.
        page((LoginDialog) latestDialog()).loginSuccess(post(server.baseUrl() + QyBackendServer.LOGIN, "username=lee&password=pw"));
        idle();

        page(tapBall()).openNotice();
        idle();
        assertEquals("[InitDialog]", shown());
        notice = (InitDialog) latestDialog();
        // Stores today's date under showTodayNotice, which makes a later open-notice request show
        // nothing today.
        page(notice).saveData("data", "showTodayNotice", new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new Date()));
        page(notice).closeNotice();
        idle();
        // With a user logged in, closing the notice opens nothing.
        assertEquals("[]", shown());
        assertEquals(2, count("login.onSuccess"));
        page(tapBall()).openNotice();
        idle();
        // The stored date is today, so openNotice shows no dialog.
        assertEquals("[]", shown());
    }

    @Test
    public void strongUpdateShowsOnlyUpdateAndPlainUpdateShowsBesideNotice() throws Exception {
        server.game(QyBackendServer.WEB_GAME_ID).notice(true).strongUpdate(true);
        start();
        // A strong update keeps the notice away: only the update dialog is up.
        assertEquals("[UpdateDialog]", shown());
        UpdateDialog update = (UpdateDialog) latestDialog();
        assertEquals(page("strong"), lastUrl(update));
        page(update).update(page("apk"));
        idle();
        // The update button starts an ACTION_VIEW activity with the apk URL and closes the dialog.
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW + " " + page("apk"), view.getAction() + " " + view.getDataString());
        assertEquals("[]", shown());

        server.game(QyBackendServer.WEB_GAME_ID).optionalUpdate(true);
        // Clears recorded events so the second start is judged on its own.
        events.clear();
        start();
        // An optional update shows beside the notice and is the latest dialog.
        assertEquals("[InitDialog, UpdateDialog]", shown());
        assertEquals(page("update"), lastUrl((UpdateDialog) latestDialog()));
    }

    @Test
    public void floatBallAfterLoginOpensCentreShowsMessageAndHidesOnRequest() throws Exception {
        start();
        assertNull(floatBall(activity));
        login("mia");
        View ball = floatBall(activity);
        MenuDialog centre = tapBall();
        assertTrue(lastUrl(centre).startsWith(page("personalCenter") + "?"));
        assertEquals(QuYouSdkConfig.getInstance().getMenuUrl(), lastUrl(centre));
        centre.dismiss();

        // Shows a message beside the ball; tapping it opens the centre at the message's URL and
        // removes the message.
        QuYouSdkConfig.getInstance().getLwFloatMenu().callShowFloatMsg("", "Gift ready", page("gift"));
        View msg = withText(ball.getRootView(), "Gift ready");
        msg.performClick();
        idle();
        assertEquals(page("gift"), lastUrl((MenuDialog) latestDialog()));
        assertNull(withText(ball.getRootView(), "Gift ready"));
        latestDialog().dismiss();

        // Cancel keeps the ball and confirm hides it, so the ball must exist before each long
        // press and be gone after both.
        for (String button : new String[]{"yqyx_float_hint_cancel", "yqyx_float_hint_confirm"}) {
            assertNotNull(floatBall(activity));
            ball.performLongClick();
            idle();
            Dialog hint = latestDialog();
            hint.findViewById(LwCommonUtils.getResourcesID(button, "id", activity)).performClick();
            assertFalse(hint.isShowing());
        }
        assertNull(floatBall(activity));
        // A hint dialog built directly still shows and dismisses.
        FloatHintDialog plain = new FloatHintDialog(activity);
        plain.show();
        assertTrue(plain.isShowing());
        plain.dismiss();

        login("mia");
        assertNotNull(floatBall(activity));
        // Exit after confirmation reports success with no arguments, detaches the view holding the
        // ball and clears the user.
        sdk().exit(activity);
        tap(BUTTON_POSITIVE);
        assertEquals("exit.onSuccess[]", events.get(events.size() - 1));
        assertNull(((View) ball.getParent()).getParent());
        assertNull(user());
    }

    /**
     * Minimal request for an image; only isForMainFrame differs between the two uses.
     */
    private static WebResourceRequest request(boolean mainFrame) {
        return new WebResourceRequest() {
            public android.net.Uri getUrl() { return android.net.Uri.parse("http://127.0.0.1/a.png"); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public java.util.Map<String, String> getRequestHeaders() { return java.util.Map.of(); }
        };
    }

    @Test
    public void onlyAFailedMainPageShowsTheErrorViewAndNoMixedContentLoads() throws Exception {
        start();
        sdk().login(activity);
        BaseDialog dialog = (BaseDialog) latestDialog();
        WebView web = dialog.getDialogWebView();
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, web.getSettings().getMixedContentMode());
        WebViewClient client = shadowOf(web).getWebViewClient();
        // An error on a sub-resource, passed with a null error object, must leave the page visible
        // after it finishes.
        client.onReceivedError(web, request(false), null);
        client.onPageFinished(web, lastUrl(dialog));
        assertEquals(View.VISIBLE, web.getVisibility());
        // A connection error on the main frame hides the WebView once the page finishes.
        client.onReceivedError(web, request(true), new WebResourceError() {
            public int getErrorCode() { return WebViewClient.ERROR_CONNECT; }
            public CharSequence getDescription() { return "refused"; }
        });
        client.onPageFinished(web, lastUrl(dialog));
        assertEquals(View.GONE, web.getVisibility());
    }

    /** Opens the next dialog and tells whether it cleared the web data and loads without cache. */
    private String nextDialog() {
        // A cookie set before each dialog shows whether opening it cleared cookies.
        CookieManager.getInstance().setCookie(server.baseUrl(), "a=1");
        sdk().login(activity);
        BaseDialog dialog = (BaseDialog) latestDialog();
        WebView web = dialog.getDialogWebView();
        // Cleared means cache with disk files, history and every cookie were all wiped.
        boolean cleared = shadowOf(web).wasClearCacheCalled() && shadowOf(web).didClearCacheIncludeDiskFiles()
                && shadowOf(web).wasClearHistoryCalled() && !CookieManager.getInstance().hasCookies();
        dialog.dismiss();
        // For example "cleared 2" when data was wiped and LOAD_NO_CACHE is used, or "kept -1" for
        // LOAD_DEFAULT.
        return (cleared ? "cleared " : "kept ") + web.getSettings().getCacheMode();
    }

    @Test
    public void webCacheClearedWhenInvalidatedOrOlderThanSixHours() throws Exception {
        String cleared = "cleared " + WebSettings.LOAD_NO_CACHE;
        String kept = "kept " + WebSettings.LOAD_DEFAULT;
        start();
        // The first dialog after start clears; the next one keeps the cache.
        assertEquals(cleared, nextDialog());
        assertEquals(kept, nextDialog());
        // invalidateWebCache forces a clear on the next dialog only.
        sdk().invalidateWebCache();
        assertEquals(cleared, nextDialog());
        assertEquals(kept, nextDialog());
        // One minute short of six hours since the last clear keeps the cache; one millisecond past
        // six hours clears it.
        QyStorage.saveWebCacheLastInvalidatedAt(System.currentTimeMillis() - 6 * 3600_000L + 60_000);
        assertEquals(kept, nextDialog());
        QyStorage.saveWebCacheLastInvalidatedAt(System.currentTimeMillis() - 6 * 3600_000L - 1);
        assertEquals(cleared, nextDialog());
    }
}
