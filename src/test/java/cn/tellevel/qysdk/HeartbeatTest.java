/*
 * Tests the heartbeat poller that starts at login: its signed request, how pause, resume, destroy,
 * logout and exit stop or restart it, pushes carried in its answers, and an error answer that
 * refreshes the session and logs out. The poller beats at once whenever it starts. Each test
 * therefore counts heartbeats on the server, or waits for the effect of the first beat after a
 * restart.
 */
package cn.tellevel.qysdk;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import cn.tellevel.qysdk.utils.LwCommonUtils;

import java.util.Map;
import java.util.TreeMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import qybackend.QyBackendServer;

/**
 * The poller sleeps on a plain thread (60 one-second sleeps), which no Robolectric clock drives,
 * so these tests see the heartbeat it sends at once whenever a poller starts.
 */
@RunWith(RobolectricTestRunner.class)
public class HeartbeatTest extends SessionRun {

    @Test
    public void loginStartsASignedHeartbeatThatPauseStopsAndResumeRestarts() throws Exception {
        loginAndBeat(); // waits for the heartbeat sent at login
        Map<String, String> beat = server.lastParams(QyBackendServer.HEARTBEAT);
        assertEquals(QuYouSdkConfig.getInstance().getUserBean().getToken(), beat.get("token"));
        assertEquals("1001", beat.get("gid"));
        // The sign covers every other parameter sent, sorted by key through the TreeMap and signed
        // with the api key.
        TreeMap<String, Object> signed = new TreeMap<>(beat);
        signed.remove("sign");
        assertEquals(LwCommonUtils.getParamSgin(signed, QuYouSdkConfig.getInstance().getApikey()), beat.get("sign"));

        sdk().onPause(activity);
        sdk().onResume(activity); // only a stopped poller starts again and beats at once
        // Two beats: the one at login and the one from the restart.
        await(() -> server.heartbeatCount() == 2);
    }

    @Test
    public void pushesInHeartbeatAnswersAreShown() throws Exception {
        loginAndBeat();
        String user = QuYouSdkConfig.getInstance().getUserBean().getToken();
        // Two pushes for this user; each pause and resume gives a fresh beat, whose answer must
        // put that title on screen.
        server.queuePush(user, 2, "float news", server.baseUrl() + "/page/news", "");
        server.queuePush(user, 1, "top news", server.baseUrl() + "/page/news", "");
        for (String title : new String[]{"float news", "top news"}) {
            sdk().onPause(activity);
            sdk().onResume(activity);
            await(() -> withText(activity.getWindow().getDecorView(), title) != null
                    && withText(activity.getWindow().getDecorView(), title).isShown());
        }
    }

    @Test
    public void heartbeatAnswered500RefreshesTheSessionAndLogsOut() throws Exception {
        loginAndBeat();
        String old = token();
        // Once the server forgets the user's token, the next beat fails; the SDK refreshes the
        // session once with status 0, gets a new token and clears the user.
        server.forgetUser(QuYouSdkConfig.getInstance().getUserBean().getToken());
        sdk().onPause(activity);
        sdk().onResume(activity);
        await(() -> has("logout.onSuccess"));
        assertEquals(1, server.refreshCount());
        assertEquals(0, server.lastRefreshStatus());
        assertNotEquals(old, token());
        assertNull(QuYouSdkConfig.getInstance().getUserBean());
    }

    @Test
    public void destroyLogoutAndExitStopItAndNoUrlSendsNothing() throws Exception {
        loginAndBeat();
        // onDestroy stops the poller, so the resume after it starts a new one that beats again.
        sdk().onDestroy(activity);
        sdk().onResume(activity);
        await(() -> server.heartbeatCount() == 2);

        sdk().logout(activity);
        tap(BUTTON_POSITIVE);
        await(() -> has("logout.onSuccess"));
        loginAndBeat(); // beats at once only if logout stopped the poller

        sdk().exit(activity);
        tap(BUTTON_POSITIVE);
        assertTrue(has("exit.onSuccess"));
        sdk().onResume(activity); // no user: no poller, so the next login starts one
        loginAndBeat();

        int beats = server.heartbeatCount();
        // With an empty heartbeat URL the restarted poller sends nothing, which is checked after
        // 300 ms and an idle.
        QuYouSdkConfig.getInstance().setUpDateStatusUrl("");
        sdk().onPause(activity);
        sdk().onResume(activity);
        Thread.sleep(300);
        idle();
        assertEquals(beats, server.heartbeatCount());
    }
}
