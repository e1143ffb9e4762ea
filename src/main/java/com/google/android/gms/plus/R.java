package com.google.android.gms.plus;

public final class R {
    public static final class attr {
        public static final int cameraBearing = 2130772213;
        public static final int cameraTargetLat = 2130772214;
        public static final int cameraTargetLng = 2130772215;
        public static final int cameraTilt = 2130772216;
        public static final int cameraZoom = 2130772217;
        public static final int circleCrop = 2130772230;
        public static final int imageAspectRatio = 2130772229;
        public static final int imageAspectRatioAdjust = 2130772228;
        public static final int liteMode = 2130772218;
        public static final int mapType = 2130772212;
        public static final int uiCompass = 2130772219;
        public static final int uiMapToolbar = 2130772227;
        public static final int uiRotateGestures = 2130772220;
        public static final int uiScrollGestures = 2130772221;
        public static final int uiTiltGestures = 2130772222;
        public static final int uiZoomControls = 2130772223;
        public static final int uiZoomGestures = 2130772224;
        public static final int useViewLifecycle = 2130772225;
        public static final int zOrderOnTop = 2130772226;
    }

    public static final class color {
        public static final int common_action_bar_splitter = 2131492944;
        public static final int common_signin_btn_dark_text_default = 2131492935;
        public static final int common_signin_btn_dark_text_disabled = 2131492937;
        public static final int common_signin_btn_dark_text_focused = 2131492938;
        public static final int common_signin_btn_dark_text_pressed = 2131492936;
        public static final int common_signin_btn_default_background = 2131492943;
        public static final int common_signin_btn_light_text_default = 2131492939;
        public static final int common_signin_btn_light_text_disabled = 2131492941;
        public static final int common_signin_btn_light_text_focused = 2131492942;
        public static final int common_signin_btn_light_text_pressed = 2131492940;
        public static final int common_signin_btn_text_dark = 2131493013;
        public static final int common_signin_btn_text_light = 2131493014;
    }

    public static final class drawable {
        public static final int common_full_open_on_phone = 2130837592;
        public static final int common_ic_googleplayservices = 2130837593;
        public static final int common_signin_btn_icon_dark = 2130837594;
        public static final int common_signin_btn_icon_disabled_dark = 2130837595;
        public static final int common_signin_btn_icon_disabled_focus_dark = 2130837596;
        public static final int common_signin_btn_icon_disabled_focus_light = 2130837597;
        public static final int common_signin_btn_icon_disabled_light = 2130837598;
        public static final int common_signin_btn_icon_focus_dark = 2130837599;
        public static final int common_signin_btn_icon_focus_light = 2130837600;
        public static final int common_signin_btn_icon_light = 2130837601;
        public static final int common_signin_btn_icon_normal_dark = 2130837602;
        public static final int common_signin_btn_icon_normal_light = 2130837603;
        public static final int common_signin_btn_icon_pressed_dark = 2130837604;
        public static final int common_signin_btn_icon_pressed_light = 2130837605;
        public static final int common_signin_btn_text_dark = 2130837606;
        public static final int common_signin_btn_text_disabled_dark = 2130837607;
        public static final int common_signin_btn_text_disabled_focus_dark = 2130837608;
        public static final int common_signin_btn_text_disabled_focus_light = 2130837609;
        public static final int common_signin_btn_text_disabled_light = 2130837610;
        public static final int common_signin_btn_text_focus_dark = 2130837611;
        public static final int common_signin_btn_text_focus_light = 2130837612;
        public static final int common_signin_btn_text_light = 2130837613;
        public static final int common_signin_btn_text_normal_dark = 2130837614;
        public static final int common_signin_btn_text_normal_light = 2130837615;
        public static final int common_signin_btn_text_pressed_dark = 2130837616;
        public static final int common_signin_btn_text_pressed_light = 2130837617;
        public static final int ic_plusone_medium_off_client = 2130837622;
        public static final int ic_plusone_small_off_client = 2130837623;
        public static final int ic_plusone_standard_off_client = 2130837624;
        public static final int ic_plusone_tall_off_client = 2130837625;
        public static final int powered_by_google_dark = 2130837660;
        public static final int powered_by_google_light = 2130837661;
    }

    public static final class id {
        public static final int adjust_height = 2131558458;
        public static final int adjust_width = 2131558459;
        public static final int hybrid = 2131558455;
        public static final int none = 2131558416;
        public static final int normal = 2131558412;
        public static final int satellite = 2131558456;
        public static final int terrain = 2131558457;
        public static final int wrap_content = 2131558431;
    }

    public static final class integer {
        public static final int google_play_services_version = 2131427333;
    }

    public static final class raw {
        public static final int gtm_analytics = 2131099650;
    }

    public static final class string {
        public static final int auth_google_play_services_client_facebook_display_name = 2131165220;
        public static final int auth_google_play_services_client_google_display_name = 2131165219;
        public static final int common_android_wear_notification_needs_update_text = 2131165223;
        public static final int common_android_wear_update_text = 2131165236;
        public static final int common_android_wear_update_title = 2131165234;
        public static final int common_google_play_services_api_unavailable_text = 2131165250;
        public static final int common_google_play_services_enable_button = 2131165232;
        public static final int common_google_play_services_enable_text = 2131165231;
        public static final int common_google_play_services_enable_title = 2131165230;
        public static final int common_google_play_services_error_notification_requested_by_msg = 2131165225;
        public static final int common_google_play_services_install_button = 2131165229;
        public static final int common_google_play_services_install_text_phone = 2131165227;
        public static final int common_google_play_services_install_text_tablet = 2131165228;
        public static final int common_google_play_services_install_title = 2131165226;
        public static final int common_google_play_services_invalid_account_text = 2131165242;
        public static final int common_google_play_services_invalid_account_title = 2131165241;
        public static final int common_google_play_services_needs_enabling_title = 2131165224;
        public static final int common_google_play_services_network_error_text = 2131165240;
        public static final int common_google_play_services_network_error_title = 2131165239;
        public static final int common_google_play_services_notification_needs_update_title = 2131165222;
        public static final int common_google_play_services_notification_ticker = 2131165221;
        public static final int common_google_play_services_sign_in_failed_text = 2131165252;
        public static final int common_google_play_services_sign_in_failed_title = 2131165251;
        public static final int common_google_play_services_unknown_issue = 2131165243;
        public static final int common_google_play_services_unsupported_text = 2131165245;
        public static final int common_google_play_services_unsupported_title = 2131165244;
        public static final int common_google_play_services_update_button = 2131165246;
        public static final int common_google_play_services_update_text = 2131165235;
        public static final int common_google_play_services_update_title = 2131165233;
        public static final int common_google_play_services_updating_text = 2131165238;
        public static final int common_google_play_services_updating_title = 2131165237;
        public static final int common_open_on_phone = 2131165249;
        public static final int common_signin_button_text = 2131165247;
        public static final int common_signin_button_text_long = 2131165248;
    }

    public static final class style {
    }

    public static final class styleable {
        public static final int[] LoadingImageView = new int[]{R.attr.imageAspectRatioAdjust, R.attr.imageAspectRatio, R.attr.circleCrop};
        public static final int LoadingImageView_circleCrop = 2;
        public static final int LoadingImageView_imageAspectRatio = 1;
        public static final int LoadingImageView_imageAspectRatioAdjust = 0;
        public static final int[] MapAttrs = new int[]{R.attr.mapType, R.attr.cameraBearing, R.attr.cameraTargetLat, R.attr.cameraTargetLng, R.attr.cameraTilt, R.attr.cameraZoom, R.attr.liteMode, R.attr.uiCompass, R.attr.uiRotateGestures, R.attr.uiScrollGestures, R.attr.uiTiltGestures, R.attr.uiZoomControls, R.attr.uiZoomGestures, R.attr.useViewLifecycle, R.attr.zOrderOnTop, R.attr.uiMapToolbar};
        public static final int MapAttrs_cameraBearing = 1;
        public static final int MapAttrs_cameraTargetLat = 2;
        public static final int MapAttrs_cameraTargetLng = 3;
        public static final int MapAttrs_cameraTilt = 4;
        public static final int MapAttrs_cameraZoom = 5;
        public static final int MapAttrs_liteMode = 6;
        public static final int MapAttrs_mapType = 0;
        public static final int MapAttrs_uiCompass = 7;
        public static final int MapAttrs_uiMapToolbar = 15;
        public static final int MapAttrs_uiRotateGestures = 8;
        public static final int MapAttrs_uiScrollGestures = 9;
        public static final int MapAttrs_uiTiltGestures = 10;
        public static final int MapAttrs_uiZoomControls = 11;
        public static final int MapAttrs_uiZoomGestures = 12;
        public static final int MapAttrs_useViewLifecycle = 13;
        public static final int MapAttrs_zOrderOnTop = 14;
    }
}
