/*
 * Shows a floating ball on the activity's decor view, at the top left below a dp offset, with an
 * optional message bubble to its right. Every public call hops to the main thread through
 * runOnMain; ensureAttached builds the views on first use and destroyFloat takes them down. A tap
 * on the ball opens MenuDialog and a long press asks whether to hide it. Message logos load on a
 * shared background thread, and msgSeq, bumped on each new message, clear and destroy, lets a late
 * download see that its message is gone.
 */
package cn.tellevel.qysdk.utils;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.tellevel.qysdk.dialogs.MenuDialog;
import cn.tellevel.qysdk.widgets.floatview.FloatHintDialog;

import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 悬浮球：贴在窗口左侧，点击打开个人中心，长按提示隐藏，旁边可显示消息气泡。
 * 视图直接加在 Activity 的 DecorView 上，所有操作切到主线程执行。
 */
public class LwFloatMenu {

    /**
     * Side of the square ball view, converted to pixels in createViews.
     */
    private static final int BALL_SIZE_DP = 48;
    /**
     * Used for both the connect and the read timeout of a logo download.
     */
    private static final int LOGO_TIMEOUT_MS = 8000;
    private static final String DEFAULT_MSG_TITLE = "您有一条新消息";

    /**
     * One daemon thread shared by every instance, so logo downloads run one at a time in the order
     * they were asked for.
     */
    private static final ExecutorService LOGO_EXECUTOR = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "qysdk-float-logo");
        thread.setDaemon(true);
        return thread;
    });

    /**
     * Held weakly so a ball kept after its activity closes does not hold the activity in memory;
     * every use checks for null.
     */
    private final WeakReference<Activity> activityRef;
    private final int logoRes;
    private final int offsetYDp;
    private final float viewAlpha;
    private final boolean rotateLogo;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Null until ensureAttached first runs and again after destroyFloat; these view fields are
     * touched only on the main thread.
     */
    private LinearLayout floatView;
    private ImageView ballView;
    private TextView msgView;
    private String msgUrl;
    /**
     * Generation number of the current bubble message; a logo download tagged with an older number
     * is discarded.
     */
    private int msgSeq = 0;

    LwFloatMenu(Activity activity, int logoRes, int offsetYDp, float viewAlpha, boolean rotateLogo) {
        this.activityRef = new WeakReference<>(activity);
        this.logoRes = logoRes;
        this.offsetYDp = offsetYDp;
        this.viewAlpha = viewAlpha;
        this.rotateLogo = rotateLogo;
    }

    /**
     * Attaches the ball on first use and makes it visible; the logo spins once if so built.
     */
    public void callShowFloat() {
        runOnMain(() -> {
            if (!ensureAttached()) {
                return;
            }
            // Read before the change so the spin plays only when the ball goes from hidden to
            // visible, not on repeated show calls.
            boolean wasVisible = floatView.getVisibility() == View.VISIBLE;
            floatView.setVisibility(View.VISIBLE);
            if (rotateLogo && !wasVisible) {
                // Reset first so rotationBy ends on a whole turn even if an earlier spin was cut
                // off halfway.
                ballView.setRotation(0);
                ballView.animate().rotationBy(360).setDuration(600).start();
            }
        });
    }

    /**
     * Hides the ball together with any pending message, which is dropped.
     */
    public void callHideFloat() {
        runOnMain(() -> {
            if (floatView == null) {
                return;
            }
            // Clearing also bumps msgSeq, so a logo still downloading is not applied when the ball
            // is shown again later.
            clearMsg();
            floatView.setVisibility(View.GONE);
        });
    }

    /**
     * Removes the views from the window. A later callShowFloat builds them again while the
     * activity is still alive.
     */
    public void destroyFloat() {
        runOnMain(() -> {
            // Removal is skipped when the view was never built or already has no parent.
            if (floatView != null && floatView.getParent() instanceof ViewGroup) {
                ((ViewGroup) floatView.getParent()).removeView(floatView);
            }
            floatView = null;
            ballView = null;
            msgView = null;
            msgUrl = null;
            // Bumped so a logo download already under way finds a newer number and drops its
            // image.
            msgSeq++;
        });
    }

    /**
     * Shows the ball with a bubble beside it holding the title and, once loaded, the logo image.
     * A tap on the bubble opens url in MenuDialog (the personal centre when url is empty) and
     * clears the bubble. A newer message replaces the older one.
     */
    public void callShowFloatMsg(String logo, String title, String url) {
        runOnMain(() -> {
            if (!ensureAttached()) {
                return;
            }
            floatView.setVisibility(View.VISIBLE);
            // The url is read only when the bubble is tapped, so a later message replaces this
            // url.
            msgUrl = url;
            msgView.setText(TextUtils.isEmpty(title) ? DEFAULT_MSG_TITLE : title);
            // Removes the previous message's logo at once; the new one appears only if its
            // download succeeds.
            msgView.setCompoundDrawablesRelative(null, null, null, null);
            msgView.setVisibility(View.VISIBLE);
            // The pre-increment gives this message its own number: msgSeq 3 becomes 4, and only a
            // download tagged 4 may set the logo.
            loadMsgLogo(logo, ++msgSeq);
        });
    }

    private boolean ensureAttached() {
        // A view that exists but has lost its parent falls through and is added to the window
        // again below.
        if (floatView != null && floatView.getParent() != null) {
            return true;
        }
        Activity activity = activityRef.get();
        // A finishing or destroyed activity gets no views, and the calling method then does
        // nothing.
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
            FLogUtils.getInstance().e("LwFloatMenu: activity is unavailable");
            return false;
        }
        // The decor view is a FrameLayout, which is why FrameLayout params with a gravity are used
        // to place the ball.
        ViewGroup container = (ViewGroup) activity.getWindow().getDecorView();
        if (floatView == null) {
            createViews(activity);
        }
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.TOP | Gravity.START;
        lp.topMargin = LwCommonUtils.dip2px(activity, offsetYDp);
        // Added hidden: ensureAttached alone never shows the ball, each caller sets the visibility
        // it wants.
        floatView.setVisibility(View.GONE);
        container.addView(floatView, lp);
        return true;
    }

    private void createViews(Activity activity) {
        floatView = new LinearLayout(activity);
        floatView.setOrientation(LinearLayout.HORIZONTAL);
        floatView.setGravity(Gravity.CENTER_VERTICAL);

        int ballSize = LwCommonUtils.dip2px(activity, BALL_SIZE_DP);
        ballView = new ImageView(activity);
        ballView.setContentDescription("悬浮球");
        ballView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        ballView.setAlpha(viewAlpha);
        ballView.setImageResource(logoRes);
        // A plain tap passes no url to MenuDialog.
        ballView.setOnClickListener(v -> openMenu(null));
        ballView.setOnLongClickListener(v -> {
            showHideHint();
            // Returning true consumes the long press, so the click listener does not fire as well.
            return true;
        });
        floatView.addView(ballView, new LinearLayout.LayoutParams(ballSize, ballSize));

        msgView = new TextView(activity);
        msgView.setTextSize(13);
        msgView.setTextColor(Color.WHITE);
        msgView.setSingleLine(true);
        msgView.setEllipsize(TextUtils.TruncateAt.END);
        // With a single line and END ellipsis, a title wider than 200 dp is cut and ends in an
        // ellipsis.
        msgView.setMaxWidth(LwCommonUtils.dip2px(activity, 200));
        msgView.setGravity(Gravity.CENTER_VERTICAL);
        msgView.setCompoundDrawablePadding(LwCommonUtils.dip2px(activity, 4));
        int padH = LwCommonUtils.dip2px(activity, 10);
        int padV = LwCommonUtils.dip2px(activity, 6);
        msgView.setPadding(padH, padV, padH, padV);
        GradientDrawable bubble = new GradientDrawable();
        // Black at 0xCC alpha, 204 of 255, so the game shows faintly through the bubble.
        bubble.setColor(Color.parseColor("#CC000000"));
        bubble.setCornerRadius(LwCommonUtils.dip2px(activity, 14));
        msgView.setBackground(bubble);
        msgView.setVisibility(View.GONE);
        msgView.setOnClickListener(v -> {
            // Copied first because clearMsg sets msgUrl to null before the menu opens.
            String url = msgUrl;
            clearMsg();
            openMenu(url);
        });
        LinearLayout.LayoutParams msgLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        msgLp.leftMargin = LwCommonUtils.dip2px(activity, 6);
        floatView.addView(msgView, msgLp);
    }

    private void clearMsg() {
        msgUrl = null;
        // Any logo download still running now carries an old number and will be dropped.
        msgSeq++;
        if (msgView != null) {
            msgView.setVisibility(View.GONE);
            msgView.setCompoundDrawablesRelative(null, null, null, null);
        }
    }

    private void openMenu(String url) {
        Activity activity = activityRef.get();
        // A tap while the activity is finishing opens nothing, rather than a dialog on a closing
        // window.
        if (activity == null || activity.isFinishing()) {
            return;
        }
        MenuDialog dialog = new MenuDialog(activity);
        dialog.setObjUrl(url);
        dialog.show();
    }

    private void showHideHint() {
        Activity activity = activityRef.get();
        if (activity == null || activity.isFinishing()) {
            return;
        }
        // The style is found by name; LwResUtils gives 0 when the SDK has no context yet.
        final FloatHintDialog dialog = new FloatHintDialog(activity, LwResUtils.getStyleRes("yqyx_dialog_style"));
        dialog.setOnClickFloatHintDialogListener(new FloatHintDialog.onClickFloatHintDialogListener() {
            @Override
            public void onClickConfirm() {
                dialog.dismiss();
                // Hides through the public path, which also clears any pending message.
                callHideFloat();
            }

            @Override
            public void onClickCancel() {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    private void loadMsgLogo(String logo, int seq) {
        // Only values starting with "http", https included, are fetched; any other value leaves
        // the bubble as text only.
        if (TextUtils.isEmpty(logo) || !logo.startsWith("http")) {
            return;
        }
        LOGO_EXECUTOR.execute(() -> {
            Bitmap bitmap = null;
            HttpURLConnection conn = null;
            try {
                conn = (HttpURLConnection) new URL(logo).openConnection();
                conn.setConnectTimeout(LOGO_TIMEOUT_MS);
                conn.setReadTimeout(LOGO_TIMEOUT_MS);
                try (InputStream in = conn.getInputStream()) {
                    // decodeStream returns null for data it cannot decode, which ends the task
                    // below without touching the view.
                    bitmap = BitmapFactory.decodeStream(in);
                }
            } catch (Exception e) {
                // Any failure is logged and then handled like a missing image.
                FLogUtils.getInstance().e("LwFloatMenu.loadMsgLogo failed: " + logo, e);
            } finally {
                if (conn != null) {
                    // Disconnect in finally frees the connection whether the read worked or threw.
                    conn.disconnect();
                }
            }
            if (bitmap == null) {
                return;
            }
            final Bitmap result = bitmap;
            mainHandler.post(() -> {
                // This runs on the main thread, where msgSeq is changed, so the check sees the
                // latest number; a mismatch means the message was replaced, cleared or destroyed.
                if (seq != msgSeq || msgView == null) {
                    return;
                }
                // Bounds must be set because setCompoundDrawablesRelative draws each drawable at
                // its own bounds; here a 20 dp square.
                int size = LwCommonUtils.dip2px(msgView.getContext(), 20);
                Drawable drawable = new BitmapDrawable(msgView.getResources(), result);
                drawable.setBounds(0, 0, size, size);
                msgView.setCompoundDrawablesRelative(drawable, null, null, null);
            });
        });
    }

    private void runOnMain(Runnable task) {
        // On the main thread the task runs at once, so its effect is in place when the public call
        // returns; from other threads it is queued and runs later.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            task.run();
        } else {
            mainHandler.post(task);
        }
    }
}
