package cn.tellevel.qysdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import qybackend.QyBackendServer;

@RunWith(RobolectricTestRunner.class)
public class SessionTest extends SessionRun {

    @Test
    public void expiredSessionIsRefreshedOnceAndTheUserLogsInAgain() throws Exception {
        loginAndBeat();
        String expired = token();
        server.expireSession(expired);

        sdk().setGameRole(activity, role("r1"));
        await(() -> has("logout."));

        assertTrue(has("role.onFailed[session token expired]")); // the held upload hears the outcome
        assertEquals(1, server.refreshCount());
        assertEquals(0, server.lastRefreshStatus());
        assertNotEquals(expired, token());
        assertEquals(server.lastSessionToken(), token());
        assertNull(QuYouSdkConfig.getInstance().getUserBean());

        loginAndBeat(); // the game's logout listener asks for a login; the kept token serves it
        sdk().setGameRole(activity, role("r1"));
        await(() -> has("role.onSuccess"));
    }

    @Test
    public void oneRefreshAtATimeHoldsRequestsAndItsRefusalFailsThem() throws Exception {
        loginAndBeat();
        gameRefresh(token()); // the backend drops the SDK's token: its refresh will be refused
        CountDownLatch hold = server.holdRefresh();

        sdk().setGameRole(activity, role("r1"));
        sdk().setGameRole(activity, role("r2")); // both answered 100401
        await(() -> server.refreshCount() == 2);
        Thread.sleep(300); // r2's answer arrives while the refresh is held
        idle();
        sdk().setGameRole(activity, role("r3")); // waits for the refresh
        sdk().init(newActivity()); // an activity recreated meanwhile: init is not held back
        await(() -> count("init.onSuccess") == 2);
        assertEquals(2, server.refreshCount());
        assertNotEquals("r3", server.lastParams(QyBackendServer.ROLE_UPLOAD).get("gameRoleID"));

        hold.countDown();
        await(() -> has("logout."));
        assertEquals(3, count("role.onFailed[refresh refused: session token unknown]"));
        assertNull(QuYouSdkConfig.getInstance().getUserBean());
    }

    @Test
    public void answerToAStaleTokenIsReplayedOnceWithTheCurrentOne() throws Exception {
        loginAndBeat();
        String current = gameRefresh(token());
        sdk().setGameRole(activity, role("r1")); // sent with the old token, answered 100401
        sdk().onSessionTokenRefreshed(current);
        await(() -> has("role.onSuccess"));
        assertEquals(1, server.roles().size());

        String expired = gameRefresh(current);
        server.expireSession(expired);
        sdk().setGameRole(activity, role("r2"));
        sdk().onSessionTokenRefreshed(expired); // the replay is refused too: back to login, no refresh
        await(() -> has("logout."));
        assertEquals(2, server.refreshCount());
        assertNull(QuYouSdkConfig.getInstance().getUserBean());
    }

    @Test
    public void withoutRefreshUrlTheGameRefreshesAndRepeatsAreIgnored() throws Exception {
        loginAndBeat();
        QuYouSdkConfig.getInstance().setRefreshTokenUrl("");
        List<String> asked = new ArrayList<>();
        sdk().setSessionTokenRefreshListener((token, message) -> asked.add(token + " " + message));
        String old = token();

        sdk().handleSessionInvalid("expired");
        assertEquals(List.of(old + " expired"), asked);
        Thread.sleep(2000);
        sdk().handleSessionInvalid("again"); // past the 2 s throttle, but the game has not answered yet
        assertEquals(1, asked.size());

        int beats = server.heartbeatCount();
        String fresh = gameRefresh(old);
        sdk().onSessionTokenRefreshed(fresh);
        assertEquals(fresh, token());
        await(() -> server.heartbeatCount() == beats + 1); // polling stopped, now restarted

        sdk().handleSessionInvalid("expired");
        assertEquals(2, asked.size());
        sdk().onSessionTokenRefreshFailed("denied");
        assertEquals(1, count("logout.onSuccess"));
        assertNull(QuYouSdkConfig.getInstance().getUserBean());

        // Neither a URL nor a listener: a local logout, at most one per 2 s.
        sdk().setSessionTokenRefreshListener(null);
        sdk().handleSessionInvalid("expired");
        sdk().handleSessionInvalid("expired");
        assertEquals(2, count("logout.onSuccess"));
        Thread.sleep(2000);
        sdk().handleSessionInvalid("expired");
        assertEquals(3, count("logout.onSuccess"));
    }
}

/** GameRun plus what the session, heartbeat and crash-log tests share. */
abstract class SessionRun extends GameRun {

    /** Logs in and waits until the heartbeat sent at login has been answered. */
    void loginAndBeat() throws Exception {
        int beats = server.heartbeatCount();
        login("player");
        await(() -> server.heartbeatCount() > beats);
        Thread.sleep(200); // lets its answer arrive
        idle();
    }

    /** A refresh the game makes itself (or another device does): the backend drops the old token. */
    String gameRefresh(String token) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(server.baseUrl() + QyBackendServer.REFRESH_TOKEN).openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("X-Sdk-Session-Token", "Bearer " + token);
        c.getOutputStream().write("status=0".getBytes(StandardCharsets.UTF_8));
        try (InputStream in = c.getInputStream()) {
            String answer = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            return new JSONObject(answer).getJSONObject("data").getString("sessionToken");
        }
    }

    static String token() {
        return QuYouSdkConfig.getInstance().getSessionToken();
    }
}
