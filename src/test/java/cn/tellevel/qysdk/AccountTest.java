/*
 * Drives logout and account switching end to end against the test backend, with listener calls
 * recorded as strings in events. Each test logs a user in first. A confirmed logout or switch must
 * refresh the session token on the server and then clear the user, the submitted role and the
 * float ball, and stop the poller. A refused refresh must leave all of that in place. The polling
 * helper reads the SDK's private poller field by reflection, so it depends on that field's name.
 */
package cn.tellevel.qysdk;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.view.View;

import cn.tellevel.qysdk.dialogs.LoginDialog;
import cn.tellevel.qysdk.dialogs.MenuDialog;
import cn.tellevel.qysdk.utils.PollingThread;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import qybackend.QyBackendServer;

@RunWith(RobolectricTestRunner.class)
public class AccountTest extends GameRun {

    /**
     * Reads whether the poller runs through the SDK's private "thread" field; renaming that field
     * breaks every test that calls this.
     */
    private boolean polling() throws Exception {
        Field field = QuYouSdk.class.getDeclaredField("thread");
        field.setAccessible(true);
        return ((PollingThread) field.get(sdk())).getPlollingState();
    }

    @Test
    public void logoutConfirmedRefreshesTokenClearsStateAndShowsLogin() throws Exception {
        login("hana");
        sdk().setGameRole(activity, role("r1"));
        // Waits for the role upload to be answered so the role id and the poller are set before
        // logout clears them.
        await(() -> has("role.onSuccess"));
        String oldToken = QuYouSdkConfig.getInstance().getSessionToken();
        assertTrue(polling());

        sdk().logout(activity);
        // The negative button cancels and the user must remain, which shows that only the positive
        // button logs out.
        tap(BUTTON_NEGATIVE);
        assertNotNull(user());
        sdk().logout(activity);
        tap(BUTTON_POSITIVE);
        await(() -> has("logout."));
        // The last event must be the success call with no arguments, so no failure was reported
        // after it.
        assertEquals("logout.onSuccess[]", events.get(events.size() - 1));
        // The server saw refresh status 1 for this logout, where the switch test expects 2 and a
        // failed heartbeat 0.
        assertEquals(1, server.lastRefreshStatus());
        assertEquals(server.lastSessionToken(), QuYouSdkConfig.getInstance().getSessionToken());
        assertNotEquals(oldToken, server.lastSessionToken());
        assertNull(user());
        assertEquals("", QuYouSdkConfig.getInstance().getSubmitRoleId());
        assertFalse(QuYouSdkConfig.getInstance().isRoleupInterfaceCall());
        assertFalse(polling());
        assertNull(floatBall(activity));
        // Logout reopens the login page, whose URL is the login path followed by a query.
        LoginDialog again = (LoginDialog) latestDialog();
        assertTrue(again.isShowing());
        assertTrue(lastUrl(again).startsWith(server.baseUrl() + QyBackendServer.LOGIN + "?"));

        // The same role must reach the server a second time, so logout must have reset the record
        // of the role already submitted.
        login("hana");
        sdk().setGameRole(activity, role("r1"));
        await(() -> server.roles().size() == 2);
    }

    @Test
    public void logoutRefreshFailuresReachOnFailedAndKeepTheUser() throws Exception {
        login("ivan");
        // A token the server does not know makes the refresh fail with the server's refusal text.
        QuYouSdkConfig.getInstance().setSessionToken("stale");
        sdk().logout(activity);
        // Keeps the first confirmation so it can be confirmed after a second logout call has
        // opened another.
        AlertDialog first = (AlertDialog) latestDialog();
        sdk().logout(activity);
        // Confirming the first starts a refresh; confirming the second while it is in flight must
        // fail at once with the in-progress message asserted next.
        first.getButton(BUTTON_POSITIVE).performClick();
        tap(BUTTON_POSITIVE);
        assertTrue(events.contains("logout.onFailed[sessionToken 正在刷新中]"));
        await(() -> has("logout.onFailed[refresh"));
        assertEquals("logout.onFailed[refresh refused: session token unknown]", events.get(events.size() - 1));
        // A failed refresh keeps both the user and the float ball.
        assertNotNull(user());
        assertNotNull(floatBall(activity));

        // With an empty refresh URL the failure is reported synchronously, so no await is needed.
        QuYouSdkConfig.getInstance().setRefreshTokenUrl("");
        sdk().logout(activity);
        tap(BUTTON_POSITIVE);
        assertEquals("logout.onFailed[refreshTokenUrl missing]", events.get(events.size() - 1));
    }

    @Test
    public void switchAccountFromPageRefreshesTokenAndLoginOpensItsUrl() throws Exception {
        login("june");
        String uid = user().getuID();
        floatBall(activity).performClick();
        idle();
        MenuDialog centre = (MenuDialog) latestDialog();
        String token = QuYouSdkConfig.getInstance().getSessionToken();
        // The first switch must fail with the server's refusal while the centre stays open and the
        // user remains.
        QuYouSdkConfig.getInstance().setSessionToken("stale");
        String next = server.baseUrl() + QyBackendServer.PAGE + "sub?account=2";
        // Calls the bridge method directly, as the centre's web page would.
        page(centre).switchAccount(next);
        await(() -> has("switch."));
        assertEquals("switch.onFailed[refresh refused: session token unknown]", events.get(events.size() - 1));
        assertTrue(centre.isShowing());
        assertNotNull(user());

        // Restores the real token so the second switch can refresh.
        QuYouSdkConfig.getInstance().setSessionToken(token);
        page(centre).switchAccount(next);
        await(() -> has("switch.onSuccess"));
        // The success event carries the uid of the user who was logged in before the switch.
        assertEquals("switch.onSuccess[uid" + uid + "]", events.get(events.size() - 1));
        assertEquals(2, server.lastRefreshStatus());
        assertEquals(server.lastSessionToken(), QuYouSdkConfig.getInstance().getSessionToken());
        assertNull(user());
        assertFalse(centre.isShowing());
        assertFalse(polling());
        assertNull(floatBall(activity));
        // After a switch, the next login opens the URL the page passed rather than the default
        // login page.
        sdk().login(activity);
        assertEquals(next, lastUrl((LoginDialog) latestDialog()));
    }
}
