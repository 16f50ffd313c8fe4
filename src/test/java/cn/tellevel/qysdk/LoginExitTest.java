/*
 * Robolectric tests of login and exit against a local QyBackendServer. Static helpers post a real
 * account form over OkHttp, give the server's answer to the LoginDialog's JavaScript bridge as the
 * page would, and probe SDK state: whether the heartbeat thread is alive and whether the float
 * ball is on screen. The tests cover the login URL and its signed query, and listener events for
 * success, failure, cancel and calls made before init. They also cover how the user is restored
 * after in-memory state is cleared, and the exit confirmation dialog. LifecycleTest reuses login
 * and polling.
 */
package cn.tellevel.qysdk;

import static cn.tellevel.qysdk.InitTest.field;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;

import cn.tellevel.qysdk.bean.UserBean;
import cn.tellevel.qysdk.dialogs.LoginDialog;
import cn.tellevel.qysdk.dialogs.bridge.AndroidJavascriptBridge;
import cn.tellevel.qysdk.storage.QyStorage;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import qybackend.QyBackendServer;

@RunWith(RobolectricTestRunner.class)
public class LoginExitTest extends SdkTestBase {

    /** The answer the login page gets when it posts the account form to the stand-in. */
    static String accountLogin(QyBackendServer server, String user, String password) throws Exception {
        // The form goes to the same LOGIN path the dialog loads, so the returned body is the JSON
        // answer the page itself would pass on.
        Request request = new Request.Builder().url(server.baseUrl() + QyBackendServer.LOGIN)
                .post(new FormBody.Builder().add("username", user).add("password", password).build()).build();
        // try-with-resources closes the response after its body has been read in full as a string.
        try (Response response = new OkHttpClient().newCall(request).execute()) {
            return response.body().string();
        }
    }

    /** Opens the login dialog and passes the stand-in's answer as the page would. */
    static UserBean login(SdkTestBase test, Activity a, String user) throws Exception {
        QuYouSdk.getInstance().login(a);
        // The test calls loginSuccess on the bridge directly instead of running the page's script.
        page((LoginDialog) latestDialog()).loginSuccess(accountLogin(test.server, user, "pw"));
        // Draining the main looper lets the work posted by the bridge finish before the stored
        // user is read.
        test.idle();
        return QuYouSdkConfig.getInstance().getUserBean();
    }

    static boolean polling() throws Exception {
        // Polling counts as on only when the SDK holds an object in its thread field and that
        // object's own thread field is set; a null at either level means stopped.
        Object thread = field(QuYouSdk.getInstance(), "thread");
        return thread != null && field(thread, "thread") != null;
    }

    static boolean floatBallShown(Activity a) {
        ArrayList<View> found = new ArrayList<>();
        // The float ball is found by its content description, so no reference to the view is
        // needed.
        a.getWindow().getDecorView().findViewsWithText(found, "悬浮球", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        return !found.isEmpty();
    }

    @Test
    public void loginPageAnswerLogsInShowsBallAndStartsHeartbeat() throws Exception {
        List<String> ev = InitTest.listen();
        Activity a = InitTest.initialised(this, ev);
        QuYouSdk.getInstance().login(a);
        LoginDialog dialog = (LoginDialog) latestDialog();
        // A second login while the dialog is up must reuse that dialog, not open another.
        QuYouSdk.getInstance().login(a);
        assertSame(dialog, latestDialog());
        String url = lastUrl(dialog);
        String prefix = server.baseUrl() + QyBackendServer.LOGIN + "?";
        assertTrue(url, url.startsWith(prefix));
        Map<String, String> query = new LinkedHashMap<>();
        // Each pair is split at its first '=', and values stay URL-encoded as they appear in the
        // address.
        for (String pair : url.substring(prefix.length()).split("&")) {
            query.put(pair.substring(0, pair.indexOf('=')), pair.substring(pair.indexOf('=') + 1));
        }
        assertEquals(QyBackendServer.WEB_GAME_ID, query.get("gid"));
        // assertSigned in InitTest checks the signature over the parsed parameters.
        InitTest.assertSigned(query);
        assertFalse(floatBallShown(a));

        // The answer comes from the server rather than being written by hand, so its token and sid
        // match what the heartbeat later sends.
        String answer = accountLogin(server, "alice", "pw");
        page(dialog).loginSuccess(answer);
        idle();
        JSONObject data = new JSONObject(answer).getJSONObject("data");
        UserBean user = QuYouSdkConfig.getInstance().getUserBean();
        assertEquals(data.getString("stoken"), user.getToken());
        // The login event carries the sid from the answer; a sid of 42 would give login:42.
        assertEquals(List.of("init", "login:" + data.getInt("sid")), ev);
        assertFalse(dialog.isShowing());
        assertTrue(floatBallShown(a));
        await(() -> server.heartbeatCount() == 1);
        assertEquals(user.getToken(), server.lastParams(QyBackendServer.HEARTBEAT).get("token"));

        // Clearing the private in-memory userBean and running onCreate again shows the user comes
        // back from storage with the same token.
        java.lang.reflect.Field memory = QuYouSdkConfig.class.getDeclaredField("userBean"); // as after a restart
        memory.setAccessible(true);
        memory.set(QuYouSdkConfig.getInstance(), null);
        QuYouSdk.getInstance().onCreate(newActivity(), true);
        assertEquals(user.getToken(), QuYouSdkConfig.getInstance().getUserBean().getToken());
    }

    @Test
    public void callsBeforeInitReportThroughInitListener() {
        List<String> ev = InitTest.listen();
        Activity a = newActivity();
        QuYouSdk.getInstance().login(a);
        QuYouSdk.getInstance().exit(a);
        QuYouSdk.getInstance().onBackPressed(a);
        // The same initFailed message is expected once for each of the three calls, and none of
        // them opens a dialog.
        String failed = "initFailed:初始化失败，IQYChannelAdapter为空";
        assertEquals(List.of(failed, failed, failed), ev);
        assertNull(latestDialog());
    }

    @Test
    public void loginFailCancelAndBadAnswersReachLoginListener() throws Exception {
        List<String> ev = InitTest.listen();
        Activity a = InitTest.initialised(this, ev);
        QuYouSdk sdk = QuYouSdk.getInstance();
        sdk.login(a);
        LoginDialog first = (LoginDialog) latestDialog();
        page(first).loginFail("{}");
        idle();
        assertFalse(first.isShowing());
        sdk.login(a);
        LoginDialog second = (LoginDialog) latestDialog();
        assertNotSame(first, second);
        page(second).loginCancel();
        idle();
        assertFalse(second.isShowing());

        // A post with the right password comes first, and its answer is not used; the
        // wrong-password post follows on the same account.
        accountLogin(server, "bob", "pw");
        sdk.login(a);
        AndroidJavascriptBridge js = page((LoginDialog) latestDialog());
        // An answer with code 200 but no usable user data ends as the data-parse failure; both bad
        // answers go to the same dialog.
        js.loginSuccess("{\"code\":200,\"data\":{\"sid\":\"x\"}}");
        js.loginSuccess(accountLogin(server, "bob", "wrong"));
        idle();
        // Each page outcome reaches the login listener once, in the order the page reported it.
        assertEquals(List.of("init", "loginFailed:登录失败!", "loginCancel", "loginFailed:数据解析出错",
                "loginFailed:wrong password"), ev);
        assertNull(QuYouSdkConfig.getInstance().getUserBean());
    }

    @Test
    public void exitAsksAndOnlyConfirmEndsTheSession() throws Exception {
        List<String> ev = InitTest.listen();
        Activity a = InitTest.initialised(this, ev);
        login(this, a, "carol");
        assertTrue(polling());

        QuYouSdk.getInstance().exit(a);
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        // The negative button keeps the session: the user, polling and float ball all stay, and no
        // exit event fires.
        ask.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertNotNull(QuYouSdkConfig.getInstance().getUserBean());
        assertTrue(polling());
        assertTrue(floatBallShown(a));
        assertFalse(ev.contains("exit"));

        // onBackPressed asks with a fresh confirmation dialog, the same way exit does.
        QuYouSdk.getInstance().onBackPressed(a);
        AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
        assertNotSame(ask, again);
        again.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // Confirming clears the user both in memory and in QyStorage, stops polling, removes the
        // ball and fires exit last.
        assertNull(QuYouSdkConfig.getInstance().getUserBean());
        assertNull(QyStorage.restoreUserBean());
        assertFalse(polling());
        assertFalse(floatBallShown(a));
        assertEquals("exit", ev.get(ev.size() - 1));
    }
}
