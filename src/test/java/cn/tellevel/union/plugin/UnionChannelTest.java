/*
 * Runs a union-channel game through the SDK against the backend, checking what reaches the channel
 * manager and the backend. Before each test SdkChangeAccount is called on the shared channel
 * singleton, consent is stored, listeners record into events and users, and init with
 * UNION_GAME_ID must report exactly "init". Helpers log in, upload role r7 and build order g42,
 * each waiting for the listener's answer. Tests cover channel login, role data and signed orders,
 * a backend that answers with web pay or refuses the order, and logout by channel callbacks or an
 * expired session.
 */
package cn.tellevel.union.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import cn.tellevel.qysdk.QuYouSdk;
import cn.tellevel.qysdk.QuYouSdkConfig;
import cn.tellevel.qysdk.SdkTestBase;
import cn.tellevel.qysdk.bean.GameRoleBean;
import cn.tellevel.qysdk.bean.OrderBean;
import cn.tellevel.qysdk.bean.UserBean;
import cn.tellevel.qysdk.dialogs.PayDialog;
import cn.tellevel.qysdk.listener.GameRoleListener;
import cn.tellevel.qysdk.listener.InitListener;
import cn.tellevel.qysdk.listener.LoginListener;
import cn.tellevel.qysdk.listener.LogoutListener;
import cn.tellevel.qysdk.utils.LwCommonUtils;

import com.bstsdk.usrcck.BstSDKManager;
import com.bstsdk.usrcck.model.GameRoleData;
import com.bstsdk.usrcck.model.OrderInfo;
import com.bstsdk.usrcck.units.BaseTools;
import com.bstsdk.usrcck.units.BstConfig;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import qybackend.QyBackendServer;

@RunWith(RobolectricTestRunner.class)
public class UnionChannelTest extends SdkTestBase {

    /**
     * Listener outcomes as short strings; logins go to users instead so tests can compare the
     * UserBean objects themselves.
     */
    private final List<String> events = new ArrayList<>();
    private final List<UserBean> users = new ArrayList<>();
    /**
     * A singleton outside the classes SdkTestBase clears, so its state carries across tests.
     */
    private final BstSDKManager channel = BstSDKManager.getInstance();
    private Activity activity;
    private QuYouSdk sdk;

    /** A union game with consent stored, initialised as a game does. */
    @Before
    public void initUnionGame() throws Exception {
        channel.SdkChangeAccount();
        activity = newActivity();
        consent(activity);
        sdk = QuYouSdk.getInstance();
        sdk.setInitListener(new InitListener() {
            public void onSuccess() { events.add("init"); }
            public void onFailed(String msg) { events.add("initFailed " + msg); }
        }).setLoginListener(new LoginListener() {
            public void onSuccess(UserBean user) { users.add(user); }
            public void onCancel() { events.add("loginCancel"); }
            public void onFailed(String msg) { events.add("loginFailed " + msg); }
        }).setLogoutListener(new LogoutListener() {
            public void onSuccess() { events.add("logout"); }
            public void onFailed(String msg) { events.add("logoutFailed " + msg); }
        });
        sdk.setGameRoleListener(new GameRoleListener() {
            public void onSuccess() { events.add("role"); }
            public void onFailed(String msg) { events.add("roleFailed " + msg); }
        });
        sdk.init(activity, QyBackendServer.UNION_GAME_ID);
        // Waiting for any event, then requiring exactly "init", makes an initFailed answer fail
        // setup.
        await(() -> !events.isEmpty());
        assertEquals(List.of("init"), events);
    }

    private UserBean login() {
        int before = users.size();
        sdk.login(activity);
        // Waits on the count, not the content, so a login that hands back the same bean still
        // counts.
        await(() -> users.size() > before);
        return users.get(users.size() - 1);
    }

    private GameRoleBean uploadRole() {
        GameRoleBean role = new GameRoleBean();
        role.setGameRoleID("r7");
        role.setServerID("s1");
        role.setServerName("S one");
        role.setGameRoleName("hero");
        sdk.setGameRole(activity, role);
        await(() -> events.contains("role"));
        return role;
    }

    private static OrderBean order() {
        OrderBean order = new OrderBean();
        order.setGameOrderId("g42");
        // 4.35 appears as amount=435 in the channel signature below, the amount in hundredths.
        order.setAmount(new BigDecimal("4.35"));
        order.setGoodsID("p1");
        order.setGoodsName("gems");
        order.setGoodsCount(1);
        order.setGoodsDesc("60 gems");
        order.setExtrasParams("x");
        return order;
    }

    @Test
    public void unionGameLogsInUploadsRoleAndPaysThroughChannel() throws Exception {
        UserBean user = login();
        // The uid the channel gave, as the backend's check-user call received it; the signature
        // uses this uid, not the SDK's.
        String channelUid = server.lastParams(QyBackendServer.CHECK_USER).get("uid");
        // The stored account is "u" followed by the SDK's uid.
        assertEquals("u" + user.getuID(), LwCommonUtils.getString("data", "account", ""));

        // Logging in while logged in calls back at once with the same UserBean, with no wait
        // needed.
        sdk.login(activity);
        assertEquals(2, users.size());
        assertSame(user, users.get(1));

        GameRoleBean role = uploadRole();
        assertEquals(user.getToken(), server.roles().get(0).get("token"));
        GameRoleData sent = channel.getGameRoleData();
        // Fields the role never set reach the channel as level "1", vip "0" and event name "0".
        assertEquals(List.of("r7", "s1", "hero", "1", "0", "0"), List.of(sent.getRoleId(), sent.getServerId(),
                sent.getRoleName(), sent.getRoleLevel(), sent.getVipLevel(), sent.getEventName()));

        sdk.pay(activity, order(), role);
        await(() -> channel.getLastOrder() != null && "g42".equals(channel.getLastOrder().getCpOrderID()));
        Map<String, String> created = server.orders().get(0);
        assertEquals(List.of("4.35", "g42", "r7", user.getToken()), List.of(created.get("amount"),
                created.get("gameOrderId"), created.get("gameRoleID"), created.get("token")));
        assertEquals(4.35, channel.getLastOrder().getAmount(), 0);
        // Paying resends role data with event name "4".
        assertEquals("4", channel.getGameRoleData().getEventName());
        // The sign is recomputed as md5 of the keys in alphabetical order, e.g.
        // amount=435&app_id=...&cporder=g42&timestamp=<channel's>&uid=<channel uid>.
        String expected = BaseTools.md5("amount=435&app_id=" + BstConfig.APP_ID + "&cporder=g42&timestamp="
                + channel.getLastTimestamp() + "&uid=" + channelUid);
        assertEquals(expected, channel.getLastSign());
    }

    @Test
    public void webPayAnswerOpensPayDialogAndRefusalShowsMessage() {
        login();
        GameRoleBean role = uploadRole();
        role.setLevel("3");
        // With web pay on, the backend answers the order so that the SDK opens a PayDialog at the
        // PAY URL carrying gameOrderId.
        server.game(QyBackendServer.UNION_GAME_ID).webPay(true);
        sdk.pay(activity, order(), role);
        await(() -> latestDialog() instanceof PayDialog);
        String url = lastUrl((PayDialog) latestDialog());
        assertTrue(url, url.startsWith(server.baseUrl() + QyBackendServer.PAY + "?"));
        assertTrue(url, url.contains("gameOrderId=g42"));
        latestDialog().dismiss();

        OrderInfo before = channel.getLastOrder();
        server.game(QyBackendServer.UNION_GAME_ID).webPay(false);
        // With web pay off and the user's token forgotten, the backend refuses the order: its
        // message is toasted and assertSame shows the channel got no new order.
        server.forgetUser(users.get(0).getToken());
        sdk.pay(activity, order(), role);
        await(() -> "user token unknown".equals(ShadowToast.getTextOfLatestToast()));
        assertSame(before, channel.getLastOrder());
    }

    @Test
    public void channelLogoutAndReloginReachLogoutListener() {
        UserBean first = login();
        // The channel's logout callback reaches the logout listener synchronously.
        channel.getCallback().sdk_logout();
        assertEquals("logout", events.get(events.size() - 1));
        UserBean again = login();
        assertNotSame(first, again);
        // Logging in after a channel logout yields a new bean with the same uid.
        assertEquals(first.getuID(), again.getuID());

        server.expireSession(QuYouSdkConfig.getInstance().getSessionToken());
        GameRoleBean role = new GameRoleBean();
        role.setGameRoleID("r7");
        sdk.setGameRole(activity, role); // its refresh ends in a fresh login
        // The refresh is refused, ending in a second logout that clears the stored user.
        await(() -> events.stream().filter("logout"::equals).count() == 2);
        assertNull(QuYouSdkConfig.getInstance().getUserBean());
        assertEquals(again.getuID(), login().getuID()); // the kept channel uid is verified again

        // A relogin from the channel logs out too, and the next login brings a different uid.
        channel.getCallback().relogin();
        assertEquals(3, events.stream().filter("logout"::equals).count());
        UserBean other = login();
        assertNotEquals(first.getuID(), other.getuID());
    }
}
