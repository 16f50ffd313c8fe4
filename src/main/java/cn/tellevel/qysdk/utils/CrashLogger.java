/*
 * Records uncaught exceptions, main-thread stalls and caller-supplied error reports as text files
 * in one private directory, then uploads each file gzip-compressed to a configured URL. init()
 * does the setup: it installs a default exception handler that wraps the previous one, trims old
 * files, queues an upload of the oldest files and starts the watchdog. Every writer saves a file,
 * trims the directory to the count limit and queues uploadCrashLog on the shared executor. Uploads
 * are gated by success and failure times kept in SharedPreferences. A failure schedules a delayed
 * batch retry with exponential delay, and that retry clears the failure mark before re-queuing the
 * oldest files.
 */
package cn.tellevel.qysdk.utils;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.PowerManager;
import android.text.TextUtils;
import android.util.Log;

import cn.tellevel.qysdk.QuYouSdk;
import cn.tellevel.qysdk.QuYouSdkConfig;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.zip.GZIPOutputStream;

/**
 * ✅ ANR监控 + 崩溃日志保存 + 自动压缩 + 上传服务器模块
 *
 * 功能说明：
 * - 捕获未处理崩溃与 ANR，保存详细栈与设备信息；
 * - 进程内自动去重（短期抑制，避免大量重复/风暴）；
 * - ANR 在 3 分钟窗口内只保留一份；
 * - LOG_DIR 仅保留最近 50 份日志，超出按时间删除最老的；
 * - 可配置 ANR 开关：QuYouSdkConfig.setEnableAnrWatchDog(boolean)；
 * - 支持日志上传到服务器（优先压缩传输），具备节流与退避策略；
 * - 上传时添加请求头（Token、包名、OAID、GAMEID、VERSION）；
 * - 提供自定义异常日志上报功能，供其他模块调用。
 *
 * 可调常量（在下方"自定义参数区"统一维护）：
 * - LOG_EXPIRATION_TIME：日志删除过期时间（毫秒），过期自动清理；
 * - MAX_LOG_FILES：本地日志文件个数上限，超限按时间删除最老的；
 * - CRASH_DUP_INTERVAL：崩溃短期去重窗口（毫秒），避免同类崩溃风暴；
 * - ANR_THRESHOLD：ANR 阈值（毫秒）；
 * - ANR_CHECK_INTERVAL：ANR 检测轮询步长（毫秒）；
 * - ANR_KEEP_ONE_WINDOW：ANR 保留策略窗口（毫秒）——该窗口内只保留一份；
 * - UPLOAD_INTERVAL：上传正常节流（毫秒），成功后等待该时长再次上传；
 * - MAX_BATCH_UPLOAD：单次批量上传最多处理条数；
 * - INITIAL_RETRY_DELAY：首次重试延时（失败后延时退避基准，毫秒）；
 * - MAX_RETRY_DELAY：最大重试延时（毫秒），退避上限；
 * - MAX_RETRY_ATTEMPTS：最大重试次数；
 * - BATCH_UPLOAD_INTERVAL：批量上传周期（毫秒），用于提示下次计划上传时间；
 * - INIT_COOL_DOWN：初始化冷却（毫秒），短时间重复初始化调用会被忽略；
 * - RETRY_INTERVAL：失败后"至少该时长"的冷却时间（毫秒），以避免频繁重试。
 */
public final class CrashLogger {

    // ========================= 自定义参数区（可按需调整） =========================
    /**
     * 日志文件过期删除时间（毫秒）
     * 说明：超过该时间的本地日志文件将被清理
     */
    private static final long LOG_EXPIRATION_TIME = 7 * 24 * 60 * 60 * 1000L;   // 7天

    /**
     * 本地日志文件个数上限
     * 说明：超限时按 lastModified 升序删除最老的日志
     */
    private static final int MAX_LOG_FILES = 50;                                // 最多保留50份日志

    /**
     * 崩溃短期去重窗口（毫秒）
     * 说明：若短时间内多次崩溃，只写入第一份，防止风暴
     */
    private static final long CRASH_DUP_INTERVAL = 3_000L;                      // 崩溃去重窗口：3秒

    /**
     * ANR 阈值（毫秒）
     * 说明：主线程无响应超过该时长，视为 ANR
     */
    private static final long ANR_THRESHOLD = 5_000L;                           // ANR 阈值 5 秒

    /**
     * ANR 检测轮询步长（毫秒）
     * 说明：监控线程每轮检查主线程响应情况
     */
    private static final long ANR_CHECK_INTERVAL = 2_000L;                      // ANR 检测轮询间隔 2 秒

    /**
     * ANR 保留策略窗口（毫秒）
     * 说明：窗口内只保留一份 ANR，写入新的 ANR 后删除旧的
     */
    private static final long ANR_KEEP_ONE_WINDOW = 3 * 60 * 1000L;             // ANR 保留一份窗口：3 分钟


    /**
     * Both keys hold epoch milliseconds and are read with default 0, so on a fresh install both
     * gaps are huge and the first upload is not throttled.
     */
    private static final String KEY_LAST_UPLOAD = "last_upload";                // 关键字：最近一次成功上传时间
    private static final String KEY_LAST_FAIL = "last_fail";                   // 关键字：最近一次失败时间（用于退避）
    /**
     * Subdirectory of getFilesDir() shared by every writer, uploader and cleaner; the count and
     * age cleaners treat every file in it as a log, whatever its prefix.
     */
    private static final String LOG_DIR = "yq_crash_logs";                     // 日志目录名
    private static final String TAG = "YQSDK";                                    // 统一日志标签

    /**
     * 正常节流上传间隔（毫秒）。
     * 说明：上次上传成功后，再次上传必须间隔至少 UPLOAD_INTERVAL。
     */
    private static final long UPLOAD_INTERVAL = 5 * 60 * 1000L;                 // 正常节流：5分钟

    /**
     * 单次批量上传最多处理的日志条数。
     * 说明：批量补传时，最多上传最旧的 MAX_BATCH_UPLOAD 条。
     */
    private static final int MAX_BATCH_UPLOAD = 2;                              // 每次最多上传2条

    /**
     * 首次重试延时基线（毫秒）。
     * 说明：失败后进行指数退避重试，首延最小为该值。
     */
    private static final long INITIAL_RETRY_DELAY = 3 * 60 * 1000L;                 // 首延：3分钟

    /**
     * 最大重试延时（毫秒）。
     * 说明：控制指数退避的上限。
     */
    private static final long MAX_RETRY_DELAY = 30 * 60 * 1000L;                // 最大延时：30分钟

    /**
     * 最大重试次数。
     * 说明：超过后不再新增重试任务。
     */
    private static final int MAX_RETRY_ATTEMPTS = 5;                            // 最多尝试5次

    /**
     * 批量上传周期（毫秒）。
     * 说明：用于在日志中提示下次计划上传时间。
     */
    private static final long BATCH_UPLOAD_INTERVAL = 10 * 60 * 1000L;              // 批量上传窗口：10分钟

    /**
     * 初始化冷却（毫秒）。
     * 说明：短时间内重复调用 init()，仅首次有效，其余忽略，避免抖动。
     */
    private static final long INIT_COOL_DOWN = 3_000L;                          // 外部重复 init() 忽略时长

    /**
     * 失败后"至少该时长"的冷却（毫秒）。
     * 说明：距 KEY_LAST_FAIL 不足该时长时跳过上传。
     */
    private static final long RETRY_INTERVAL = 10 * 60 * 1000L;                   // 至少等待10分钟再重试
    // ======================== 自定义参数区结束 ========================


    // ====== 常量 ======
    private static final SimpleDateFormat FILE_TS_FMT =
            new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss", Locale.getDefault());
    /**
     * Used for the time lines inside log bodies and for the planned-retry log messages; file names
     * use FILE_TS_FMT, which has one-second resolution.
     */
    private static final SimpleDateFormat HUMAN_TS_FMT =
            new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());

    // 偏好存储，用于记录最近一次成功/失败上传时间（用于节流）
    private static final String PREF_NAME = "YQ_CrashLoggerPrefs";

    // ====== 进程内去重/抑制 ======
    private static long sLastCrashTs = 0L;
    /**
     * Epoch ms of the last ANR file written, read and written only by the watchdog loop; starting
     * at 0, the first detected stall always passes the three-minute window.
     */
    private static long sLastAnrTs = 0L;
    /**
     * Read and updated only inside the synchronized(CrashLogger.class) block of init(), where it
     * drives the cooldown.
     */
    private static long sLastInitTs = 0L;
    private static long sLastSkipWarnTs = 0L;

    /**
     * Volatile so that the double-checked locking in getInstance never hands out a partly
     * constructed instance.
     */
    private static volatile CrashLogger sInstance;

    /**
     * Always the application context, because getInstance passes getApplicationContext(); this is
     * what lets registerLifecycleCallbacksIfNeeded cast it to Application.
     */
    private final Context context;

    /**
     * Set at the end of init(); a later init() that sees it true stops the running watchdog before
     * starting a new one.
     */
    private volatile boolean isInitialized = false;
    /**
     * One flag controls both halves of the watchdog: the main-thread ping re-posts itself only
     * while it is true, and the watchdog loop exits once it turns false.
     */
    private volatile boolean isWatching = false;


    // ===== ANR 监控用状态 =====
    private final AtomicLong lastResponseTime = new AtomicLong(System.currentTimeMillis());
    /**
     * Kept as fields so stopANRWatchDogInternal can interrupt and quit the thread and drop the
     * ping runnable.
     */
    private HandlerThread watchdogThread;
    private Runnable pingRunnable;

    // ===== 前台判定（用于 ANR 告警门控）=====
    private volatile boolean isAppInForeground = false;
    /**
     * Started-minus-stopped activity count, clamped at 0. Example: A starts (1), B starts (2), A
     * stops (1, still foreground), B stops (0, background).
     */
    private volatile int startedActivityCount = 0;
    /**
     * Guards against registering the callbacks twice across repeated init() calls.
     */
    private volatile boolean lifecycleCallbacksRegistered = false;
    private Application.ActivityLifecycleCallbacks lifecycleCallbacks;

    // ===== 上传调度（退避 + 窗口）=====
    private int retryAttempt = 0;
    /**
     * retryAttempt only ever grows, so at most MAX_RETRY_ATTEMPTS retries are scheduled in the
     * life of the process; nextRetryAt is the epoch ms of the latest planned retry and is used
     * only in the log message.
     */
    private long nextRetryAt = 0L;

    // 上传线程池：核心 1 线程，最多 2 线程，队列上限 16
    private final ThreadPoolExecutor uploadExecutor = new ThreadPoolExecutor(
            1, 2,
            30, TimeUnit.SECONDS,
            new LinkedBlockingQueue<>(16),
            r -> {
                // Pool threads are named daemon threads. While the single core thread is busy,
                // including while a retry task sleeps on it, new tasks wait in the 16-slot queue.
                // A second thread starts only once the queue is full, and past that the rejection
                // handler logs the task and drops it.
                Thread t = new Thread(r, "YQ_CrashUploader");
                t.setDaemon(true);
                return t;
            },
            (r, exec) -> {
                // 超过队列上限时丢弃
                Log.w(TAG, "上传任务过多，已丢弃一个排队任务");
            }
    );

    /**
     * The first caller's context creates the singleton; contexts passed on later calls are
     * ignored.
     */
    public static CrashLogger getInstance(Context context) {
        if (sInstance == null) {
            synchronized (CrashLogger.class) {
                if (sInstance == null) {
                    // Only the application context is kept, so the process-wide singleton never
                    // holds an Activity.
                    sInstance = new CrashLogger(context.getApplicationContext());
                }
            }
        }
        return sInstance;
    }

    /**
     * Reached only through getInstance.
     */
    private CrashLogger(Context context) {
        this.context = context;
    }

    /**
     * 初始化：
     * - 仅主进程；
     * - 冷却（3秒）内重复调用忽略，避免抖动；
     * - 若配置开启，启动 ANR 监控；
     * - 清理旧日志（超过7天），本地补传最多2条至服务器。
     * 说明：受 QuYouSdkConfig.isEnableCrashLogger() 控制。
     */
    public void init() {
        // This check comes before the cooldown, so a call made while the feature is disabled does
        // not use up the three-second cooldown.
        if (!QuYouSdkConfig.getInstance().isEnableCrashLogger()) {
            Log.i(TAG, "CrashLogger 已禁用，跳过初始化");
            return;
        }
        // 仅主进程
        if (!isMainProcess(context)) {
            // Comparing against the package name in isMainProcess means processes such as
            // "package:remote" skip all monitoring and uploading.
            Log.w(TAG, "非主进程，跳过 CrashLogger 初始化");
            return;
        }

        // 进程内冷却，避免重复初始化导致的抖动
        synchronized (CrashLogger.class) {
            // Cooldown example: calls at 0 ms and 2,000 ms leave the second one ignored (2,000 <
            // 3,000); a call at 3,000 ms proceeds and becomes the new reference.
            long now = System.currentTimeMillis();
            if (now - sLastInitTs < INIT_COOL_DOWN) return;
            sLastInitTs = now;

            // ANR 线程可能已有残留，做一次健壮重启（避免重复线程）
            if (isInitialized) {
                // Stopping first ensures there is never more than one watchdog loop or
                // self-reposting ping after the restart below.
                Log.w(TAG, "检测到重复初始化请求，正在安全重启 ANR 监控线程...");
                stopANRWatchDogInternal();
                isInitialized = false;
            }

            Log.i(TAG, "异常监控模块初始化中...");

            // 注册生命周期回调，监控前台/后台，用于 ANR 告警门控
            registerLifecycleCallbacksIfNeeded();

            // 全局兜底未捕获异常（主线程与子线程都覆盖）
            final Thread.UncaughtExceptionHandler defaultHandler =
                    Thread.getDefaultUncaughtExceptionHandler();
            // Each init() that passes the cooldown wraps whatever handler is current, including
            // one installed by an earlier init(). In such a chain the inner saveCrashLog call
            // falls inside CRASH_DUP_INTERVAL and writes nothing. The file is written
            // synchronously before the previous handler runs. If there is no previous handler, or
            // it throws, the process is ended through forceExitSafely.
            Thread.setDefaultUncaughtExceptionHandler((t, e) -> {
                Log.e(TAG, "捕获到未处理异常", e);
                saveCrashLog(e);
                try {
                    Thread.sleep(100);
                } catch (InterruptedException ignored) {
                }
                if (defaultHandler != null) {
                    try {
                        defaultHandler.uncaughtException(t, e);
                    } catch (Throwable ignored) {
                        forceExitSafely();
                    }
                } else {
                    forceExitSafely();
                }
            });

            // 清理旧日志：删除7天前 + 超出MAX_LOG_FILES个数的最老文件
            cleanupExpiredLogs();

            // 初始化后补传：最多2条最旧的日志
            retryUploadCrashLogsInternal(true);

            // 启动 ANR 监视（仅当配置开启）
            if (QuYouSdkConfig.getInstance().isEnableAnrWatchDog()) {
                // Runs after the startup batch upload has been queued; the watchdog only adds
                // files and does not depend on that upload.
                startANRWatchDogInternal();
            } else {
                // Also removes a watchdog left running by an earlier init() in which it was
                // enabled.
                stopANRWatchDogInternal(); // 保证未启用时无监控线程
            }

            // Still inside the class lock, so a concurrent init() cannot see a half-finished setup
            // as initialized.
            isInitialized = true;
            Log.i(TAG, "YQ_CrashLogger 初始化完成");
        }
    }

    /**
     * 启动 ANR 监视器（内部）：
     * - 主线程 Handler post Ping 来更新 lastResponseTime；
     * - 独立线程循环检测主线程是否 ping 异常；
     * - 只有“处于前台且屏幕点亮”时才告警；
     * - 仅保留 ANR_KEEP_ONE_WINDOW 内的一份 ANR（短期抑制/清理旧日志）。
     * <p>
     * 若外部未开启（isEnableAnrWatchDog=false），不会调用本方法。
     */
    private void startANRWatchDogInternal() {
        // The isWatching check keeps a second call from starting another thread and ping.
        if (isWatching) return;
        isWatching = true;

        // Bound to the main looper so the ping can only run when the main thread is processing
        // messages.
        final Handler mainHandler = new Handler(Looper.getMainLooper());

        // Ping Runnable：在主线程更新“最后一次响应时间”，并周期性重发自身
        pingRunnable = new Runnable() {
            @Override
            public void run() {
                // Stamping the time on the main thread is the heartbeat; if the main thread is
                // stuck, this line does not run and the gap grows.
                lastResponseTime.set(System.currentTimeMillis());
                if (isWatching) {
                    // Re-posting every ANR_CHECK_INTERVAL keeps a responsive main thread's gap
                    // below roughly 2 s plus scheduling delay.
                    mainHandler.postDelayed(this, ANR_CHECK_INTERVAL);
                }
            }
        };

        // A daemon thread, so it never keeps the process alive on its own.
        watchdogThread = new HandlerThread("YQ_ANRWatchDog");
        watchdogThread.setDaemon(true);
        watchdogThread.start();

        Handler watchdogHandler = new Handler(watchdogThread.getLooper());
        // The whole loop is a single message that does not return until isWatching is false or the
        // thread is interrupted, so it occupies this looper for good.
        watchdogHandler.post(() -> {
            while (isWatching && !Thread.interrupted()) {
                try {
                    Thread.sleep(ANR_CHECK_INTERVAL);
                    // Example: with the main thread stuck, successive polls might see 2,100, 4,100
                    // and 6,100 ms; the first value above 5,000 triggers a report, so detection
                    // lands between about 5 and 7 seconds.
                    long blocked = System.currentTimeMillis() - lastResponseTime.get();

                    // 仅在“前台 + 亮屏”时才判 ANR，减少误报/告警
                    if (isAppInForeground(context) && isScreenOn(context)) {
                        // isAppInForeground becomes true only through the lifecycle callbacks, so
                        // if they were never registered no ANR is ever recorded.
                        if (blocked > ANR_THRESHOLD) {
                            long now = System.currentTimeMillis();
                            // 3分钟内仅保留一份：只有超出窗口才允许新增
                            if (now - sLastAnrTs >= ANR_KEEP_ONE_WINDOW) {
                                StringBuilder sb = new StringBuilder();
                                // The main thread's stack is sampled from this thread while the
                                // stall is still in progress, so it shows where the main thread is
                                // stuck.
                                Thread mainThread = Looper.getMainLooper().getThread();
                                sb.append("主线程阻塞时长: ").append(blocked).append(" ms\n\n");
                                for (StackTraceElement s : mainThread.getStackTrace()) {
                                    sb.append(s).append("\n");
                                }
                                saveANRLog(sb.toString());
                                // Set only after a file is written, so suppressed stalls do not
                                // extend the window.
                                sLastAnrTs = now;
                                // 删除多余的旧 ANR（保留最近一份）
                                cleanupOldAnrFilesKeepLatestOne();
                            } else {
                                // Suppressed stalls still fall through to the reset of
                                // lastResponseTime, so the same stall is measured again from zero.
                                Log.w(TAG, "ANR 短期抑制：3 分钟内仅保留一份 ANR 日志");
                            }
                            // 重置本轮检测
                            lastResponseTime.set(System.currentTimeMillis());
                        }
                    }
                } catch (InterruptedException ignored) {
                    // The interrupt sent by stopANRWatchDogInternal wakes the sleep and ends the
                    // loop here.
                    break;
                } catch (Throwable t) {
                    // Any other error is logged and the loop keeps polling.
                    Log.e(TAG, "ANR WatchDog loop error", t);
                }
            }
        });

        // 首次发起心跳
        mainHandler.post(pingRunnable);
    }

    /**
     * 停止 ANR 监视器（内部）：
     * - 撤销 Ping Runnable；
     * - 中断监控线程并 quitSafely；
     * - 标记 isWatching = false。
     * <p>
     * 说明：重复初始化或配置关闭 ANR（setEnableAnrWatchDog(false)）时调用。
     */
    private synchronized void stopANRWatchDogInternal() {
        // Nothing to stop when neither the flag nor a thread is present, for example when the
        // watchdog was never enabled.
        if (!isWatching && watchdogThread == null) return;

        // Clearing the flag first is what stops the ping from re-posting and lets the loop exit at
        // its next check.
        isWatching = false;

        // 取消心跳
        if (pingRunnable != null) {
            new Handler(Looper.getMainLooper()).removeCallbacks(pingRunnable);
            pingRunnable = null;
        }

        // 关闭监视线程
        if (watchdogThread != null) {
            try {
                // The interrupt breaks the loop's sleep; quitSafely then lets the looper end once
                // that message returns.
                watchdogThread.interrupt();
                watchdogThread.quitSafely();
            } catch (Throwable ignored) {
            }
            // Cleared so the next start creates a fresh thread and the early-return check sees
            // nothing running.
            watchdogThread = null;
        }

        Log.i(TAG, "ANR 监控线程已安全停止");
    }

    /**
     * 注册 Activity 生命周期回调（仅一次）
     */
    private void registerLifecycleCallbacksIfNeeded() {
        // The flag is set only after a successful registration, so a context that is not an
        // Application leaves it false and later calls try again.
        if (lifecycleCallbacksRegistered) return;
        if (context instanceof Application) {
            Application app = (Application) context;
            lifecycleCallbacks = new Application.ActivityLifecycleCallbacks() {
                @Override
                public void onActivityStarted(android.app.Activity activity) {
                    // Activities started before registration were never counted, which is why
                    // onActivityStopped clamps at 0.
                    startedActivityCount++;
                    isAppInForeground = startedActivityCount > 0;
                }

                @Override
                public void onActivityResumed(android.app.Activity activity) {
                    // Resume forces foreground even when the counter is still 0, for example for
                    // an activity that started before registration.
                    isAppInForeground = true;
                }

                @Override
                public void onActivityStopped(android.app.Activity activity) {
                    // Example: one counted activity that stops leaves 0 and background; a stop for
                    // an uncounted activity stays at 0 instead of going negative.
                    startedActivityCount = Math.max(0, startedActivityCount - 1);
                    isAppInForeground = startedActivityCount > 0;
                }

                // The remaining callbacks are required by the interface and have no effect on the
                // foreground state.
                @Override
                public void onActivityCreated(android.app.Activity activity, Bundle savedInstanceState) {
                }

                @Override
                public void onActivityPaused(android.app.Activity activity) {
                }

                @Override
                public void onActivitySaveInstanceState(android.app.Activity activity, Bundle outState) {
                }

                @Override
                public void onActivityDestroyed(android.app.Activity activity) {
                }
            };
            app.registerActivityLifecycleCallbacks(lifecycleCallbacks);
            lifecycleCallbacksRegistered = true;
        }
    }

    /**
     * 崩溃兜底安全退出：
     * - 延迟少许时间后强制 kill 进程；
     * - 退出码 10。
     */
    private void forceExitSafely() {
        // A separate thread lets the crash handler return at once, and the process ends about 300
        // ms later.
        new Thread(() -> {
            try {
                Thread.sleep(300);
            } catch (InterruptedException ignored) {
            }
            // System.exit(10) below runs only if the process is still alive after killProcess.
            android.os.Process.killProcess(android.os.Process.myPid());
            System.exit(10);
        }).start();
    }

    // ================== 核心日志保存 ==================

    /**
     * 保存崩溃日志（进程内短期窗口去重）：避免同类崩溃短时间风暴写入。
     * 说明：窗口 = CRASH_DUP_INTERVAL，仅写入第一份，其他抑制。
     */
    private void saveCrashLog(Throwable e) {
        // Dedup example: a crash at 1,000 ms is written; one at 3,500 ms is dropped (2,500 <
        // 3,000); one at 4,000 ms is written. sLastCrashTs starts at 0, so the first crash always
        // passes.
        long now = System.currentTimeMillis();
        if (now - sLastCrashTs < CRASH_DUP_INTERVAL) {
            // 短期内的重复崩溃，直接抑制
            return;
        }
        // Updated before the write, so crashes inside the window are dropped even if this write
        // later fails.
        sLastCrashTs = now;

        // The stack trace is captured outside the try block below, so it is always in the file
        // even when gathering the other details fails.
        StringWriter sw = new StringWriter();
        e.printStackTrace(new PrintWriter(sw));
        String stackTrace = sw.toString();

        StringBuilder info = new StringBuilder();
        try {
            PackageManager pm = context.getPackageManager();
            ApplicationInfo ai = context.getApplicationInfo();
            // Any failure from here to the end of the try jumps to the catch block; header lines
            // already appended stay, followed by the error message and the stack.
            String appName = pm.getApplicationLabel(ai).toString();

            // 时间
            info.append("时间: ").append(HUMAN_TS_FMT.format(new Date())).append("\n");
            // 应用信息
            info.append("应用名称: ").append(appName).append("\n");
            info.append("包名: ").append(context.getPackageName()).append("\n");
            info.append("游戏ID: ").append(safeStr(QuYouSdkConfig.getInstance().getGameId())).append("\n");
            String userId = null;
            try {
                // A missing user object throws inside this inner try; userId stays null and is
                // written as "Unknown".
                userId = QuYouSdkConfig.getInstance().getUserBean().getuID();
            } catch (Throwable ignored) {
            }
            info.append("玩家ID: ").append(safeStr(userId)).append("\n");
            info.append("设备OAID: ").append(safeStr(QuYouSdkConfig.getInstance().getOaid())).append("\n");

            // 设备信息
            info.append("手机品牌: ").append(Build.BRAND).append("\n");
            info.append("设备型号: ").append(Build.MODEL).append("\n");
            info.append("系统版本: ").append(Build.VERSION.RELEASE).append("\n");
            // getVersionName can return a null versionName, which StringBuilder appends as the
            // text "null".
            info.append("应用版本: ").append(getVersionName()).append("\n");

            // 网络信息
            info.append("网络类型: ").append(getNetworkType()).append("\n");
            // The first non-loopback IPv4 address found, or "Unknown".
            info.append("IP地址: ").append(getLocalIpAddress()).append("\n");

            info.append("\n---- 崩溃堆栈 ----\n");
            info.append(stackTrace);
        } catch (Throwable ex) {
            // getMessage() may be null, which is appended as "null".
            info.append("\n[采集信息异常] ").append(ex.getMessage()).append("\n\n");
            info.append("---- 崩溃堆栈 ----\n").append(stackTrace);
        }

        // The "crash_" prefix keeps these files out of the ANR cleanup, which matches only "anr_".
        saveLogToFile("crash_", info.toString());
    }

    /**
     * 保存 ANR 日志。
     * 说明：调用方已实现窗口控制，本方法负责落盘。
     */
    private void saveANRLog(String anrInfo) {
        // Built from the time and package only, with no device or user fields, ahead of the
        // blocked duration and stack that the watchdog supplies.
        String header = "时间: " + HUMAN_TS_FMT.format(new Date())
                + "\n包名: " + context.getPackageName()
                + "\n\n---- ANR 详情 ----\n";
        // The "anr_" prefix is what cleanupOldAnrFilesKeepLatestOne uses to find these files.
        saveLogToFile("anr_", header + anrInfo);
    }

    /**
     * 将日志写入本地文件，并触发：
     * - 数量上限控制（超过 MAX_LOG_FILES 删除最老的）；
     * - 单条即时上传（uploadCrashLog；并受 UPLOAD_INTERVAL 节流）。
     */
    private void saveLogToFile(String prefix, String content) {
        // Every failure, including a failed mkdirs that later shows up as an open error, is caught
        // and logged, so a write problem never reaches the crash handler.
        try {
            File logDir = new File(context.getFilesDir(), LOG_DIR);
            if (!logDir.exists()) logDir.mkdirs();

            // Names are the prefix, the local time to the second and ".log"; two writes with the
            // same prefix in the same second target the same name, and the later one replaces the
            // earlier.
            String timestamp = FILE_TS_FMT.format(new Date());
            File logFile = new File(logDir, prefix + timestamp + ".log");

            // The stream is closed before trimming and uploading, so the uploader reads a complete
            // file.
            try (FileOutputStream fos = new FileOutputStream(logFile)) {
                fos.write(content.getBytes(StandardCharsets.UTF_8));
            }
            // The count limit runs after the new file exists, and the new file is the newest, so
            // trimming removes older files; the upload is queued last.
            Log.i(TAG, "日志已保存: " + logFile.getAbsolutePath());

            // 落盘后做数量上限控制
            limitLogFileCount(logDir);

            // 上传到服务器（单条即时上传，节流由 uploadCrashLog 内部控制）
            uploadExecutor.execute(() -> uploadCrashLog(logFile));

        } catch (Throwable e) {
            Log.e(TAG, "写入日志失败", e);
        }
    }

    // ================== 上传逻辑 ==================

    /**
     * 上传单个日志文件至服务器（带节流控制）。
     * <p>
     * 行为说明：
     * - 读取本地偏好：KEY_LAST_UPLOAD（成功）、KEY_LAST_FAIL（失败）；
     * - 若距离上次"成功"不足 UPLOAD_INTERVAL，或距离上次"失败"不足 RETRY_INTERVAL，则跳过本次；
     * - 采用 GZIP 压缩提交；
     * - POST 目标地址来自 QuYouSdkConfig.getCrashLoggerServerUrl()；
     * - 成功判定：见 isUploadSuccess；
     * - 成功：刷新 KEY_LAST_UPLOAD，删除本地文件；
     * - 失败：记录 KEY_LAST_FAIL，并 scheduleRetryUpload()。
     */
    private void uploadCrashLog(File logFile) {
        // The throttle state lives in SharedPreferences, so it survives process restarts.
        SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        long now = System.currentTimeMillis();
        // Example with now = 1,000,000 ms: lastOk 800,000 gives a 200,000 gap below 300,000, so
        // the upload is skipped; lastFail 500,000 gives 500,000 below 600,000, also skipped. A
        // skipped file stays on disk until a later batch picks it up.
        long lastOk = prefs.getLong(KEY_LAST_UPLOAD, 0L);
        long lastFail = prefs.getLong(KEY_LAST_FAIL, 0L);

        // 正常节流与失败冷却（避免频繁重试）
        if (now - lastOk < UPLOAD_INTERVAL || now - lastFail < RETRY_INTERVAL) {
            Log.w(TAG, "因上传间隔限制，跳过本次上传");
            return;
        }

        // A missing URL returns without recording a failure or scheduling a retry.
        String serverUrl = QuYouSdkConfig.getInstance().getCrashLoggerServerUrl();
        if (serverUrl == null || serverUrl.isEmpty()) {
            Log.e(TAG, "上传跳过：未配置服务器地址");
            return;
        }

        HttpURLConnection conn = null;
        try {
            // The whole file is loaded into memory and then compressed in memory before the
            // connection opens.
            byte[] raw = readAllBytes(logFile);
            byte[] gz = gzipBytes(raw);

            conn = (HttpURLConnection) new java.net.URL(serverUrl).openConnection();
            conn.setRequestMethod("POST");
            // 10 s to connect and 15 s to read; a timeout throws and takes the failure path.
            conn.setConnectTimeout(10_000);
            conn.setReadTimeout(15_000);
            conn.setDoOutput(true);
            // The body is the gzip of the file's UTF-8 text, labelled as an opaque octet stream
            // with a gzip content encoding.
            conn.setRequestProperty("Content-Type", "application/octet-stream");
            conn.setRequestProperty("Content-Encoding", "gzip");
            conn.setRequestProperty("X-App-Package", context.getPackageName());
            conn.setRequestProperty("X-App-Oaid", QuYouSdkConfig.getInstance().getOaid());
            // Read through LwCommonUtils.getMetaData under the key "QY_GAMEID", using the context
            // held by the SDK singleton instead of this class's context.
            conn.setRequestProperty("X-Game-Id", LwCommonUtils.getMetaData(QuYouSdk.getInstance().getContext(), "QY_GAMEID"));
            conn.setRequestProperty("X-App-Version", getVersionName());
            // 附加会话令牌
            String sessionToken = QuYouSdkConfig.getInstance().getSessionToken();
            // The Authorization header is sent only when a session token is present.
            if(!TextUtils.isEmpty(sessionToken)) {
                conn.setRequestProperty("Authorization", "Bearer " + sessionToken);
            }

            // Writing the body sends the request; readResponse then reads the body from the normal
            // or the error stream.
            try (OutputStream os = conn.getOutputStream()) {
                os.write(gz);
                os.flush();
            }

            String body = readResponse(conn);
            Log.i(TAG, "服务器响应内容: " + body);

            // Success depends only on the body text, not the HTTP status, so a status 500 whose
            // body is "ok" counts as success.
            if (isUploadSuccess(body)) {
                // Stores the time captured before the request, so the five-minute gap is measured
                // from the start of the upload.
                prefs.edit().putLong(KEY_LAST_UPLOAD, now).apply();
                // A successful upload deletes the file so later batches do not send it again; a
                // failed one keeps it.
                logFile.delete();
                Log.i(TAG, "崩溃日志上传成功并已删除本地文件");

            } else {
                // Recording the failure blocks every upload for RETRY_INTERVAL until the scheduled
                // retry clears the key.
                prefs.edit().putLong(KEY_LAST_FAIL, now).apply();
                Log.e(TAG, "上传失败，服务端返回内容: " + body);
                scheduleRetryUpload();
            }
        } catch (Throwable e) {
            // Exceptions such as read errors, a file deleted before upload or timeouts take the
            // same path, but record the current time instead of the start time.
            prefs.edit().putLong(KEY_LAST_FAIL, System.currentTimeMillis()).apply();
            Log.e(TAG, "上传异常", e);
            scheduleRetryUpload();
        } finally {
            if (conn != null) {
                // Runs on every path once a connection was opened.
                conn.disconnect();
            }
        }

    }

    /**
     * 读取 HTTP 响应体为字符串（不抛出异常，返回空串表示失败）。
     * - 优先读取 getInputStream，出错时尝试读取 getErrorStream；
     * - 出错返回空串，不影响上层流程。
     */
    private String readResponse(HttpURLConnection conn) {
        // HttpURLConnection throws IOException from getInputStream for error statuses, which sends
        // the read to the error stream.
        try (java.io.InputStream is = conn.getInputStream()) {
            return readStreamToString(is);
        } catch (IOException e) {
            try (java.io.InputStream es = conn.getErrorStream()) {
                // A null error stream falls through to the empty string.
                if (es != null) return readStreamToString(es);
            } catch (Throwable ignored) {
            }
        }
        // An empty string never matches isUploadSuccess, so a response that cannot be read counts
        // as a failure.
        return "";
    }

    /**
     * 读取 IO 流到字符串（UTF-8）。关闭流，内存缓冲，出错返回空串。
     */
    private String readStreamToString(java.io.InputStream is) {
        // The stream is closed in the finally block even when reading fails.
        if (is == null) return "";
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            int len;
            while ((len = is.read(buf)) != -1) bos.write(buf, 0, len);
            // Decoded as UTF-8 whatever charset the server declares.
            return new String(bos.toByteArray(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return "";
        } finally {
            try {
                is.close();
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * 判定上传是否成功（宽松校验）。
     * - 匹配若干常见返回：code=200 / status=ok / success=true / 短语义 ok/success；
     * - 兼容自建简单后端返回；可按后端真实协议调整。
     */
    private boolean isUploadSuccess(String body) {
        if (body == null) return false;
        // Matching uses exact compact text after lowercasing: {"Code":200} becomes {"code":200}
        // and passes, while {"code": 200} with a space does not.
        String b = body.trim().toLowerCase();
        return b.contains("\"code\":200")
                || b.contains("\"status\":\"ok\"")
                || b.contains("\"success\":true")
                || b.equals("ok") || b.equals("success");
    }

    // ================== 批量补传（最多2条，最旧优先）==================

    /**
     * 安排一次补传：
     * - 计算指数退避延迟（180s, 360s, 720s, ... 封顶 MAX_RETRY_DELAY）；
     * - 仅影响“补传”，不影响正常节流（UPLOAD_INTERVAL）；
     * - 在 uploadExecutor 中占位等待到点后调用 retryUploadCrashLogsInternal。
     */
    private void scheduleRetryUpload() {
        // The cap counts schedules, not outcomes, so after five scheduled retries no more are
        // planned in this process.
        if (retryAttempt >= MAX_RETRY_ATTEMPTS) {
            Log.w(TAG, "已达到最大重试次数，停止重试");
            return;
        }
        // delay = min(2^n × 180 s, 1,800 s): n = 0 gives 180 s, 1 gives 360 s, 2 gives 720 s, 3
        // gives 1,440 s, and 4 gives 2,880 s capped to 1,800 s.
        long delay = Math.min((long) Math.pow(2, retryAttempt) * INITIAL_RETRY_DELAY, MAX_RETRY_DELAY);
        retryAttempt++;
        nextRetryAt = System.currentTimeMillis() + delay;
        Log.w(TAG, "第 " + retryAttempt + " 次重试计划于 "
                + HUMAN_TS_FMT.format(new Date(nextRetryAt)) + " 进行 (延迟 " + (delay / 1000) + " 秒)");
        // The task sleeps through the delay on a pool thread, so it holds that thread for the
        // whole wait.
        uploadExecutor.execute(() -> {
            try {
                Thread.sleep(delay);
            } catch (InterruptedException ignored) {
            }
            Log.i(TAG, "开始执行第 " + retryAttempt + " 次重试上传...");
            // 补传已到点，清除失败冷却，否则 3、6 分钟的补传会被 10 分钟冷却跳过
            context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit().remove(KEY_LAST_FAIL).apply();
            // KEY_LAST_UPLOAD is not cleared, so a success in the last five minutes still blocks
            // these uploads.
            retryUploadCrashLogsInternal(false);
        });
    }

    /**
     * 批量补传（最多 MAX_BATCH_UPLOAD 条，按 lastModified 升序，优先最老）：
     * - 初始化后立即触发一次（fromInit=true）；
     * - 重试计划到点后也会触发（fromInit=false）；
     * - 每次最多上传 MAX_BATCH_UPLOAD 条，朝目标服务器逐条 POST；
     * 注：上传函数内部仍有节流，避免风暴。
     */
    private void retryUploadCrashLogsInternal(boolean fromInit) {
        // Invoked from init() and from scheduled retries; no directory or no files means nothing
        // to send.
        File logDir = new File(context.getFilesDir(), LOG_DIR);
        if (!logDir.exists()) return;

        File[] files = logDir.listFiles();
        if (files == null || files.length == 0) return;

        // Sorted oldest first, so the files that have waited longest are offered first.
        Arrays.sort(files, (a, b) -> Long.compare(a.lastModified(), b.lastModified())); // 最旧→最新

        // Example: with 5 files, the two oldest are queued and the other three wait for a later
        // batch.
        int n = Math.min(files.length, MAX_BATCH_UPLOAD);
        Log.i(TAG, "触发批量上传任务：共 " + files.length + " 条日志，当前上传 " + n + " 条");

        for (int i = 0; i < n; i++) {
            final File f = files[i];
            // When these run one after the other, the first result writes KEY_LAST_UPLOAD or
            // KEY_LAST_FAIL with the current time, so the second falls inside one of the gaps and
            // is skipped.
            uploadExecutor.execute(() -> uploadCrashLog(f));
        }
        // Only a log message; nothing is scheduled here for that time.
        Log.i(TAG, "下次计划上传时间：" + HUMAN_TS_FMT.format(new Date(System.currentTimeMillis() + BATCH_UPLOAD_INTERVAL))
                + " (+" + (BATCH_UPLOAD_INTERVAL / 1000) + " 秒)");
    }

    // ================== 清理策略 ==================

    /**
     * 按“数量上限”清理：
     * - 若文件数 > MAX_LOG_FILES，按 lastModified 升序删除最老的，直到剩余 MAX_LOG_FILES；
     * - 保证在磁盘占用可控。
     */
    private void limitLogFileCount(File logDir) {
        File[] files = logDir.listFiles();
        // Every file in the directory counts, whatever its prefix.
        if (files == null || files.length <= MAX_LOG_FILES) return;

        Arrays.sort(files, (a, b) -> Long.compare(a.lastModified(), b.lastModified()));
        // Example: 53 files with a limit of 50 deletes the three with the oldest lastModified.
        for (int i = 0; i < files.length - MAX_LOG_FILES; i++) {
            files[i].delete();
        }
    }

    /**
     * 按“时间过期”清理：
     * - 删除 lastModified 超过 LOG_EXPIRATION_TIME 的文件；
     * - 并在末尾再次执行一次数量上限控制。
     */
    private void cleanupExpiredLogs() {
        File logDir = new File(context.getFilesDir(), LOG_DIR);
        if (!logDir.exists()) return;

        // Example: a file last modified 8 days ago is past the 7-day limit and is deleted; one
        // from 6 days ago stays.
        long now = System.currentTimeMillis();
        File[] files = logDir.listFiles();
        if (files == null) return;

        for (File f : files) {
            if (now - f.lastModified() > LOG_EXPIRATION_TIME) {
                f.delete();
            }
        }
        // The count limit runs after expiry so it only has to trim what expiry left behind.
        limitLogFileCount(logDir);
    }

    /**
     * ANR “只保留一份”策略：
     * - 在写入新的 ANR 日志之后调用；
     * - 删除其他多余的 ANR 文件，只保留最新一份。
     */
    private void cleanupOldAnrFilesKeepLatestOne() {
        File logDir = new File(context.getFilesDir(), LOG_DIR);
        if (!logDir.exists()) return;

        File[] files = logDir.listFiles();
        if (files == null) return;

        List<File> anrs = new ArrayList<>();
        for (File f : files) {
            String name = f.getName();
            // Only files from saveANRLog start with "anr_"; crash and custom files are never
            // touched here.
            if (name.startsWith("anr_")) anrs.add(f);
        }
        // With 0 or 1 ANR files there is nothing older to remove.
        if (anrs.size() <= 1) return; // 意味着要么0个要么1个，直接返回

        // 按时间升序，保留最后一个（最新），删除其余
        Collections.sort(anrs, (a, b) -> Long.compare(a.lastModified(), b.lastModified()));
        // 删除前 size-1 个
        for (int i = 0; i < anrs.size() - 1; i++) {
            // Deletes every ANR file except the one with the latest lastModified, which is the
            // file just written.
            anrs.get(i).delete();
        }
    }

    // ================== 工具方法 ==================

    /**
     * 获取应用版本名（versionName）。
     */
    private String getVersionName() {
        try {
            PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            // May be null when the manifest sets no version name.
            return pi.versionName;
        } catch (Throwable e) {
            // Any lookup failure gives the fixed text "Unknown".
            return "Unknown";
        }
    }

    /**
     * 读取指定文件为字节数组（初始缓冲容量最多按 1MB 预估）。
     */
    private static byte[] readAllBytes(File f) throws IOException {
        // The initial capacity is capped at 1 MB; larger files grow the buffer as they are read,
        // and a missing file reports length 0 before the open below throws.
        ByteArrayOutputStream bos = new ByteArrayOutputStream((int) Math.min(f.length(), 1024 * 1024));
        try (java.io.FileInputStream fis = new java.io.FileInputStream(f)) {
            byte[] buf = new byte[4096];
            int n;
            while ((n = fis.read(buf)) != -1) bos.write(buf, 0, n);
        }
        return bos.toByteArray();
    }

    /**
     * 使用 GZIP 压缩字节数组，返回压缩后的二进制结果。
     */
    private static byte[] gzipBytes(byte[] raw) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // Closing the gzip stream writes the trailer, which is why toByteArray is called after the
        // try block.
        try (GZIPOutputStream gos = new GZIPOutputStream(bos)) {
            gos.write(raw);
        }
        return bos.toByteArray();
    }

    /**
     * 获取本地 IPv4 地址（非回环），失败返回 "Unknown"。
     */
    private String getLocalIpAddress() {
        try {
            // Returns the first non-loopback IPv4 address in enumeration order; any error,
            // including no interfaces, gives "Unknown".
            for (NetworkInterface intf : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress addr : Collections.list(intf.getInetAddresses())) {
                    if (!addr.isLoopbackAddress() && addr instanceof java.net.Inet4Address) {
                        return addr.getHostAddress();
                    }
                }
            }
        } catch (Throwable ignored) {
        }
        return "Unknown";
    }

    /**
     * 获取当前网络类型名称（例如 WIFI/MOBILE/None/Unknown）。
     */
    private String getNetworkType() {
        try {
            NetworkInfo active = ((android.net.ConnectivityManager)
                    context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
            // "None" means no active network; an error gives "Unknown".
            return active != null ? active.getTypeName() : "None";
        } catch (Throwable e) {
            return "Unknown";
        }
    }

    /**
     * 安全字符串：空或 null 显示 "Unknown"。
     */
    private String safeStr(String s) {
        // Null and empty both become "Unknown", so report lines always carry a value.
        return (s == null || s.isEmpty()) ? "Unknown" : s;
    }

    /**
     * ANR 门控：仅在“前台”才做 ANR 告警（减少误报）。
     * 实现方式：
     * - 通过 lifecycle 回调统计 started 的 Activity 数量；
     * - onStarted +1，onStopped -1，>0 即前台；
     * - 无法准确判断“应用被点亮 vs 仅后台”，所以额外搭配 isScreenOn 使用。
     */
    @SuppressWarnings("unused")
    private boolean isAppInForeground(Context ctx) {
        // The argument is ignored; the result is the flag kept up to date by the lifecycle
        // callbacks.
        return isAppInForeground;
    }

    /**
     * ANR 门控：仅在“亮屏”时才做 ANR 告警（减少“锁屏/黑屏”时误报）。
     * 无法获取 PowerManager 时按亮屏处理。
     */
    private boolean isScreenOn(Context ctx) {
        try {
            PowerManager pm = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
            // isInteractive reports whether the device is in an interactive, screen-on state.
            if (pm != null) return pm.isInteractive();
        } catch (Throwable ignored) {
        }
        // When the screen state cannot be read, only the foreground flag gates ANR reporting.
        return true;
    }

    /**
     * 判断是否为主进程：用于多进程场景，避免在子进程做监控与上传；
     * - API28+ 使用 Application.getProcessName()；
     * - 低版本反射 ActivityThread#currentProcessName；
     * - 与包名比较，相等即主进程。
     */
    private boolean isMainProcess(Context ctx) {
        try {
            String pkg = ctx.getPackageName();
            String processName = null;

            // Application.getProcessName() exists from API 28, which is what the P check selects.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                processName = Application.getProcessName();
            }
            if (processName == null || processName.isEmpty()) {
                // 低版本兜底
                Class<?> atClz = Class.forName("android.app.ActivityThread");
                // On older versions the static ActivityThread.currentProcessName() is called by
                // reflection; any reflection failure lands in the catch and the method returns
                // true.
                Object r = atClz.getDeclaredMethod("currentProcessName").invoke(null);
                if (r instanceof String) processName = (String) r;
            }
            if (processName != null && !processName.isEmpty()) {
                // Only an exact match with the package name counts as the main process.
                return pkg.equals(processName);
            }
        } catch (Throwable ignored) {
        }
        // 兜底：若拿不到进程名，默认按主进程处理
        return true;
    }

    /**
     * 供外部 SDK 模块调用，保存自定义的、非崩溃的异常信息。
     * 可用于记录业务逻辑层面的问题。
     *
     * @param details   包含异常描述和上下文信息的字符串。
     * @param errorType 自定义的异常类型名称, 例如 "MediaParseError", "NetworkTimeout"。
     */
    public void saveCustomExceptionLog(String details, String errorType) {
        try {
            // Unlike saveLogToFile, a failed mkdirs returns here before any file is opened.
            File logDir = new File(context.getFilesDir(), LOG_DIR);
            if (!logDir.exists()) {
                if (!logDir.mkdirs()) {
                    Log.e(TAG, "创建日志目录失败");
                    return;
                }
            }

            String timestamp = FILE_TS_FMT.format(new Date());
            // Each character of errorType that is not an ASCII letter or digit becomes "_", so
            // "Net Timeout/2" becomes "Net_Timeout_2"; a null errorType throws and is caught
            // below.
            String fileName = String.format("sdk_exception_%s_%s.log", timestamp, errorType.replaceAll("[^a-zA-Z0-9]", "_"));
            File logFile = new File(logDir, fileName);

            // No dedup window applies here; every call writes its own file unless two calls with
            // the same errorType share a second.
            StringBuilder logContent = new StringBuilder();
            logContent.append("=== SDK自定义异常报告 ===")
                    .append("\n报告时间: ").append(HUMAN_TS_FMT.format(new Date()))
                    .append("\n异常类型: ").append(errorType)
                    .append("\n应用版本: ").append(getVersionName())
                    .append("\n设备IP: ").append(getLocalIpAddress())
                    .append("\n网络类型: ").append(getNetworkType())
                    .append("\n\n").append(details);

            try (FileOutputStream fos = new FileOutputStream(logFile)) {
                fos.write(logContent.toString().getBytes(StandardCharsets.UTF_8));
            }
            Log.i(TAG, "自定义异常日志已保存: " + logFile.getAbsolutePath());

            // These files count toward the same 50-file limit as crash and ANR logs.
            limitLogFileCount(logDir);

            // The upload goes through the same throttle, so it is often skipped and the file is
            // sent by a later batch.
            uploadExecutor.execute(() -> uploadCrashLog(logFile));

        } catch (Throwable t) {
            Log.e(TAG, "保存自定义异常日志失败", t);
        }
    }
}
