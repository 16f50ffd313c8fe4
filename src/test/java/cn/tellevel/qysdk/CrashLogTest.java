/*
 * Tests the crash logger once privacy consent has started it. An uncaught exception is written to
 * a log file, handed on to the handler that was installed before, and uploaded gzipped with game,
 * package and bearer headers; after that the log directory is empty. A failing upload keeps the
 * file, and errors caught by ExceptionHandler are stored as separate files named by their error
 * code. At start, logs older than a week are removed, and a crash that would exceed fifty files
 * removes the oldest. Static cool-downs are zeroed before each test and the upload executor is
 * stopped after it.
 */
package cn.tellevel.qysdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import cn.tellevel.qysdk.dialogs.PrivacyDialog;
import cn.tellevel.qysdk.exception.ExceptionHandler;
import cn.tellevel.qysdk.listener.InitListener;
import cn.tellevel.qysdk.listener.LoginListener;
import cn.tellevel.qysdk.utils.CrashLogger;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import qybackend.QyBackendServer;

@RunWith(RobolectricTestRunner.class)
public class CrashLogTest extends SessionRun {

    /**
     * Every throwable the logger passed on to the handler it found, in order; the logger only
     * starts after this recorder is installed.
     */
    private final List<Throwable> handedOn = new ArrayList<>();

    @Before
    public void handOnToARecorder() throws Exception {
        // CrashLogger hands a crash on to the handler it found, or else ends the process.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> handedOn.add(e));
        // Its cool-downs are process-wide: a logger started by an earlier test would hold this one back.
        for (String name : new String[]{"sLastInitTs", "sLastCrashTs"}) {
            Field field = CrashLogger.class.getDeclaredField(name);
            field.setAccessible(true);
            // Static fields take a null owner; zero lets this test's logger start and log a crash
            // without waiting.
            field.setLong(null, 0L);
        }
    }

    @After
    public void restore() throws Exception {
        // A failed upload leaves a retry asleep on the uploader for minutes: end it with the test.
        Field instance = CrashLogger.class.getDeclaredField("sInstance");
        instance.setAccessible(true);
        // Null when no step of the test started the logger, so there is no uploader to stop.
        Object logger = instance.get(null);
        if (logger != null) {
            Field executor = CrashLogger.class.getDeclaredField("uploadExecutor");
            executor.setAccessible(true);
            ThreadPoolExecutor uploader = (ThreadPoolExecutor) executor.get(logger);
            // shutdownNow interrupts the sleeping retry, and the wait of up to five seconds keeps
            // its thread from running into the next test.
            uploader.shutdownNow();
            uploader.awaitTermination(5, TimeUnit.SECONDS);
        }
    }

    @Test
    public void uncaughtExceptionAfterConsentIsLoggedAndUploaded() throws Exception {
        agreeAndInit();
        login("player");
        IllegalStateException crash = new IllegalStateException("boom");
        // Calls the current default handler, which is the logger once consent has started it; the
        // crash must reach the recorder exactly once.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
        assertEquals(List.of(crash), handedOn);

        await(() -> server.crashLogs().size() == 1);
        QyBackendServer.CrashLog log = server.crashLogs().get(0);
        String uid = QuYouSdkConfig.getInstance().getUserBean().getuID();
        // The uploaded text must hold the game id, the player's uid, the device labels and the
        // exception's class with its message.
        for (String line : new String[]{"游戏ID: 1001", "玩家ID: " + uid, "手机品牌: ", "设备型号: ", "IllegalStateException: boom"}) {
            assertTrue(line, log.text().contains(line));
        }
        assertEquals("gzip", log.headers().get("content-encoding"));
        assertEquals("1001", log.headers().get("x-game-id"));
        assertEquals(RuntimeEnvironment.getApplication().getPackageName(), log.headers().get("x-app-package"));
        assertEquals("Bearer " + token(), log.headers().get("authorization"));
        // An accepted upload deletes the local file, so the directory ends empty.
        await(() -> logDir().list().length == 0);
    }

    @Test
    public void failedUploadKeepsTheLogsAndBacksOff() throws Exception {
        agreeAndInit();
        String packLogUrl = QuYouSdkConfig.getInstance().getCrashLoggerServerUrl();
        // Uploads go to a path the server answers with 404, so the crash upload fails.
        QuYouSdkConfig.getInstance().setCrashLoggerServerUrl(server.baseUrl() + "/game/none"); // answered 404
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new RuntimeException("x"));
        // Waits until the failing upload has been tried before the real URL is put back.
        await(() -> server.lastParams("/game/none") != null);
        QuYouSdkConfig.getInstance().setCrashLoggerServerUrl(packLogUrl);

        // safeExecute catches the IOException and returns null rather than throwing, and logs it
        // under code 77 with the operation name.
        Object kept = ExceptionHandler.getInstance().safeExecute(() -> {
            throw new IOException("disk full");
        }, 77, "save data");
        assertNull(kept);
        // Gives the log writes time to finish before the directory is listed.
        Thread.sleep(500);
        String[] names = logDir().list();
        // Sorted by name, "crash_" comes before "sdk_exception_", so the crash log is first and
        // the custom log second.
        Arrays.sort(names);
        assertEquals(2, names.length);
        assertTrue(names[0].startsWith("crash_"));
        assertTrue(names[1], names[1].startsWith("sdk_exception_") && names[1].endsWith("_SdkError77.log"));
        String custom = new String(Files.readAllBytes(new File(logDir(), names[1]).toPath()), "UTF-8");
        assertTrue(custom, custom.contains("错误码: 77\n操作: save data\n异常: java.io.IOException: disk full"));
        // Nothing reached the server: the crash upload failed and the custom log was not sent.
        assertTrue(server.crashLogs().isEmpty());
    }

    @Test
    public void logsOlderThanAWeekGoAtStartAndTheOldestGoBeyondFifty() throws Exception {
        long now = System.currentTimeMillis();
        writeLog("eight_days", now - TimeUnit.DAYS.toMillis(8));
        writeLog("six_days", now - TimeUnit.DAYS.toMillis(6));
        QuYouSdkConfig.getInstance().setCrashLoggerServerUrl(""); // nothing is uploaded before the init answer
        agreeToPrivacy();
        // Consent started the logger, whose start-up sweep removed the eight-day file and kept the
        // six-day one.
        assertEquals(List.of("six_days.log"), List.of(logDir().list()));

        // 49 recent files plus the six-day one make 50, so the crash log is the 51st and the
        // oldest, the six-day file, has to go.
        for (int i = 0; i < 49; i++) {
            writeLog("recent_" + i, now - i * 1000L);
        }
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new RuntimeException());
        assertEquals(50, logDir().list().length);
        assertFalse(new File(logDir(), "six_days.log").exists());
        // Lets init finish so no request from this test is left open.
        await(() -> has("init.onSuccess"));
    }

    private static void writeLog(String name, long modified) throws IOException {
        File log = new File(logDir(), name + ".log");
        log.getParentFile().mkdirs();
        // One byte is enough, because only the name and the modification time matter to the
        // sweeps.
        Files.write(log.toPath(), new byte[]{1});
        log.setLastModified(modified);
    }

    /** Init without stored consent: the privacy page's agree starts the crash logger, then init is sent. */
    private void agreeToPrivacy() throws Exception {
        activity = newActivity();
        sdk().setInitListener(rec(InitListener.class, "init")).setLoginListener(rec(LoginListener.class, "login"));
        sdk().init(activity);
        // Calls the bridge's agree as the privacy page would.
        page((PrivacyDialog) latestDialog()).privacyAgree();
    }

    private void agreeAndInit() throws Exception {
        agreeToPrivacy();
        await(() -> has("init.onSuccess"));
    }

    private static File logDir() {
        return new File(RuntimeEnvironment.getApplication().getFilesDir(), "yq_crash_logs");
    }
}
