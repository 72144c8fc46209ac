package com.garlalix.android.lib;

public final class R {
    public static final class anim {
        public static final int fade_in = 0x7f040000;
        public static final int fade_out = 0x7f040001;
        public static final int slide_down = 0x7f040002;
        public static final int slide_in_from_bottom = 0x7f040003;
        public static final int slide_in_from_top = 0x7f040004;
        public static final int slide_in_right = 0x7f040005;
        public static final int slide_in_right_anim = 0x7f040006;
        public static final int slide_in_top = 0x7f040007;
        public static final int slide_out_right_anim = 0x7f040008;
        public static final int slide_out_to_bottom = 0x7f040009;
        public static final int slide_out_to_top = 0x7f04000a;
        public static final int slide_up = 0x7f04000b;
        public static final int slide_zoom_in = 0x7f04000c;
    }

    public static final class attr {

        public static final int adSize = 0x7f010002;

        public static final int adSizes = 0x7f010003;

        public static final int adUnitId = 0x7f010004;

        public static final int animating = 0x7f010023;

        public static final int animationDelay = 0x7f010025;

        public static final int animationSpeed = 0x7f010024;

        public static final int animationStripWidth = 0x7f010026;

        public static final int buyButtonAppearance = 0x7f010053;

        public static final int buyButtonHeight = 0x7f010050;

        public static final int buyButtonText = 0x7f010052;

        public static final int buyButtonWidth = 0x7f010051;

        public static final int cameraBearing = 0x7f01000d;

        public static final int cameraTargetLat = 0x7f01000e;

        public static final int cameraTargetLng = 0x7f01000f;

        public static final int cameraTilt = 0x7f010010;

        public static final int cameraZoom = 0x7f010011;

        public static final int centered = 0x7f010005;

        public static final int circleColor = 0x7f01001c;

        public static final int clipPadding = 0x7f01003b;

        public static final int environment = 0x7f01004d;

        public static final int fillColor = 0x7f010006;

        public static final int footerColor = 0x7f01003c;

        public static final int footerIndicatorHeight = 0x7f01003f;

        public static final int footerIndicatorStyle = 0x7f01003e;

        public static final int footerIndicatorUnderlinePadding = 0x7f010040;

        public static final int footerLineHeight = 0x7f01003d;

        public static final int footerPadding = 0x7f010041;

        public static final int fragmentMode = 0x7f01004f;

        public static final int fragmentStyle = 0x7f01004e;

        public static final int innerSize = 0x7f010021;

        public static final int mapType = 0x7f01000c;

        public static final int maskedWalletDetailsBackground = 0x7f010056;

        public static final int maskedWalletDetailsButtonBackground = 0x7f010058;

        public static final int maskedWalletDetailsButtonTextAppearance = 0x7f010057;

        public static final int maskedWalletDetailsHeaderTextAppearance = 0x7f010055;

        public static final int maskedWalletDetailsLogoImageType = 0x7f01005a;

        public static final int maskedWalletDetailsLogoTextColor = 0x7f010059;

        public static final int maskedWalletDetailsTextAppearance = 0x7f010054;

        public static final int max = 0x7f01001b;

        public static final int orientation = 0x7f010007;

        public static final int pinned = 0x7f010022;

        public static final int pinnedDrawable = 0x7f01001e;

        public static final int progress = 0x7f01001a;

        public static final int progressColor = 0x7f01001d;

        public static final int progressButtonStyle = 0x7f010000;

        public static final int ptrHeaderBackground = 0x7f010027;

        public static final int ptrHeaderHeight = 0x7f010028;

        public static final int ptrHeaderStyle = 0x7f010001;

        public static final int ptrHeaderTitleTextAppearance = 0x7f010029;

        public static final int ptrProgressBarColor = 0x7f01002a;

        public static final int ptrProgressBarHeight = 0x7f01002c;

        public static final int ptrProgressBarStyle = 0x7f01002b;

        public static final int ptrPullText = 0x7f01002d;

        public static final int ptrRefreshingText = 0x7f01002e;

        public static final int ptrReleaseText = 0x7f01002f;

        public static final int ptrViewDelegateClass = 0x7f010030;

        public static final int radius = 0x7f010008;

        public static final int selectedBold = 0x7f010043;

        public static final int selectedColor = 0x7f010042;

        public static final int shadowDrawable = 0x7f010020;

        public static final int snap = 0x7f010009;

        public static final int spbStyle = 0x7f010031;

        public static final int spb_color = 0x7f010032;

        public static final int spb_colors = 0x7f01003a;

        public static final int spb_interpolator = 0x7f010037;

        public static final int spb_mirror_mode = 0x7f010039;

        public static final int spb_reversed = 0x7f010038;

        public static final int spb_sections_count = 0x7f010035;

        public static final int spb_speed = 0x7f010036;

        public static final int spb_stroke_separator_length = 0x7f010034;

        public static final int spb_stroke_width = 0x7f010033;

        public static final int strokeColor = 0x7f01000a;

        public static final int strokeWidth = 0x7f01000b;

        public static final int textColor = 0x7f010044;

        public static final int textSize = 0x7f010045;

        public static final int theme = 0x7f01004c;

        public static final int titlePadding = 0x7f010046;

        public static final int topPadding = 0x7f010047;

        public static final int uiCompass = 0x7f010012;

        public static final int uiRotateGestures = 0x7f010013;

        public static final int uiScrollGestures = 0x7f010014;

        public static final int uiTiltGestures = 0x7f010015;

        public static final int uiZoomControls = 0x7f010016;

        public static final int uiZoomGestures = 0x7f010017;

        public static final int unpinnedDrawable = 0x7f01001f;

        public static final int useViewLifecycle = 0x7f010018;

        public static final int vpiCirclePageIndicatorStyle = 0x7f010048;

        public static final int vpiTabPageIndicatorStyle = 0x7f01004a;

        public static final int vpiTabTextStyle = 0x7f01004b;

        public static final int vpiTitlePageIndicatorStyle = 0x7f010049;

        public static final int zOrderOnTop = 0x7f010019;
    }

    public static final class bool {
        public static final int books_featured_enabled = 0x7f0a0001;
        public static final int customContentEnabled = 0x7f0a0002;

        public static final int default_circle_indicator_centered = 0x7f0a0003;

        public static final int default_circle_indicator_snap = 0x7f0a0004;
        public static final int default_title_indicator_selected_bold = 0x7f0a0005;

        public static final int enable_workspace_app = 0x7f0a0006;
        public static final int forced_interface_orientation = 0x7f0a0007;

        public static final int garlalix_viewer_single_app = 0x7f0a0008;
        public static final int hide_legal_info = 0x7f0a0009;

        public static final int launch_setting_enabled = 0x7f0a000a;

        public static final int persistArticleDownload = 0x7f0a000b;

        public static final int preview_mode = 0x7f0a000c;

        public static final int spb_default_mirror_mode = 0x7f0a000d;

        public static final int spb_default_reversed = 0x7f0a000e;

        public static final int splash_screen_change_enabled = 0x7f0a000f;

        public static final int splash_screen_video_enabled = 0x7f0a0010;

        public static final int userFeedbackEnabled = 0x7f0a0011;

        public static final int avoide_false_web_call = 0x7f0a0000;

    }

    public static final class color {

        public static final int black = 0x7f0b0000;

        public static final int blue = 0x7f0b0001;

        public static final int common_action_bar_splitter = 0x7f0b0002;

        public static final int common_signin_btn_dark_text_default = 0x7f0b0003;

        public static final int common_signin_btn_dark_text_disabled = 0x7f0b0004;

        public static final int common_signin_btn_dark_text_focused = 0x7f0b0005;

        public static final int common_signin_btn_dark_text_pressed = 0x7f0b0006;

        public static final int common_signin_btn_default_background = 0x7f0b0007;

        public static final int common_signin_btn_light_text_default = 0x7f0b0008;

        public static final int common_signin_btn_light_text_disabled = 0x7f0b0009;

        public static final int common_signin_btn_light_text_focused = 0x7f0b000a;

        public static final int common_signin_btn_light_text_pressed = 0x7f0b000b;

        public static final int common_signin_btn_text_dark = 0x7f0b002e;

        public static final int common_signin_btn_text_light = 0x7f0b002f;

        public static final int default_circle_indicator_fill_color = 0x7f0b000c;

        public static final int default_circle_indicator_stroke_color = 0x7f0b000d;

        public static final int default_progress_bar_color = 0x7f0b000e;

        public static final int default_title_indicator_footer_color = 0x7f0b000f;

        public static final int default_title_indicator_selected_color = 0x7f0b0010;

        public static final int default_title_indicator_text_color = 0x7f0b0011;

        public static final int light_dark_transparent = 0x7f0b0012;

        public static final int light_grey = 0x7f0b0013;

        public static final int progress_default_circle_color = 0x7f0b0014;

        public static final int progress_default_progress_color = 0x7f0b0015;

        public static final int spb_default_color = 0x7f0b0016;

        public static final int transparent = 0x7f0b0017;

        public static final int transparent_grey = 0x7f0b0018;

        public static final int vpi__background_holo_dark = 0x7f0b0019;

        public static final int vpi__background_holo_light = 0x7f0b001a;

        public static final int vpi__bright_foreground_disabled_holo_dark = 0x7f0b001b;

        public static final int vpi__bright_foreground_disabled_holo_light = 0x7f0b001c;

        public static final int vpi__bright_foreground_holo_dark = 0x7f0b001d;

        public static final int vpi__bright_foreground_holo_light = 0x7f0b001e;

        public static final int vpi__bright_foreground_inverse_holo_dark = 0x7f0b001f;

        public static final int vpi__bright_foreground_inverse_holo_light = 0x7f0b0020;

        public static final int wallet_bright_foreground_disabled_holo_light = 0x7f0b0021;

        public static final int wallet_bright_foreground_holo_dark = 0x7f0b0022;

        public static final int wallet_bright_foreground_holo_light = 0x7f0b0023;

        public static final int wallet_dim_foreground_disabled_holo_dark = 0x7f0b0024;

        public static final int wallet_dim_foreground_holo_dark = 0x7f0b0025;

        public static final int wallet_dim_foreground_inverse_disabled_holo_dark = 0x7f0b0026;

        public static final int wallet_dim_foreground_inverse_holo_dark = 0x7f0b0027;

        public static final int wallet_highlighted_text_holo_dark = 0x7f0b0028;

        public static final int wallet_highlighted_text_holo_light = 0x7f0b0029;

        public static final int wallet_hint_foreground_holo_dark = 0x7f0b002a;

        public static final int wallet_hint_foreground_holo_light = 0x7f0b002b;

        public static final int wallet_holo_blue_light = 0x7f0b002c;

        public static final int wallet_link_text_light = 0x7f0b002d;

        public static final int wallet_primary_text_holo_light = 0x7f0b0030;

        public static final int wallet_secondary_text_holo_dark = 0x7f0b0031;
    }

    public static final class dimen {

        public static final int default_circle_indicator_radius = 0x7f070008;

        public static final int default_circle_indicator_stroke_width = 0x7f070009;
        public static final int default_title_indicator_clip_padding = 0x7f07000a;

        public static final int default_title_indicator_footer_indicator_height = 0x7f07000b;

        public static final int default_title_indicator_footer_indicator_underline_padding = 0x7f07000c;

        public static final int default_title_indicator_footer_line_height = 0x7f07000d;

        public static final int default_title_indicator_footer_padding = 0x7f07000e;

        public static final int default_title_indicator_text_size = 0x7f07000f;

        public static final int default_title_indicator_title_padding = 0x7f070010;

        public static final int default_title_indicator_top_padding = 0x7f070011;

        public static final int gallery_grid_thumbnail_size = 0x7f070000;

        public static final int gallery_grid_thumbnail_spacing = 0x7f070001;

        public static final int header_footer_left_right_padding = 0x7f070012;

        public static final int header_footer_top_bottom_padding = 0x7f070013;

        public static final int indicator_corner_radius = 0x7f070014;

        public static final int indicator_internal_padding = 0x7f070015;

        public static final int indicator_right_padding = 0x7f070016;

        public static final int progress_inner_size = 0x7f070017;

        public static final int ptr_progress_bar_stroke_width = 0x7f070018;

        public static final int sliding_drawer_height = 0x7f070002;

        public static final int sliding_handle_height = 0x7f070003;

        public static final int sliding_handle_width = 0x7f070004;

        public static final int spb_default_stroke_separator_length = 0x7f070019;

        public static final int spb_default_stroke_width = 0x7f07001a;

        public static final int ws_appslist_icon_padding = 0x7f070005;

        public static final int ws_menu_feedback_height = 0x7f070006;

        public static final int ws_menu_terms_height = 0x7f070007;
    }

    public static final class drawable {

        public static final int act1 = 0x7f020000;

        public static final int act2 = 0x7f020001;

        public static final int act3 = 0x7f020002;

        public static final int act4 = 0x7f020003;

        public static final int act5 = 0x7f020004;

        public static final int act6 = 0x7f020005;

        public static final int act7 = 0x7f020006;

        public static final int act8 = 0x7f020007;

        public static final int activity_indicator_anima_layout = 0x7f020008;

        public static final int arrow_down = 0x7f020009;

        public static final int bg_toolbar_transparent = 0x7f02000a;

        public static final int black_arrow_left = 0x7f02000b;

        public static final int black_arrow_right_ = 0x7f02000c;

        public static final int black_refresh_icon_ = 0x7f02000d;

        public static final int black_share_android = 0x7f02000e;

        public static final int clipboard = 0x7f02000f;

        public static final int close = 0x7f020010;

        public static final int common_signin_btn_icon_dark = 0x7f020011;

        public static final int common_signin_btn_icon_disabled_dark = 0x7f020012;

        public static final int common_signin_btn_icon_disabled_focus_dark = 0x7f020013;

        public static final int common_signin_btn_icon_disabled_focus_light = 0x7f020014;

        public static final int common_signin_btn_icon_disabled_light = 0x7f020015;

        public static final int common_signin_btn_icon_focus_dark = 0x7f020016;

        public static final int common_signin_btn_icon_focus_light = 0x7f020017;

        public static final int common_signin_btn_icon_light = 0x7f020018;

        public static final int common_signin_btn_icon_normal_dark = 0x7f020019;

        public static final int common_signin_btn_icon_normal_light = 0x7f02001a;

        public static final int common_signin_btn_icon_pressed_dark = 0x7f02001b;

        public static final int common_signin_btn_icon_pressed_light = 0x7f02001c;

        public static final int common_signin_btn_text_dark = 0x7f02001d;

        public static final int common_signin_btn_text_disabled_dark = 0x7f02001e;

        public static final int common_signin_btn_text_disabled_focus_dark = 0x7f02001f;

        public static final int common_signin_btn_text_disabled_focus_light = 0x7f020020;

        public static final int common_signin_btn_text_disabled_light = 0x7f020021;

        public static final int common_signin_btn_text_focus_dark = 0x7f020022;

        public static final int common_signin_btn_text_focus_light = 0x7f020023;

        public static final int common_signin_btn_text_light = 0x7f020024;

        public static final int common_signin_btn_text_normal_dark = 0x7f020025;

        public static final int common_signin_btn_text_normal_light = 0x7f020026;

        public static final int common_signin_btn_text_pressed_dark = 0x7f020027;

        public static final int common_signin_btn_text_pressed_light = 0x7f020028;

        public static final int default_browser_next = 0x7f020029;

        public static final int default_browser_prev = 0x7f02002a;

        public static final int default_browser_refresh = 0x7f02002b;

        public static final int default_launcher = 0x7f02002c;

        public static final int default_ptr_flip = 0x7f02002d;

        public static final int default_ptr_rotate = 0x7f02002e;

        public static final int done_button = 0x7f02002f;

        public static final int down_triangle = 0x7f020030;

        public static final int downarrow = 0x7f020031;

        public static final int download_active_bar = 0x7f020032;

        public static final int download_bar = 0x7f020033;

        public static final int download_progress = 0x7f020034;

        public static final int download_progress_bg = 0x7f020035;

        public static final int exit = 0x7f020036;

        public static final int exit_phone = 0x7f020037;

        public static final int fb_close = 0x7f020038;

        public static final int fb_login_button = 0x7f020039;

        public static final int fb_logout_button = 0x7f02003a;

        public static final int feedback = 0x7f02003b;

        public static final int feedback_phone = 0x7f02003c;

        public static final int forgot = 0x7f02003d;

        public static final int forgot_pass_btn = 0x7f02003e;

        public static final int gallery_close = 0x7f02003f;

        public static final int gallery_default_photo = 0x7f020040;

        public static final int gallery_no_internet_photo = 0x7f020041;

        public static final int gallerycaptioninfo = 0x7f020042;

        public static final int genwilogo = 0x7f020043;

        public static final int gridframe = 0x7f020044;

        public static final int ic_back = 0x7f020045;

        public static final int ic_launcher = 0x7f020046;

        public static final int ic_next = 0x7f020047;

        public static final int ic_plusone_medium_off_client = 0x7f020048;

        public static final int ic_plusone_small_off_client = 0x7f020049;

        public static final int ic_plusone_standard_off_client = 0x7f02004a;

        public static final int ic_plusone_tall_off_client = 0x7f02004b;

        public static final int ic_previous = 0x7f02004c;

        public static final int indicator_arrow = 0x7f02004d;

        public static final int indicator_bg_bottom = 0x7f02004e;

        public static final int indicator_bg_top = 0x7f02004f;

        public static final int launcher = 0x7f020050;

        public static final int link_arrow = 0x7f020051;

        public static final int linkedin = 0x7f020052;

        public static final int login_btn = 0x7f020053;

        public static final int loginbg = 0x7f020054;

        public static final int menu = 0x7f020055;

        public static final int menu_arrow = 0x7f020056;

        public static final int nosplash = 0x7f020057;

        public static final int pin_progress_pinned = 0x7f020059;

        public static final int pin_progress_shadow = 0x7f02005a;

        public static final int pin_progress_unpinned = 0x7f02005b;

        public static final int photodefault = 0x7f020058;

        public static final int powered_by_google_dark = 0x7f02005c;

        public static final int powered_by_google_light = 0x7f02005d;

        public static final int print = 0x7f02005e;

        public static final int refresh = 0x7f02005f;

        public static final int refresh_icon = 0x7f020060;

        public static final int refresh_phone = 0x7f020061;

        public static final int rounded_corner = 0x7f020062;

        public static final int share = 0x7f020063;

        public static final int splash_bg = 0x7f020064;

        public static final int terms = 0x7f020065;

        public static final int terms_phone = 0x7f020066;

        public static final int tweet_icon = 0x7f020067;

        public static final int ws_close_btn_bg = 0x7f020068;

        public static final int ws_launcher_empty = 0x7f020069;

        public static final int ws_launcher_empty_shadow = 0x7f02006a;

        public static final int wsaccounttitle_bg_tablet = 0x7f02006b;
    }

    public static final class id {

        public static final int SlidingDrawer = 0x7f0c008a;

        public static final int account_id = 0x7f0c007e;

        public static final int adview_layout = 0x7f0c0043;

        public static final int albumViewPager = 0x7f0c0036;

        public static final int album_back_btn = 0x7f0c003c;

        public static final int album_image = 0x7f0c0029;

        public static final int album_image_no_internet = 0x7f0c003e;

        public static final int album_item_layout = 0x7f0c002a;

        public static final int album_top_layout = 0x7f0c003b;

        public static final int albumgrid = 0x7f0c003d;

        public static final int albumgridlayout = 0x7f0c003a;

        public static final int anchor_id = 0x7f0c0077;

        public static final int app_grid_item = 0x7f0c0063;

        public static final int applaunch_progressbar = 0x7f0c00bc;

        public static final int applistrootlayout = 0x7f0c007c;

        public static final int applisttitlebar = 0x7f0c007d;

        public static final int appsgridlayout = 0x7f0c0082;

        public static final int appsgridscroll = 0x7f0c0081;

        public static final int arrawImage = 0x7f0c0099;

        public static final int back_btn = 0x7f0c0026;

        public static final int back_text = 0x7f0c0056;

        public static final int base_frame = 0x7f0c003f;

        public static final int book_now = 0x7f0c001a;

        public static final int bottom_layout = 0x7f0c0037;

        public static final int bottom_webview = 0x7f0c006c;

        public static final int btnExit = 0x7f0c004c;

        public static final int buyButton = 0x7f0c0014;

        public static final int buy_now = 0x7f0c0019;

        public static final int buy_with_google = 0x7f0c0018;

        public static final int cancel_btn = 0x7f0c0045;

        public static final int caption = 0x7f0c0034;

        public static final int cat_download_progress = 0x7f0c0072;

        public static final int classic = 0x7f0c001b;

        public static final int close = 0x7f0c00a1;

        public static final int comment_edittext = 0x7f0c0048;

        public static final int comment_title = 0x7f0c0046;

        public static final int contentLayout = 0x7f0c0084;

        public static final int desc_slider_button = 0x7f0c002f;

        public static final int desc_slider_button_layout = 0x7f0c002e;

        public static final int desc_slider_text = 0x7f0c0031;

        public static final int desc_slider_text_layout = 0x7f0c0030;

        public static final int download_progress_msg = 0x7f0c0071;

        public static final int dummy_view = 0x7f0c0044;

        public static final int external_webview = 0x7f0c005c;

        public static final int fb_login_webview = 0x7f0c005d;

        public static final int footer_layout = 0x7f0c004e;

        public static final int footer_next_btn = 0x7f0c0051;

        public static final int footer_prev_btn = 0x7f0c0050;

        public static final int footer_refresh_btn = 0x7f0c0052;

        public static final int frames_container = 0x7f0c006b;

        public static final int fullscreen_custom_content = 0x7f0c0049;

        public static final int gallery_back_btn = 0x7f0c0060;

        public static final int grayscale = 0x7f0c001c;

        public static final int gridview = 0x7f0c001e;

        public static final int gw_main_center_dummy = 0x7f0c006e;

        public static final int gw_main_center_view = 0x7f0c0069;

        public static final int gw_main_left_view = 0x7f0c0073;

        public static final int gwmain_sliding_parent = 0x7f0c0067;

        public static final int gwmainflipback = 0x7f0c0078;

        public static final int gwmainflipface = 0x7f0c0066;

        public static final int holo_dark = 0x7f0c000f;

        public static final int holo_light = 0x7f0c0010;

        public static final int horizontal = 0x7f0c0000;

        public static final int hybrid = 0x7f0c0006;

        public static final int image = 0x7f0c0064;

        public static final int imageView_photo = 0x7f0c002c;

        public static final int image_count = 0x7f0c0035;

        public static final int image_description_layout = 0x7f0c0032;

        public static final int inapp_browser_back = 0x7f0c0054;

        public static final int inside = 0x7f0c0007;

        public static final int layoutRoot = 0x7f0c0083;

        public static final int linkedin_back_arrow = 0x7f0c007b;

        public static final int linkedin_back_btn = 0x7f0c007a;

        public static final int linkedin_loading_dot1 = 0x7f0c0059;

        public static final int linkedin_loading_dot2 = 0x7f0c005a;

        public static final int linkedin_loading_dot3 = 0x7f0c005b;

        public static final int linkedin_loading_text = 0x7f0c0058;

        public static final int linkedin_progress = 0x7f0c0057;

        public static final int loadtext = 0x7f0c00bb;

        public static final int login_progress_dialog = 0x7f0c0089;

        public static final int login_submit = 0x7f0c0088;

        public static final int logo = 0x7f0c0085;

        public static final int logout_btn = 0x7f0c007f;

        public static final int main_content = 0x7f0c004b;

        public static final int match_parent = 0x7f0c0016;

        public static final int menu_arrow_down = 0x7f0c00b1;

        public static final int menu_arrow_up = 0x7f0c00af;

        public static final int menu_normal_mode = 0x7f0c00bf;

        public static final int menu_preview_mode = 0x7f0c00be;

        public static final int menu_settings = 0x7f0c00c0;

        public static final int monochrome = 0x7f0c001d;

        public static final int more = 0x7f0c00b2;

        public static final int moreLayout = 0x7f0c00ad;

        public static final int more_arrow = 0x7f0c00ae;

        public static final int net_id_done_btn = 0x7f0c009c;

        public static final int net_id_txt = 0x7f0c009b;

        public static final int next_btn = 0x7f0c0039;

        public static final int none = 0x7f0c0002;

        public static final int normal = 0x7f0c0003;

        public static final int outerview = 0x7f0c00aa;

        public static final int outside = 0x7f0c0008;

        public static final int pagerWebView1 = 0x7f0c009f;

        public static final int pager_webview_parent = 0x7f0c009d;

        public static final int parentLayout = 0x7f0c00ba;

        public static final int parent_download_progress = 0x7f0c0070;

        public static final int parent_layout = 0x7f0c0068;

        public static final int passEditText = 0x7f0c0087;

        public static final int pdf_friendly_webview = 0x7f0c0028;

        public static final int pdf_webview = 0x7f0c0024;

        public static final int photo_desc_slider_layout = 0x7f0c002d;

        public static final int popup_window_container = 0x7f0c006f;

        public static final int post_btn = 0x7f0c0047;

        public static final int prev_btn = 0x7f0c0038;

        public static final int production = 0x7f0c0011;

        public static final int progressBar = 0x7f0c004d;

        public static final int progress_bar = 0x7f0c002b;

        public static final int progress_indicator = 0x7f0c00a7;

        public static final int ptr_content = 0x7f0c001f;

        public static final int ptr_layout = 0x7f0c0080;

        public static final int ptr_progress = 0x7f0c0020;

        public static final int ptr_text = 0x7f0c0021;

        public static final int refresh = 0x7f0c00b0;

        public static final int refreshLayout = 0x7f0c00ab;

        public static final int refresh_arrow = 0x7f0c00ac;

        public static final int refresh_progressbar = 0x7f0c00bd;

        public static final int right_pane = 0x7f0c0040;

        public static final int sandbox = 0x7f0c0012;

        public static final int satellite = 0x7f0c0004;

        public static final int scrollview = 0x7f0c0022;

        public static final int selectionDetails = 0x7f0c0015;

        public static final int share_btn = 0x7f0c0027;

        public static final int share_expandable_grid_view = 0x7f0c00a2;

        public static final int share_see_more = 0x7f0c00a3;

        public static final int slideHandleButton = 0x7f0c008b;

        public static final int spb_interpolator_accelerate = 0x7f0c0009;

        public static final int spb_interpolator_acceleratedecelerate = 0x7f0c000b;

        public static final int spb_interpolator_decelerate = 0x7f0c000c;

        public static final int spb_interpolator_linear = 0x7f0c000a;

        public static final int splashlayout = 0x7f0c00a4;

        public static final int strict_sandbox = 0x7f0c0013;

        public static final int sub_relativelayout = 0x7f0c004a;

        public static final int surface_view = 0x7f0c00a5;

        public static final int terrain = 0x7f0c0005;

        public static final int text = 0x7f0c0065;

        public static final int textureView = 0x7f0c0076;

        public static final int title = 0x7f0c0033;

        public static final int top_layout = 0x7f0c0025;

        public static final int top_webview = 0x7f0c006a;

        public static final int triangle = 0x7f0c000d;

        public static final int underline = 0x7f0c000e;

        public static final int usernameEditText = 0x7f0c0086;

        public static final int vertical = 0x7f0c0001;

        public static final int videoParentLayout = 0x7f0c0075;

        public static final int video_progressbar = 0x7f0c00a6;

        public static final int view_switcher = 0x7f0c0079;

        public static final int viewpager = 0x7f0c0041;

        public static final int warehouse_loader_view = 0x7f0c0042;

        public static final int webview = 0x7f0c0023;

        public static final int webview1 = 0x7f0c0074;

        public static final int webview_background = 0x7f0c009e;

        public static final int wrap_content = 0x7f0c0017;

        public static final int www_back_btn = 0x7f0c0055;

        public static final int www_browser_top_layout = 0x7f0c0053;

        public static final int www_gallery_back_btn = 0x7f0c005f;

        public static final int www_gallery_image_count = 0x7f0c0061;

        public static final int www_gallery_share = 0x7f0c0062;

        public static final int www_gallery_top_layout = 0x7f0c005e;

        public static final int www_inapp_footer_border = 0x7f0c004f;

        public static final int ws_close_dlg_btn = 0x7f0c00a8;

        public static final int ws_exit_btn = 0x7f0c008c;

        public static final int ws_exit_btn_tab = 0x7f0c0093;

        public static final int ws_featuredapps = 0x7f0c00b9;

        public static final int ws_feedback_btn = 0x7f0c0091;

        public static final int ws_feedback_btn_tab = 0x7f0c0098;

        public static final int ws_forgot_back_btn = 0x7f0c00b5;

        public static final int ws_fortgotpass = 0x7f0c00b8;

        public static final int ws_pass = 0x7f0c00b6;

        public static final int ws_progress_dialog = 0x7f0c006d;

        public static final int ws_refresh_btn = 0x7f0c008e;

        public static final int ws_refresh_btn_tab = 0x7f0c0095;

        public static final int ws_refresh_content = 0x7f0c008d;

        public static final int ws_refresh_content_tab = 0x7f0c0094;

        public static final int ws_reset = 0x7f0c008f;

        public static final int ws_reset_tab = 0x7f0c0096;

        public static final int ws_retrievepass_btn = 0x7f0c00b4;

        public static final int ws_submit = 0x7f0c00b7;

        public static final int ws_tab_menu = 0x7f0c009a;

        public static final int ws_tab_popover = 0x7f0c0092;

        public static final int ws_terms_btn = 0x7f0c0090;

        public static final int ws_terms_btn_tab = 0x7f0c0097;

        public static final int ws_uname = 0x7f0c00b3;

        public static final int ws_webview = 0x7f0c00a9;

        public static final int youtube_view = 0x7f0c00a0;
    }

    public static final class integer {

        public static final int article_external_url_time_out = 0x7f080001;

        public static final int card_flip_time_full = 0x7f080002;

        public static final int card_flip_time_half = 0x7f080003;

        public static final int default_circle_indicator_orientation = 0x7f080004;

        public static final int default_title_indicator_footer_indicator_style = 0x7f080005;

        public static final int delay_to_trigger_event = 0x7f080006;

        public static final int google_play_services_version = 0x7f080007;

        public static final int grid_no_of_cols = 0x7f080000;

        public static final int kill_app_in_background_in_millisec = 0x7f080008;

        public static final int max_finger_count = 0x7f080009;

        public static final int spb_default_interpolator = 0x7f08000a;

        public static final int spb_default_sections_count = 0x7f08000b;
    }

    public static final class layout {

        public static final int activity_pdf = 0x7f030000;

        public static final int activity_pdf_webview = 0x7f030001;

        public static final int album_grid_item = 0x7f030002;

        public static final int album_item_layout = 0x7f030003;

        public static final int album_layout = 0x7f030004;

        public static final int albumgridview = 0x7f030005;

        public static final int animated_progress_dialog_layout = 0x7f030006;

        public static final int articles_layout_with_top_and_bottom_webview = 0x7f030007;

        public static final int comment_post_layout = 0x7f030008;

        public static final int custom_screen = 0x7f030009;

        public static final int default_inappbrowser_footer = 0x7f03000a;

        public static final int default_inappbrowser_header = 0x7f03000b;

        public static final int default_progress_dialog_layout = 0x7f03000c;

        public static final int dialog_text_view = 0x7f03000d;

        public static final int externel_webview_layout = 0x7f03000e;

        public static final int fb_login_layout = 0x7f03000f;

        public static final int gallery_default_footer = 0x7f030010;

        public static final int gallery_default_header = 0x7f030011;

        public static final int grid_item = 0x7f030012;

        public static final int gwmain = 0x7f030013;

        public static final int labelled_progress_dialog_layout = 0x7f030014;

        public static final int linkedin_browser_header = 0x7f030015;

        public static final int listofapps = 0x7f030016;

        public static final int login_layout = 0x7f030017;

        public static final int menu_smartphone_layout = 0x7f030018;

        public static final int menu_tablet_layout = 0x7f030019;

        public static final int net_id_layout = 0x7f03001a;

        public static final int pager_webview_layout = 0x7f03001b;

        public static final int playerview_demo = 0x7f03001c;

        public static final int popover_webview = 0x7f03001d;

        public static final int pull_to_refresh_header = 0x7f03001e;

        public static final int share_default_popover = 0x7f03001f;

        public static final int splash = 0x7f030020;

        public static final int video_layout = 0x7f030021;

        public static final int video_loading_progress = 0x7f030022;

        public static final int webviewdialog = 0x7f030023;

        public static final int workspace_menu_layout = 0x7f030024;

        public static final int workspacefortgotpass = 0x7f030025;

        public static final int workspacelogin = 0x7f030026;

        public static final int ws_loadingoverlay = 0x7f030027;
    }

    public static final class menu {

        public static final int preview_menu = 0x7f0d0000;

        public static final int settings_menu = 0x7f0d0001;
    }

    public static final class string {

        public static final int action_settings = 0x7f06001a;

        public static final int active_templates_url = 0x7f06001b;

        public static final int add_fav = 0x7f06001c;
        public static final int add_google_account = 0x7f06001d;
        public static final int add_google_account_desc = 0x7f06001e;
        public static final int add_request_in_queue_msg = 0x7f06001f;
        public static final int already_queued_msg = 0x7f060020;
        public static final int already_registered = 0x7f060021;

        public static final int app_copyright = 0x7f060022;

        public static final int app_info_prefix_text = 0x7f060023;

        public static final int app_info_suffix_text = 0x7f060024;

        public static final int applicationId = 0x7f060025;

        public static final int article_dir_format = 0x7f060026;

        public static final int article_page = 0x7f060027;

        public static final int article_template_url = 0x7f060028;

        public static final int article_to_fav_offline_msg = 0x7f060029;

        public static final int articles_page = 0x7f06002a;

        public static final int articles_template_url = 0x7f06002b;

        public static final int base_pns_url = 0x7f06002c;

        public static final int base_resources_url = 0x7f06002d;

        public static final int base_url = 0x7f06002e;

        public static final int book_name_key = 0x7f06002f;

        public static final int book_url = 0x7f060030;

        public static final int books = 0x7f060031;

        public static final int btn_exit = 0x7f060032;

        public static final int btn_menu = 0x7f060033;

        public static final int btn_more = 0x7f060034;

        public static final int btn_refresh = 0x7f060035;

        public static final int btn_refresh_all = 0x7f060036;

        public static final int btn_refresh_content = 0x7f060037;

        public static final int btn_reset = 0x7f060038;

        public static final int btn_send_feedback = 0x7f060039;

        public static final int btn_terms_and_condition = 0x7f06003a;

        public static final int can_not_play_video_msg = 0x7f06003b;

        public static final int cancel = 0x7f06003c;

        public static final int categories_page = 0x7f06003d;

        public static final int categories_template_url = 0x7f06003e;

        public static final int close_with_single_quote = 0x7f06003f;

        public static final int common_google_play_services_enable_button = 0x7f060000;

        public static final int common_google_play_services_enable_text = 0x7f060001;

        public static final int common_google_play_services_enable_title = 0x7f060002;

        public static final int common_google_play_services_error_notification_requested_by_msg = 0x7f060003;

        public static final int common_google_play_services_install_button = 0x7f060004;

        public static final int common_google_play_services_install_text_phone = 0x7f060005;

        public static final int common_google_play_services_install_text_tablet = 0x7f060006;

        public static final int common_google_play_services_install_title = 0x7f060007;

        public static final int common_google_play_services_invalid_account_text = 0x7f060008;

        public static final int common_google_play_services_invalid_account_title = 0x7f060009;

        public static final int common_google_play_services_needs_enabling_title = 0x7f06000a;

        public static final int common_google_play_services_network_error_text = 0x7f06000b;

        public static final int common_google_play_services_network_error_title = 0x7f06000c;

        public static final int common_google_play_services_notification_needs_installation_title = 0x7f06000d;

        public static final int common_google_play_services_notification_needs_update_title = 0x7f06000e;

        public static final int common_google_play_services_notification_ticker = 0x7f06000f;

        public static final int common_google_play_services_unknown_issue = 0x7f060010;

        public static final int common_google_play_services_unsupported_date_text = 0x7f060011;

        public static final int common_google_play_services_unsupported_text = 0x7f060012;

        public static final int common_google_play_services_unsupported_title = 0x7f060013;

        public static final int common_google_play_services_update_button = 0x7f060014;

        public static final int common_google_play_services_update_text = 0x7f060015;

        public static final int common_google_play_services_update_title = 0x7f060016;

        public static final int common_signin_button_text = 0x7f060017;

        public static final int common_signin_button_text_long = 0x7f060018;

        public static final int connection_error = 0x7f060040;

        public static final int connection_error_msg = 0x7f060041;

        public static final int content_not_found_msg = 0x7f060042;

        public static final int content_refresh_url = 0x7f060043;

        public static final int continue_action = 0x7f060044;

        public static final int custom_content = 0x7f060045;

        public static final int custom_content_url = 0x7f060046;

        public static final int customization_factory = 0x7f060047;

        public static final int datasystem = 0x7f060048;

        public static final int del_fav = 0x7f060049;

        public static final int delete_fav_article_offline_msg = 0x7f06004a;

        public static final int disable_viewer_setting_msg = 0x7f06004b;

        public static final int document_download_restrictions = 0x7f06004c;

        public static final int done_txt = 0x7f06004d;

        public static final int download_complete_html = 0x7f06004e;

        public static final int download_complete_msg = 0x7f06004f;

        public static final int download_failed_html = 0x7f060050;

        public static final int download_failed_msg = 0x7f060051;

        public static final int download_in_progress_msg = 0x7f060052;

        public static final int download_partial_html = 0x7f060053;

        public static final int download_partial_msg = 0x7f060054;

        public static final int elastic_search_url = 0x7f060055;

        public static final int err_title = 0x7f060056;

        public static final int error_config = 0x7f060057;

        public static final int error_connection_message = 0x7f060058;

        public static final int error_title = 0x7f060059;

        public static final int facebook = 0x7f06005a;

        public static final int favorite_title = 0x7f06005b;

        public static final int favourite_json_url = 0x7f06005c;

        public static final int favourite_template_url = 0x7f06005d;

        public static final int feedback = 0x7f06005e;

        public static final int fetch_accesstoken_script = 0x7f06005f;

        public static final int fetch_cache_status_script = 0x7f060060;

        public static final int fetch_context_script = 0x7f060061;

        public static final int fetch_custom_content_data_script = 0x7f060062;

        public static final int fetch_deviceId_info_script = 0x7f060063;

        public static final int fetch_deviceId_script = 0x7f060064;

        public static final int fetch_localize_message_script = 0x7f060065;

        public static final int fetch_offlinecats_script = 0x7f060066;

        public static final int fetch_skeleton_script = 0x7f060067;

        public static final int first_login_msg = 0x7f060068;

        public static final int four_level_relative_url = 0x7f060069;

        public static final int gcm_deleted = 0x7f06006a;

        public static final int gcm_error = 0x7f06006b;

        public static final int gcm_project_id = 0x7f06006c;

        public static final int gcm_recoverable_error = 0x7f06006d;

        public static final int garlalix_ads_url = 0x7f06006e;

        public static final int get_all_custom_content_url = 0x7f06006f;

        public static final int get_all_reviews_url = 0x7f060070;

        public static final int get_article_based_custom_content_url = 0x7f060071;

        public static final int get_article_json_path = 0x7f060072;

        public static final int get_more_articles_path = 0x7f060073;

        public static final int getnotification_url = 0x7f060074;

        public static final int home_page_url = 0x7f060075;

        public static final int image_caching_title = 0x7f060076;

        public static final int information = 0x7f060077;

        public static final int install_ap_id = 0x7f060078;

        public static final int invalid_garlalix_net_id_msg = 0x7f060079;

        public static final int invalid_login_msg = 0x7f06007a;

        public static final int is_fav = 0x7f06007b;

        public static final int js_add_favorite = 0x7f06007c;

        public static final int js_added_calendar_cb = 0x7f06007d;

        public static final int js_addhash_cb = 0x7f06007e;

        public static final int js_cache_clean_callback = 0x7f06007f;

        public static final int js_cache_clean_callback_with_url_params = 0x7f060080;

        public static final int js_calendar_cb = 0x7f060081;

        public static final int js_callback = 0x7f060082;

        public static final int js_callback_background_to_forground = 0x7f060083;

        public static final int js_callback_quit_to_launch = 0x7f060084;

        public static final int js_cat_archive_callback = 0x7f060085;

        public static final int js_cat_downloaded = 0x7f060086;

        public static final int js_cat_downloaded_failed = 0x7f060087;

        public static final int js_cat_refresh_updated_callback = 0x7f060088;

        public static final int js_deviceinfo_callback = 0x7f060089;

        public static final int js_download_progress_callback = 0x7f06008a;

        public static final int js_event_trigger = 0x7f06008b;

        public static final int js_fav_cb = 0x7f06008c;

        public static final int js_get_context = 0x7f06008d;

        public static final int js_get_publish_data = 0x7f06008e;

        public static final int js_gethash_cb = 0x7f06008f;

        public static final int js_incremental_callback = 0x7f060090;

        public static final int js_incremetal_custom_callback = 0x7f060091;

        public static final int js_otmpl_callback = 0x7f060092;

        public static final int js_product_info_cb = 0x7f060093;

        public static final int js_publish = 0x7f060094;

        public static final int js_purchase_product_cb = 0x7f060095;

        public static final int js_purchase_receipt_cb = 0x7f060096;

        public static final int js_refresh = 0x7f060097;

        public static final int js_remove_favorite = 0x7f060098;

        public static final int js_remove_favorite_item_id = 0x7f060099;

        public static final int js_section_callback = 0x7f06009a;

        public static final int js_section_open_callback = 0x7f06009b;

        public static final int js_set_context = 0x7f06009c;

        public static final int js_set_hash = 0x7f06009d;

        public static final int js_trigger = 0x7f06009e;

        public static final int js_update = 0x7f06009f;

        public static final int json_data = 0x7f0600a0;

        public static final int json_object_url = 0x7f0600a1;

        public static final int json_skeleton_url = 0x7f0600a2;

        public static final int loading_with_tap_to_cancel_msg = 0x7f0600a3;

        public static final int local_image_html_path = 0x7f0600a4;

        public static final int logged_in_already = 0x7f0600a5;

        public static final int login = 0x7f0600a6;

        public static final int login_error_no_access = 0x7f0600a7;

        public static final int login_error_title = 0x7f0600a8;

        public static final int login_successful = 0x7f0600a9;

        public static final int logout_confirmation_msg = 0x7f0600aa;

        public static final int logout_title = 0x7f0600ab;

        public static final int mail_title = 0x7f0600ac;

        public static final int min_tablet_size = 0x7f0600ad;

        public static final int net_id_hint_txt = 0x7f0600ae;

        public static final int net_id_not_available_msg = 0x7f0600af;

        public static final int network_error = 0x7f0600b0;

        public static final int network_error_and_no_favorite_cache = 0x7f0600b1;

        public static final int network_required_on_search_msg = 0x7f0600b2;

        public static final int no_app_available_for_sharing_msg = 0x7f0600b3;

        public static final int no_connection_msg = 0x7f0600b4;

        public static final int no_connection_quit = 0x7f0600b5;

        public static final int no_connection_title = 0x7f0600b6;

        public static final int no_doc_app_available_msg = 0x7f0600b7;

        public static final int no_doc_app_title = 0x7f0600b8;

        public static final int no_internet_connection_on_favorite_cache_msg = 0x7f0600b9;

        public static final int no_internet_msg = 0x7f0600ba;

        public static final int not_creating_pdf_msg = 0x7f0600bb;

        public static final int not_logged_in_msg = 0x7f0600bc;

        public static final int not_ready_google_account = 0x7f0600bd;

        public static final int not_ready_google_account_desc = 0x7f0600be;

        public static final int oProducts_script = 0x7f0600bf;

        public static final int oReceipts_script = 0x7f0600c0;

        public static final int offline_msg = 0x7f0600c1;

        public static final int offline_title = 0x7f0600c2;

        public static final int ohash_script = 0x7f0600c3;

        public static final int ok = 0x7f0600c4;

        public static final int one_level_relative_url = 0x7f0600c5;

        public static final int page_title_meta = 0x7f0600c6;

        public static final int pdf_dialog_title = 0x7f0600c7;

        public static final int please_wait_msg = 0x7f0600c8;

        public static final int post_added_to_fav_msg = 0x7f0600c9;

        public static final int post_removed_from_fav_msg = 0x7f0600ca;

        public static final int preference_log_msg = 0x7f0600cb;

        public static final int preview_mode_script = 0x7f0600cc;

        public static final int pull_to_refresh_from_bottom_pull_label = 0x7f0600cd;

        public static final int pull_to_refresh_from_bottom_refreshing_label = 0x7f0600ce;

        public static final int pull_to_refresh_from_bottom_release_label = 0x7f0600cf;

        public static final int pull_to_refresh_pull_label = 0x7f0600d0;

        public static final int pull_to_refresh_refreshing_label = 0x7f0600d1;

        public static final int pull_to_refresh_release_label = 0x7f0600d2;

        public static final int push_notification = 0x7f0600d3;

        public static final int qr_not_supporting_msg = 0x7f0600d4;

        public static final int qr_scan_title = 0x7f0600d5;

        public static final int refresh_cat_all_articles_url = 0x7f0600d6;

        public static final int refresh_cat_url = 0x7f0600d7;

        public static final int registersettings = 0x7f0600d8;

        public static final int remove_fav_article_offline_msg = 0x7f0600d9;

        public static final int reply_url = 0x7f0600da;

        public static final int request_time_out_message = 0x7f0600db;

        public static final int retry = 0x7f0600dc;

        public static final int review_url = 0x7f0600dd;

        public static final int root_path = 0x7f0600de;

        public static final int root_path_for_system = 0x7f0600df;

        public static final int sdcard_app_dir_path = 0x7f0600e0;

        public static final int search_title = 0x7f0600e1;

        public static final int section_template_url = 0x7f0600e2;

        public static final int server_register_error = 0x7f0600e3;

        public static final int server_registered = 0x7f0600e4;

        public static final int server_registering = 0x7f0600e5;

        public static final int server_unregister_error = 0x7f0600e6;

        public static final int server_unregistered = 0x7f0600e7;

        public static final int share = 0x7f0600e8;

        public static final int sharedesc = 0x7f0600e9;

        public static final int shareimage = 0x7f0600ea;

        public static final int sharelink = 0x7f0600eb;

        public static final int sharemesg = 0x7f0600ec;

        public static final int smart_phone_query = 0x7f0600ed;

        public static final int smart_phone_query_param = 0x7f0600ee;

        public static final int smartphone_url_string = 0x7f0600ef;

        public static final int spb_default_speed = 0x7f0600f0;

        public static final int statistics_url = 0x7f0600f1;

        public static final int template_error_msg = 0x7f0600f2;

        public static final int template_home_error_msg = 0x7f0600f3;

        public static final int template_name_url = 0x7f0600f4;

        public static final int three_level_relative_url = 0x7f0600f5;

        public static final int time_stamp_check_url = 0x7f0600f6;

        public static final int time_stamp_check_url1 = 0x7f0600f7;

        public static final int title_activity_pdf_webview = 0x7f0600f8;

        public static final int title_install_date = 0x7f0600f9;

        public static final int title_install_id = 0x7f0600fa;

        public static final int title_legal_info = 0x7f0600fb;

        public static final int title_major_number = 0x7f0600fc;

        public static final int title_minor_number = 0x7f0600fd;

        public static final int title_package_name = 0x7f0600fe;

        public static final int title_package_nubmer = 0x7f0600ff;

        public static final int title_send_log = 0x7f060100;

        public static final int tmpl_query_param = 0x7f060101;

        public static final int toolbar_page = 0x7f060102;

        public static final int toolbar_template_url = 0x7f060103;

        public static final int tw_fail_msg = 0x7f060104;

        public static final int tw_success_msg = 0x7f060105;

        public static final int tw_success_title = 0x7f060106;

        public static final int twitter_consumerkey = 0x7f060107;

        public static final int twitter_consumersecret = 0x7f060108;

        public static final int two_level_relative_url = 0x7f060109;

        public static final int unable_to_launch_web_page = 0x7f06010a;

        public static final int unreliable_connection_download_msg = 0x7f06010b;

        public static final int unreliable_connection_msg = 0x7f06010c;

        public static final int unreliable_connection_title = 0x7f06010d;

        public static final int update_reply_url = 0x7f06010e;

        public static final int update_review_url = 0x7f06010f;

        public static final int updating_json_category = 0x7f060110;

        public static final int updating_jsondata_title = 0x7f060111;

        public static final int user_setting_smartphone_url = 0x7f060112;

        public static final int user_setting_tablet_url = 0x7f060113;

        public static final int video_title = 0x7f060114;

        public static final int wallet_buy_button_place_holder = 0x7f060019;

        public static final int workspace_login = 0x7f060115;

        public static final int ws_feedback = 0x7f060116;

        public static final int ws_terms = 0x7f060117;

        public static final int yes = 0x7f060118;

        public static final int youtube_player_error_msg = 0x7f060119;

        public static final int youtubeplayer_key = 0x7f06011a;

        public static final int zero_level_relative_url = 0x7f06011b;
    }

    public static final class style {

        public static final int AppHomeTheme = 0x7f090001;

        public static final int ProgressButton = 0x7f090002;

        public static final int ProgressButton_Pin = 0x7f090003;

        public static final int ProgressButton_Pin_Compat = 0x7f090004;

        public static final int SmoothProgressBar = 0x7f090000;

        public static final int TabButton = 0x7f090005;

        public static final int TextAppearance_TabPageIndicator = 0x7f090006;

        public static final int Theme_IAPTheme = 0x7f090007;

        public static final int Theme_PageIndicatorDefaults = 0x7f090008;

        public static final int Theme_SmoothProgressBarDefaults = 0x7f090009;

        public static final int WalletFragmentDefaultButtonTextAppearance = 0x7f09000a;

        public static final int WalletFragmentDefaultDetailsHeaderTextAppearance = 0x7f09000b;

        public static final int WalletFragmentDefaultDetailsTextAppearance = 0x7f09000c;

        public static final int WalletFragmentDefaultStyle = 0x7f09000d;

        public static final int Widget = 0x7f09000e;

        public static final int Widget_CirclePageIndicator = 0x7f09000f;

        public static final int Widget_ProgressBar_PullToRefresh = 0x7f090010;

        public static final int Widget_TabPageIndicator = 0x7f090011;

        public static final int Widget_TabPageIndicator_Text = 0x7f090012;

        public static final int Widget_TitlePageIndicator = 0x7f090013;

        public static final int bold_header = 0x7f090014;

        public static final int dark_bold_header = 0x7f090015;

        public static final int dark_header_base = 0x7f090016;

        public static final int header = 0x7f090017;

        public static final int header_base = 0x7f090018;

        public static final int tabBtn = 0x7f090019;
    }

    public static final class styleable {

        public static final int[] AdsAttrs = { 0x7f010002, 0x7f010003, 0x7f010004 };

        public static final int AdsAttrs_adSize = 0;

        public static final int AdsAttrs_adSizes = 1;
        public static final int AdsAttrs_adUnitId = 2;

        public static final int[] CirclePageIndicator = { 0x7f010005, 0x7f010006, 0x7f010007, 0x7f010008, 0x7f010009, 0x7f01000a,
                0x7f01000b };

        public static final int CirclePageIndicator_centered = 0;

        public static final int CirclePageIndicator_fillColor = 1;
        public static final int CirclePageIndicator_orientation = 2;
        public static final int CirclePageIndicator_radius = 3;

        public static final int CirclePageIndicator_snap = 4;

        public static final int CirclePageIndicator_strokeColor = 5;

        public static final int CirclePageIndicator_strokeWidth = 6;

        public static final int[] MapAttrs = { 0x7f01000c, 0x7f01000d, 0x7f01000e, 0x7f01000f, 0x7f010010, 0x7f010011, 0x7f010012,
                0x7f010013, 0x7f010014, 0x7f010015, 0x7f010016, 0x7f010017, 0x7f010018, 0x7f010019 };

        public static final int MapAttrs_cameraBearing = 1;

        public static final int MapAttrs_cameraTargetLat = 2;
        public static final int MapAttrs_cameraTargetLng = 3;

        public static final int MapAttrs_cameraTilt = 4;

        public static final int MapAttrs_cameraZoom = 5;

        public static final int MapAttrs_mapType = 0;

        public static final int MapAttrs_uiCompass = 6;

        public static final int MapAttrs_uiRotateGestures = 7;

        public static final int MapAttrs_uiScrollGestures = 8;

        public static final int MapAttrs_uiTiltGestures = 9;

        public static final int MapAttrs_uiZoomControls = 10;

        public static final int MapAttrs_uiZoomGestures = 11;

        public static final int MapAttrs_useViewLifecycle = 12;

        public static final int MapAttrs_zOrderOnTop = 13;

        public static final int[] ProgressButton = { 0x010100d4, 0x010100da, 0x010100e5, 0x7f01001a, 0x7f01001b, 0x7f01001c,
                0x7f01001d, 0x7f01001e, 0x7f01001f, 0x7f010020, 0x7f010021, 0x7f010022, 0x7f010023, 0x7f010024, 0x7f010025, 0x7f010026 };

        public static final int ProgressButton_android_background = 0;

        public static final int ProgressButton_android_clickable = 2;
        public static final int ProgressButton_android_focusable = 1;
        public static final int ProgressButton_animating = 12;
        public static final int ProgressButton_animationDelay = 14;
        public static final int ProgressButton_animationSpeed = 13;
        public static final int ProgressButton_animationStripWidth = 15;
        public static final int ProgressButton_circleColor = 5;
        public static final int ProgressButton_innerSize = 10;
        public static final int ProgressButton_max = 4;
        public static final int ProgressButton_pinned = 11;
        public static final int ProgressButton_pinnedDrawable = 7;
        public static final int ProgressButton_progress = 3;
        public static final int ProgressButton_progressColor = 6;
        public static final int ProgressButton_shadowDrawable = 9;
        public static final int ProgressButton_unpinnedDrawable = 8;
        public static final int[] PullToRefreshHeader = { 0x7f010027, 0x7f010028, 0x7f010029, 0x7f01002a, 0x7f01002b, 0x7f01002c,
                0x7f01002d, 0x7f01002e, 0x7f01002f };

        public static final int PullToRefreshHeader_ptrHeaderBackground = 0;

        public static final int PullToRefreshHeader_ptrHeaderHeight = 1;
        public static final int PullToRefreshHeader_ptrHeaderTitleTextAppearance = 2;
        public static final int PullToRefreshHeader_ptrProgressBarColor = 3;
        public static final int PullToRefreshHeader_ptrProgressBarHeight = 5;
        public static final int PullToRefreshHeader_ptrProgressBarStyle = 4;
        public static final int PullToRefreshHeader_ptrPullText = 6;
        public static final int PullToRefreshHeader_ptrRefreshingText = 7;
        public static final int PullToRefreshHeader_ptrReleaseText = 8;
        public static final int[] PullToRefreshView = { 0x7f010030 };

        public static final int PullToRefreshView_ptrViewDelegateClass = 0;
        public static final int[] SmoothProgressBar = { 0x7f010031, 0x7f010032, 0x7f010033, 0x7f010034, 0x7f010035, 0x7f010036,
                0x7f010037, 0x7f010038, 0x7f010039, 0x7f01003a };

        public static final int SmoothProgressBar_spbStyle = 0;

        public static final int SmoothProgressBar_spb_color = 1;
        public static final int SmoothProgressBar_spb_colors = 9;
        public static final int SmoothProgressBar_spb_interpolator = 6;
        public static final int SmoothProgressBar_spb_mirror_mode = 8;
        public static final int SmoothProgressBar_spb_reversed = 7;
        public static final int SmoothProgressBar_spb_sections_count = 4;
        public static final int SmoothProgressBar_spb_speed = 5;
        public static final int SmoothProgressBar_spb_stroke_separator_length = 3;
        public static final int SmoothProgressBar_spb_stroke_width = 2;
        public static final int[] TitlePageIndicator = { 0x7f01003b, 0x7f01003c, 0x7f01003d, 0x7f01003e, 0x7f01003f, 0x7f010040,
                0x7f010041, 0x7f010042, 0x7f010043, 0x7f010044, 0x7f010045, 0x7f010046, 0x7f010047 };

        public static final int TitlePageIndicator_clipPadding = 0;

        public static final int TitlePageIndicator_footerColor = 1;

        public static final int TitlePageIndicator_footerIndicatorHeight = 4;

        public static final int TitlePageIndicator_footerIndicatorStyle = 3;

        public static final int TitlePageIndicator_footerIndicatorUnderlinePadding = 5;

        public static final int TitlePageIndicator_footerLineHeight = 2;

        public static final int TitlePageIndicator_footerPadding = 6;

        public static final int TitlePageIndicator_selectedBold = 8;

        public static final int TitlePageIndicator_selectedColor = 7;
        public static final int TitlePageIndicator_textColor = 9;
        public static final int TitlePageIndicator_textSize = 10;
        public static final int TitlePageIndicator_titlePadding = 11;
        public static final int TitlePageIndicator_topPadding = 12;
        public static final int[] ViewPagerIndicator = { 0x7f010048, 0x7f010049, 0x7f01004a, 0x7f01004b };

        public static final int ViewPagerIndicator_vpiCirclePageIndicatorStyle = 0;
        public static final int ViewPagerIndicator_vpiTabPageIndicatorStyle = 2;
        public static final int ViewPagerIndicator_vpiTabTextStyle = 3;
        public static final int ViewPagerIndicator_vpiTitlePageIndicatorStyle = 1;

        public static final int[] WalletFragmentOptions = { 0x7f01004c, 0x7f01004d, 0x7f01004e, 0x7f01004f };

        public static final int WalletFragmentOptions_fragmentMode = 3;

        public static final int WalletFragmentOptions_fragmentStyle = 2;
        public static final int WalletFragmentOptions_environment = 1;
        public static final int WalletFragmentOptions_theme = 0;

        public static final int[] WalletFragmentStyle = { 0x7f010050, 0x7f010051, 0x7f010052, 0x7f010053, 0x7f010054, 0x7f010055,
                0x7f010056, 0x7f010057, 0x7f010058, 0x7f010059, 0x7f01005a };

        public static final int WalletFragmentStyle_buyButtonAppearance = 3;

        public static final int WalletFragmentStyle_buyButtonHeight = 0;

        public static final int WalletFragmentStyle_buyButtonText = 2;

        public static final int WalletFragmentStyle_buyButtonWidth = 1;

        public static final int WalletFragmentStyle_maskedWalletDetailsBackground = 6;

        public static final int WalletFragmentStyle_maskedWalletDetailsButtonBackground = 8;

        public static final int WalletFragmentStyle_maskedWalletDetailsButtonTextAppearance = 7;

        public static final int WalletFragmentStyle_maskedWalletDetailsHeaderTextAppearance = 5;

        public static final int WalletFragmentStyle_maskedWalletDetailsLogoImageType = 0xa;

        public static final int WalletFragmentStyle_maskedWalletDetailsLogoTextColor = 9;

        public static final int WalletFragmentStyle_maskedWalletDetailsTextAppearance = 4;
    }

    public static final class xml {

        public static final int about_settings = 0x7f050000;

        public static final int developer_settings = 0x7f050001;

        public static final int settings_headers = 0x7f050002;
    }

}
