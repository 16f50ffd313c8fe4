/*
 * Integrates the SDK into a single activity. onCreate hands creation to the QuYouSdk singleton,
 * registers all seven listeners, fills one role object and builds a column of six buttons, each
 * running one SDK call with this activity. Results arrive later through the listeners, and each
 * listener prints a "[game] " line to standard output, which is the text ExampleLauncher waits
 * for. On the way up (start, resume, restart, new intent, activity result) the SDK is called after
 * super; on the way down (pause, stop, destroy) it is called before super. Back presses go only to
 * the SDK, and the activity finishes itself only when exit succeeds.
 */
package cn.tellevel.example;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;

import cn.tellevel.qysdk.QuYouSdk;
import cn.tellevel.qysdk.bean.GameRoleBean;
import cn.tellevel.qysdk.bean.OrderBean;
import cn.tellevel.qysdk.bean.UserBean;
import cn.tellevel.qysdk.listener.ExitListener;
import cn.tellevel.qysdk.listener.GameRoleListener;
import cn.tellevel.qysdk.listener.InitListener;
import cn.tellevel.qysdk.listener.LoginListener;
import cn.tellevel.qysdk.listener.LogoutListener;
import cn.tellevel.qysdk.listener.PayListener;
import cn.tellevel.qysdk.listener.SwitchAccountListener;

import java.math.BigDecimal;

/**
 * The game's part: forwards its lifecycle to the SDK, sets every listener, and calls the SDK from
 * its buttons. What each listener receives is printed.
 */
public class ExampleGameActivity extends Activity {

    /**
     * One role object is passed by reference to both setGameRole and pay, and the role listener
     * reads it back. This class never calls setCreateRole, so the flag that listener prints is
     * false unless something else holding the reference sets it.
     */
    private final GameRoleBean role = new GameRoleBean();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // savedInstanceState is null on a fresh launch and non-null when Android recreates the
        // activity, so the SDK receives true only for a first creation.
        QuYouSdk.getInstance().onCreate(this, savedInstanceState == null);
        // Listeners are in place before setContentView, so no button tap can reach the SDK before
        // a receiver for its result exists.
        setListeners();

        // The role values are sample strings. The bean keeps every attribute as a String, so the
        // level goes in as "12" and not as a number.
        role.setGameRoleID("10086");
        role.setGameRoleName("Example hero");
        role.setServerID("1");
        role.setServerName("Server 1");
        role.setLevel("12");

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        // The order of these calls is the display order. ExampleLauncher finds buttons by these
        // exact labels, so renaming one breaks its tap step.
        addButton(layout, "Init", () -> QuYouSdk.getInstance().init(this));
        addButton(layout, "Login", () -> QuYouSdk.getInstance().login(this));
        addButton(layout, "Role", () -> QuYouSdk.getInstance().setGameRole(this, role));
        // newOrder runs on every tap rather than once, so each payment gets its own order object
        // and id.
        addButton(layout, "Pay", () -> QuYouSdk.getInstance().pay(this, newOrder(), role));
        addButton(layout, "Logout", () -> QuYouSdk.getInstance().logout(this));
        addButton(layout, "Exit", () -> QuYouSdk.getInstance().exit(this));
        // The LinearLayout becomes the first child of android.R.id.content, which is where
        // ExampleLauncher.tap looks for the buttons.
        setContentView(layout);
    }

    private void addButton(LinearLayout layout, String text, Runnable action) {
        Button button = new Button(this);
        button.setText(text);
        // Adapts the Runnable to a click listener; the action runs on the main thread when the
        // click happens.
        button.setOnClickListener(v -> action.run());
        layout.addView(button);
    }

    private OrderBean newOrder() {
        OrderBean order = new OrderBean();
        // The id is "order-" plus the current epoch millisecond count, so two taps within the same
        // millisecond would produce the same id.
        order.setGameOrderId("order-" + System.currentTimeMillis());
        // The String constructor keeps the exact value with scale 2, so the amount is exactly 6.00
        // rather than a binary double approximation.
        order.setAmount(new BigDecimal("6.00"));
        order.setGoodsID("101");
        order.setGoodsName("60 gems");
        order.setGoodsCount(1);
        order.setGoodsDesc("60 gems");
        order.setExtrasParams("example");
        return order;
    }

    /**
     * The "[game] " prefix is what ExampleLauncher.expect prepends to every prefix it waits for.
     */
    private static void print(String line) {
        System.out.println("[game] " + line);
    }

    /**
     * The chain works only because each setter returns an object that has the next setter.
     * setGameRoleListener is called separately on the singleton.
     */
    private void setListeners() {
        QuYouSdk.getInstance().setInitListener(new InitListener() {
            @Override
            public void onSuccess() {
                print("init success");
            }

            @Override
            public void onFailed(String msg) {
                print("init failed: " + msg);
            }
        }).setLoginListener(new LoginListener() {
            @Override
            public void onSuccess(UserBean userBean) {
                // The launcher checks only the prefix "login success, uid=". Any uid satisfies it,
                // including "null" when the bean carries none.
                print("login success, uid=" + userBean.getuID());
            }

            @Override
            public void onCancel() {
                print("login cancelled");
            }

            @Override
            public void onFailed(String msg) {
                print("login failed: " + msg);
            }
        }).setLogoutListener(new LogoutListener() {
            @Override
            public void onSuccess() {
                print("logout success");
            }

            @Override
            public void onFailed(String msg) {
                print("logout failed: " + msg);
            }
        }).setSwitchAccountListener(new SwitchAccountListener() {
            @Override
            public void onSuccess(UserBean userBean) {
                // userBean may arrive null here; the ternary then prints an empty uid instead of
                // throwing.
                print("switch account success, previous uid=" + (userBean == null ? "" : userBean.getuID()));
            }

            @Override
            public void onCancel() {
                print("switch account cancelled");
            }

            @Override
            public void onFailed(String msg) {
                print("switch account failed: " + msg);
            }
        }).setPayListener(new PayListener() {
            @Override
            public void onSuccess(String sdkOrderId, String cpOrderId, String extrasParams) {
                // sdkOrderId and extrasParams are received, but only the game's own order id is
                // printed.
                print("pay success, order=" + cpOrderId);
            }

            @Override
            public void onCancel(String cpOrderId) {
                print("pay cancelled: " + cpOrderId);
            }

            @Override
            public void onFailed(String cpOrderId, String msg) {
                print("pay failed: " + cpOrderId + " " + msg);
            }
        }).setExitListener(new ExitListener() {
            @Override
            public void onSuccess() {
                print("exit success");
                // finish runs only after a successful exit; a failed exit leaves the activity
                // open.
                finish();
            }

            @Override
            public void onFailed(String msg) {
                print("exit failed: " + msg);
            }
        });
        QuYouSdk.getInstance().setGameRoleListener(new GameRoleListener() {
            @Override
            public void onSuccess() {
                // The printed flag is read from the shared role field, so it shows that object's
                // state at the moment the upload succeeds.
                print("role upload success, createRole=" + role.isCreateRole());
            }

            @Override
            public void onFailed(String msg) {
                print("role upload failed: " + msg);
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        QuYouSdk.getInstance().onStart(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        QuYouSdk.getInstance().onResume(this);
    }

    @Override
    protected void onPause() {
        QuYouSdk.getInstance().onPause(this);
        super.onPause();
    }

    @Override
    protected void onStop() {
        QuYouSdk.getInstance().onStop(this);
        super.onStop();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        QuYouSdk.getInstance().onRestart(this);
    }

    @Override
    protected void onDestroy() {
        QuYouSdk.getInstance().onDestroy(this);
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        QuYouSdk.getInstance().onNewIntent(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        QuYouSdk.getInstance().onActivityResult(this, requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // There is no super call, so the default back handling, which would finish the activity,
        // does not run; what happens next depends entirely on the SDK.
        QuYouSdk.getInstance().onBackPressed(this);
    }
}
