/*
 * Shows a themed dialog that asks whether to hide the floating window, with a looping frame
 * animation and cancel and confirm buttons. The constructor records the theme and screen size.
 * onCreate inflates a layout looked up by name, then finds the views, starts the animation and
 * wires the buttons. Each button calls the listener given to setOnClickFloatHintDialogListener
 * directly, so a listener is needed before either button is pressed. The animation is stopped once
 * the dialog leaves the window.
 */
package cn.tellevel.qysdk.widgets.floatview;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.tellevel.qysdk.utils.LwCommonUtils;

/**
 * description：悬浮窗隐藏提醒
 */
public class FloatHintDialog extends Dialog {

    // 屏幕尺寸
    private int mScreenWidth;
    private int mScreenHeight;
    private int mThemeResId;
    private Context mContext;

    /** 布局 */
    private RelativeLayout mDialogFloatwindow;
    private TextView mFloatHintCancel;
    private TextView mFloatHintConfirm;
    private ImageView mFloatHintAnim;
    private AnimationDrawable mAnimationDrawable;

    /** onClick监听事件 */
    private onClickFloatHintDialogListener listener;

    public FloatHintDialog(Context context) {
        // The style id is resolved by its name at run time through LwCommonUtils, and the same
        // lookup is used for the layout and view ids below.
        this(context, LwCommonUtils.getResourcesID("yqyx_dialog_style", "style", context));
    }

    public FloatHintDialog(Context context, int theme) {
        super(context, theme);
        this.mContext = context;
        this.mThemeResId = theme;
        // 获取屏幕尺寸
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics metrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(metrics);
        mScreenWidth = metrics.widthPixels;
        mScreenHeight = metrics.heightPixels;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The theme is applied before setContentView so the inflated layout uses it. initViews
        // must run before initAnim and initEvent, because both use the views it looks up.
        this.getContext().setTheme(mThemeResId);
        // 设置内容
        this.setContentView(LwCommonUtils.getResourcesID("yqyx_float_hide_confirm", "layout", mContext));
        // 布局代码
        initViews();
        // 动画
        initAnim();
        // 响应代码
        initEvent();
    }

    private void initEvent() {
        mFloatHintCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onClickCancel();
            }
        });
        mFloatHintConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onClickConfirm();
            }
        });
    }

    /** 背景动画 */
    private void initAnim() {
        // The animation only starts when the layout contains this view, so mAnimationDrawable
        // stays null otherwise.
        if (mFloatHintAnim != null) {
            // 播放动画
            mAnimationDrawable = (AnimationDrawable) mFloatHintAnim.getBackground();
            mAnimationDrawable.start();
        }
    }

    private void initViews() {
        mDialogFloatwindow = findViewById(
                LwCommonUtils.getResourcesID("yqyx_float_hide_confirm_view", "id", mContext));
        // 按屏幕方向设置弹窗尺寸
        FrameLayout.LayoutParams param = null;
        // Both sizes are derived from the screen width only. In landscape with a width of 1920,
        // the dialog is 960 by 672. In portrait with a width of 1080, it is 756 by 680, since
        // 680.4 is truncated by the int cast.
        if (LwCommonUtils.isScreenLandscape(mContext)) {
            param = new FrameLayout.LayoutParams((int) (mScreenWidth * 0.5), (int) (mScreenWidth * 0.5 * 0.7));
        } else {
            param = new FrameLayout.LayoutParams((int) (mScreenWidth * 0.7), (int) (mScreenWidth * 0.7 * 0.9));
        }
        // Centre gravity keeps the sized box in the middle of its parent.
        param.gravity = Gravity.CENTER;
        mDialogFloatwindow.setLayoutParams(param);
        // 悬浮窗动画
        mFloatHintAnim = findViewById(
                LwCommonUtils.getResourcesID("yqyx_float_hint_anim", "id", mContext));
        // 取消按钮
        mFloatHintCancel = findViewById(
                LwCommonUtils.getResourcesID("yqyx_float_hint_cancel", "id", mContext));
        // 确认按钮
        mFloatHintConfirm = findViewById(
                LwCommonUtils.getResourcesID("yqyx_float_hint_confirm", "id", mContext));
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // The null check covers layouts without the animation view. stop is only called while the
        // animation is running.
        if (mAnimationDrawable != null) {
            if (mAnimationDrawable.isRunning()) {
                mAnimationDrawable.stop();
            }
        }
    }


    /**
     * 设置窗口点击事件监听接口<br>
     * 指定监听器对象 {@link onClickFloatHintDialogListener}</br>
     * 点击取消或确认按钮时回调相应方法</br>
     *
     * @param listener
     */
    public void setOnClickFloatHintDialogListener(onClickFloatHintDialogListener listener) {
        this.listener = listener;
    }

    /** 回调接口 */
    public interface onClickFloatHintDialogListener {
        public void onClickConfirm();

        public void onClickCancel();
    }

}
