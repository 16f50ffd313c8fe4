/*
 * Runs the example game as a Robolectric test against QyBackendServer, a local HTTP backend, and
 * walks it through init, login, role, pay, logout and exit. Standard output is copied through
 * LineTee so each completed line lands in printed. Each step taps a button, then plays the web
 * page's side by calling the ws_android bridge object directly, and expect polls until the game
 * prints the matching line. await drains the main looper between checks so posted callbacks run,
 * and fails after 10 seconds. The finally block stops the server and restores System.out whatever
 * happens.
 */
package cn.tellevel.example;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import cn.tellevel.qysdk.QuYouSdkConfig;
import cn.tellevel.qysdk.dialogs.BaseDialog;
import cn.tellevel.qysdk.dialogs.LoginDialog;
import cn.tellevel.qysdk.dialogs.PayDialog;
import cn.tellevel.qysdk.dialogs.PrivacyDialog;
import cn.tellevel.qysdk.dialogs.bridge.AndroidJavascriptBridge;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import qybackend.QyBackendServer;

/**
 * Starts the example game under Robolectric against the backend stand-in, taps its buttons and
 * plays the web pages' part through the ws_android objects the SDK dialogs register.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleLauncher {

    /**
     * LineTee may append lines from any thread that prints while expect streams over the list on
     * the test thread. A copy-on-write list lets both happen without a
     * ConcurrentModificationException.
     */
    private final List<String> printed = new CopyOnWriteArrayList<>();
    private QyBackendServer server;
    private ExampleGameActivity game;

    @Test
    public void playTheGame() throws Exception {
        PrintStream console = System.out;
        // Replaces System.out with an autoflushing stream over LineTee. Output still reaches the
        // console, and each completed line is also recorded.
        System.setOut(new PrintStream(new LineTee(console), true));
        server = QyBackendServer.start();
        try {
            // The init URL is set on the config before the activity is built and before Init is
            // tapped.
            QuYouSdkConfig.getInstance().setInitUrl(server.initUrl());
            // setup() moves the activity through create, start and resume, so onCreate has run and
            // the buttons exist before the first tap.
            game = Robolectric.buildActivity(ExampleGameActivity.class).setup().get();

            step("tap Init; the privacy page agrees");
            tap("Init");
            // Calls the privacy page's bridge method directly instead of running any page script.
            page(PrivacyDialog.class).privacyAgree();
            expect("init success");

            step("tap Login; the login page logs in as player1");
            tap("Login");
            // Sends the login POST the page would send and passes the raw response body to
            // loginSuccess.
            page(LoginDialog.class).loginSuccess(http(server.baseUrl() + QyBackendServer.LOGIN,
                    "username=player1&password=secret1"));
            expect("login success, uid=");

            step("tap Role");
            tap("Role");
            expect("role upload success, createRole=true");

            step("tap Pay; the pay page reports the billing answer");
            tap("Pay");
            PayDialog payDialog = dialog(PayDialog.class);
            // Reuses the query of the URL the pay dialog's WebView last loaded. For example,
            // ".../pay?order=1&amount=6" gives "order=1&amount=6". If the URL has no '?', indexOf
            // returns -1 and the whole URL becomes the query.
            String payUrl = shadowOf(payDialog.getDialogWebView()).getLastLoadedUrl();
            String query = payUrl.substring(payUrl.indexOf('?') + 1);
            // form is null, so http sends a GET. Its response is handed to payFail, and the step
            // then waits for the game's "pay failed:" line.
            page(PayDialog.class).payFail(http(server.baseUrl() + QyBackendServer.PAY + "?" + query, null));
            expect("pay failed:");

            step("tap Logout and confirm");
            tap("Logout");
            // Logout and Exit each raise an AlertDialog; confirm presses its positive button.
            confirm();
            expect("logout success");

            step("tap Exit and confirm");
            tap("Exit");
            confirm();
            expect("exit success");
        } finally {
            // Runs even when a step throws, so the server is always stopped and System.out always
            // restored.
            server.stop();
            System.setOut(console);
        }
    }

    private void step(String text) {
        System.out.println("[launcher] " + text);
    }

    /**
     * Takes the first child of the content view, the activity's LinearLayout, and clicks the first
     * Button whose text equals the label. It then drains the main looper so posted work runs. If
     * no button matches, it throws an AssertionError.
     */
    private void tap(String text) {
        ViewGroup layout = game.findViewById(android.R.id.content);
        ViewGroup buttons = (ViewGroup) layout.getChildAt(0);
        for (int i = 0; i < buttons.getChildCount(); i++) {
            View child = buttons.getChildAt(i);
            if (child instanceof Button && text.contentEquals(((Button) child).getText())) {
                child.performClick();
                idle();
                return;
            }
        }
        throw new AssertionError("no button " + text);
    }

    private void confirm() {
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        // Fails if no AlertDialog was ever shown or if the latest one has already been dismissed.
        assertTrue("no confirm dialog", alert != null && alert.isShowing());
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private <T extends BaseDialog> T dialog(Class<T> type) {
        // Polls until the most recent dialog is an instance of type and is showing. An older
        // matching dialog hidden behind a newer one does not count.
        await(() -> type.isInstance(ShadowDialog.getLatestDialog()) && ShadowDialog.getLatestDialog().isShowing(),
                type.getSimpleName() + " shown");
        return type.cast(ShadowDialog.getLatestDialog());
    }

    private AndroidJavascriptBridge page(Class<? extends BaseDialog> type) {
        BaseDialog dialog = dialog(type);
        // The dialog registers its bridge under the name "ws_android". Robolectric's WebView
        // shadow keeps added interfaces, so the bridge can be fetched by that name and cast.
        return (AndroidJavascriptBridge) shadowOf(dialog.getDialogWebView()).getJavascriptInterface("ws_android");
    }

    private void expect(String prefix) {
        // The match includes "[game] ", so the launcher's own lines never match. printed is never
        // cleared, so a line from an earlier step also satisfies a later wait with the same
        // prefix.
        await(() -> printed.stream().anyMatch(line -> line.startsWith("[game] " + prefix)), prefix);
    }

    private static void idle() {
        // Runs every task queued on the main looper at this moment.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void await(java.util.function.BooleanSupplier condition, String what) {
        // Sets a 10000 ms deadline. Each round drains the main looper and then sleeps 10 ms, so
        // work that background threads post to the main thread gets run.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("step did not come back: " + what);
            }
            idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // An interruption ends the wait as a test failure.
                throw new AssertionError(e);
            }
        }
    }

    /** What the web page would fetch from the backend: a POST with a form body, or a GET. */
    private static String http(String url, String form) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        // With a form, the request becomes a UTF-8 urlencoded POST; with null it stays a GET.
        if (form != null) {
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = conn.getOutputStream()) {
                out.write(form.getBytes(StandardCharsets.UTF_8));
            }
        }
        // getInputStream throws an IOException for error statuses, and that exception propagates
        // out of the test. The body is decoded as UTF-8.
        try (InputStream in = conn.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** Copies console output and keeps its lines, so each step can wait for the game's line. */
    private final class LineTee extends OutputStream {
        /**
         * The original console stream; every byte is passed through to it unchanged.
         */
        private final PrintStream target;
        private final ByteArrayOutputStream line = new ByteArrayOutputStream();

        LineTee(PrintStream target) {
            this.target = target;
        }

        @Override
        public synchronized void write(int b) {
            target.write(b);
            if (b == '\n') {
                // Bytes are buffered until '\n' and then decoded as UTF-8, so multi-byte
                // characters stay whole. A last line without '\n' is never recorded. A "\r\n"
                // separator leaves '\r' at the end of the line, which does not affect startsWith.
                printed.add(line.toString(StandardCharsets.UTF_8));
                line.reset();
            } else {
                line.write(b);
            }
        }
    }
}
