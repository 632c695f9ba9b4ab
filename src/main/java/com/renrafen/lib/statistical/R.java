package com.renrafen.lib.statistical;

public final class R {

    public static final class layout {
        public static final int float_window = 2131361858;
        public static final int item_log_list = 2131361863;
        public static final int layout_privacy_dialog = 2131361864;
    }

    public static final class drawable {
        public static final int bg_privacy_dialog = 2131165311;
        public static final int bg_privacy_dialog_btn = 2131165312;
        public static final int bg_privacy_dialog_btn_selector = 2131165313;
        public static final int bg_privacy_dialog_btn_unselect = 2131165314;
        public static final int bg_privacy_dialog_scrollview = 2131165315;
    }

    public static final class string {
        public static final int gdpr_dialog_desc = 2131427559;
        public static final int gdpr_dialog_title = 2131427560;
        public static final int lib_name = 2131427629;
        public static final int privacy_dialog_action_no = 2131427859;
        public static final int privacy_dialog_action_no_desc = 2131427860;
        public static final int privacy_dialog_action_yes = 2131427861;
        public static final int privacy_dialog_desc = 2131427862;
        public static final int privacy_policy_dialog_title = 2131427864;
    }

    public static final class color {
        public static final int black = 2131034146;
        public static final int black_10 = 2131034147;
        public static final int black_20 = 2131034148;
        public static final int black_60 = 2131034149;
        public static final int black_80 = 2131034150;
        public static final int green = 2131034214;
        public static final int transparent = 2131034265;
        public static final int white = 2131034266;
        public static final int white_100 = 2131034268;
        public static final int white_50 = 2131034269;
    }

    public static final class style {
        public static final int privacy_dialog_style = 2131493260;
    }

    public static final class id {
        public static final int clear_log = 2131230818;
        public static final int close_log_btn = 2131230821;
        public static final int event_name = 2131230882;
        public static final int event_value = 2131230883;
        public static final int log_list = 2131230985;
        public static final int window_layout = 2131231179;
        public static final int bg_privacy_dialog_btn = 2131230794;
        public static final int privacy_dialog_action_no = 2131231067;
        public static final int privacy_dialog_action_no_desc = 2131231068;
        public static final int privacy_dialog_desc_tv = 2131231069;
        public static final int privacy_dialog_title = 2131231070;
    }
}
