package com.google.android.gms.ads;

public final class R {
    public static final class attr {
        public static final int adSize = 2130771999;
        public static final int adSizes = 2130772000;
        public static final int adUnitId = 2130772001;
        public static final int buttonSize = 2130772156;
        public static final int circleCrop = 2130772135;
        public static final int colorScheme = 2130772157;
        public static final int imageAspectRatio = 2130772134;
        public static final int imageAspectRatioAdjust = 2130772133;
        public static final int scopeUris = 2130772158;
    }

    public static final class color {
        public static final int common_action_bar_splitter = 2131492884;
        public static final int common_google_signin_btn_text_dark = 2131492951;
        public static final int common_google_signin_btn_text_dark_default = 2131492885;
        public static final int common_google_signin_btn_text_dark_disabled = 2131492886;
        public static final int common_google_signin_btn_text_dark_focused = 2131492887;
        public static final int common_google_signin_btn_text_dark_pressed = 2131492888;
        public static final int common_google_signin_btn_text_light = 2131492952;
        public static final int common_google_signin_btn_text_light_default = 2131492889;
        public static final int common_google_signin_btn_text_light_disabled = 2131492890;
        public static final int common_google_signin_btn_text_light_focused = 2131492891;
        public static final int common_google_signin_btn_text_light_pressed = 2131492892;
        public static final int common_plus_signin_btn_text_dark = 2131492953;
        public static final int common_plus_signin_btn_text_dark_default = 2131492893;
        public static final int common_plus_signin_btn_text_dark_disabled = 2131492894;
        public static final int common_plus_signin_btn_text_dark_focused = 2131492895;
        public static final int common_plus_signin_btn_text_dark_pressed = 2131492896;
        public static final int common_plus_signin_btn_text_light = 2131492954;
        public static final int common_plus_signin_btn_text_light_default = 2131492897;
        public static final int common_plus_signin_btn_text_light_disabled = 2131492898;
        public static final int common_plus_signin_btn_text_light_focused = 2131492899;
        public static final int common_plus_signin_btn_text_light_pressed = 2131492900;
    }

    public static final class dimen {
    }

    public static final class drawable {
        public static final int common_full_open_on_phone = 2130838985;
        public static final int common_google_signin_btn_icon_dark = 2130838986;
        public static final int common_google_signin_btn_icon_dark_disabled = 2130838987;
        public static final int common_google_signin_btn_icon_dark_focused = 2130838988;
        public static final int common_google_signin_btn_icon_dark_normal = 2130838989;
        public static final int common_google_signin_btn_icon_dark_pressed = 2130838990;
        public static final int common_google_signin_btn_icon_light = 2130838991;
        public static final int common_google_signin_btn_icon_light_disabled = 2130838992;
        public static final int common_google_signin_btn_icon_light_focused = 2130838993;
        public static final int common_google_signin_btn_icon_light_normal = 2130838994;
        public static final int common_google_signin_btn_icon_light_pressed = 2130838995;
        public static final int common_google_signin_btn_text_dark = 2130838996;
        public static final int common_google_signin_btn_text_dark_disabled = 2130838997;
        public static final int common_google_signin_btn_text_dark_focused = 2130838998;
        public static final int common_google_signin_btn_text_dark_normal = 2130838999;
        public static final int common_google_signin_btn_text_dark_pressed = 2130839000;
        public static final int common_google_signin_btn_text_light = 2130839001;
        public static final int common_google_signin_btn_text_light_disabled = 2130839002;
        public static final int common_google_signin_btn_text_light_focused = 2130839003;
        public static final int common_google_signin_btn_text_light_normal = 2130839004;
        public static final int common_google_signin_btn_text_light_pressed = 2130839005;
        public static final int common_ic_googleplayservices = 2130839006;
        public static final int common_plus_signin_btn_icon_dark = 2130839007;
        public static final int common_plus_signin_btn_icon_dark_disabled = 2130839008;
        public static final int common_plus_signin_btn_icon_dark_focused = 2130839009;
        public static final int common_plus_signin_btn_icon_dark_normal = 2130839010;
        public static final int common_plus_signin_btn_icon_dark_pressed = 2130839011;
        public static final int common_plus_signin_btn_icon_light = 2130839012;
        public static final int common_plus_signin_btn_icon_light_disabled = 2130839013;
        public static final int common_plus_signin_btn_icon_light_focused = 2130839014;
        public static final int common_plus_signin_btn_icon_light_normal = 2130839015;
        public static final int common_plus_signin_btn_icon_light_pressed = 2130839016;
        public static final int common_plus_signin_btn_text_dark = 2130839017;
        public static final int common_plus_signin_btn_text_dark_disabled = 2130839018;
        public static final int common_plus_signin_btn_text_dark_focused = 2130839019;
        public static final int common_plus_signin_btn_text_dark_normal = 2130839020;
        public static final int common_plus_signin_btn_text_dark_pressed = 2130839021;
        public static final int common_plus_signin_btn_text_light = 2130839022;
        public static final int common_plus_signin_btn_text_light_disabled = 2130839023;
        public static final int common_plus_signin_btn_text_light_focused = 2130839024;
        public static final int common_plus_signin_btn_text_light_normal = 2130839025;
        public static final int common_plus_signin_btn_text_light_pressed = 2130839026;
    }

    public static final class id {
        public static final int adjust_height = 2131558436;
        public static final int adjust_width = 2131558437;
        public static final int auto = 2131558446;
        public static final int dark = 2131558447;
        public static final int icon_only = 2131558443;
        public static final int light = 2131558448;
        public static final int none = 2131558422;
        public static final int normal = 2131558418;
        public static final int standard = 2131558444;
        public static final int wide = 2131558445;
        public static final int wrap_content = 2131558427;
    }

    public static final class integer {
        public static final int google_play_services_version = 2131427332;
    }

    public static final class layout {
    }

    public static final class raw {
    }

    public static final class string {
        public static final int accept = 2131099714;
        public static final int auth_google_play_services_client_facebook_display_name = 2131099850;
        public static final int auth_google_play_services_client_google_display_name = 2131099851;
        public static final int common_google_play_services_api_unavailable_text = 2131099667;
        public static final int common_google_play_services_enable_button = 2131099668;
        public static final int common_google_play_services_enable_text = 2131099669;
        public static final int common_google_play_services_enable_title = 2131099670;
        public static final int common_google_play_services_install_button = 2131099671;
        public static final int common_google_play_services_install_text_phone = 2131099672;
        public static final int common_google_play_services_install_text_tablet = 2131099673;
        public static final int common_google_play_services_install_title = 2131099674;
        public static final int common_google_play_services_invalid_account_text = 2131099675;
        public static final int common_google_play_services_invalid_account_title = 2131099676;
        public static final int common_google_play_services_network_error_text = 2131099677;
        public static final int common_google_play_services_network_error_title = 2131099678;
        public static final int common_google_play_services_notification_ticker = 2131099679;
        public static final int common_google_play_services_restricted_profile_text = 2131099680;
        public static final int common_google_play_services_restricted_profile_title = 2131099681;
        public static final int common_google_play_services_sign_in_failed_text = 2131099682;
        public static final int common_google_play_services_sign_in_failed_title = 2131099683;
        public static final int common_google_play_services_unknown_issue = 2131099684;
        public static final int common_google_play_services_unsupported_text = 2131099685;
        public static final int common_google_play_services_unsupported_title = 2131099686;
        public static final int common_google_play_services_update_button = 2131099687;
        public static final int common_google_play_services_update_text = 2131099688;
        public static final int common_google_play_services_update_title = 2131099689;
        public static final int common_google_play_services_updating_text = 2131099690;
        public static final int common_google_play_services_updating_title = 2131099691;
        public static final int common_google_play_services_wear_update_text = 2131099692;
        public static final int common_open_on_phone = 2131099693;
        public static final int common_signin_button_text = 2131099694;
        public static final int common_signin_button_text_long = 2131099695;
        public static final int create_calendar_message = 2131099855;
        public static final int create_calendar_title = 2131099856;
        public static final int decline = 2131099769;
        public static final int store_picture_message = 2131099859;
        public static final int store_picture_title = 2131099860;
    }

    public static final class style {
        public static final int Theme_IAPTheme = 2131296519;
    }

    public static final class styleable {
        public static final int[] AdsAttrs = new int[]{2130771999, 2130772000, 2130772001};
        public static final int AdsAttrs_adSize = 0;
        public static final int AdsAttrs_adSizes = 1;
        public static final int AdsAttrs_adUnitId = 2;
        public static final int[] LoadingImageView = new int[]{2130772133, 2130772134, 2130772135};
        public static final int LoadingImageView_circleCrop = 2;
        public static final int LoadingImageView_imageAspectRatio = 1;
        public static final int LoadingImageView_imageAspectRatioAdjust = 0;
        public static final int[] SignInButton = new int[]{2130772156, 2130772157, 2130772158};
        public static final int SignInButton_buttonSize = 0;
        public static final int SignInButton_colorScheme = 1;
        public static final int SignInButton_scopeUris = 2;
    }
}
