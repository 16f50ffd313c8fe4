/*
 * Holds the fixed look and timing of a notification bar, read field by field by
 * NiftyNotificationView in the same package. Builder starts from defaults and each setter replaces
 * one value; build copies them all, so later setter calls do not change a Configuration that was
 * already built.
 */
package cn.tellevel.qysdk.widgets.niftynotification;

import android.graphics.Color;
import android.view.Gravity;

/**
 * 通知条外观与时长配置，通过 Builder 创建。
 */
public class Configuration {

    /**
     * Package-private fields with no getters; the view reads them directly.
     */
    final long animDuration;
    final long displayDuration;
    final int backgroundColor;
    final int textColor;
    final int textPaddingDp;
    final int viewHeightDp;
    final int textLines;
    final int textGravity;

    private Configuration(Builder builder) {
        animDuration = builder.animDuration;
        displayDuration = builder.displayDuration;
        backgroundColor = builder.backgroundColor;
        textColor = builder.textColor;
        textPaddingDp = builder.textPaddingDp;
        viewHeightDp = builder.viewHeightDp;
        textLines = builder.textLines;
        textGravity = builder.textGravity;
    }

    /**
     * Times are in milliseconds, padding and height in dp, colours in Color.parseColor form such
     * as "#FFBDC3C7".
     */
    public static class Builder {
        /**
         * With these defaults the bar is gone 700 + 2000 + 700 = 3400 ms after show.
         */
        private long animDuration = 700;
        private long displayDuration = 2000;
        private int backgroundColor = Color.parseColor("#FFBDC3C7");
        private int textColor = Color.parseColor("#FF444444");
        private int textPaddingDp = 10;
        private int viewHeightDp = 50;
        private int textLines = 2;
        private int textGravity = Gravity.CENTER;

        public Builder setAnimDuration(long animDuration) {
            this.animDuration = animDuration;
            return this;
        }

        /**
         * The time the bar stays once fully in, not counting the slide in or out.
         */
        public Builder setDispalyDuration(long displayDuration) {
            this.displayDuration = displayDuration;
            return this;
        }

        public Builder setBackgroundColor(String backgroundColor) {
            // parseColor throws IllegalArgumentException on an unknown format, so a bad string
            // fails here rather than when the bar is shown.
            this.backgroundColor = Color.parseColor(backgroundColor);
            return this;
        }

        public Builder setTextColor(String textColor) {
            this.textColor = Color.parseColor(textColor);
            return this;
        }

        /**
         * The bar shows text only and has no icon, so the colour is only checked for format.
         */
        public Builder setIconBackgroundColor(String iconBackgroundColor) {
            Color.parseColor(iconBackgroundColor);
            return this;
        }

        public Builder setTextPadding(int textPaddingDp) {
            this.textPaddingDp = textPaddingDp;
            return this;
        }

        /**
         * Also the distance the bar slides, since it moves by its own height in and out.
         */
        public Builder setViewHeight(int viewHeightDp) {
            this.viewHeightDp = viewHeightDp;
            return this;
        }

        /**
         * Passed to setMaxLines; text longer than this many lines ends in an ellipsis.
         */
        public Builder setTextLines(int textLines) {
            this.textLines = textLines;
            return this;
        }

        /**
         * Gravity flags such as Gravity.CENTER, applied to the text inside the bar.
         */
        public Builder setTextGravity(int textGravity) {
            this.textGravity = textGravity;
            return this;
        }

        public Configuration build() {
            return new Configuration(this);
        }
    }
}
