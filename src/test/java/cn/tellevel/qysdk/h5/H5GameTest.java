/*
 * Drives an H5 game page's Android bridge through init, login, role upload, pay, account switch,
 * logout and exit against the backend started in SdkTestBase. Each test builds a fresh Activity
 * whose WebView holds a QyJavascriptBridge named "QyAndroid", and that bridge's answers go through
 * a QyH5CallbackDispatcher into a recording evaluator, so `shell` lists every script and WebView
 * action the page would have received. Tests call bridge methods as page script would, pump the
 * main looper, then read the argument of the last window.<name>(...) call from `shell`. Pages
 * inside SDK dialogs are played through each dialog's ws_android bridge, using answers fetched
 * straight from the backend.
 */
package cn.tellevel.qysdk.h5;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.webkit.WebView;

import cn.tellevel.qysdk.SdkTestBase;
import cn.tellevel.qysdk.dialogs.LoginDialog;
import cn.tellevel.qysdk.dialogs.PayDialog;
import cn.tellevel.qysdk.model.QySPConfigManager;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import qybackend.QyBackendServer;

@RunWith(RobolectricTestRunner.class)
public class H5GameTest extends SdkTestBase {

    private static final String ENTRY = "http://127.0.0.1/h5/index.html";
    /**
     * Every call the evaluator receives, in order: scripts verbatim, other WebView actions as
     * short tags such as "load <url>"; after() clears it so a lookup only sees calls since the
     * last page action.
     */
    private final List<String> shell = new ArrayList<>();
    private Activity activity;
    private QyJavascriptBridge page;

    /** The game's WebView with the bridge, wired as an H5 shell does; the shell records what reaches the page. */
    @Before
    public void openGamePage() {
        activity = newActivity();
        QyH5CallbackDispatcher dispatcher = new QyH5CallbackDispatcher();
        dispatcher.setJsEvaluator(new QyJsEvaluator() {
            public void evaluateJavascript(String script) { shell.add(script); }
            public void clearHistory() { shell.add("clearHistory"); }
            public void clearCache(boolean includeDiskFiles) { shell.add("clearCache " + includeDiskFiles); }
            public void clearFormData() { shell.add("clearFormData"); }
            public void loadUrl(String url) { shell.add("load " + url); }
        });
        // The URL the dispatcher reloads after logout; the logout test expects "load " + ENTRY as
        // the last of four shell entries.
        dispatcher.setLogoutReloadUrl(ENTRY);
        WebView game = new WebView(activity);
        game.addJavascriptInterface(new QyJavascriptBridge(activity, new QyH5SdkDelegate(dispatcher)), "QyAndroid");
        // Tests call the object Robolectric recorded under "QyAndroid", the one page script would
        // reach.
        page = (QyJavascriptBridge) shadowOf(game).getJavascriptInterface("QyAndroid");
    }

    /** The argument of the page's last window.name(...) call. */
    private JSONObject result(String name) throws Exception {
        String head = "window." + name + "(";
        // Takes the last matching entry, so a repeated callback yields its newest argument;
        // orElseThrow fails the test if the page never got the call.
        String call = shell.stream().filter(s -> s.startsWith(head)).reduce((a, b) -> b).orElseThrow();
        // Cuts the "window.name(" prefix and the final ")", so
        // "window.payResult({\"isSuccess\":1})" gives {"isSuccess":1}; the script must be a single
        // call with a JSON object argument.
        return new JSONObject(call.substring(head.length(), call.length() - 1));
    }

    /** Runs what the page does and waits until the page receives window.name(...). */
    private JSONObject after(Runnable pageAction, String name) throws Exception {
        // Clearing first keeps a callback left from an earlier action from satisfying the wait.
        shell.clear();
        pageAction.run();
        // await pumps the main looper, where the dispatcher's answers arrive, until the callback
        // shows up or ten seconds pass.
        await(() -> shell.stream().anyMatch(s -> s.startsWith("window." + name + "(")));
        return result(name);
    }

    /** What the login page posts to the backend and hands to ws_android.loginSuccess. */
    private String pageLogin() throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(server.baseUrl() + QyBackendServer.LOGIN).openConnection();
        connection.setDoOutput(true);
        // The backend's answer is returned raw, as the login page would hand it to loginSuccess.
        connection.getOutputStream().write("username=h5player&password=pw".getBytes(UTF_8));
        return new String(connection.getInputStream().readAllBytes(), UTF_8);
    }

    private String initAndLogin() throws Exception {
        // Agreeing to privacy runs init here; idle then lets the login dialog that follows it be
        // shown.
        assertEquals(1, after(page::h5_privacyAgree, "initResult").getInt("isSuccess"));
        idle();
        LoginDialog login = (LoginDialog) latestDialog();
        assertTrue(login.isShowing());
        String answer = pageLogin();
        // The dialog's own ws_android bridge reports the login, which the game page hears as
        // loginResult.
        JSONObject loggedIn = after(() -> page(login).loginSuccess(answer), "loginResult");
        assertEquals(1, loggedIn.getInt("isSuccess"));
        assertEquals("1001", loggedIn.getString("gid"));
        assertEquals(1, after(() -> page.updateGameRole("{\"gameRoleID\":\"r1\",\"serverID\":\"s1\",\"level\":\"5\"}"),
                "updateGameRoleResult").getInt("isSuccess"));
        assertEquals("5", server.roles().get(0).get("level"));
        return loggedIn.getString("uid");
    }

    private static List<String> query(String url) {
        // Splits the part after '?' into raw "key=value" pairs without decoding, so expected pairs
        // must match the encoded form; with no '?', indexOf gives -1 and the whole URL is split.
        return Arrays.asList(url.substring(url.indexOf('?') + 1).split("&"));
    }

    private static void confirm() {
        // Exit and logout first ask with an alert; clicking its positive button is the
        // confirmation that lets them go on.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void h5GameInitsLogsInUploadsRolePaysAndExits() throws Exception {
        // Storage works before init and before any consent.
        assertTrue(page.saveData("h5", "level", "9"));
        assertEquals("9", page.getData("h5", "level", ""));
        initAndLogin();
        assertTrue(QySPConfigManager.getUserIsAllowPrivacy(activity));

        page.pay("{\"gameRoleID\":\"r1\",\"amount\":\"6.00\",\"gameOrderId\":\"g1\"}");
        idle();
        PayDialog pay = (PayDialog) latestDialog();
        String url = lastUrl(pay);
        // Pairs the page never sent, such as goodsID=101, goodsCount=1, extrasParams=h5_pay,
        // isWeiGame=1 and level=1, must still be in the pay URL.
        assertTrue(url, query(url).containsAll(List.of("gameOrderId=g1", "amount=6.00", "goodsID=101",
                "goodsCount=1", "extrasParams=h5_pay", "isWeiGame=1", "gameRoleID=r1", "level=1")));
        JSONObject paid = after(() -> page(pay).paySuccess("{\"gameOrderId\":\"g1\"}"), "payResult");
        assertEquals(1, paid.getInt("isSuccess"));
        assertEquals("g1", paid.getString("cpOrderID"));

        page.exit();
        idle();
        assertEquals(1, after(H5GameTest::confirm, "ExitResult").getInt("isSuccess"));
        // A confirmed exit finishes the game's Activity.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void payAndRoleBeforeInitAreRefusedAndLoginWaitsForInit() throws Exception {
        page.pay("{\"amount\":\"6\"}");
        page.updateGameRole("{\"gameRoleID\":\"r1\"}");
        idle();
        // Before init, pay and role upload fail at once and no dialog is created.
        assertEquals("pay failed sdk init pending", result("payResult").getString("msg"));
        assertEquals(0, result("updateGameRoleResult").getInt("isSuccess"));
        assertNull(latestDialog());

        QySPConfigManager.setUserIsAllowPrivacy(activity, true);
        // Login is called right after init without waiting: it is held until init ends, so only
        // one initResult arrives and the login dialog opens afterwards.
        assertEquals(1, after(() -> { page.init(); page.login(); }, "initResult").getInt("isSuccess"));
        idle();
        assertEquals(1, shell.stream().filter(s -> s.startsWith("window.initResult(")).count());
        assertTrue(latestDialog() instanceof LoginDialog && latestDialog().isShowing());
    }

    @Test
    public void payReadsPageKeysSwitchAndLogOutReachPage() throws Exception {
        String uid = initAndLogin();
        // A price that is not a plain number fails the pay; the latest dialog is still the login
        // dialog, so no pay dialog opened.
        page.pay("{\"roleId\":\"r1\",\"price\":\"6元\"}");
        idle();
        assertEquals(0, result("payResult").getInt("isSuccess"));
        assertTrue(latestDialog() instanceof LoginDialog);

        page.pay("{\"roleId\":\"r1\",\"price\":\"1.50\",\"orderId\":\"o9\",\"productId\":\"p9\","
                + "\"productName\":\"Gold\",\"quantity\":3,\"ext\":\"e1\"}");
        idle();
        String url = lastUrl((PayDialog) latestDialog());
        // The page's own keys roleId, price, orderId, productId, productName, quantity and ext
        // reach the pay URL as gameRoleID, amount, gameOrderId, goodsID, goodsName and goodsDesc,
        // goodsCount and extrasParams.
        assertTrue(url, query(url).containsAll(List.of("gameOrderId=o9", "amount=1.50", "goodsID=p9",
                "goodsName=Gold", "goodsDesc=Gold", "goodsCount=3", "extrasParams=e1", "gameRoleID=r1")));
        latestDialog().dismiss();

        page.login();
        idle();
        LoginDialog login = (LoginDialog) latestDialog();
        // Switching through the login dialog with a sub-account URL reports the same uid and
        // closes the dialog.
        JSONObject switched = after(() -> page(login).switchAccount(server.baseUrl() + "/login?sub=2"), "switchAccountResult");
        assertEquals(1, switched.getInt("isSuccess"));
        assertEquals(uid, switched.getString("uid"));
        assertFalse(login.isShowing());

        page.logOut();
        idle();
        assertEquals(1, after(H5GameTest::confirm, "logOutResult").getInt("isSuccess"));
        int at = shell.size();
        // The last four shell entries after logout clear history, cache including disk files and
        // form data, then reload ENTRY.
        assertEquals(List.of("clearHistory", "clearCache true", "clearFormData", "load " + ENTRY),
                shell.subList(at - 4, at));
        // The backend records status 1 for the latest refresh-token call, the one made on logout.
        assertEquals(1, server.lastRefreshStatus());
        idle();
        assertTrue(latestDialog() instanceof LoginDialog && latestDialog().isShowing());
    }
}
