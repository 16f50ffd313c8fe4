package cn.tellevel.qysdk;

/**
 * SDK 内置资源索引类。
 */
public final class R {

    private R() {
    }

    public static final class drawable {
        public static final int clean = 0x7f020001;
        public static final int yq_logo = 0x7f020005;
        public static final int yqyx_bg_shape_gradual_black = 0x7f020006;
        public static final int yqyx_btn_shape_orange_line = 0x7f020007;
        public static final int yqyx_btn_shape_orange_radian = 0x7f020008;
        public static final int yqyx_btn_shape_orange_radian_deep = 0x7f020009;
        public static final int yqyx_floatmsg_left = 0x7f02000a;
        public static final int yqyx_floatmsg_right = 0x7f02000b;
        public static final int yqyx_floatwindow_shake = 0x7f02000c;
        public static final int yqyx_floatwindow_shake_1 = 0x7f02000d;
        public static final int yqyx_floatwindow_shake_2 = 0x7f02000e;
        public static final int yqyx_hidefloat_orange_icon = 0x7f02000f;
        public static final int yqyx_hidefloat_white_icon = 0x7f020010;
        public static final int yqyx_ic_privacy_cache_brush = 0x7f020011;
        public static final int yqyx_selector_float_hint_cancel = 0x7f020012;
        public static final int yqyx_selector_float_hint_confirm = 0x7f020013;

        private drawable() {
        }
    }

    public static final class id {
        public static final int yqyx_float_hide_confirm_view = 0x7f030011;
        public static final int yqyx_float_hint_anim = 0x7f030012;
        public static final int yqyx_float_hint_cancel = 0x7f030013;
        public static final int yqyx_float_hint_confirm = 0x7f030014;
        public static final int yqyx_float_hint_tv = 0x7f030015;
        public static final int yqyx_float_image = 0x7f030016;
        public static final int yqyx_float_msg_left = 0x7f030017;
        public static final int yqyx_float_msg_right = 0x7f030018;
        public static final int yqyx_float_msgview_left = 0x7f030019;
        public static final int yqyx_float_msgview_right = 0x7f03001a;
        public static final int yqyx_hideView_close = 0x7f03001b;
        public static final int yqyx_hideView_rl = 0x7f03001c;
        public static final int yqyx_hideView_text = 0x7f03001d;

        private id() {
        }
    }

    public static final class layout {
        public static final int yqyx_float_hide_confirm = 0x7f040005;
        public static final int yqyx_float_hidetipsview = 0x7f040006;
        public static final int yqyx_float_view = 0x7f040007;

        private layout() {
        }
    }

    public static final class style {
        public static final int yqyx_dialog_style = 0x7f070001;

        private style() {
        }
    }
}
