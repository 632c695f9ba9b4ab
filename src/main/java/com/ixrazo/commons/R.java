package com.ixrazo.commons;

public final class R {
	public static final class anim {
		public static final int fade_in = 2131558414;
		public static final int fade_out = 2131558415;
		public static final int grow_from_bottom = 2131558416;
		public static final int grow_from_bottomleft_to_topright = 2131558417;
		public static final int grow_from_bottomright_to_topleft = 2131558418;
		public static final int grow_from_top = 2131558419;
		public static final int grow_from_topleft_to_bottomright = 2131558420;
		public static final int grow_from_topright_to_bottomleft = 2131558421;
		public static final int rail = 2131558422;
		public static final int shrink_from_bottom = 2131558423;
		public static final int shrink_from_bottomleft_to_topright = 2131558424;
		public static final int shrink_from_bottomright_to_topleft = 2131558425;
		public static final int shrink_from_top = 2131558426;
		public static final int shrink_from_topleft_to_bottomright = 2131558427;
		public static final int shrink_from_topright_to_bottomleft = 2131558428;
	}

	public static final class attr {
		public static final int gravityCenter = 2130903214;
		public static final int shadowColor = 2130903280;
		public static final int shadowDx = 2130903281;
		public static final int shadowDy = 2130903282;
		public static final int shadowRadius = 2130903283;
		public static final int textBold = 2130903317;
		public static final int textColor = 2130903318;
		public static final int textSize = 2130903321;
	}

	public static final class drawable {
		public static final int ic_menu_3d_globe = 2131165454;
		public static final int pager_dot_normal = 2131165528;
		public static final int pager_dot_selected = 2131165529;
		public static final int quickaction_arrow_down = 2131165541;
		public static final int quickaction_arrow_up = 2131165542;
		public static final int quickaction_bottom_frame = 2131165543;
		public static final int quickaction_slider_background = 2131165544;
		public static final int quickaction_slider_btn = 2131165545;
		public static final int quickaction_slider_btn_normal = 2131165546;
		public static final int quickaction_slider_btn_on = 2131165547;
		public static final int quickaction_slider_btn_pressed = 2131165548;
		public static final int quickaction_slider_btn_selected = 2131165549;
		public static final int quickaction_slider_grip_left = 2131165550;
		public static final int quickaction_slider_grip_right = 2131165551;
		public static final int quickaction_top_frame = 2131165552;
	}

	public static final class id {
		public static final int app_checked = 2131230755;
		public static final int app_icon = 2131230756;
		public static final int app_name = 2131230757;
		public static final int arrow_down = 2131230758;
		public static final int arrow_up = 2131230759;
		public static final int btn_cancel = 2131230802;
		public static final int btn_clear = 2131230804;
		public static final int btn_hex = 2131230805;
		public static final int btn_ok = 2131230807;
		public static final int footer = 2131230894;
		public static final int header2 = 2131230902;
		public static final int hspalette = 2131230921;
		public static final int icon = 2131230923;
		public static final int preview = 2131231065;
		public static final int scroll = 2131231080;
		public static final int title = 2131231142;
		public static final int tracks = 2131231152;
		public static final int vslider = 2131231171;
	}

	public static final class layout {
		public static final int app_item = 2131361824;
		public static final int app_list = 2131361825;
		public static final int color_picker = 2131361833;
		public static final int quickaction = 2131361892;
		public static final int quickaction_item = 2131361893;
	}

	public static final class string {
		public static final int action_error_msg = 2131427360;
		public static final int amazon_appstore = 2131427373;
		public static final int android_market = 2131427375;
		public static final int app_picker_title = 2131427382;
		public static final int backup_settings_msg = 2131427393;
		public static final int backup_settings_summary = 2131427394;
		public static final int backup_settings_title = 2131427395;
		public static final int backup_success_msg = 2131427396;
		public static final int btn_cancel = 2131427401;
		public static final int btn_clear = 2131427402;
		public static final int btn_hex = 2131427403;
		public static final int btn_no = 2131427404;
		public static final int btn_ok = 2131427405;
		public static final int btn_select = 2131427406;
		public static final int btn_yes = 2131427408;
		public static final int check_update_summary = 2131427415;
		public static final int check_update_title = 2131427416;
		public static final int color_picker_title = 2131427431;
		public static final int confirm_title = 2131427478;
		public static final int current_title = 2131427482;
		public static final int debug_mode_summary = 2131427493;
		public static final int debug_mode_title = 2131427494;
		public static final int default_title = 2131427496;
		public static final int error_title = 2131427530;
		public static final int hex_color_msg = 2131427571;
		public static final int hex_color_title = 2131427572;
		public static final int invalid_hex_color_msg = 2131427613;
		public static final int launch_error_msg = 2131427624;
		public static final int loading = 2131427637;
		public static final int new_version_msg = 2131427666;
		public static final int new_version_title = 2131427667;
		public static final int please_wait = 2131427693;
		public static final int processing = 2131427865;
		public static final int report_usage_errors_summary = 2131427893;
		public static final int report_usage_errors_title = 2131427894;
		public static final int reset_settings_msg = 2131427895;
		public static final int reset_settings_summary = 2131427896;
		public static final int reset_settings_title = 2131427897;
		public static final int reset_success_msg = 2131427898;
		public static final int restore_error_msg = 2131427899;
		public static final int restore_settings_msg = 2131427900;
		public static final int restore_settings_summary = 2131427901;
		public static final int restore_settings_title = 2131427902;
		public static final int restore_success_msg = 2131427903;
		public static final int sd_card_error = 2131427912;
		public static final int select_timezone_title = 2131427917;
		public static final int sort_alphabetically = 2131427949;
		public static final int sort_by_timezone = 2131427955;
		public static final int sorry_title = 2131427947;
		public static final int success_title = 2131427962;
		public static final int warning_title = 2131428037;
	}

	public static final class styleable {
		public static final int[] MyView = { 2130903214, 2130903280, 2130903281, 2130903282, 2130903283, 2130903317, 2130903318, 2130903321 };
		public static final int MyView_gravityCenter = 0;
		public static final int MyView_shadowColor = 1;
		public static final int MyView_shadowDx = 2;
		public static final int MyView_shadowDy = 3;
		public static final int MyView_shadowRadius = 4;
		public static final int MyView_textBold = 5;
		public static final int MyView_textColor = 6;
		public static final int MyView_textSize = 7;
	}

	public static final class style {
		public static final int Animations = 2131492871;
		public static final int Animations_PopDownMenu = 2131492872;
		public static final int Animations_PopDownMenu_Center = 2131492873;
		public static final int Animations_PopDownMenu_Left = 2131492874;
		public static final int Animations_PopDownMenu_Right = 2131492875;
		public static final int Animations_PopUpMenu = 2131492876;
		public static final int Animations_PopUpMenu_Center = 2131492877;
		public static final int Animations_PopUpMenu_Left = 2131492878;
		public static final int Animations_PopUpMenu_Right = 2131492879;
	}

	public static final class xml {
		public static final int timezones = 2131623937;
	}
}
