/*
 * Bridges an H5 game's requests to QuYouSdk and routes every SDK result back through
 * QyH5CallbackDispatcher. Four flags, shared between the public methods and the listeners, track
 * whether listeners are registered, whether init is in flight, whether init has succeeded, and
 * whether a login is waiting. Most public calls first remember the caller activity and register
 * the listeners once. They then start init, queue login, refuse pay and role updates until init
 * succeeds, or forward to the SDK. Init success reports to the page and immediately starts login,
 * and lifecycle calls are forwarded while keeping the latest activity bound.
 */
package cn.tellevel.qysdk.h5;

import android.app.Activity;
import android.content.Intent;

import cn.tellevel.qysdk.QuYouSdk;
import cn.tellevel.qysdk.QuYouSdkConfig;
import cn.tellevel.qysdk.bean.UserBean;
import cn.tellevel.qysdk.listener.ExitListener;
import cn.tellevel.qysdk.listener.GameRoleListener;
import cn.tellevel.qysdk.listener.InitListener;
import cn.tellevel.qysdk.listener.LoginListener;
import cn.tellevel.qysdk.listener.LogoutListener;
import cn.tellevel.qysdk.listener.PayListener;
import cn.tellevel.qysdk.listener.SwitchAccountListener;
import cn.tellevel.qysdk.model.QySPConfigManager;
import cn.tellevel.qysdk.utils.FLogUtils;

public class QyH5SdkDelegate {

    /**
     * Receives every result that must be passed to the page.
     */
    private final QyH5CallbackDispatcher callbackDispatcher;
    /**
     * Most recently bound activity. Listeners use it to log in after init and to finish on exit.
     */
    private Activity activity;
    /**
     * Set once the SDK listeners are registered, so registration happens only once per delegate.
     */
    private boolean callbacksBound = false;
    /**
     * True between starting init and its success or failure callback; it blocks duplicate init
     * requests.
     */
    private boolean initRequested = false;
    /**
     * Set only by init success and cleared by init failure; it gates login, pay and role updates.
     */
    private boolean initCompleted = false;
    /**
     * Marks a login requested before init finished; it is cleared on init success and on destroy.
     */
    private boolean pendingLogin = false;

    public QyH5SdkDelegate(QyH5CallbackDispatcher callbackDispatcher) {
        this.callbackDispatcher = callbackDispatcher;
    }

    public void bindActivity(Activity activity) {
        this.activity = activity;
    }

    /**
     * Listeners are registered before init starts so that the init result is delivered to them.
     */
    public void initSDK(Activity targetActivity) {
        bindActivity(targetActivity);
        ensureCallbacksBound();
        startInitIfNeeded(targetActivity, false, "init()");
    }

    /**
     * Same as initSDK, but passes allowed=true, so consent is stored and reported before init
     * runs.
     */
    public void onPrivacyConsentGranted(Activity targetActivity) {
        bindActivity(targetActivity);
        ensureCallbacksBound();
        startInitIfNeeded(targetActivity, true, "h5_privacyAgree()");
    }

    /**
     * Before init succeeds, login only starts init. Init success opens login when an activity is
     * available, so a login() call made before init() still ends in a login window.
     */
    public void login(Activity targetActivity) {
        bindActivity(targetActivity);
        ensureCallbacksBound();
        if (!initCompleted) {
            // 记下待登录，init 成功后会自动拉起登录。
            pendingLogin = true;
            FLogUtils.getInstance().d("QyH5SdkDelegate.login delayed: sdk init not finished yet");
            startInitIfNeeded(targetActivity, false, "login()");
            return;
        }
        QuYouSdk.getInstance().login(targetActivity);
    }

    /**
     * Uses the bound activity or, failing that, the SDK's own. With neither, it reports logout
     * failure directly, and the dispatcher still clears web state and reloads. Listeners are not
     * registered here.
     */
    public void logout(Activity callerActivity) {
        bindActivity(callerActivity);
        Activity currentActivity = activity != null ? activity : QuYouSdk.getInstance().getActivity();
        if (currentActivity != null) {
            QuYouSdk.getInstance().logout(currentActivity);
        } else {
            callbackDispatcher.handleLogOutCallBack(0);
        }
    }

    /**
     * Pay is refused, not queued, before init succeeds; the page gets isSuccess 0 with empty order
     * ids.
     */
    public void pay(Activity callerActivity, String paramsJson) {
        bindActivity(callerActivity);
        ensureCallbacksBound();
        if (!initCompleted) {
            FLogUtils.getInstance().e("QyH5SdkDelegate.pay rejected: sdk init not finished");
            callbackDispatcher.handlePayCallBack(0, "pay failed sdk init pending", null, null, null);
            return;
        }
        // JSON or amount parsing errors from handlePay land here and are reported as a failed pay
        // carrying the exception message.
        try {
            QyH5ActionSupport.handlePay(callerActivity, paramsJson);
        } catch (Exception e) {
            FLogUtils.getInstance().e("QyH5 pay parse error: " + e.getMessage());
            callbackDispatcher.handlePayCallBack(0, "pay failed " + e.getMessage(), null, null, null);
        }
    }

    /**
     * Same init gate and error handling as pay, but reported through the role-update callback.
     */
    public void setUserInfo(Activity callerActivity, String paramsJson) {
        bindActivity(callerActivity);
        ensureCallbacksBound();
        if (!initCompleted) {
            FLogUtils.getInstance().e("QyH5SdkDelegate.setUserInfo rejected: sdk init not finished");
            callbackDispatcher.handleUpdateGameRoleCallBack(0, "upload failed sdk init pending");
            return;
        }
        try {
            QyH5ActionSupport.handleUpdateGameRole(callerActivity, paramsJson);
        } catch (Exception e) {
            FLogUtils.getInstance().e("QyH5 role parse error: " + e.getMessage());
            callbackDispatcher.handleUpdateGameRoleCallBack(0, "upload failed " + e.getMessage());
        }
    }

    /**
     * The SDK's exit result arrives at the ExitListener, which finishes the bound activity on
     * success.
     */
    public void exit(Activity callerActivity) {
        bindActivity(callerActivity);
        QyH5ActionSupport.handleExit(callerActivity);
    }

    // 把 Activity 生命周期转发给 QuYouSdk。
    public void onCreate(Activity callerActivity, boolean switchGame) {
        bindActivity(callerActivity);
        QuYouSdk.getInstance().onCreate(callerActivity, switchGame);
    }

    public void onStart(Activity callerActivity) {
        bindActivity(callerActivity);
        QuYouSdk.getInstance().onStart(callerActivity);
    }

    public void onResume(Activity callerActivity) {
        bindActivity(callerActivity);
        QuYouSdk.getInstance().onResume(callerActivity);
    }

    public void onRestart(Activity callerActivity) {
        bindActivity(callerActivity);
        QuYouSdk.getInstance().onRestart(callerActivity);
    }

    public void onPause(Activity callerActivity) {
        bindActivity(callerActivity);
        QuYouSdk.getInstance().onPause(callerActivity);
    }

    public void onStop(Activity callerActivity) {
        bindActivity(callerActivity);
        QuYouSdk.getInstance().onStop(callerActivity);
    }

    /**
     * Clearing pendingLogin drops a queued login when the activity goes away; the init flags are
     * kept.
     */
    public void onDestroy(Activity callerActivity) {
        bindActivity(callerActivity);
        QuYouSdk.getInstance().onDestroy(callerActivity);
        pendingLogin = false;
    }

    /**
     * This call has no activity, so the bound activity stays unchanged.
     */
    public void onNewIntent(Intent intent) {
        QuYouSdk.getInstance().onNewIntent(intent);
    }

    public void onActivityResult(Activity callerActivity, int requestCode, int resultCode, Intent data) {
        bindActivity(callerActivity);
        QuYouSdk.getInstance().onActivityResult(callerActivity, requestCode, resultCode, data);
    }

    /**
     * Registers one listener per SDK event. Each forwards the outcome to the dispatcher with a
     * fixed message. Pay cancel and pay failure pass the cp order id so the page can match the
     * order, while the sdk order id arrives as "".
     */
    private void setCallbacks() {
        // 把 SDK 的全部事件交给 callbackDispatcher 回传到 H5。
        QuYouSdk.getInstance().setInitListener(new InitListener() {
            @Override
            public void onSuccess() {
                // Flags are updated before the page is told, so a login or pay the page sends in
                // response to the init result already sees init as complete.
                initCompleted = true;
                initRequested = false;
                // cpid is read from stored config through the SDK's activity; the failure path
                // takes it from QuYouSdkConfig instead.
                String cpid = QySPConfigManager.getSdkCPID(QuYouSdk.getInstance().getActivity());
                callbackDispatcher.handleInitCallBack(1, "init success", cpid);
                FLogUtils.getInstance().d("初始化回传游戏端: init success");
                FLogUtils.getInstance().d("；拉起登录框: login window");
                // init 成功后直接拉起登录。
                Activity targetActivity = activity != null ? activity : QuYouSdk.getInstance().getActivity();
                if (targetActivity != null) {
                    pendingLogin = false;
                    QuYouSdk.getInstance().login(targetActivity);
                } else {
                    FLogUtils.getInstance().e("QyH5SdkDelegate.InitListener.onSuccess target activity null");
                }
            }

            @Override
            public void onFailed(String msg) {
                // Clearing initRequested lets a later init, login or privacy call retry.
                initRequested = false;
                initCompleted = false;
                FLogUtils.getInstance().e("初始化回传游戏端: init failed");
                callbackDispatcher.handleInitCallBack(0, "init failed " + msg, QuYouSdkConfig.getInstance().getCpid());
            }
        }).setLoginListener(new LoginListener() {
            @Override
            public void onSuccess(UserBean userBean) {
                // Only whether the token is empty gets logged, never its value.
                FLogUtils.getInstance().d("QyH5SdkDelegate.LoginListener.onSuccess uid=" + userBean.getuID()
                        + " tokenEmpty=" + (userBean.getToken() == null || userBean.getToken().length() == 0));
                callbackDispatcher.handleLoginCallBack(1, "login success", userBean);
            }

            @Override
            public void onCancel() {
                FLogUtils.getInstance().d("QyH5SdkDelegate.LoginListener.onCancel");
                callbackDispatcher.handleLoginCallBack(0, "login cancel", null);
            }

            @Override
            public void onFailed(String msg) {
                FLogUtils.getInstance().e("QyH5SdkDelegate.LoginListener.onFailed " + msg);
                callbackDispatcher.handleLoginCallBack(0, "login failed " + msg, null);
            }
        }).setLogoutListener(new LogoutListener() {
            @Override
            public void onSuccess() {
                callbackDispatcher.handleLogOutCallBack(1);
            }

            @Override
            public void onFailed(String msg) {
                // 登出失败同样会清理并重新加载页面。
                callbackDispatcher.handleLogOutCallBack(0);
            }
        }).setSwitchAccountListener(new SwitchAccountListener() {
            @Override
            public void onSuccess(UserBean userBean) {
                callbackDispatcher.handleSwitchAccountCallBack(1, "switchAccount success", userBean);
            }

            @Override
            public void onCancel() {
                callbackDispatcher.handleSwitchAccountCallBack(-1, "switchAccount cancel", null);
            }

            @Override
            public void onFailed(String msg) {
                callbackDispatcher.handleSwitchAccountCallBack(0, "switchAccount failed " + msg, null);
            }
        }).setPayListener(new PayListener() {
            @Override
            public void onSuccess(String sdkOrderId, String cpOrderId, String extrasParams) {
                callbackDispatcher.handlePayCallBack(1, "pay success", sdkOrderId, cpOrderId, extrasParams);
            }

            @Override
            public void onCancel(String cpOrderId) {
                callbackDispatcher.handlePayCallBack(0, "pay cancel", null, cpOrderId, null);
            }

            @Override
            public void onFailed(String cpOrderId, String msg) {
                callbackDispatcher.handlePayCallBack(0, "pay failed " + msg, null, cpOrderId, null);
            }
        }).setExitListener(new ExitListener() {
            @Override
            public void onSuccess() {
                // The page receives the exit result before the activity is finished.
                callbackDispatcher.handleExitCallBack(1, "exit success");
                if (activity != null) {
                    activity.finish();
                }
            }

            @Override
            public void onFailed(String msg) {
                callbackDispatcher.handleExitCallBack(0, msg);
            }
        });

        QuYouSdk.getInstance().setGameRoleListener(new GameRoleListener() {
            @Override
            public void onSuccess() {
                callbackDispatcher.handleUpdateGameRoleCallBack(1, "upload success");
            }

            @Override
            public void onFailed(String msg) {
                callbackDispatcher.handleUpdateGameRoleCallBack(0, "upload failed " + msg);
            }
        });
    }

    /**
     * The flag is set after registration, so only the first of repeated calls registers listeners.
     */
    private void ensureCallbacksBound() {
        if (callbacksBound) {
            return;
        }
        setCallbacks();
        callbacksBound = true;
    }

    /**
     * Starts init at most once at a time: it skips on a null activity, after success, or while a
     * request is in flight. allowed chooses the consent route, which stores consent and then calls
     * init, over a direct init. reason is used only in logs.
     */
    private void startInitIfNeeded(Activity targetActivity, boolean allowed, String reason) {
        if (targetActivity == null) {
            FLogUtils.getInstance().e("QyH5SdkDelegate.startInitIfNeeded ignored: activity null, source=" + reason);
            return;
        }
        if (initCompleted) {
            FLogUtils.getInstance().d("QyH5SdkDelegate.startInitIfNeeded skipped: already initialized, source=" + reason);
            return;
        }
        if (initRequested) {
            FLogUtils.getInstance().d("QyH5SdkDelegate.startInitIfNeeded skipped: init in progress, source=" + reason);
            return;
        }
        // Marked before calling init, so a callback that fires during the call still resets it
        // correctly.
        initRequested = true;
        FLogUtils.getInstance().d("QyH5SdkDelegate.startInitIfNeeded source=" + reason + " privacyGranted=" + allowed);
        if (allowed) {
            // 记录隐私同意状态后继续 init。
            QyH5ActionSupport.handleH5PrivacyAgree(targetActivity, targetActivity);
        } else {
            QuYouSdk.getInstance().init(targetActivity);
        }
    }
}
