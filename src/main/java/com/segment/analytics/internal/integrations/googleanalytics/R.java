package com.segment.analytics.internal.integrations.googleanalytics;

public final class R {
	public static final class attr {
		public static final int circleCrop = 2130771973;
		public static final int imageAspectRatio = 2130771972;
		public static final int imageAspectRatioAdjust = 2130771971;
	}

	public static final class color {
		public static final int common_action_bar_splitter = 2131230815;
		public static final int common_signin_btn_dark_text_default = 2131230816;
		public static final int common_signin_btn_dark_text_disabled = 2131230817;
		public static final int common_signin_btn_dark_text_focused = 2131230818;
		public static final int common_signin_btn_dark_text_pressed = 2131230819;
		public static final int common_signin_btn_default_background = 2131230820;
		public static final int common_signin_btn_light_text_default = 2131230821;
		public static final int common_signin_btn_light_text_disabled = 2131230822;
		public static final int common_signin_btn_light_text_focused = 2131230823;
		public static final int common_signin_btn_light_text_pressed = 2131230824;
		public static final int common_signin_btn_text_dark = 2131230828;
		public static final int common_signin_btn_text_light = 2131230829;
	}

	public static final class drawable {
		public static final int common_full_open_on_phone = 2130837619;
		public static final int common_ic_googleplayservices = 2130837620;
		public static final int common_signin_btn_icon_dark = 2130837621;
		public static final int common_signin_btn_icon_disabled_dark = 2130837622;
		public static final int common_signin_btn_icon_disabled_focus_dark = 2130837623;
		public static final int common_signin_btn_icon_disabled_focus_light = 2130837624;
		public static final int common_signin_btn_icon_disabled_light = 2130837625;
		public static final int common_signin_btn_icon_focus_dark = 2130837626;
		public static final int common_signin_btn_icon_focus_light = 2130837627;
		public static final int common_signin_btn_icon_light = 2130837628;
		public static final int common_signin_btn_icon_normal_dark = 2130837629;
		public static final int common_signin_btn_icon_normal_light = 2130837630;
		public static final int common_signin_btn_icon_pressed_dark = 2130837631;
		public static final int common_signin_btn_icon_pressed_light = 2130837632;
		public static final int common_signin_btn_text_dark = 2130837633;
		public static final int common_signin_btn_text_disabled_dark = 2130837634;
		public static final int common_signin_btn_text_disabled_focus_dark = 2130837635;
		public static final int common_signin_btn_text_disabled_focus_light = 2130837636;
		public static final int common_signin_btn_text_disabled_light = 2130837637;
		public static final int common_signin_btn_text_focus_dark = 2130837638;
		public static final int common_signin_btn_text_focus_light = 2130837639;
		public static final int common_signin_btn_text_light = 2130837640;
		public static final int common_signin_btn_text_normal_dark = 2130837641;
		public static final int common_signin_btn_text_normal_light = 2130837642;
		public static final int common_signin_btn_text_pressed_dark = 2130837643;
		public static final int common_signin_btn_text_pressed_light = 2130837644;
	}

	public static final class id {
		public static final int adjust_height = 2131361794;
		public static final int adjust_width = 2131361795;
		public static final int none = 2131361796;
	}

	public static final class integer {
		public static final int google_play_services_version = 2131427328;
	}

	public static final class raw {
		public static final int gtm_analytics = 2131099648;
	}

	public static final class string {
		public static final int auth_google_play_services_client_facebook_display_name = 2131492939;
		public static final int auth_google_play_services_client_google_display_name = 2131492940;
		public static final int common_android_wear_notification_needs_update_text = 2131493002;
		public static final int common_android_wear_update_text = 2131493003;
		public static final int common_android_wear_update_title = 2131493004;
		public static final int common_google_play_services_api_unavailable_text = 2131493005;
		public static final int common_google_play_services_enable_button = 2131493006;
		public static final int common_google_play_services_enable_text = 2131493007;
		public static final int common_google_play_services_enable_title = 2131493008;
		public static final int common_google_play_services_error_notification_requested_by_msg = 2131493009;
		public static final int common_google_play_services_install_button = 2131493010;
		public static final int common_google_play_services_install_text_phone = 2131493011;
		public static final int common_google_play_services_install_text_tablet = 2131493012;
		public static final int common_google_play_services_install_title = 2131493013;
		public static final int common_google_play_services_invalid_account_text = 2131493014;
		public static final int common_google_play_services_invalid_account_title = 2131493015;
		public static final int common_google_play_services_needs_enabling_title = 2131493016;
		public static final int common_google_play_services_network_error_text = 2131493017;
		public static final int common_google_play_services_network_error_title = 2131493018;
		public static final int common_google_play_services_notification_needs_update_title = 2131493019;
		public static final int common_google_play_services_notification_ticker = 2131493020;
		public static final int common_google_play_services_sign_in_failed_text = 2131493021;
		public static final int common_google_play_services_sign_in_failed_title = 2131493022;
		public static final int common_google_play_services_unknown_issue = 2131493023;
		public static final int common_google_play_services_unsupported_text = 2131493024;
		public static final int common_google_play_services_unsupported_title = 2131493025;
		public static final int common_google_play_services_update_button = 2131493026;
		public static final int common_google_play_services_update_text = 2131493027;
		public static final int common_google_play_services_update_title = 2131493028;
		public static final int common_google_play_services_updating_text = 2131493029;
		public static final int common_google_play_services_updating_title = 2131493030;
		public static final int common_open_on_phone = 2131493031;
		public static final int common_signin_button_text = 2131493032;
		public static final int common_signin_button_text_long = 2131493033;
		public static final int dummy_value = 2131493057;
	}

	public static final class styleable {
		public static final int[] LoadingImageView = {2130771971, 2130771972, 2130771973};
		public static final int LoadingImageView_circleCrop = 2;
		public static final int LoadingImageView_imageAspectRatio = 1;
		public static final int LoadingImageView_imageAspectRatioAdjust = 0;
	}
}
