/*
 * Robolectric tests of game-role upload, the customer-service dialog, push messages and payment,
 * all run through GameRun. GameRun owns the activity, a shared events list and listener proxies
 * made by rec that log each callback as name.method[args]. begin stores consent, sets every
 * listener and calls init; start waits for init; login posts an account form to the test server
 * and passes the answer to the LoginDialog bridge. Tests then wait on events with await, count and
 * has, and inspect what the server recorded. Some tests swap or read private fields by reflection
 * to watch or change what the SDK sees.
 */
package cn.tellevel.qysdk;

import static org.junit.Assert.*;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.*;

import cn.tellevel.qysdk.adapter.IQYChannelAdapter;
import cn.tellevel.qysdk.bean.GameRoleBean;
import cn.tellevel.qysdk.bean.OrderBean;
import cn.tellevel.qysdk.bean.UserBean;
import cn.tellevel.qysdk.dialogs.*;
import cn.tellevel.qysdk.listener.*;
import cn.tellevel.qysdk.model.QySPConfigManager;

import java.awt.image.BufferedImage;
import java.io.*;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.math.BigDecimal;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.util.*;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import qybackend.QyBackendServer;

@RunWith(RobolectricTestRunner.class)
public class RolePayTest extends GameRun {

    @Test
    public void roleUploadNeedsUserAndIdThenReachesBackendSignedAndTellsChannel() throws Exception {
        start();
        sdk().setGameRole(activity, role("r1"));
        // Index 0 holds the init callback recorded by start, so the failed upload made before
        // login is the second event.
        assertEquals("role.onFailed[请登录]", events.get(1));
        login("alice");
        // A null role and an empty id are both refused before any request is made.
        sdk().setGameRole(activity, null);
        sdk().setGameRole(activity, role(""));
        assertTrue(events.contains("role.onFailed[角色对象为空，请检查]") && events.contains("role.onFailed[角色ID为空，请检查]"));
        assertTrue(latestDialog() instanceof AlertDialog);

        List<String> told = new ArrayList<>();
        Field field = QuYouSdk.class.getDeclaredField("iqyChannelAdapter");
        field.setAccessible(true);
        Object channel = field.get(sdk());
        // The proxy logs the method name plus the role id from the second argument, then forwards;
        // ArrayList.add returns true, so every call is passed to the real adapter.
        field.set(sdk(), Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{IQYChannelAdapter.class},
                (p, m, args) -> told.add(m.getName() + ((GameRoleBean) args[1]).getGameRoleID()) ? m.invoke(channel, args) : null));
        GameRoleBean role = role("r1");
        sdk().setGameRole(activity, role);
        await(() -> has("role.onSuccess"));
        assertEquals(1, server.roles().size());
        Map<String, String> sent = server.roles().get(0);
        // Six recorded form fields joined with spaces are compared in one assertion, ending with
        // the current user's token.
        assertEquals("r1 s1 S One Hero 7 " + user().getToken(), String.join(" ", sent.get("gameRoleID"), sent.get("serverID"),
                sent.get("serverName"), sent.get("gameRoleName"), sent.get("level"), sent.get("token")));
        // Only the shape of the sign is checked: 32 lowercase hex digits.
        assertTrue(sent.get("sign").matches("[0-9a-f]{32}"));
        // The first upload of an id marks the bean as a created role; uploading r1 again later
        // leaves isCreateRole false.
        assertTrue(role.isCreateRole());
        assertEquals("r1", QuYouSdkConfig.getInstance().getSubmitRoleId());
        assertEquals("[updateGameRoler1]", told.toString());
        assertFalse(latestDialog() instanceof KefuDialog);

        GameRoleBean again = role("r1");
        sdk().setGameRole(activity, again);
        // The test waits on the channel proxy because has would already match the earlier success
        // event.
        await(() -> told.size() == 2);
        assertFalse(again.isCreateRole());

        // A request that cannot reach the backend fails on the main thread.
        server.stop();
        // With the server stopped the request fails; the listener records whether onFailed ran on
        // the main looper, and exactly one true is expected.
        List<Boolean> onMain = new ArrayList<>();
        sdk().setGameRoleListener(new GameRoleListener() {
            public void onSuccess() { }
            public void onFailed(String msg) { onMain.add(android.os.Looper.myLooper() == android.os.Looper.getMainLooper()); }
        });
        sdk().setGameRole(activity, role("r1"));
        await(() -> !onMain.isEmpty());
        assertEquals(List.of(true), onMain);
    }

    /**
     * Depth-first search that tries children before the view itself, so the first match found
     * deepest in child order wins; a non-group view only tests its own type.
     */
    private static View find(View v, Class<?> type) {
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View hit = find(((ViewGroup) v).getChildAt(i), type);
            if (hit != null) return hit;
        }
        return type.isInstance(v) ? v : null;
    }

    @Test
    public void customerServiceDialogOnceAfterFirstUploadOfALogin() throws Exception {
        // With popup on for the game, the first upload after login opens KefuDialog.
        server.game(QyBackendServer.WEB_GAME_ID).popup(true);
        login("bob");
        sdk().setGameRole(activity, role("r1"));
        await(() -> has("role.onSuccess"));
        KefuDialog first = (KefuDialog) latestDialog();
        // The test waits on an empty task submitted to KefuDialog's static IMAGE_EXECUTOR, so the
        // work queued before it has had its turn.
        Field loader = KefuDialog.class.getDeclaredField("IMAGE_EXECUTOR");
        loader.setAccessible(true);
        ((java.util.concurrent.ExecutorService) loader.get(null)).submit(() -> { }).get(); // image load done
        assertNotNull(server.lastParams(QyBackendServer.PAGE + "kefu"));
        // The cached image file is captured now and overwritten later with a known image.
        File[] cached = new File(activity.getCacheDir(), "kefu_image_cache").listFiles();
        first.dismiss();
        // A second upload in the same login opens no dialog: the dismissed first one is still the
        // latest.
        sdk().setGameRole(activity, role("r2"));
        await(() -> count("role.onSuccess") == 2);
        assertSame(first, latestDialog());

        // The cache file becomes a 3 by 5 image, so a width of 3 in the next dialog proves the
        // image came from the cache.
        ImageIO.write(new BufferedImage(3, 5, BufferedImage.TYPE_INT_RGB), "png", cached[0]);
        // A fresh login allows the dialog again, so uploading r1 opens a second KefuDialog.
        login("bob");
        sdk().setGameRole(activity, role("r1"));
        await(() -> latestDialog() instanceof KefuDialog && latestDialog() != first);
        KefuDialog second = (KefuDialog) latestDialog();
        ImageView image = (ImageView) find(second.getWindow().getDecorView(), ImageView.class);
        await(() -> image.getDrawable() instanceof BitmapDrawable);
        assertEquals(3, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
        CheckBox skip = (CheckBox) find(second.getWindow().getDecorView(), CheckBox.class);
        // The box is ticked before the dialog is dismissed, and the loop below then sets it per
        // sdk type.
        skip.setChecked(true);
        second.dismiss();

        // For sdk type 1 the box is ticked and for type 2 it is not; in both cases the LoginDialog
        // from login stays the latest dialog, so no KefuDialog opens.
        for (int sdkType : new int[]{1, 2}) {
            skip.setChecked(sdkType == 1);
            QySPConfigManager.setSdkType(activity, sdkType);
            login("bob");
            // The expected success count is fixed before the upload, so the wait ends exactly when
            // this upload succeeds.
            long uploads = count("role.onSuccess") + 1;
            sdk().setGameRole(activity, role("r1"));
            await(() -> count("role.onSuccess") == uploads);
            assertTrue(latestDialog() instanceof LoginDialog);
        }
    }

    @Test
    public void pushOnRoleUploadShowsTopTipOrFloatMessage() throws Exception {
        login("carol");
        await(() -> server.heartbeatCount() > 0);
        Thread.sleep(200); // the first heartbeat has taken its (empty) push queue
        String url = server.baseUrl() + QyBackendServer.PAGE + "push1";
        // Type 1 pushes show as a tip inside the activity's content view and type 2 beside the
        // float ball, as the waits below show.
        assertTrue(server.queuePush(user().getToken(), 1, "Tip one", url, ""));
        sdk().setGameRole(activity, role("r1"));
        View content = activity.findViewById(android.R.id.content);
        await(() -> withText(content, "Tip one") != null);
        // Clicking the tip opens a MenuDialog that loads the push URL.
        withText(content, "Tip one").performClick();
        idle();
        assertEquals(url, lastUrl((MenuDialog) latestDialog()));
        // A MsgNotification shown without a click listener must take the click without failing.
        cn.tellevel.qysdk.utils.MsgNotification bare = new cn.tellevel.qysdk.utils.MsgNotification(activity);
        bare.setMessageText("Tip bare");
        bare.show();
        withText(content, "Tip bare").performClick(); // no listener: nothing happens

        server.queuePush(user().getToken(), 2, "Float two", url, "");
        sdk().setGameRole(activity, role("r1"));
        // getRootView from the ball reaches the window that hosts it, where the float message's
        // text is searched.
        await(() -> withText(floatBall(activity).getRootView(), "Float two") != null);

        // A float message with no float menu is dropped, and the upload still stands.
        QuYouSdkConfig.getInstance().setLwFloatMenu(null);
        server.queuePush(user().getToken(), 2, "Float three", url, "");
        sdk().setGameRole(activity, role("r2"));
        // The three successes are r1 twice and r2 once in this test.
        await(() -> count("role.onSuccess") == 3);
        assertFalse(has("role.onFailed"));
        assertEquals("r2", QuYouSdkConfig.getInstance().getSubmitRoleId());
    }

    /**
     * The amount 6.00 is expected back verbatim as amount=6.00 in the pay URL.
     */
    private static OrderBean order(String id) {
        OrderBean o = new OrderBean();
        o.setGameOrderId(id);
        o.setAmount(new BigDecimal("6.00"));
        o.setGoodsID("g1");
        o.setGoodsName("Gems");
        o.setGoodsCount(60);
        o.setGoodsDesc("60 gems");
        return o;
    }

    @Test
    public void payUploadsRoleOpensPayPageOnceAndReportsItsOutcome() throws Exception {
        login("dave");
        sdk().setAdsListener(rec(AdsListener.class, "ads"));
        // pay uploads the role first and opens PayDialog after that, hence the wait and the single
        // recorded role.
        sdk().pay(activity, order("O1"), role("r1"));
        await(() -> latestDialog() instanceof PayDialog);
        assertEquals(1, server.roles().size());
        PayDialog dialog = (PayDialog) latestDialog();
        // A pay call while the dialog is up keeps the open dialog and its O1 order.
        sdk().pay(activity, order("O2"), role("r1"));
        assertSame(dialog, latestDialog());
        String url = lastUrl(dialog);
        assertTrue(url, url.startsWith(server.baseUrl() + QyBackendServer.PAY + "?"));
        List<String> query = Arrays.asList(url.substring(url.indexOf('?') + 1).split("&"));
        // Pairs are compared URL-encoded, so S One appears as S+One; vipLevel and partyName are
        // values that role() never sets.
        for (String p : new String[]{"gameOrderId=O1", "amount=6.00", "gameRoleID=r1", "serverName=S+One", "vipLevel=-1",
                "partyName=default", "extrasParams=", "token=" + user().getToken()}) {
            assertTrue(p, query.contains(p));
        }
        // Replays the pay URL's query as a POST to the pay endpoint and hands the server's answer
        // to payFail, so the failure path gets a real body.
        page(dialog).payFail(post(url.substring(0, url.indexOf('?')), url.substring(url.indexOf('?') + 1)));
        idle();
        // A page failure gives the ads listener false and the order id.
        assertTrue(has("pay.onFailed[") && events.contains("ads.onPayFailed[false, O1]"));
        assertFalse(dialog.isShowing());

        sdk().pay(activity, order("O2"), role("r1"));
        page((PayDialog) latestDialog()).paySuccess("{\"gameOrderId\":\"O2\"}");
        sdk().pay(activity, order("O3"), role("r1"));
        // A cancel with pullState true reaches the ads listener as onPayFailed with true.
        page((PayDialog) latestDialog()).payCancel("{\"pullState\":true,\"gameOrderId\":\"O3\"}");
        idle();
        // paySuccess with only gameOrderId leaves the first and last of the pay listener's three
        // arguments empty.
        assertTrue(events.contains("pay.onSuccess[, O2, ]") && events.contains("ads.onPaySuccess[O2]"));
        assertTrue(has("pay.onCancel[") && events.contains("ads.onPayFailed[true, O3]"));

        // A PayDialog reused after dismiss must load the URL for the data set last, O5.
        PayDialog reused = new PayDialog(activity);
        reused.setData(order("O4"), role("r1"));
        reused.show();
        reused.dismiss();
        reused.setData(order("O5"), role("r1"));
        reused.show();
        assertTrue(lastUrl(reused).contains("gameOrderId=O5"));
    }

    @Test
    public void payChecksRunInOrder() throws Exception {
        begin();
        // Before init completes, pay reports the init failure and no pay error.
        sdk().pay(activity, null, null);
        assertEquals("[init.onFailed[初始化失败，IQYChannelAdapter为空]]", events.toString());
        assertTrue(latestDialog() instanceof AlertDialog);
        await(() -> has("init.onSuccess"));
        login("erin");
        events.clear();
        sdk().pay(activity, null, null);
        sdk().pay(activity, order("O2"), null);
        // A null order is reported with 404 as the first argument, and a null role with the order
        // id.
        assertEquals("[pay.onFailed[404, 订单对象为空], pay.onFailed[O2, 角色对象为空]]", events.toString());

        // Once the server forgets the token, the automatic role upload before pay fails, and the
        // pay failure carries the server's reason.
        server.forgetUser(user().getToken());
        sdk().pay(activity, order("O3"), role("r1"));
        await(() -> has("pay.onFailed[O3"));
        assertEquals("pay.onFailed[O3, 未调用角色上报接口，自动补上报失败：user token unknown]", events.get(events.size() - 1));

        login("erin");
        sdk().setGameRole(activity, role("r1"));
        await(() -> has("role.onSuccess"));
        events.clear();
        // Paying for r2 after uploading r1 is refused at once and opens no PayDialog.
        sdk().pay(activity, order("O4"), role("r2"));
        assertEquals("[pay.onFailed[O4, 角色ID不匹配]]", events.toString());
        assertFalse(latestDialog() instanceof PayDialog);
    }

}

/** A game's run: listeners recording into events, init against the stand-in, login through the login page. */
abstract class GameRun extends SdkTestBase {
    /**
     * Every rec proxy logs to this one list; tests clear it to compare exact sequences.
     */
    final List<String> events = new ArrayList<>();
    Activity activity;

    QuYouSdk sdk() { return QuYouSdk.getInstance(); }

    <T> T rec(Class<T> type, String name) {
        // Each interface method is logged as name.method plus its argument list, with a UserBean
        // shown as uid and its id; the proxy returns null, so it suits only methods returning void
        // or an object.
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (p, m, args) -> {
            List<Object> shown = new ArrayList<>();
            // args is null for a method without parameters, so an empty array is used and the log
            // shows [].
            for (Object a : args == null ? new Object[0] : args) {
                shown.add(a instanceof UserBean ? "uid" + ((UserBean) a).getuID() : a);
            }
            events.add(name + "." + m.getName() + shown);
            return null;
        }));
    }

    long count(String prefix) { return events.stream().filter(e -> e.startsWith(prefix)).count(); }

    boolean has(String prefix) { return count(prefix) > 0; }

    /** Consent stored, listeners set, init asked. */
    void begin() throws Exception {
        activity = newActivity();
        consent(activity);
        // Registers a recording proxy for each listener, so every callback lands in events under
        // the short name given.
        sdk().setInitListener(rec(InitListener.class, "init")).setLoginListener(rec(LoginListener.class, "login"))
                .setPayListener(rec(PayListener.class, "pay")).setLogoutListener(rec(LogoutListener.class, "logout"))
                .setExitListener(rec(ExitListener.class, "exit")).setSwitchAccountListener(rec(SwitchAccountListener.class, "switch"));
        sdk().setGameRoleListener(rec(GameRoleListener.class, "role"));
        sdk().init(activity);
    }

    void start() throws Exception {
        begin();
        // Waits for either init.onSuccess or init.onFailed.
        await(() -> has("init."));
    }

    /** login shows LoginDialog; its page reports the stand-in's /login answer. */
    void login(String user) throws Exception {
        // login starts the game itself on first use, so a test can call it alone.
        if (activity == null) {
            start();
        }
        sdk().login(activity);
        // Posts a form to LOGIN and passes the answer to loginSuccess as the page would.
        page((LoginDialog) latestDialog()).loginSuccess(post(server.baseUrl() + QyBackendServer.LOGIN, "username=" + user + "&password=pw"));
        idle();
    }

    UserBean user() { return QuYouSdkConfig.getInstance().getUserBean(); }

    /**
     * A plain HttpURLConnection POST with a UTF-8 body; getInputStream throws on an HTTP error
     * status, so the caller gets an exception instead of an error body.
     */
    static String post(String url, String body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setDoOutput(true);
        c.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /**
     * The server, name and level are fixed and only the id varies, so tests can match or mismatch
     * the submitted id.
     */
    static GameRoleBean role(String id) {
        GameRoleBean r = new GameRoleBean();
        r.setGameRoleID(id);
        r.setServerID("s1");
        r.setServerName("S One");
        r.setGameRoleName("Hero");
        r.setLevel("7");
        return r;
    }

    /** Taps a button of the latest AlertDialog. */
    void tap(int which) {
        ((AlertDialog) latestDialog()).getButton(which).performClick();
        // Idling after the click lets the button's posted handlers run.
        idle();
    }

    /** The float ball while it is shown, else null. */
    static View floatBall(Activity a) {
        // Finds the ball by its content description, as LoginExitTest does.
        ArrayList<View> found = new ArrayList<>();
        a.getWindow().getDecorView().findViewsWithText(found, "悬浮球", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        return found.isEmpty() ? null : found.get(0);
    }

    static TextView withText(View root, String text) {
        ArrayList<View> found = new ArrayList<>();
        // Matches views by their text; the cast expects the first match to be a TextView.
        root.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        return found.isEmpty() ? null : (TextView) found.get(0);
    }
}
