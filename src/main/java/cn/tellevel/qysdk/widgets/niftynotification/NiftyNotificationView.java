package cn.tellevel.qysdk.widgets.niftynotification;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.tellevel.qysdk.utils.LwCommonUtils;

/**
 * 顶部滑入的消息通知条。
 */
public class NiftyNotificationView {

    private final CharSequence text;
    private final Effects effects;
    private final ViewGroup parent;
    private final Configuration config;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable hideRunnable = this::hide;
    private final Runnable removeRunnable = this::remove;

    private View.OnClickListener clickListener;
    private TextView bar;
    private boolean leaving = false;

    private NiftyNotificationView(CharSequence text, Effects effects, ViewGroup parent, Configuration config) {
        this.text = text;
        this.effects = effects;
        this.parent = parent;
        this.config = config;
    }

    public static NiftyNotificationView build(Activity activity, CharSequence text, Effects effects, ViewGroup parent, Configuration config) {
        return new NiftyNotificationView(text, effects, parent, config);
    }

    /**
     * A tap on the bar calls the listener and then lets the bar leave at once.
     */
    public void setOnClickListener(View.OnClickListener listener) {
        this.clickListener = listener;
    }

    /**
     * Adds the bar at the top of the parent and slides it in over animDuration. It stays for the
     * display time once fully in, then slides out over animDuration and is removed: with 700 and
     * 3000 it is gone 4400 ms after show. A second show on the same instance does nothing.
     */
    public void show() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            handler.post(this::show);
            return;
        }
        if (bar != null) {
            return;
        }
        int height = LwCommonUtils.dip2px(parent.getContext(), config.viewHeightDp);
        int padding = LwCommonUtils.dip2px(parent.getContext(), config.textPaddingDp);
        bar = new TextView(parent.getContext());
        bar.setText(text);
        bar.setTextColor(config.textColor);
        bar.setBackgroundColor(config.backgroundColor);
        bar.setPadding(padding, padding, padding, padding);
        bar.setGravity(config.textGravity);
        bar.setMaxLines(config.textLines);
        bar.setEllipsize(TextUtils.TruncateAt.END);
        bar.setOnClickListener(v -> {
            if (clickListener != null) {
                clickListener.onClick(v);
            }
            hide();
        });
        parent.addView(bar, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
        if (effects == Effects.slideIn) {
            bar.setTranslationY(-height);
            bar.animate().translationY(0).setDuration(config.animDuration).start();
        }
        handler.postDelayed(hideRunnable, config.animDuration + config.displayDuration);
    }

    private void hide() {
        handler.removeCallbacks(hideRunnable);
        if (bar == null || leaving) {
            return;
        }
        leaving = true;
        bar.setClickable(false);
        bar.animate().cancel();
        bar.animate().translationY(-bar.getLayoutParams().height).setDuration(config.animDuration).start();
        handler.postDelayed(removeRunnable, config.animDuration);
    }

    private void remove() {
        if (bar != null) {
            bar.animate().cancel();
            parent.removeView(bar);
        }
    }
}
