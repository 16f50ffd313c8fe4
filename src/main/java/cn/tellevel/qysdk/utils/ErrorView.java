/*
 * Builds in code a white, full-size view with a centred grey retry hint, shown when a page fails
 * to load. The caller attaches the click listener to the returned root.
 */
package cn.tellevel.qysdk.utils;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * 网页加载失败时显示的视图，点击重试由调用方绑定。
 */
public class ErrorView {

    private final Context context;

    public ErrorView(Context context) {
        this.context = context;
    }

    /**
     * Builds a white full-size view with a centred hint. The root is the view to click, and the
     * text inside does not take the click.
     */
    public View creatErrView() {
        FrameLayout root = new FrameLayout(context);
        // Match-parent in both directions, so the white root covers the whole area the page would
        // take.
        root.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        root.setBackgroundColor(Color.WHITE);
        // Clickable so taps are taken here and never reach the views underneath, even before a
        // listener is set.
        root.setClickable(true);

        TextView tips = new TextView(context);
        tips.setText("网络异常，点击重试");
        tips.setTextSize(15);
        tips.setTextColor(Color.parseColor("#FF666666"));
        tips.setGravity(Gravity.CENTER);
        // 12 dp converted to pixels for the screen density, used on all four sides of the text.
        int padding = LwCommonUtils.dip2px(context, 12);
        tips.setPadding(padding, padding, padding, padding);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.CENTER;
        root.addView(tips, lp);
        return root;
    }
}
