package cn.tellevel.qysdk.utils;

import android.app.Activity;

/**
 * 悬浮球构建器。
 */
public class LwFloatMenuBuilder {

    private final Activity activity;
    private int logoRes = 0;
    private int defOffsetY = 0;
    private float viewAlpha = 1f;
    private boolean rotateLogo = false;

    public LwFloatMenuBuilder(Activity activity) {
        this.activity = activity;
    }

    /**
     * A drawable id for the ball.
     */
    public LwFloatMenuBuilder setLogoRes(int logoRes) {
        this.logoRes = logoRes;
        return this;
    }

    /**
     * Distance of the ball from the top of the window, in dp.
     */
    public LwFloatMenuBuilder setDefOffsetY(int defOffsetY) {
        this.defOffsetY = defOffsetY;
        return this;
    }

    /**
     * Alpha of the ball, clamped to 0..1.
     */
    public LwFloatMenuBuilder setViewAlpha(float viewAlpha) {
        this.viewAlpha = Math.max(0f, Math.min(1f, viewAlpha));
        return this;
    }

    /**
     * Whether the logo spins one turn each time the ball is shown.
     */
    public LwFloatMenuBuilder setRotateLogo(boolean rotateLogo) {
        this.rotateLogo = rotateLogo;
        return this;
    }

    /**
     * Nothing is added to the window yet; the ball appears on callShowFloat.
     */
    public LwFloatMenu build() {
        return new LwFloatMenu(activity, logoRes, defOffsetY, viewAlpha, rotateLogo);
    }
}
