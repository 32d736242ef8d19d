package com.dalnero.fusion;

public final class R {
    private R() {}

    public static final class anim {
        private anim() {}

        public static int kids_focus_in = 2130771997;

        public static int kids_focus_out = 2130771998;

        public static int shimmer_pulse = 2130772016;
    }

    public static final class bool {
        private bool() {}

        public static int home_hero_fullscreen_backdrop = 2131034117;

        public static int home_hero_show_genre = 2131034118;
    }

    public static final class color {
        private color() {}

        public static int accent = 2131099673;

        public static int accent_color = 2131099674;

        public static int bg = 2131099683;

        public static int bg_color_load = 2131099684;

        public static int bg_home_imperio = 2131099685;

        public static int black = 2131099686;

        public static int black_overlay_80 = 2131099687;

        public static int border_blue_medium = 2131099688;

        public static int brand_accent = 2131099689;

        public static int brand_error_alpha_33 = 2131099690;

        public static int brand_gradient_dark_center = 2131099691;

        public static int brand_gradient_dark_end = 2131099692;

        public static int brand_gradient_dark_start = 2131099693;

        public static int brand_primary = 2131099694;

        public static int brand_primary_00 = 2131099695;

        public static int brand_primary_05 = 2131099696;

        public static int brand_primary_10 = 2131099697;

        public static int brand_primary_13 = 2131099698;

        public static int brand_primary_20 = 2131099699;

        public static int brand_primary_25 = 2131099700;

        public static int brand_primary_31 = 2131099701;

        public static int brand_primary_50 = 2131099702;

        public static int brand_primary_80 = 2131099703;

        public static int brand_primary_dark = 2131099704;

        public static int brand_primary_light = 2131099705;

        public static int brand_red_20 = 2131099706;

        public static int brand_red_dark_20 = 2131099707;

        public static int brand_red_soft_40 = 2131099708;

        public static int brand_red_soft_45 = 2131099709;

        public static int campeonato_card_bg = 2131099718;

        public static int campeonato_card_stroke = 2131099719;

        public static int channel_card_bg = 2131099724;

        public static int channel_card_featured_bg = 2131099725;

        public static int channel_card_stroke = 2131099726;

        public static int dark_background = 2131099738;

        public static int details_accent_gold = 2131099777;

        public static int details_accent_primary = 2131099778;

        public static int details_accent_secondary = 2131099779;

        public static int details_background_dark = 2131099780;

        public static int details_button_primary = 2131099781;

        public static int details_button_secondary = 2131099782;

        public static int details_button_text = 2131099783;

        public static int details_card_background = 2131099784;

        public static int details_overlay_dark = 2131099785;

        public static int details_overlay_light = 2131099786;

        public static int details_overlay_medium = 2131099787;

        public static int details_primary_dark = 2131099788;

        public static int details_progress_background = 2131099789;

        public static int details_progress_filled = 2131099790;

        public static int details_text_primary = 2131099791;

        public static int details_text_secondary = 2131099792;

        public static int details_text_tertiary = 2131099793;

        public static int dialog_card_bg = 2131099794;

        public static int dialog_card_stroke = 2131099795;

        public static int end_imperio = 2131099800;

        public static int focus_cyan_glow = 2131099810;

        public static int focus_cyan_glow_selected = 2131099811;

        public static int focus_cyan_primary = 2131099812;

        public static int focus_cyan_selected = 2131099813;

        public static int focus_white = 2131099814;

        public static int focus_white_selected = 2131099815;

        public static int focus_white_transparent = 2131099816;

        public static int game_card_bg = 2131099819;

        public static int game_card_stroke = 2131099820;

        public static int game_status_indicator = 2131099821;

        public static int gradient_dark_end = 2131099822;

        public static int gradient_dark_start = 2131099823;

        public static int home_global_scrim = 2131099826;

        public static int hometextcolor = 2131099827;

        public static int ic_banner_background = 2131099828;

        public static int ic_channel_background = 2131099829;

        public static int ic_launcher_background = 2131099830;

        public static int keyboard_button_text_color = 2131099831;

        public static int live_indicator = 2131099885;

        public static int main_dark_overlay = 2131100318;

        public static int migrar_button_bg = 2131100483;

        public static int migrar_button_focus_bg = 2131100484;

        public static int migrar_button_focus_stroke = 2131100485;

        public static int migrar_button_pressed_bg = 2131100486;

        public static int migrar_message_bg = 2131100487;

        public static int migrar_message_stroke = 2131100488;

        public static int migrar_nav_bg = 2131100489;

        public static int migrar_nav_selected_bg = 2131100490;

        public static int migrar_panel_bg = 2131100491;

        public static int migrar_panel_stroke = 2131100492;

        public static int migrar_text_primary = 2131100493;

        public static int ns_classic_primary = 2131100552;

        public static int pressed_blue = 2131100553;

        public static int pressed_blue_border = 2131100554;

        public static int primary = 2131100555;

        public static int primary_dark = 2131100556;

        public static int professional_accent = 2131100565;

        public static int professional_accent_light = 2131100566;

        public static int professional_background = 2131100567;

        public static int professional_card_background = 2131100568;

        public static int professional_card_background_focused = 2131100569;

        public static int professional_card_stroke = 2131100570;

        public static int professional_card_stroke_focused = 2131100571;

        public static int professional_championship_background = 2131100572;

        public static int professional_championship_background_focused = 2131100573;

        public static int professional_championship_background_selected = 2131100574;

        public static int professional_championship_text = 2131100575;

        public static int professional_championship_text_selected = 2131100576;

        public static int professional_channel_background = 2131100577;

        public static int professional_channel_background_focused = 2131100578;

        public static int professional_channel_text = 2131100579;

        public static int professional_channel_text_focused = 2131100580;

        public static int professional_focus_glow = 2131100581;

        public static int professional_focus_primary = 2131100582;

        public static int professional_focus_secondary = 2131100583;

        public static int professional_gradient_center = 2131100584;

        public static int professional_gradient_end = 2131100585;

        public static int professional_gradient_start = 2131100586;

        public static int professional_logo_background = 2131100587;

        public static int professional_logo_border = 2131100588;

        public static int professional_overlay_dark = 2131100589;

        public static int professional_overlay_light = 2131100590;

        public static int professional_overlay_medium = 2131100591;

        public static int professional_popup_background = 2131100592;

        public static int professional_popup_border = 2131100593;

        public static int professional_popup_overlay = 2131100594;

        public static int professional_primary = 2131100595;

        public static int professional_primary_dark = 2131100596;

        public static int professional_shadow_dark = 2131100597;

        public static int professional_shadow_light = 2131100598;

        public static int professional_shadow_medium = 2131100599;

        public static int professional_signal_excellent = 2131100600;

        public static int professional_signal_good = 2131100601;

        public static int professional_signal_inactive = 2131100602;

        public static int professional_signal_medium = 2131100603;

        public static int professional_signal_poor = 2131100604;

        public static int professional_status_background = 2131100605;

        public static int professional_status_finished = 2131100606;

        public static int professional_status_finished_background = 2131100607;

        public static int professional_status_live = 2131100608;

        public static int professional_status_live_background = 2131100609;

        public static int professional_status_scheduled = 2131100610;

        public static int professional_status_scheduled_background = 2131100611;

        public static int professional_status_text = 2131100612;

        public static int professional_surface = 2131100613;

        public static int professional_surface_variant = 2131100614;

        public static int professional_team_name = 2131100615;

        public static int professional_team_name_focused = 2131100616;

        public static int professional_text_primary = 2131100617;

        public static int professional_text_secondary = 2131100618;

        public static int professional_text_tertiary = 2131100619;

        public static int professional_vs_background_end = 2131100620;

        public static int professional_vs_background_start = 2131100621;

        public static int professional_vs_shadow = 2131100622;

        public static int professional_vs_text = 2131100623;

        public static int purple_200 = 2131100624;

        public static int purple_500 = 2131100625;

        public static int purple_700 = 2131100626;

        public static int roxo_tranparent_imperio = 2131100629;

        public static int selector_icon_text_focus = 2131100634;

        public static int selector_item_normal = 2131100635;

        public static int selector_item_pressed = 2131100636;

        public static int start_imperio = 2131100637;

        public static int streaming_dynamic_section_indicator = 2131100638;

        public static int success_color = 2131100639;

        public static int teal_200 = 2131100646;

        public static int teal_700 = 2131100647;

        public static int text_focused_white_d6 = 2131100648;

        public static int text_focused_white_e5 = 2131100649;

        public static int text_hint = 2131100650;

        public static int text_secondary = 2131100651;

        public static int top_nav_accent_purple = 2131100654;

        public static int warning_color = 2131100655;

        public static int white = 2131100656;

        public static int white_40 = 2131100657;

        public static int yellow = 2131100658;
    }

    public static final class dimen {
        private dimen() {}

        public static int _100sdp = 2131165184;

        public static int _10sdp = 2131165194;

        public static int _110sdp = 2131165195;

        public static int _12sdp = 2131165216;

        public static int _12ssp = 2131165217;

        public static int _140sdp = 2131165229;

        public static int _14ssp = 2131165240;

        public static int _15sdp = 2131165251;

        public static int _16ssp = 2131165263;

        public static int _1sdp = 2131165297;

        public static int _20sdp = 2131165308;

        public static int _220sdp = 2131165320;

        public static int _24sdp = 2131165352;

        public static int _25sdp = 2131165363;

        public static int _26sdp = 2131165374;

        public static int _28sdp = 2131165396;

        public static int _2sdp = 2131165408;

        public static int _300sdp = 2131165409;

        public static int _30sdp = 2131165419;

        public static int _33sdp = 2131165452;

        public static int _35sdp = 2131165474;

        public static int _3sdp = 2131165519;

        public static int _400sdp = 2131165520;

        public static int _40sdp = 2131165530;

        public static int _4sdp = 2131165630;

        public static int _50sdp = 2131165641;

        public static int _55sdp = 2131165696;

        public static int _5sdp = 2131165741;

        public static int _5ssp = 2131165742;

        public static int _60sdp = 2131165744;

        public static int _63sdp = 2131165747;

        public static int _6sdp = 2131165754;

        public static int _6ssp = 2131165755;

        public static int _70sdp = 2131165756;

        public static int _75sdp = 2131165761;

        public static int _7sdp = 2131165766;

        public static int _7ssp = 2131165767;

        public static int _80sdp = 2131165768;

        public static int _8sdp = 2131165778;

        public static int _8ssp = 2131165779;

        public static int _90sdp = 2131165780;

        public static int _93sdp = 2131165783;

        public static int _9ssp = 2131165791;

        public static int account_selection_add_btn_margin_top = 2131165933;

        public static int account_selection_add_btn_min_height = 2131165934;

        public static int account_selection_add_btn_min_width = 2131165935;

        public static int account_selection_add_btn_padding_h = 2131165936;

        public static int account_selection_add_btn_padding_v = 2131165937;

        public static int account_selection_add_btn_text_size = 2131165938;

        public static int account_selection_content_padding = 2131165939;

        public static int account_selection_grid_padding = 2131165940;

        public static int account_selection_mac_margin_end = 2131165941;

        public static int account_selection_mac_margin_top = 2131165942;

        public static int account_selection_mac_padding_h = 2131165943;

        public static int account_selection_mac_padding_v = 2131165944;

        public static int account_selection_mac_text_size = 2131165945;

        public static int account_selection_title_margin_bottom = 2131165946;

        public static int account_selection_title_max_width = 2131165947;

        public static int account_selection_title_size = 2131165948;

        public static int activity_horizontal_margin = 2131165949;

        public static int activity_vertical_margin = 2131165950;

        public static int badge_icon_size = 2131165952;

        public static int badge_margin = 2131165953;

        public static int badge_padding_h = 2131165954;

        public static int badge_padding_horizontal = 2131165955;

        public static int badge_padding_v = 2131165956;

        public static int badge_padding_vertical = 2131165957;

        public static int badge_text_size = 2131165958;

        public static int card_corner_radius = 2131165959;

        public static int card_height_base = 2131165960;

        public static int card_home_channel_height = 2131165961;

        public static int card_home_channel_width = 2131165962;

        public static int card_home_height = 2131165963;

        public static int card_home_width = 2131165964;

        public static int card_kids_height = 2131165965;

        public static int card_kids_width = 2131165966;

        public static int card_margin = 2131165967;

        public static int card_movie_height = 2131165968;

        public static int card_movie_margin_horizontal = 2131165969;

        public static int card_movie_margin_vertical = 2131165970;

        public static int card_movie_width = 2131165971;

        public static int card_padding = 2131165972;

        public static int card_progress_height = 2131165973;

        public static int card_progress_width = 2131165974;

        public static int card_streaming_dynamic_height = 2131165975;

        public static int card_streaming_dynamic_width = 2131165976;

        public static int card_width_base = 2131165977;

        public static int catalog_poster_card_padding = 2131165981;

        public static int catalog_poster_inner_corner_radius = 2131165982;

        public static int catalog_poster_outer_corner_radius = 2131165983;

        public static int catalog_poster_title_padding_bottom = 2131165984;

        public static int catalog_poster_title_padding_horizontal = 2131165985;

        public static int catalog_poster_title_padding_top = 2131165986;

        public static int catalog_poster_title_text_size = 2131165987;

        public static int category_title_size = 2131165988;

        public static int channel_info_bar_inner_padding_horizontal = 2131165989;

        public static int channel_info_bar_inner_padding_vertical = 2131165990;

        public static int channel_info_bar_margin_horizontal = 2131165991;

        public static int channel_info_bar_padding_bottom = 2131165992;

        public static int channel_info_bar_padding_horizontal = 2131165993;

        public static int channel_info_center_margin_horizontal = 2131165994;

        public static int channel_info_fav_icon_margin_start = 2131165995;

        public static int channel_info_fav_icon_padding = 2131165996;

        public static int channel_info_fav_icon_size = 2131165997;

        public static int channel_info_live_badge_margin_top = 2131165998;

        public static int channel_info_live_badge_padding_horizontal = 2131165999;

        public static int channel_info_live_badge_padding_vertical = 2131166000;

        public static int channel_info_live_dot_margin_end = 2131166001;

        public static int channel_info_live_dot_size = 2131166002;

        public static int channel_info_live_text_size = 2131166003;

        public static int channel_info_logo_frame_padding = 2131166004;

        public static int channel_info_logo_size = 2131166005;

        public static int channel_info_program_margin_top = 2131166006;

        public static int channel_info_program_text_size = 2131166007;

        public static int channel_info_progress_height = 2131166008;

        public static int channel_info_progress_margin_top = 2131166009;

        public static int channel_info_quality_chip_margin_end = 2131166010;

        public static int channel_info_quality_chip_min_width = 2131166011;

        public static int channel_info_quality_chip_text_size = 2131166012;

        public static int channel_info_time_margin_top = 2131166013;

        public static int channel_info_time_text_size = 2131166014;

        public static int channel_info_title_text_size = 2131166015;

        public static int channels_category_item_icon_size = 2131166016;

        public static int channels_category_item_padding = 2131166017;

        public static int channels_category_item_text_size = 2131166018;

        public static int channels_category_panel_inner_padding_start = 2131166019;

        public static int channels_category_panel_width = 2131166020;

        public static int channels_channel_fav_icon_size = 2131166021;

        public static int channels_channel_item_padding = 2131166022;

        public static int channels_channel_item_subtitle_text_size = 2131166023;

        public static int channels_channel_item_text_size = 2131166024;

        public static int channels_channel_logo_size = 2131166025;

        public static int channels_channel_panel_width = 2131166026;

        public static int channels_channel_subtitle_text_size = 2131166027;

        public static int channels_container_padding = 2131166028;

        public static int channels_divider_margin_horizontal = 2131166029;

        public static int channels_divider_margin_vertical = 2131166030;

        public static int channels_epg_header_margin_end = 2131166031;

        public static int channels_epg_header_margin_top = 2131166032;

        public static int channels_epg_item_margin = 2131166033;

        public static int channels_epg_item_margin_top = 2131166034;

        public static int channels_epg_item_padding = 2131166035;

        public static int channels_epg_item_time_size = 2131166036;

        public static int channels_epg_item_title_size = 2131166037;

        public static int channels_epg_panel_width = 2131166038;

        public static int channels_epg_title_margin_bottom = 2131166039;

        public static int channels_epg_title_size = 2131166040;

        public static int channels_header_icon_size = 2131166041;

        public static int channels_menu_bar_padding_start = 2131166042;

        public static int channels_menu_bar_padding_top = 2131166043;

        public static int channels_menus_container_padding_start = 2131166044;

        public static int channels_menus_container_padding_vertical = 2131166045;

        public static int channels_panel_header_padding_vertical = 2131166046;

        public static int channels_panel_padding = 2131166047;

        public static int channels_recycler_padding = 2131166048;

        public static int channels_search_icon_margin = 2131166049;

        public static int channels_search_icon_margin_start = 2131166050;

        public static int channels_search_icon_size = 2131166051;

        public static int channels_search_margin_bottom = 2131166052;

        public static int channels_search_padding = 2131166053;

        public static int channels_search_text_size = 2131166054;

        public static int details_backdrop_height = 2131166113;

        public static int details_button_height = 2131166114;

        public static int details_content_card_height = 2131166115;

        public static int details_content_card_spacing = 2131166116;

        public static int details_content_card_width = 2131166117;

        public static int details_corner_radius_button = 2131166118;

        public static int details_corner_radius_large = 2131166119;

        public static int details_corner_radius_medium = 2131166120;

        public static int details_corner_radius_small = 2131166121;

        public static int details_elevation_button = 2131166122;

        public static int details_elevation_button_raised = 2131166123;

        public static int details_elevation_card = 2131166124;

        public static int details_elevation_card_raised = 2131166125;

        public static int details_episode_card_height = 2131166126;

        public static int details_episode_thumbnail_height = 2131166127;

        public static int details_episode_thumbnail_width = 2131166128;

        public static int details_spacing_large = 2131166129;

        public static int details_spacing_medium = 2131166130;

        public static int details_spacing_small = 2131166131;

        public static int details_spacing_tiny = 2131166132;

        public static int details_spacing_xlarge = 2131166133;

        public static int details_spacing_xxlarge = 2131166134;

        public static int details_text_body = 2131166135;

        public static int details_text_button = 2131166136;

        public static int details_text_caption = 2131166137;

        public static int details_text_section_header = 2131166138;

        public static int details_text_title = 2131166139;

        public static int episode_card_corner_radius = 2131166142;

        public static int episode_card_label_margin_bottom = 2131166143;

        public static int episode_card_label_text_size = 2131166144;

        public static int episode_card_margin_bottom = 2131166145;

        public static int episode_card_margin_horizontal = 2131166146;

        public static int episode_card_progress_text_size = 2131166147;

        public static int episode_card_thumb_height = 2131166148;

        public static int episode_card_title_icon_size = 2131166149;

        public static int episode_card_title_margin_top = 2131166150;

        public static int episode_card_title_text_size = 2131166151;

        public static int episode_card_width = 2131166152;

        public static int filmes_card_margin = 2131166191;

        public static int filmes_card_spacing = 2131166192;

        public static int filmes_categories_margin_end = 2131166193;

        public static int filmes_categories_padding_bottom = 2131166194;

        public static int filmes_categories_padding_top = 2131166195;

        public static int filmes_categories_panel_width = 2131166196;

        public static int filmes_container_padding_end = 2131166197;

        public static int filmes_container_padding_start = 2131166198;

        public static int filmes_container_padding_top = 2131166199;

        public static int filmes_divider_width = 2131166200;

        public static int filmes_loading_progress_size = 2131166201;

        public static int filmes_recycler_padding_bottom = 2131166202;

        public static int filmes_recycler_padding_horizontal = 2131166203;

        public static int filmes_recycler_padding_top = 2131166204;

        public static int filmes_search_bar_width = 2131166205;

        public static int filmes_search_icon_margin_start = 2131166206;

        public static int filmes_search_icon_size = 2131166207;

        public static int filmes_search_margin_bottom = 2131166208;

        public static int filmes_search_max_width = 2131166209;

        public static int filmes_search_padding = 2131166210;

        public static int filmes_search_text_size = 2131166211;

        public static int filmes_series_screen_padding_top = 2131166212;

        public static int filmes_top_bar_height = 2131166213;

        public static int filmes_top_bar_padding_horizontal = 2131166214;

        public static int filmes_top_bar_text_size = 2131166215;

        public static int filmes_top_categories_height = 2131166216;

        public static int futebol_champ_item_margin_start = 2131166217;

        public static int futebol_champ_item_margin_top = 2131166218;

        public static int futebol_champ_item_min_height = 2131166219;

        public static int futebol_champ_item_padding = 2131166220;

        public static int futebol_champ_logo_size = 2131166221;

        public static int futebol_champ_text_margin_top = 2131166222;

        public static int futebol_champ_text_padding_bottom = 2131166223;

        public static int futebol_champ_text_size = 2131166224;

        public static int futebol_championship_menu_margin_end = 2131166225;

        public static int futebol_championship_menu_width = 2131166226;

        public static int futebol_game_card_elevation = 2131166227;

        public static int futebol_game_card_height = 2131166228;

        public static int futebol_game_card_margin_top = 2131166229;

        public static int futebol_game_card_padding = 2131166230;

        public static int futebol_game_team_margin_start = 2131166231;

        public static int futebol_games_margin_start = 2131166232;

        public static int futebol_grid_padding_h = 2131166233;

        public static int futebol_grid_padding_top = 2131166234;

        public static int futebol_root_padding_bottom = 2131166235;

        public static int futebol_root_padding_end = 2131166236;

        public static int futebol_root_padding_start = 2131166237;

        public static int futebol_screen_padding_top = 2131166238;

        public static int futebol_sport_icon_size = 2131166239;

        public static int futebol_sport_item_margin_bottom = 2131166240;

        public static int futebol_sport_item_min_height = 2131166241;

        public static int futebol_sport_item_padding = 2131166242;

        public static int futebol_sport_text_margin_top = 2131166243;

        public static int futebol_sport_text_padding_h = 2131166244;

        public static int futebol_sport_text_size = 2131166245;

        public static int futebol_sports_menu_margin_end = 2131166246;

        public static int futebol_sports_menu_padding_h = 2131166247;

        public static int futebol_sports_menu_width = 2131166248;

        public static int futebol_status_margin_h = 2131166249;

        public static int futebol_status_margin_top = 2131166250;

        public static int futebol_status_padding = 2131166251;

        public static int futebol_status_text_size = 2131166252;

        public static int futebol_status_width = 2131166253;

        public static int futebol_team_logo_margin = 2131166254;

        public static int futebol_team_logo_size = 2131166255;

        public static int futebol_team_text_size = 2131166256;

        public static int futebol_vs_height = 2131166257;

        public static int futebol_vs_icon_size = 2131166258;

        public static int hero_action_button_icon_margin_right = 2131166259;

        public static int hero_action_button_margin_start = 2131166260;

        public static int hero_action_buttons_margin_top = 2131166261;

        public static int hero_banner_height = 2131166262;

        public static int hero_bottom_bridge_height = 2131166263;

        public static int hero_button_height = 2131166264;

        public static int hero_button_icon_margin = 2131166265;

        public static int hero_button_icon_size = 2131166266;

        public static int hero_button_min_height = 2131166267;

        public static int hero_button_padding_horizontal = 2131166268;

        public static int hero_button_padding_vertical = 2131166269;

        public static int hero_button_text_size = 2131166270;

        public static int hero_cast_margin_top = 2131166271;

        public static int hero_chip_margin = 2131166272;

        public static int hero_chip_padding_horizontal = 2131166273;

        public static int hero_chip_padding_vertical = 2131166274;

        public static int hero_chip_text_size = 2131166275;

        public static int hero_chips_margin_top = 2131166276;

        public static int hero_directed_margin_top = 2131166277;

        public static int hero_dots_margin_bottom = 2131166278;

        public static int hero_info_chip_margin_left = 2131166279;

        public static int hero_info_row_margin_top = 2131166280;

        public static int hero_info_size = 2131166281;

        public static int hero_label_text_size = 2131166282;

        public static int hero_padding_bottom = 2131166283;

        public static int hero_padding_end = 2131166284;

        public static int hero_padding_start = 2131166285;

        public static int hero_padding_top = 2131166286;

        public static int hero_plot_margin_left = 2131166287;

        public static int hero_plot_margin_top = 2131166288;

        public static int hero_plot_text_size = 2131166289;

        public static int hero_subtitle_size = 2131166290;

        public static int hero_text_container_margin_start = 2131166291;

        public static int hero_text_container_margin_top = 2131166292;

        public static int hero_text_margin_start = 2131166293;

        public static int hero_text_margin_top = 2131166294;

        public static int hero_title_logo_height = 2131166295;

        public static int hero_title_logo_width = 2131166296;

        public static int hero_title_size = 2131166297;

        public static int hero_title_text_size = 2131166298;

        public static int home_carousel_row_height = 2131166306;

        public static int home_poster_border_inset = 2131166307;

        public static int home_poster_corner_radius = 2131166308;

        public static int home_recent_section_extra_top = 2131166309;

        public static int info_arrow_size = 2131166310;

        public static int info_bar_height = 2131166311;

        public static int info_bottom_btn_row_margin_top = 2131166312;

        public static int info_bottom_btn_text_size = 2131166313;

        public static int info_bottom_live_text_size = 2131166314;

        public static int info_bottom_logo_size = 2131166315;

        public static int info_bottom_program_text_size = 2131166316;

        public static int info_bottom_section_padding_bottom = 2131166317;

        public static int info_bottom_time_text_size = 2131166318;

        public static int info_btn_fullscreen_w = 2131166319;

        public static int info_btn_height = 2131166320;

        public static int info_btn_margin = 2131166321;

        public static int info_btn_original_w = 2131166322;

        public static int info_card_height = 2131166323;

        public static int info_card_logo_h = 2131166324;

        public static int info_card_margin = 2131166325;

        public static int info_channel_number_text_size = 2131166326;

        public static int info_chip_margin_h = 2131166327;

        public static int info_chip_pad_v = 2131166328;

        public static int info_epg_divider_h = 2131166329;

        public static int info_epg_margin = 2131166330;

        public static int info_epg_next_size = 2131166331;

        public static int info_epg_row_height = 2131166332;

        public static int info_left_card_min_width = 2131166333;

        public static int info_left_card_padding_bottom = 2131166334;

        public static int info_left_logo_size = 2131166335;

        public static int info_left_quality_text_size = 2131166336;

        public static int info_left_title_text_size = 2131166337;

        public static int info_overlay_margin_h = 2131166338;

        public static int info_p2p_size = 2131166339;

        public static int info_top_label_text_size = 2131166340;

        public static int info_top_logo_size = 2131166341;

        public static int info_top_padding_bottom = 2131166342;

        public static int info_top_padding_h = 2131166343;

        public static int info_top_padding_top = 2131166344;

        public static int info_top_program_text_size = 2131166345;

        public static int kids_card_corner_radius = 2131166349;

        public static int kids_card_elevation = 2131166350;

        public static int kids_card_fav_margin = 2131166351;

        public static int kids_card_fav_size = 2131166352;

        public static int kids_card_inner_padding = 2131166353;

        public static int kids_card_margin = 2131166354;

        public static int kids_card_padding = 2131166355;

        public static int kids_card_rating_margin = 2131166356;

        public static int kids_card_rating_padding_horizontal = 2131166357;

        public static int kids_card_rating_padding_vertical = 2131166358;

        public static int kids_card_rating_text_size = 2131166359;

        public static int kids_card_title_margin_top = 2131166360;

        public static int kids_card_title_padding_horizontal = 2131166361;

        public static int kids_card_title_padding_vertical = 2131166362;

        public static int kids_card_title_text_size = 2131166363;

        public static int kids_categories_list_margin_top = 2131166364;

        public static int kids_category_button_height = 2131166365;

        public static int kids_category_cloud_count_text_size = 2131166366;

        public static int kids_category_cloud_inner_margin = 2131166367;

        public static int kids_category_cloud_inner_padding_bottom = 2131166368;

        public static int kids_category_cloud_inner_padding_horizontal = 2131166369;

        public static int kids_category_cloud_inner_padding_top = 2131166370;

        public static int kids_category_cloud_line_height = 2131166371;

        public static int kids_category_cloud_line_margin_top = 2131166372;

        public static int kids_category_cloud_line_width = 2131166373;

        public static int kids_category_cloud_margin_bottom = 2131166374;

        public static int kids_category_cloud_min_height = 2131166375;

        public static int kids_category_cloud_padding_bottom = 2131166376;

        public static int kids_category_cloud_text_padding = 2131166377;

        public static int kids_category_cloud_text_size = 2131166378;

        public static int kids_category_item_padding_bottom = 2131166379;

        public static int kids_category_item_padding_horizontal = 2131166380;

        public static int kids_category_list_text_size = 2131166381;

        public static int kids_container_padding_end = 2131166382;

        public static int kids_container_padding_start = 2131166383;

        public static int kids_container_padding_top = 2131166384;

        public static int kids_content_margin_bottom = 2131166385;

        public static int kids_content_margin_end = 2131166386;

        public static int kids_content_margin_start = 2131166387;

        public static int kids_divider_margin_end = 2131166388;

        public static int kids_divider_width = 2131166389;

        public static int kids_loading_progress_size = 2131166390;

        public static int kids_recycler_padding_bottom = 2131166391;

        public static int kids_search_area_margin_top = 2131166392;

        public static int kids_search_box_height = 2131166393;

        public static int kids_search_box_padding_horizontal = 2131166394;

        public static int kids_search_field_text_size = 2131166395;

        public static int kids_search_height = 2131166396;

        public static int kids_search_icon_margin_start = 2131166397;

        public static int kids_search_icon_size = 2131166398;

        public static int kids_search_line_height = 2131166399;

        public static int kids_search_line_width = 2131166400;

        public static int kids_search_margin_top = 2131166401;

        public static int kids_search_padding = 2131166402;

        public static int kids_search_text_size = 2131166403;

        public static int kids_search_width = 2131166404;

        public static int kids_sidebar_margin_bottom = 2131166405;

        public static int kids_sidebar_margin_start = 2131166406;

        public static int kids_sidebar_padding_bottom = 2131166407;

        public static int kids_sidebar_padding_horizontal = 2131166408;

        public static int kids_sidebar_padding_top = 2131166409;

        public static int kids_sidebar_width = 2131166410;

        public static int kids_top_bar_margin_bottom = 2131166411;

        public static int kids_top_bar_margin_top = 2131166412;

        public static int kids_top_bar_text_size = 2131166413;

        public static int kids_top_info_margin_end = 2131166414;

        public static int kids_top_info_margin_top = 2131166415;

        public static int kids_top_overlay_offset = 2131166416;

        public static int kids_voltar_line_height = 2131166417;

        public static int kids_voltar_line_width = 2131166418;

        public static int kids_voltar_margin_start = 2131166419;

        public static int kids_voltar_margin_top = 2131166420;

        public static int kids_voltar_size = 2131166421;

        public static int login_button_height = 2131166660;

        public static int login_button_text_size = 2131166661;

        public static int login_button_verify_height = 2131166662;

        public static int login_button_verify_margin_bottom = 2131166663;

        public static int login_button_verify_margin_top = 2131166664;

        public static int login_button_verify_max_width = 2131166665;

        public static int login_button_verify_min_width = 2131166666;

        public static int login_button_verify_padding_end = 2131166667;

        public static int login_button_verify_padding_start = 2131166668;

        public static int login_button_verify_text_size = 2131166669;

        public static int login_card_max_width = 2131166670;

        public static int login_container_padding_bottom = 2131166671;

        public static int login_container_padding_end = 2131166672;

        public static int login_container_padding_start = 2131166673;

        public static int login_container_padding_top = 2131166674;

        public static int login_error_margin_bottom = 2131166675;

        public static int login_error_text_size = 2131166676;

        public static int login_explanation_margin_bottom = 2131166677;

        public static int login_explanation_max_width = 2131166678;

        public static int login_explanation_text_size = 2131166679;

        public static int login_info_text_size = 2131166680;

        public static int login_input_height = 2131166681;

        public static int login_input_margin_bottom = 2131166682;

        public static int login_input_padding_end = 2131166683;

        public static int login_input_padding_start = 2131166684;

        public static int login_input_text_size = 2131166685;

        public static int login_logo_margin_bottom = 2131166686;

        public static int login_logo_margin_top = 2131166687;

        public static int login_logo_max_height = 2131166688;

        public static int login_logo_max_width = 2131166689;

        public static int login_mac_container_margin_bottom = 2131166690;

        public static int login_mac_label_margin_bottom = 2131166691;

        public static int login_mac_label_text_size = 2131166692;

        public static int login_mac_max_width = 2131166693;

        public static int login_mac_min_width = 2131166694;

        public static int login_mac_padding = 2131166695;

        public static int login_mac_text_size = 2131166696;

        public static int login_remote_title_margin_bottom = 2131166697;

        public static int login_remote_title_max_width = 2131166698;

        public static int login_remote_title_text_size = 2131166699;

        public static int login_right_padding_bottom = 2131166700;

        public static int login_right_padding_end = 2131166701;

        public static int login_right_padding_start = 2131166702;

        public static int login_right_padding_top = 2131166703;

        public static int login_subtitle_margin_bottom = 2131166704;

        public static int login_subtitle_max_width = 2131166705;

        public static int login_subtitle_size = 2131166706;

        public static int login_title_margin_bottom = 2131166707;

        public static int login_title_max_width = 2131166708;

        public static int login_title_size = 2131166709;

        public static int login_toggle_icon_margin_end = 2131166710;

        public static int login_toggle_icon_size = 2131166711;

        public static int logo_championship_size = 2131166712;

        public static int logo_channel_size = 2131166713;

        public static int logo_height = 2131166714;

        public static int logo_team_size = 2131166715;

        public static int logo_width = 2131166716;

        public static int main_floating_nav_clearance = 2131167099;

        public static int menu_futebol_spacing = 2131167137;

        public static int menu_header_offset = 2131167138;

        public static int menu_icon_size = 2131167139;

        public static int menu_icon_text_spacing = 2131167140;

        public static int menu_item_height_large = 2131167141;

        public static int menu_item_height_min = 2131167142;

        public static int menu_item_height_normal = 2131167143;

        public static int menu_item_padding = 2131167144;

        public static int menu_start_margin = 2131167145;

        public static int menu_text_size = 2131167146;

        public static int menu_text_size_migrar = 2131167147;

        public static int menu_text_size_recarregar = 2131167148;

        public static int menu_trailing_icon_size = 2131167149;

        public static int menu_update_spacing = 2131167150;

        public static int menu_width = 2131167151;

        public static int migrar_dialog_button_icon_size = 2131167152;

        public static int migrar_dialog_button_min_height = 2131167153;

        public static int migrar_dialog_button_padding = 2131167154;

        public static int migrar_dialog_button_text_size = 2131167155;

        public static int migrar_dialog_icon_margin_bottom = 2131167156;

        public static int migrar_dialog_icon_size = 2131167157;

        public static int migrar_dialog_message_margin_bottom = 2131167158;

        public static int migrar_dialog_message_padding_horizontal = 2131167159;

        public static int migrar_dialog_message_padding_vertical = 2131167160;

        public static int migrar_dialog_message_text_size = 2131167161;

        public static int migrar_dialog_panel_padding = 2131167162;

        public static int migrar_dialog_panel_width = 2131167163;

        public static int migrar_dialog_scroll_margin_vertical = 2131167164;

        public static int migrar_dialog_title_margin_bottom = 2131167165;

        public static int migrar_dialog_title_text_size = 2131167166;

        public static int migrar_menu_item_padding_h = 2131167167;

        public static int migrar_menu_item_padding_v = 2131167168;

        public static int migrar_menu_min_height = 2131167169;

        public static int min_dpad_target = 2131167170;

        public static int min_touch_target = 2131167171;

        public static int movie_details_action_buttons_margin_start = 2131167172;

        public static int movie_details_action_buttons_margin_top = 2131167173;

        public static int movie_details_container_padding_bottom = 2131167174;

        public static int movie_details_container_padding_end = 2131167175;

        public static int movie_details_container_padding_start = 2131167176;

        public static int movie_details_container_padding_top = 2131167177;

        public static int movie_details_favorite_button_margin_start = 2131167178;

        public static int movie_details_favorite_button_size = 2131167179;

        public static int movie_details_favorite_icon_size = 2131167180;

        public static int movie_details_info_margin_start = 2131167181;

        public static int movie_details_info_margin_top = 2131167182;

        public static int movie_details_info_text_size = 2131167183;

        public static int movie_details_label_icon_margin_end = 2131167184;

        public static int movie_details_label_icon_size = 2131167185;

        public static int movie_details_label_margin_bottom = 2131167186;

        public static int movie_details_label_margin_end = 2131167187;

        public static int movie_details_label_margin_start = 2131167188;

        public static int movie_details_label_text_size = 2131167189;

        public static int movie_details_logo_margin_end = 2131167190;

        public static int movie_details_logo_margin_top = 2131167191;

        public static int movie_details_meta_chip_margin_start = 2131167192;

        public static int movie_details_meta_chip_padding_horizontal = 2131167193;

        public static int movie_details_meta_chip_padding_vertical = 2131167194;

        public static int movie_details_meta_icon_margin_end = 2131167195;

        public static int movie_details_meta_icon_size = 2131167196;

        public static int movie_details_meta_row_margin_start = 2131167197;

        public static int movie_details_meta_row_margin_top = 2131167198;

        public static int movie_details_meta_text_size = 2131167199;

        public static int movie_details_play_button_height = 2131167200;

        public static int movie_details_play_button_min_height = 2131167201;

        public static int movie_details_play_button_padding_horizontal = 2131167202;

        public static int movie_details_play_icon_margin_end = 2131167203;

        public static int movie_details_play_icon_size = 2131167204;

        public static int movie_details_play_text_size = 2131167205;

        public static int movie_details_recommended_margin_top = 2131167206;

        public static int movie_details_recommended_padding_bottom = 2131167207;

        public static int movie_details_recommended_padding_horizontal = 2131167208;

        public static int movie_details_recommended_recycler_padding_horizontal = 2131167209;

        public static int movie_details_recommended_recycler_padding_vertical = 2131167210;

        public static int movie_details_recommended_title_bar_height = 2131167211;

        public static int movie_details_recommended_title_bar_margin_start = 2131167212;

        public static int movie_details_recommended_title_bar_width = 2131167213;

        public static int movie_details_recommended_title_margin_bottom = 2131167214;

        public static int movie_details_recommended_title_padding_start = 2131167215;

        public static int movie_details_recommended_title_size = 2131167216;

        public static int movie_details_scroll_padding_bottom = 2131167217;

        public static int movie_details_section_title_size = 2131167218;

        public static int movie_details_synopsis_line_spacing = 2131167219;

        public static int movie_details_synopsis_margin_start = 2131167220;

        public static int movie_details_synopsis_margin_top = 2131167221;

        public static int movie_details_synopsis_max_height = 2131167222;

        public static int movie_details_synopsis_text_size = 2131167223;

        public static int movie_details_title_margin_bottom = 2131167224;

        public static int movie_details_title_margin_end = 2131167225;

        public static int movie_details_title_margin_start = 2131167226;

        public static int movie_details_title_text_size = 2131167227;

        public static int parental_popup_button_padding_horizontal = 2131167440;

        public static int parental_popup_button_padding_vertical = 2131167441;

        public static int parental_popup_button_text_size = 2131167442;

        public static int parental_popup_buttons_margin_top = 2131167443;

        public static int parental_popup_edit_height = 2131167444;

        public static int parental_popup_edit_margin_bottom = 2131167445;

        public static int parental_popup_edit_text_size = 2131167446;

        public static int parental_popup_error_margin_bottom = 2131167447;

        public static int parental_popup_footer_margin_top = 2131167448;

        public static int parental_popup_footer_text_size = 2131167449;

        public static int parental_popup_label_margin_bottom = 2131167450;

        public static int parental_popup_label_margin_top = 2131167451;

        public static int parental_popup_label_text_size = 2131167452;

        public static int parental_popup_margin_horizontal = 2131167453;

        public static int parental_popup_padding = 2131167454;

        public static int parental_popup_subtitle_margin_bottom = 2131167455;

        public static int parental_popup_subtitle_margin_top = 2131167456;

        public static int parental_popup_subtitle_text_size = 2131167457;

        public static int parental_popup_title_text_size = 2131167458;

        public static int popup_button_margin_horizontal = 2131167463;

        public static int popup_button_padding_horizontal = 2131167464;

        public static int popup_button_padding_vertical = 2131167465;

        public static int popup_button_text_size = 2131167466;

        public static int popup_card_margin = 2131167467;

        public static int popup_card_margin_end = 2131167468;

        public static int popup_card_margin_start = 2131167469;

        public static int popup_card_margin_vertical = 2131167470;

        public static int popup_card_max_width = 2131167471;

        public static int popup_content_margin_bottom = 2131167472;

        public static int popup_error_message_size = 2131167473;

        public static int popup_footer_margin_top = 2131167474;

        public static int popup_footer_text_size = 2131167475;

        public static int popup_input_margin_bottom = 2131167476;

        public static int popup_input_padding = 2131167477;

        public static int popup_input_text_size = 2131167478;

        public static int popup_padding = 2131167479;

        public static int popup_subtitle_size = 2131167480;

        public static int popup_text_margin_bottom = 2131167481;

        public static int popup_text_margin_top = 2131167482;

        public static int popup_text_size = 2131167483;

        public static int popup_title_size = 2131167484;

        public static int poster_grid_content_corner_radius = 2131167485;

        public static int professional_card_corner_radius = 2131167486;

        public static int professional_card_elevation = 2131167487;

        public static int professional_card_elevation_focused = 2131167488;

        public static int professional_card_height = 2131167489;

        public static int professional_card_margin = 2131167490;

        public static int professional_card_padding = 2131167491;

        public static int professional_card_stroke_width = 2131167492;

        public static int professional_championship_corner_radius = 2131167493;

        public static int professional_championship_height = 2131167494;

        public static int professional_championship_logo_size = 2131167495;

        public static int professional_championship_margin = 2131167496;

        public static int professional_championship_padding = 2131167497;

        public static int professional_championship_text_size = 2131167498;

        public static int professional_championship_width = 2131167499;

        public static int professional_channel_item_corner_radius = 2131167500;

        public static int professional_channel_item_height = 2131167501;

        public static int professional_channel_item_margin = 2131167502;

        public static int professional_channel_item_padding = 2131167503;

        public static int professional_channel_logo_size = 2131167504;

        public static int professional_channel_text_size = 2131167505;

        public static int professional_focus_glow_radius = 2131167506;

        public static int professional_focus_stroke_width = 2131167507;

        public static int professional_grid_padding = 2131167508;

        public static int professional_grid_spacing = 2131167509;

        public static int professional_popup_corner_radius = 2131167510;

        public static int professional_popup_elevation = 2131167511;

        public static int professional_popup_max_height = 2131167512;

        public static int professional_popup_padding = 2131167513;

        public static int professional_popup_subtitle_size = 2131167514;

        public static int professional_popup_title_size = 2131167515;

        public static int professional_popup_width = 2131167516;

        public static int professional_shadow_dx = 2131167517;

        public static int professional_shadow_dy = 2131167518;

        public static int professional_shadow_radius = 2131167519;

        public static int professional_signal_bar_height_1 = 2131167520;

        public static int professional_signal_bar_height_2 = 2131167521;

        public static int professional_signal_bar_height_3 = 2131167522;

        public static int professional_signal_bar_height_4 = 2131167523;

        public static int professional_signal_bar_spacing = 2131167524;

        public static int professional_signal_bar_width = 2131167525;

        public static int professional_spacing_lg = 2131167526;

        public static int professional_spacing_md = 2131167527;

        public static int professional_spacing_sm = 2131167528;

        public static int professional_spacing_xl = 2131167529;

        public static int professional_spacing_xs = 2131167530;

        public static int professional_spacing_xxl = 2131167531;

        public static int professional_status_corner_radius = 2131167532;

        public static int professional_status_margin = 2131167533;

        public static int professional_status_padding_horizontal = 2131167534;

        public static int professional_status_padding_vertical = 2131167535;

        public static int professional_status_text_size = 2131167536;

        public static int professional_team_logo_corner_radius = 2131167537;

        public static int professional_team_logo_margin = 2131167538;

        public static int professional_team_logo_size = 2131167539;

        public static int professional_team_name_margin_top = 2131167540;

        public static int professional_team_name_max_width = 2131167541;

        public static int professional_team_name_size = 2131167542;

        public static int professional_vs_corner_radius = 2131167543;

        public static int professional_vs_elevation = 2131167544;

        public static int professional_vs_margin = 2131167545;

        public static int professional_vs_size = 2131167546;

        public static int professional_vs_text_size = 2131167547;

        public static int profile_account_avatar_inner_size = 2131167548;

        public static int profile_account_avatar_margin_bottom = 2131167549;

        public static int profile_account_avatar_outer_size = 2131167550;

        public static int profile_account_item_padding = 2131167551;

        public static int profile_account_name_max_width = 2131167552;

        public static int profile_account_name_text_size = 2131167553;

        public static int progress_bar_height = 2131167554;

        public static int ranking_fav_margin = 2131167555;

        public static int ranking_item_margin_horizontal = 2131167556;

        public static int ranking_item_margin_vertical = 2131167557;

        public static int ranking_number_gutter = 2131167558;

        public static int ranking_number_margin_bottom = 2131167559;

        public static int ranking_number_min_text_size = 2131167560;

        public static int ranking_number_spacing = 2131167561;

        public static int ranking_number_text_size = 2131167562;

        public static int ranking_poster_height = 2131167563;

        public static int ranking_poster_padding = 2131167564;

        public static int ranking_poster_width = 2131167565;

        public static int recycler_dynamic_padding_end = 2131167566;

        public static int recycler_dynamic_padding_start = 2131167567;

        public static int recycler_margin_bottom = 2131167568;

        public static int recycler_margin_end = 2131167569;

        public static int recycler_margin_start = 2131167570;

        public static int recycler_margin_top = 2131167571;

        public static int recycler_movies_height = 2131167572;

        public static int recycler_recent_height = 2131167573;

        public static int recycler_series_height = 2131167574;

        public static int search_container_margin_end = 2131167575;

        public static int search_container_margin_start = 2131167576;

        public static int section_title_margin_start = 2131167577;

        public static int section_title_margin_top = 2131167578;

        public static int series_details_episodes_min_height = 2131167579;

        public static int series_details_seasons_label_margin_end = 2131167580;

        public static int series_details_seasons_recycler_padding = 2131167581;

        public static int series_details_section_padding_bottom = 2131167582;

        public static int series_details_section_padding_horizontal = 2131167583;

        public static int series_details_synopsis_line_spacing = 2131167584;

        public static int series_details_synopsis_text_size = 2131167585;

        public static int series_details_title_text_size = 2131167586;

        public static int series_season_card_chevron_size = 2131167587;

        public static int series_season_card_count_text_size = 2131167588;

        public static int series_season_card_inline_spacing = 2131167589;

        public static int series_season_card_margin_bottom = 2131167590;

        public static int series_season_card_margin_end = 2131167591;

        public static int series_season_card_min_height = 2131167592;

        public static int series_season_card_min_width = 2131167593;

        public static int series_season_card_padding_horizontal = 2131167594;

        public static int series_season_card_padding_vertical = 2131167595;

        public static int series_season_card_title_text_size = 2131167596;

        public static int settings_avatar_container_size = 2131167597;

        public static int settings_avatar_frame_padding = 2131167598;

        public static int settings_avatar_margin_bottom = 2131167599;

        public static int settings_avatar_size = 2131167600;

        public static int settings_card_corner_radius = 2131167601;

        public static int settings_card_elevation = 2131167602;

        public static int settings_card_margin_bottom = 2131167603;

        public static int settings_card_margin_top = 2131167604;

        public static int settings_card_max_width = 2131167605;

        public static int settings_card_padding = 2131167606;

        public static int settings_card_stroke_width = 2131167607;

        public static int settings_card_title_margin_bottom = 2131167608;

        public static int settings_card_title_text_size = 2131167609;

        public static int settings_clear_cache_popup_body_line_spacing = 2131167610;

        public static int settings_clear_cache_popup_body_margin_bottom = 2131167611;

        public static int settings_clear_cache_popup_body_max_height = 2131167612;

        public static int settings_clear_cache_popup_body_text_size = 2131167613;

        public static int settings_clear_cache_popup_button_padding_horizontal = 2131167614;

        public static int settings_clear_cache_popup_button_padding_vertical = 2131167615;

        public static int settings_clear_cache_popup_button_spacing = 2131167616;

        public static int settings_clear_cache_popup_button_text_size = 2131167617;

        public static int settings_clear_cache_popup_buttons_margin_top = 2131167618;

        public static int settings_clear_cache_popup_card_corner_radius = 2131167619;

        public static int settings_clear_cache_popup_card_elevation = 2131167620;

        public static int settings_clear_cache_popup_card_max_width = 2131167621;

        public static int settings_clear_cache_popup_card_min_width = 2131167622;

        public static int settings_clear_cache_popup_padding = 2131167623;

        public static int settings_clear_cache_popup_title_margin_bottom = 2131167624;

        public static int settings_clear_cache_popup_title_text_size = 2131167625;

        public static int settings_content_min_height = 2131167626;

        public static int settings_content_padding_bottom = 2131167627;

        public static int settings_content_padding_end = 2131167628;

        public static int settings_content_padding_start = 2131167629;

        public static int settings_content_padding_top = 2131167630;

        public static int settings_dialog_edit_height = 2131167631;

        public static int settings_dialog_edit_margin_bottom = 2131167632;

        public static int settings_dialog_form_max_height = 2131167633;

        public static int settings_dialog_label_margin_bottom = 2131167634;

        public static int settings_dialog_option_min_height = 2131167635;

        public static int settings_dialog_option_padding_vertical = 2131167636;

        public static int settings_dialog_option_spacing = 2131167637;

        public static int settings_divider_height = 2131167638;

        public static int settings_divider_margin_end = 2131167639;

        public static int settings_divider_margin_start = 2131167640;

        public static int settings_header_height = 2131167641;

        public static int settings_header_padding_bottom = 2131167642;

        public static int settings_header_padding_end = 2131167643;

        public static int settings_header_padding_start = 2131167644;

        public static int settings_header_padding_top = 2131167645;

        public static int settings_info_icon_margin_end = 2131167646;

        public static int settings_info_icon_size = 2131167647;

        public static int settings_info_row_margin_bottom = 2131167648;

        public static int settings_info_row_padding_end = 2131167649;

        public static int settings_info_row_padding_start = 2131167650;

        public static int settings_info_row_padding_vertical = 2131167651;

        public static int settings_info_text_size = 2131167652;

        public static int settings_item_arrow_size = 2131167653;

        public static int settings_item_icon_container_size = 2131167654;

        public static int settings_item_icon_margin_end = 2131167655;

        public static int settings_item_icon_size = 2131167656;

        public static int settings_item_margin_bottom = 2131167657;

        public static int settings_item_padding_horizontal = 2131167658;

        public static int settings_item_padding_vertical = 2131167659;

        public static int settings_item_text_size = 2131167660;

        public static int settings_main_container_margin_top = 2131167661;

        public static int settings_main_container_min_height = 2131167662;

        public static int settings_menu_item_margin_bottom = 2131167663;

        public static int settings_menu_sidebar_padding_bottom = 2131167664;

        public static int settings_menu_sidebar_padding_end = 2131167665;

        public static int settings_menu_sidebar_padding_start = 2131167666;

        public static int settings_menu_sidebar_padding_top = 2131167667;

        public static int settings_menu_sidebar_width = 2131167668;

        public static int settings_plan_badge_margin_bottom = 2131167669;

        public static int settings_plan_badge_padding_end = 2131167670;

        public static int settings_plan_badge_padding_start = 2131167671;

        public static int settings_plan_badge_padding_vertical = 2131167672;

        public static int settings_plan_icon_margin_end = 2131167673;

        public static int settings_plan_icon_size = 2131167674;

        public static int settings_plan_text_size = 2131167675;

        public static int settings_popup_action_margin_top = 2131167676;

        public static int settings_popup_body_line_spacing = 2131167677;

        public static int settings_popup_body_text_size = 2131167678;

        public static int settings_popup_button_gap = 2131167679;

        public static int settings_popup_button_height = 2131167680;

        public static int settings_popup_button_text_size = 2131167681;

        public static int settings_popup_card_max_height = 2131167682;

        public static int settings_popup_card_max_width = 2131167683;

        public static int settings_popup_content_margin_bottom = 2131167684;

        public static int settings_popup_corner_radius = 2131167685;

        public static int settings_popup_elevation = 2131167686;

        public static int settings_popup_error_text_size = 2131167687;

        public static int settings_popup_field_height = 2131167688;

        public static int settings_popup_field_margin_bottom = 2131167689;

        public static int settings_popup_field_text_size = 2131167690;

        public static int settings_popup_label_margin_bottom = 2131167691;

        public static int settings_popup_label_text_size = 2131167692;

        public static int settings_popup_margin_horizontal = 2131167693;

        public static int settings_popup_margin_vertical = 2131167694;

        public static int settings_popup_option_min_height = 2131167695;

        public static int settings_popup_option_spacing = 2131167696;

        public static int settings_popup_padding_horizontal = 2131167697;

        public static int settings_popup_padding_vertical = 2131167698;

        public static int settings_popup_title_margin_bottom = 2131167699;

        public static int settings_popup_title_text_size = 2131167700;

        public static int settings_screen_padding_top = 2131167701;

        public static int settings_subtitle_margin_top = 2131167702;

        public static int settings_subtitle_text_size = 2131167703;

        public static int settings_title_icon_container_size = 2131167704;

        public static int settings_title_icon_margin_end = 2131167705;

        public static int settings_title_icon_size = 2131167706;

        public static int settings_title_text_size = 2131167707;

        public static int settings_vertical_divider_margin_bottom = 2131167708;

        public static int settings_vertical_divider_margin_top = 2131167709;

        public static int settings_vertical_divider_width = 2131167710;

        public static int spacing_large = 2131167711;

        public static int spacing_medium = 2131167712;

        public static int spacing_small = 2131167713;

        public static int spacing_tiny = 2131167714;

        public static int spacing_xlarge = 2131167715;

        public static int splash_container_padding = 2131167716;

        public static int splash_container_padding_bottom = 2131167717;

        public static int splash_gif_margin_bottom = 2131167718;

        public static int splash_gif_size = 2131167719;

        public static int splash_loading_margin_bottom = 2131167720;

        public static int splash_loading_size = 2131167721;

        public static int splash_logo_height = 2131167722;

        public static int splash_logo_margin_bottom = 2131167723;

        public static int splash_logo_max_height = 2131167724;

        public static int splash_logo_width = 2131167725;

        public static int splash_status_text_size = 2131167726;

        public static int splash_subtitle_margin_bottom = 2131167727;

        public static int splash_subtitle_text_size = 2131167728;

        public static int splash_version_margin_bottom = 2131167729;

        public static int splash_version_margin_end = 2131167730;

        public static int splash_version_margin_top = 2131167731;

        public static int splash_version_text_size = 2131167732;

        public static int streaming_button_height = 2131167733;

        public static int streaming_button_width = 2131167734;

        public static int streaming_dynamic_catalog_cover_height = 2131167735;

        public static int streaming_dynamic_catalog_cover_width = 2131167736;

        public static int streaming_dynamic_chip_genre_margin_start = 2131167737;

        public static int streaming_dynamic_chip_padding_horizontal = 2131167738;

        public static int streaming_dynamic_chip_padding_vertical = 2131167739;

        public static int streaming_dynamic_chip_text_size = 2131167740;

        public static int streaming_dynamic_chips_margin_bottom = 2131167741;

        public static int streaming_dynamic_featured_label_margin_bottom = 2131167742;

        public static int streaming_dynamic_featured_label_text_size = 2131167743;

        public static int streaming_dynamic_filter_icon_padding = 2131167744;

        public static int streaming_dynamic_filter_icon_size = 2131167745;

        public static int streaming_dynamic_filter_item_margin_end = 2131167746;

        public static int streaming_dynamic_filter_padding_horizontal = 2131167747;

        public static int streaming_dynamic_filter_padding_vertical = 2131167748;

        public static int streaming_dynamic_filter_text_size = 2131167749;

        public static int streaming_dynamic_filters_margin_start = 2131167750;

        public static int streaming_dynamic_grid_edge_fix_end = 2131167751;

        public static int streaming_dynamic_grid_edge_fix_start = 2131167752;

        public static int streaming_dynamic_hero_margin_top = 2131167753;

        public static int streaming_dynamic_horizontal_padding = 2131167754;

        public static int streaming_dynamic_loading_more_padding = 2131167755;

        public static int streaming_dynamic_loading_more_spinner_size = 2131167756;

        public static int streaming_dynamic_loading_more_text_margin_start = 2131167757;

        public static int streaming_dynamic_loading_more_text_size = 2131167758;

        public static int streaming_dynamic_logo_height = 2131167759;

        public static int streaming_dynamic_logo_width = 2131167760;

        public static int streaming_dynamic_plot_line_spacing_extra = 2131167761;

        public static int streaming_dynamic_plot_max_width = 2131167762;

        public static int streaming_dynamic_plot_text_size = 2131167763;

        public static int streaming_dynamic_progress_margin_top = 2131167764;

        public static int streaming_dynamic_progress_size = 2131167765;

        public static int streaming_dynamic_recycler_margin_bottom = 2131167766;

        public static int streaming_dynamic_recycler_padding_end = 2131167767;

        public static int streaming_dynamic_recycler_padding_start = 2131167768;

        public static int streaming_dynamic_scroll_padding_bottom = 2131167769;

        public static int streaming_dynamic_scroll_padding_top = 2131167770;

        public static int streaming_dynamic_search_height = 2131167771;

        public static int streaming_dynamic_search_icon_size = 2131167772;

        public static int streaming_dynamic_search_input_margin_start = 2131167773;

        public static int streaming_dynamic_search_input_width = 2131167774;

        public static int streaming_dynamic_search_padding_horizontal = 2131167775;

        public static int streaming_dynamic_search_text_size = 2131167776;

        public static int streaming_dynamic_section_indicator_height = 2131167777;

        public static int streaming_dynamic_section_indicator_margin_end = 2131167778;

        public static int streaming_dynamic_section_indicator_width = 2131167779;

        public static int streaming_dynamic_section_margin_bottom = 2131167780;

        public static int streaming_dynamic_section_padding_start = 2131167781;

        public static int streaming_dynamic_section_title_text_size = 2131167782;

        public static int streaming_dynamic_title_margin_bottom = 2131167783;

        public static int streaming_dynamic_title_text_size = 2131167784;

        public static int streaming_dynamic_top_bar_height = 2131167785;

        public static int streaming_dynamic_top_bar_padding_top = 2131167786;

        public static int top_bar_action_icon_size = 2131167795;

        public static int top_bar_height = 2131167796;

        public static int top_bar_logo_height = 2131167797;

        public static int top_bar_logo_width = 2131167798;

        public static int top_bar_padding_horizontal = 2131167799;

        public static int top_nav_bar_min_height = 2131167800;

        public static int top_nav_bar_padding_end = 2131167801;

        public static int top_nav_bar_padding_v = 2131167802;

        public static int top_nav_futebol_logo_max_width = 2131167803;

        public static int top_nav_icon_btn_padding = 2131167804;

        public static int top_nav_icon_btn_size = 2131167805;

        public static int top_nav_icon_only_padding_h = 2131167806;

        public static int top_nav_item_corner_radius = 2131167807;

        public static int top_nav_item_gap = 2131167808;

        public static int top_nav_item_padding_h = 2131167809;

        public static int top_nav_item_padding_h_compact = 2131167810;

        public static int top_nav_item_padding_v = 2131167811;

        public static int top_nav_item_padding_v_compact = 2131167812;

        public static int top_nav_kids_logo_height = 2131167813;

        public static int top_nav_menu_item_padding_h = 2131167814;

        public static int top_nav_menu_item_padding_v = 2131167815;

        public static int top_nav_menu_min_height = 2131167816;

        public static int top_nav_trailing_item_gap = 2131167817;

        public static int top_nav_trailing_margin_end = 2131167818;

        public static int top_nav_trailing_shift_start = 2131167819;
    }

    public static final class drawable {
        private drawable() {}

        public static int anteriore = 2131230840;

        public static int aovivo = 2131230841;

        public static int apifutebol = 2131230842;

        public static int assistido = 2131230843;

        public static int avatar_border_white = 2131230844;

        public static int banner = 2131230847;

        public static int banner_tv = 2131230848;

        public static int bg_action_btn_pill = 2131230849;

        public static int bg_action_btn_pill_selected = 2131230850;

        public static int bg_action_selector = 2131230851;

        public static int bg_avatar_ring_premium = 2131230852;

        public static int bg_badge_live = 2131230853;

        public static int bg_badge_live_elegant = 2131230854;

        public static int bg_badge_live_neutral = 2131230855;

        public static int bg_badge_live_premium = 2131230856;

        public static int bg_badge_plan_gold = 2131230857;

        public static int bg_badge_plan_premium = 2131230858;

        public static int bg_badge_premium = 2131230859;

        public static int bg_badge_quality = 2131230860;

        public static int bg_blur_card = 2131230861;

        public static int bg_bottom_info_gradient = 2131230862;

        public static int bg_breve = 2131230863;

        public static int bg_btn_fav = 2131230864;

        public static int bg_btn_hero_watch = 2131230865;

        public static int bg_btn_primary = 2131230866;

        public static int bg_btn_secondary = 2131230867;

        public static int bg_button_focus = 2131230868;

        public static int bg_campeonato_card = 2131230869;

        public static int bg_card = 2131230870;

        public static int bg_card_account_premium = 2131230871;

        public static int bg_card_premium_glow = 2131230872;

        public static int bg_catalog_poster_image = 2131230873;

        public static int bg_category_like_search = 2131230874;

        public static int bg_category_selector = 2131230875;

        public static int bg_channel_button = 2131230876;

        public static int bg_channel_card = 2131230877;

        public static int bg_channel_card_enhanced = 2131230878;

        public static int bg_channel_card_selector = 2131230879;

        public static int bg_channel_header = 2131230880;

        public static int bg_channel_info_bar = 2131230881;

        public static int bg_channel_info_logo_glass = 2131230882;

        public static int bg_channel_info_logo_ring = 2131230883;

        public static int bg_channel_left_card = 2131230884;

        public static int bg_channel_panel = 2131230885;

        public static int bg_channel_panel_dark = 2131230886;

        public static int bg_channel_root = 2131230887;

        public static int bg_channel_selector = 2131230888;

        public static int bg_channels_overlay_gradient = 2131230889;

        public static int bg_channels_screen = 2131230890;

        public static int bg_chip = 2131230891;

        public static int bg_chip_dark = 2131230892;

        public static int bg_dark = 2131230893;

        public static int bg_details_actions_card = 2131230894;

        public static int bg_details_button_icon_selector = 2131230895;

        public static int bg_details_button_primary_selector = 2131230896;

        public static int bg_details_button_secondary_selector = 2131230897;

        public static int bg_episode_banner = 2131230898;

        public static int bg_episode_card_selector = 2131230899;

        public static int bg_episode_image_border = 2131230900;

        public static int bg_episode_image_border_overlay = 2131230901;

        public static int bg_episode_image_inner = 2131230902;

        public static int bg_episode_text_glass = 2131230903;

        public static int bg_episode_thumbnail = 2131230904;

        public static int bg_episodes_card = 2131230905;

        public static int bg_esportes = 2131230906;

        public static int bg_exit_btn_cancel = 2131230907;

        public static int bg_exit_btn_confirm = 2131230908;

        public static int bg_exit_dialog_card = 2131230909;

        public static int bg_exit_icon_circle = 2131230910;

        public static int bg_favorite_button_selector = 2131230911;

        public static int bg_feedback_overlay = 2131230912;

        public static int bg_filter_chip_premium = 2131230913;

        public static int bg_fullscreen_button = 2131230914;

        public static int bg_game_card_selector = 2131230915;

        public static int bg_glass_container_full = 2131230916;

        public static int bg_glass_panel_premium = 2131230917;

        public static int bg_gradient_dark = 2131230918;

        public static int bg_header_settings_premium = 2131230919;

        public static int bg_header_title_highlight = 2131230920;

        public static int bg_hero_dots_container = 2131230921;

        public static int bg_icon_circle_premium = 2131230922;

        public static int bg_info_bar_glass = 2131230923;

        public static int bg_info_bar_neutral = 2131230924;

        public static int bg_info_bar_premium = 2131230925;

        public static int bg_info_glass_plate = 2131230926;

        public static int bg_info_row_premium = 2131230927;

        public static int bg_item_canal_popup = 2131230928;

        public static int bg_item_jateado_selector = 2131230929;

        public static int bg_item_premium_selector = 2131230930;

        public static int bg_keyboard_button_flat_focused = 2131230931;

        public static int bg_keyboard_button_flat_normal = 2131230932;

        public static int bg_keyboard_button_flat_pressed = 2131230933;

        public static int bg_keyboard_button_flat_selector = 2131230934;

        public static int bg_keyboard_button_normal = 2131230935;

        public static int bg_keyboard_button_selector = 2131230936;

        public static int bg_keyboard_key_focused = 2131230937;

        public static int bg_keyboard_key_normal = 2131230938;

        public static int bg_keyboard_key_pressed = 2131230939;

        public static int bg_keyboard_key_selector = 2131230940;

        public static int bg_keyboard_panel = 2131230941;

        public static int bg_line = 2131230942;

        public static int bg_linear_gradient = 2131230943;

        public static int bg_listview = 2131230944;

        public static int bg_live_badge_red = 2131230945;

        public static int bg_loading_overlay = 2131230946;

        public static int bg_logo_circle = 2131230947;

        public static int bg_menu_dark_solid = 2131230948;

        public static int bg_menu_semi_transparent = 2131230949;

        public static int bg_menus_container = 2131230950;

        public static int bg_meta_chip = 2131230951;

        public static int bg_migrar_button = 2131230952;

        public static int bg_migrar_dialog_panel = 2131230953;

        public static int bg_migrar_message_bubble = 2131230954;

        public static int bg_migrar_message_bubble_sw600 = 2131230955;

        public static int bg_migrar_nav_item = 2131230956;

        public static int bg_migrar_servidor = 2131230957;

        public static int bg_nav_arrow = 2131230958;

        public static int bg_nav_arrow_focused = 2131230959;

        public static int bg_nav_mode_icon_circle = 2131230960;

        public static int bg_nav_mode_scrim = 2131230961;

        public static int bg_navigation_badge = 2131230962;

        public static int bg_navigation_hint_chip = 2131230963;

        public static int bg_navigation_option_selector = 2131230964;

        public static int bg_navigation_orb = 2131230965;

        public static int bg_navigation_selector_panel = 2131230966;

        public static int bg_navigation_simple_indicator = 2131230967;

        public static int bg_navigation_simple_option = 2131230968;

        public static int bg_navigation_simple_panel = 2131230969;

        public static int bg_navigation_stage_glow = 2131230970;

        public static int bg_netflix_button_dark = 2131230971;

        public static int bg_netflix_button_white = 2131230972;

        public static int bg_netflix_card = 2131230973;

        public static int bg_panel_dark = 2131230974;

        public static int bg_panel_simple = 2131230975;

        public static int bg_panel_soft = 2131230976;

        public static int bg_parental_edit_text = 2131230977;

        public static int bg_pill_featured = 2131230978;

        public static int bg_pill_green = 2131230979;

        public static int bg_play_button_selector = 2131230980;

        public static int bg_player_button_focused = 2131230981;

        public static int bg_player_button_focused_imperio = 2131230982;

        public static int bg_player_button_gradient = 2131230983;

        public static int bg_player_card = 2131230984;

        public static int bg_popup_canais = 2131230985;

        public static int bg_poster_column = 2131230986;

        public static int bg_quality_chip = 2131230987;

        public static int bg_quality_chip_ibo = 2131230988;

        public static int bg_quality_chip_premium = 2131230989;

        public static int bg_quality_chip_selected = 2131230990;

        public static int bg_quality_fhd = 2131230991;

        public static int bg_quality_hd = 2131230992;

        public static int bg_quality_sd = 2131230993;

        public static int bg_quality_uhd = 2131230994;

        public static int bg_rounded_solid = 2131230995;

        public static int bg_save_btn = 2131230996;

        public static int bg_search_premium = 2131230997;

        public static int bg_search_premium_pill = 2131230998;

        public static int bg_season_card = 2131230999;

        public static int bg_season_episode_selector = 2131231000;

        public static int bg_season_selector_improved = 2131231001;

        public static int bg_selector_busca = 2131231002;

        public static int bg_series = 2131231003;

        public static int bg_setting_item_premium = 2131231004;

        public static int bg_settings_popup_option = 2131231005;

        public static int bg_shimmer_placeholder = 2131231006;

        public static int bg_sidebar = 2131231007;

        public static int bg_sidebar_container = 2131231008;

        public static int bg_sidebar_gradient_premium = 2131231009;

        public static int bg_sidebar_premium = 2131231010;

        public static int bg_simple_option = 2131231011;

        public static int bg_spinner_selector = 2131231012;

        public static int bg_star = 2131231013;

        public static int bg_streaming_button_glass = 2131231014;

        public static int bg_tmdb_badge = 2131231015;

        public static int bg_top_bar_gradient = 2131231016;

        public static int bg_top_bar_streaming = 2131231017;

        public static int bg_top_icon_circle = 2131231018;

        public static int bg_top_info_gradient = 2131231019;

        public static int bg_top_nav_bar = 2131231020;

        public static int bg_top_nav_glass = 2131231021;

        public static int bg_top_nav_item = 2131231022;

        public static int bg_txtnext = 2131231023;

        public static int bg_view = 2131231024;

        public static int bg_vod_controls = 2131231025;

        public static int bg_vod_controls_modern = 2131231026;

        public static int blur_overlay_left = 2131231027;

        public static int botaofut10 = 2131231028;

        public static int btn_fav_bg = 2131231033;

        public static int btn_gradient = 2131231034;

        public static int btn_keyboard_bg = 2131231035;

        public static int btn_keyboard_selector = 2131231036;

        public static int btn_login_neutral = 2131231037;

        public static int btn_modern = 2131231038;

        public static int btn_netflix_style = 2131231039;

        public static int btn_outline = 2131231040;

        public static int btn_parental_control = 2131231041;

        public static int btn_verify_mac = 2131231046;

        public static int button_focus_selector = 2131231047;

        public static int button_rounded_gray = 2131231048;

        public static int button_rounded_red = 2131231049;

        public static int card_focus_selector = 2131231050;

        public static int card_login_glass = 2131231051;

        public static int card_login_premium = 2131231052;

        public static int card_login_sutil = 2131231053;

        public static int card_mac_premium = 2131231054;

        public static int carregando = 2131231055;

        public static int carregandosplash = 2131231056;

        public static int catalog_poster_border_default = 2131231057;

        public static int catalog_poster_border_focused = 2131231058;

        public static int catalog_poster_card_selector = 2131231059;

        public static int cbasquete = 2131231060;

        public static int cfutebol = 2131231061;

        public static int cfutebolamericano = 2131231062;

        public static int channel_selector_card = 2131231063;

        public static int channel_selector_title = 2131231064;

        public static int channel_selector_white = 2131231065;

        public static int chockei = 2131231066;

        public static int circle_background = 2131231067;

        public static int circle_error_icon_bg = 2131231068;

        public static int circle_exit_icon_bg = 2131231069;

        public static int circle_live_indicator = 2131231070;

        public static int cloud_inner_border = 2131231071;

        public static int color_progress = 2131231072;

        public static int configuracao = 2131231092;

        public static int ctenis = 2131231093;

        public static int cufc = 2131231094;

        public static int cvolei = 2131231095;

        public static int divider_channels_style = 2131231101;

        public static int divider_dashed_vertical = 2131231102;

        public static int divider_gradient_premium = 2131231103;

        public static int divider_streaming_vertical = 2131231104;

        public static int divider_subtle = 2131231105;

        public static int divider_vertical_subtle = 2131231106;

        public static int divider_zigzag_vertical = 2131231107;

        public static int dot_active = 2131231108;

        public static int dot_inactive = 2131231109;

        public static int dot_selected = 2131231110;

        public static int dot_unselected = 2131231111;

        public static int epg_button_selector = 2131231112;

        public static int epg_progress_bar = 2131231113;

        public static int epg_progress_bar_clean = 2131231114;

        public static int epg_progress_bar_neutral = 2131231115;

        public static int epg_progress_bar_premium = 2131231116;

        public static int epg_progress_bar_red = 2131231117;

        public static int estrelas = 2131231118;

        public static int exo_ic_fullscreen_enter = 2131231126;

        public static int exo_ic_pause_circle_filled = 2131231128;

        public static int exo_ic_play_circle_filled = 2131231129;

        public static int favorito = 2131231200;

        public static int filmes_acivity = 2131231201;

        public static int focus_scale_animation = 2131231202;

        public static int focused_background = 2131231203;

        public static int focused_campeonato = 2131231204;

        public static int focused_canal_futebol = 2131231205;

        public static int focused_card = 2131231206;

        public static int focused_error_button = 2131231207;

        public static int focused_exit_cancel_button = 2131231208;

        public static int focused_exit_confirm_button = 2131231209;

        public static int focused_futebol = 2131231210;

        public static int focused_home = 2131231211;

        public static int focused_home_futebol = 2131231212;

        public static int focused_img_selector_color = 2131231213;

        public static int focused_item_category_row = 2131231214;

        public static int focused_item_channel_row = 2131231215;

        public static int focused_item_live = 2131231216;

        public static int focused_item_live_fragmente = 2131231217;

        public static int focused_movie = 2131231218;

        public static int focused_movie_adapter = 2131231219;

        public static int focused_save_btn = 2131231220;

        public static int focused_sidebar_btn = 2131231221;

        public static int fundofut = 2131231222;

        public static int fundoimp = 2131231223;

        public static int fundokids = 2131231224;

        public static int futebol_card_background = 2131231225;

        public static int gradient_backdrop_overlay = 2131231228;

        public static int gradient_background = 2131231229;

        public static int gradient_bottom_fade = 2131231230;

        public static int gradient_dark = 2131231231;

        public static int gradient_overlay_bottom = 2131231232;

        public static int gradient_overlay_player_controls = 2131231233;

        public static int gradient_overlay_top = 2131231234;

        public static int gradient_player_list = 2131231235;

        public static int gradient_top_fade = 2131231236;

        public static int hero_bottom_fade = 2131231237;

        public static int hero_chip_bg = 2131231238;

        public static int hero_dot_active = 2131231239;

        public static int hero_dot_inactive = 2131231240;

        public static int hero_edge_bottom = 2131231241;

        public static int hero_edge_left = 2131231242;

        public static int hero_edge_right = 2131231243;

        public static int hero_edge_top = 2131231244;

        public static int hero_gradient_overlay = 2131231245;

        public static int hero_logo_bg = 2131231246;

        public static int hero_overlay_combined = 2131231247;

        public static int hero_overlay_compact = 2131231248;

        public static int hero_overlay_premium = 2131231249;

        public static int hero_overlay_soft = 2131231250;

        public static int hero_play_button = 2131231251;

        public static int hero_smoke_gradient = 2131231252;

        public static int home_hero_bottom_bridge = 2131231253;

        public static int home_hero_corner_vignette = 2131231254;

        public static int home_hero_radial_vignette = 2131231255;

        public static int home_poster_border_default = 2131231256;

        public static int home_poster_border_focused = 2131231257;

        public static int home_poster_border_selector = 2131231258;

        public static int home_poster_card_selector = 2131231259;

        public static int home_poster_glow_default = 2131231260;

        public static int home_poster_glow_focused = 2131231261;

        public static int home_poster_glow_selector = 2131231262;

        public static int home_poster_neon_default = 2131231263;

        public static int home_poster_neon_focused = 2131231264;

        public static int home_poster_neon_selector = 2131231265;

        public static int home_poster_ring_default = 2131231266;

        public static int home_poster_ring_focused = 2131231267;

        public static int home_poster_ring_selector = 2131231268;

        public static int ic_arrow_down_white = 2131231270;

        public static int ic_arrow_right = 2131231271;

        public static int ic_arrow_right_white = 2131231272;

        public static int ic_arrow_up_white = 2131231273;

        public static int ic_audiotrack = 2131231274;

        public static int ic_calendar_premium = 2131231275;

        public static int ic_check = 2131231276;

        public static int ic_check_circle = 2131231277;

        public static int ic_chevron_down = 2131231278;

        public static int ic_chevron_right = 2131231279;

        public static int ic_close = 2131231282;

        public static int ic_close_modern = 2131231283;

        public static int ic_exit_door = 2131231284;

        public static int ic_expand_less = 2131231285;

        public static int ic_favorite_border = 2131231286;

        public static int ic_favorite_filled = 2131231287;

        public static int ic_favorites_outline = 2131231288;

        public static int ic_forward_10 = 2131231289;

        public static int ic_forward_10_modern = 2131231290;

        public static int ic_fullscreen_modern = 2131231291;

        public static int ic_grid_channels = 2131231292;

        public static int ic_launcher_background = 2131231294;

        public static int ic_launcher_foreground_img = 2131231295;

        public static int ic_launcher_legacy = 2131231296;

        public static int ic_list = 2131231297;

        public static int ic_menu = 2131231301;

        public static int ic_meta_calendar = 2131231302;

        public static int ic_meta_duration = 2131231303;

        public static int ic_meta_genre = 2131231304;

        public static int ic_migrar_servidor = 2131231305;

        public static int ic_migrar_servidor_swap = 2131231306;

        public static int ic_nav_football = 2131231311;

        public static int ic_nav_home = 2131231312;

        public static int ic_nav_kids = 2131231313;

        public static int ic_nav_live = 2131231314;

        public static int ic_nav_mode_auto = 2131231315;

        public static int ic_nav_mode_control = 2131231316;

        public static int ic_nav_mode_phone = 2131231317;

        public static int ic_nav_movies = 2131231318;

        public static int ic_nav_refresh = 2131231319;

        public static int ic_nav_series = 2131231320;

        public static int ic_nav_settings = 2131231321;

        public static int ic_pause_filled = 2131231322;

        public static int ic_play = 2131231323;

        public static int ic_play_circle = 2131231324;

        public static int ic_play_filled = 2131231325;

        public static int ic_plus = 2131231326;

        public static int ic_premium_crown = 2131231327;

        public static int ic_premium_favs = 2131231328;

        public static int ic_premium_movies = 2131231329;

        public static int ic_premium_series = 2131231330;

        public static int ic_recent_outline = 2131231331;

        public static int ic_replay_10 = 2131231332;

        public static int ic_rewind_10 = 2131231333;

        public static int ic_search = 2131231334;

        public static int ic_settings = 2131231336;

        public static int ic_settings_account = 2131231337;

        public static int ic_settings_clear = 2131231338;

        public static int ic_settings_lists = 2131231339;

        public static int ic_settings_logout = 2131231340;

        public static int ic_settings_parental = 2131231341;

        public static int ic_signal_medium = 2131231342;

        public static int ic_signal_strong = 2131231343;

        public static int ic_smart_display = 2131231344;

        public static int ic_speed = 2131231345;

        public static int ic_star = 2131231346;

        public static int ic_star_border = 2131231347;

        public static int ic_star_filled = 2131231348;

        public static int ic_star_white = 2131231349;

        public static int ic_subtitles = 2131231350;

        public static int ic_user_info = 2131231351;

        public static int ic_visibility = 2131231352;

        public static int ic_visibility_off = 2131231353;

        public static int ic_volume_up = 2131231354;

        public static int ic_warning = 2131231355;

        public static int icajustes = 2131231356;

        public static int iccanais = 2131231357;

        public static int icfilmes = 2131231358;

        public static int icon_navigation_title_kids = 2131231359;

        public static int icon_white_vs = 2131231360;

        public static int icseries = 2131231361;

        public static int input_field_bg = 2131231362;

        public static int input_field_premium = 2131231363;

        public static int input_netflix_style = 2131231364;

        public static int input_rounded = 2131231365;

        public static int item_category_selector = 2131231366;

        public static int item_channel_bg = 2131231367;

        public static int item_channel_selector = 2131231368;

        public static int kids_card_bg = 2131231369;

        public static int kids_card_bg_focused = 2131231370;

        public static int kids_card_bg_selector = 2131231371;

        public static int kids_card_clip_bg = 2131231372;

        public static int kids_card_selector = 2131231373;

        public static int kids_category_background_selected = 2131231374;

        public static int kids_category_border_selected = 2131231375;

        public static int kids_category_focus_selector = 2131231376;

        public static int kids_category_line_focus_selector = 2131231377;

        public static int kids_category_line_focused = 2131231378;

        public static int kids_category_line_selected = 2131231379;

        public static int kids_category_selector = 2131231380;

        public static int kids_cover_border_selector = 2131231381;

        public static int kids_item_focused_bg = 2131231382;

        public static int kids_item_normal_bg = 2131231383;

        public static int kids_left_panel_background = 2131231384;

        public static int kids_placeholder = 2131231385;

        public static int kids_rating_bg = 2131231386;

        public static int kids_screen_background = 2131231387;

        public static int kids_star_bg = 2131231388;

        public static int kids_title_bg = 2131231389;

        public static int list_channels = 2131231440;

        public static int live_dot = 2131231441;

        public static int live_free_placeholder = 2131231442;

        public static int loadfilme = 2131231443;

        public static int loading_arc = 2131231444;

        public static int loading_arc_rotating = 2131231445;

        public static int loading_circle = 2131231446;

        public static int loading_dot = 2131231447;

        public static int loading_indicator = 2131231448;

        public static int loading_spinner = 2131231449;

        public static int logo = 2131231450;

        public static int logo_disney = 2131231451;

        public static int logo_hbo = 2131231452;

        public static int logo_netflix = 2131231453;

        public static int logo_prime = 2131231454;

        public static int mac_address_bg = 2131231466;

        public static int media_error_bg = 2131231552;

        public static int netflix_fade = 2131231592;

        public static int nuvemfr = 2131231605;

        public static int overlay_blur_left = 2131231606;

        public static int overlay_blur_left_only = 2131231607;

        public static int overlay_dark_blur = 2131231608;

        public static int overlay_left_dark = 2131231609;

        public static int perfil1 = 2131231610;

        public static int perfil2 = 2131231611;

        public static int perfil3 = 2131231612;

        public static int perfil4 = 2131231613;

        public static int perfil5 = 2131231614;

        public static int placeholder_backdrop = 2131231615;

        public static int placeholder_channel = 2131231616;

        public static int placeholder_poster = 2131231617;

        public static int placeholderfs = 2131231618;

        public static int plataforma_apple = 2131231619;

        public static int plataforma_disney = 2131231620;

        public static int plataforma_globo = 2131231621;

        public static int plataforma_prime = 2131231622;

        public static int plataforma_start = 2131231623;

        public static int plataformanetflix = 2131231624;

        public static int poster_placeholder = 2131231625;

        public static int professional_card_background = 2131231626;

        public static int professional_card_background_focused = 2131231627;

        public static int professional_championship_background = 2131231628;

        public static int professional_championship_background_focused = 2131231629;

        public static int professional_championship_background_selected = 2131231630;

        public static int professional_channel_item_background = 2131231631;

        public static int professional_channel_item_background_focused = 2131231632;

        public static int professional_logo_background = 2131231633;

        public static int professional_popup_background = 2131231634;

        public static int professional_status_background = 2131231635;

        public static int professional_status_finished_background = 2131231636;

        public static int professional_status_live_background = 2131231637;

        public static int professional_vs_background = 2131231638;

        public static int profile_account_focus_selector = 2131231639;

        public static int profile_avatar_placeholder = 2131231640;

        public static int progress_bar_modern = 2131231641;

        public static int progress_bar_modern_imperio = 2131231642;

        public static int progress_thumb_modern = 2131231643;

        public static int proximoe = 2131231644;

        public static int recarregar = 2131231645;

        public static int rotate_animation = 2131231646;

        public static int scrollbar = 2131231647;

        public static int search_bg = 2131231648;

        public static int search_button_bg = 2131231649;

        public static int search_button_kids_bg = 2131231650;

        public static int search_button_kids_selector = 2131231651;

        public static int search_kids_selector = 2131231652;

        public static int seekbar_gradient_player = 2131231653;

        public static int seekbar_thumb_player = 2131231654;

        public static int seekbar_thumb_player_focused = 2131231655;

        public static int selected_border_futebol = 2131231656;

        public static int selector_border_overlay = 2131231657;

        public static int selector_kid_category_left = 2131231658;

        public static int selector_kid_category_left_tow = 2131231659;

        public static int semsinal = 2131231660;

        public static int spinner_bg = 2131231661;

        public static int splash_system_logo = 2131231662;

        public static int splash_window_background = 2131231663;

        public static int streaming_button_bg = 2131231664;

        public static int text_3d_effect = 2131231666;

        public static int thumb_circle = 2131231667;

        public static int velocidade = 2131231670;

        public static int video_bg = 2131231671;

        public static int video_bg_details = 2131231672;

        public static int video_bg_focused = 2131231673;

        public static int video_bg_selector = 2131231674;

        public static int video_border_overlay = 2131231675;

        public static int video_border_overlay_selector = 2131231676;

        public static int voltarkids = 2131231677;

        public static int vs = 2131231678;
    }

    public static final class id {
        private id() {}

        public static int CampLogo = 2131427332;

        public static int CampName = 2131427333;

        public static int action_buttons = 2131427395;

        public static int additional_controls = 2131427413;

        public static int away_team_container = 2131427434;

        public static int away_team_logo = 2131427435;

        public static int away_team_name = 2131427436;

        public static int banner_hero_container = 2131427441;

        public static int bg_overlay = 2131427450;

        public static int bottom_bar = 2131427453;

        public static int btn_add_account = 2131427468;

        public static int btn_apple = 2131427469;

        public static int btn_assistir_agora = 2131427470;

        public static int btn_audio = 2131427471;

        public static int btn_auto_trial = 2131427472;

        public static int btn_cancel = 2131427473;

        public static int btn_cancelar = 2131427474;

        public static int btn_confirm = 2131427475;

        public static int btn_confirm_navigation_mode = 2131427476;

        public static int btn_continue_watching = 2131427477;

        public static int btn_disney = 2131427478;

        public static int btn_exit = 2131427479;

        public static int btn_exit_cancel = 2131427480;

        public static int btn_exit_confirm = 2131427481;

        public static int btn_fav_info = 2131427482;

        public static int btn_favorite = 2131427483;

        public static int btn_forced_update_exit = 2131427484;

        public static int btn_forced_update_now = 2131427485;

        public static int btn_forward = 2131427486;

        public static int btn_fullscreen = 2131427487;

        public static int btn_fullscreen_home = 2131427488;

        public static int btn_fullscreen_menu = 2131427489;

        public static int btn_globoplay = 2131427490;

        public static int btn_login = 2131427491;

        public static int btn_menu_canais = 2131427492;

        public static int btn_minha_lista = 2131427493;

        public static int btn_nav_destaques = 2131427494;

        public static int btn_nav_lancamentos = 2131427495;

        public static int btn_nav_series = 2131427496;

        public static int btn_netflix = 2131427497;

        public static int btn_next_episode = 2131427498;

        public static int btn_play_pause = 2131427499;

        public static int btn_previous_episode = 2131427500;

        public static int btn_prime = 2131427501;

        public static int btn_resize = 2131427502;

        public static int btn_retry = 2131427503;

        public static int btn_rewind = 2131427504;

        public static int btn_save = 2131427505;

        public static int btn_season = 2131427506;

        public static int btn_sidebar_favoritos = 2131427507;

        public static int btn_sidebar_todos = 2131427508;

        public static int btn_sim = 2131427509;

        public static int btn_speed = 2131427510;

        public static int btn_star = 2131427511;

        public static int btn_subtitles = 2131427512;

        public static int btn_update = 2131427513;

        public static int btn_verify_mac = 2131427514;

        public static int buffering_container = 2131427515;

        public static int buffering_gif = 2131427516;

        public static int camp_item_container = 2131427522;

        public static int card_account_info = 2131427525;

        public static int card_image_container = 2131427526;

        public static int card_parental_control = 2131427527;

        public static int card_root = 2131427528;

        public static int card_user_login = 2131427529;

        public static int category_panel = 2131427531;

        public static int category_row_root = 2131427532;

        public static int center_controls = 2131427536;

        public static int championship_info_container = 2131427542;

        public static int championship_logo = 2131427543;

        public static int championship_name = 2131427544;

        public static int channel_info_bar = 2131427545;

        public static int channel_info_logo = 2131427546;

        public static int channel_info_program = 2131427547;

        public static int channel_info_progress = 2131427548;

        public static int channel_info_time = 2131427549;

        public static int channel_info_title = 2131427550;

        public static int channel_logo = 2131427551;

        public static int channel_name = 2131427552;

        public static int channel_panel = 2131427553;

        public static int channels_list = 2131427554;

        public static int content_container = 2131427573;

        public static int content_view = 2131427577;

        public static int controls_overlay = 2131427585;

        public static int dialog_container = 2131427622;

        public static int divider_header = 2131427630;

        public static int emptyStateIcon = 2131427649;

        public static int empty_view = 2131427650;

        public static int epg_container = 2131427656;

        public static int epg_divider = 2131427657;

        public static int epg_loading_view = 2131427658;

        public static int epg_now_indicator = 2131427659;

        public static int episode_duration = 2131427660;

        public static int episode_image_container = 2131427661;

        public static int episode_thumbnail = 2131427662;

        public static int episode_title = 2131427663;

        public static int episode_title_container = 2131427664;

        public static int episodes_container = 2131427665;

        public static int error_container = 2131427666;

        public static int error_popup_container = 2131427668;

        public static int error_view = 2131427669;

        public static int et_confirm_password = 2131427670;

        public static int et_current_password = 2131427671;

        public static int et_new_password = 2131427672;

        public static int et_password = 2131427673;

        public static int et_search_canais = 2131427674;

        public static int et_search_filmes = 2131427675;

        public static int et_search_kids = 2131427676;

        public static int et_search_series = 2131427677;

        public static int et_search_streaming = 2131427678;

        public static int et_username = 2131427679;

        public static int exit_popup_container = 2131427681;

        public static int fd_continue_card = 2131427740;

        public static int fd_home_channel_card = 2131427741;

        public static int fd_home_poster_card = 2131427742;

        public static int fd_kids_card = 2131427743;

        public static int fd_movie_card = 2131427744;

        public static int fl_content_area = 2131427758;

        public static int fl_empty = 2131427759;

        public static int fl_header = 2131427760;

        public static int fl_search_container = 2131427761;

        public static int fl_voltar_container = 2131427762;

        public static int focos = 2131427765;

        public static int focus_blocker = 2131427766;

        public static int football_root_container = 2131427767;

        public static int footer_text = 2131427768;

        public static int frameInfo = 2131427772;

        public static int fullscreen_controls = 2131427774;

        public static int game_status = 2131427776;

        public static int gifCanal = 2131427779;

        public static int grid_profiles = 2131427789;

        public static int hero_backdrop = 2131427819;

        public static int hero_backdrop_fullscreen = 2131427820;

        public static int hero_buttons_container = 2131427821;

        public static int hero_container = 2131427822;

        public static int hero_content = 2131427823;

        public static int hero_dots_container = 2131427824;

        public static int hero_overlay = 2131427825;

        public static int hero_text_container = 2131427826;

        public static int hero_title_logo = 2131427827;

        public static int hero_vignette_overlay = 2131427828;

        public static int home_card_root = 2131427832;

        public static int home_front_content = 2131427833;

        public static int home_global_scrim = 2131427834;

        public static int home_team_container = 2131427835;

        public static int home_team_logo = 2131427836;

        public static int home_team_name = 2131427837;

        public static int hsv_series_title = 2131427842;

        public static int image_fav = 2131427850;

        public static int image_logo = 2131427851;

        public static int image_profile_avatar = 2131427852;

        public static int imgfilme2 = 2131427853;

        public static int imgvs = 2131427854;

        public static int info_bottom_section = 2131427862;

        public static int info_left_card = 2131427864;

        public static int info_top_section = 2131427865;

        public static int inicio = 2131427866;

        public static int item_conta = 2131427872;

        public static int item_limpar_cache = 2131427873;

        public static int item_limpar_recentes = 2131427874;

        public static int item_listas = 2131427875;

        public static int item_live_protocol = 2131427876;

        public static int item_parental = 2131427877;

        public static int item_update_version = 2131427879;

        public static int ivPoster = 2131427880;

        public static int iv_account_avatar = 2131427881;

        public static int iv_account_selection_background = 2131427882;

        public static int iv_aovivo = 2131427883;

        public static int iv_aovivo_inline = 2131427884;

        public static int iv_apple_logo = 2131427885;

        public static int iv_backdrop = 2131427886;

        public static int iv_background = 2131427887;

        public static int iv_calendar_icon = 2131427888;

        public static int iv_canal_logo = 2131427889;

        public static int iv_category_tab_icon = 2131427890;

        public static int iv_chevron = 2131427891;

        public static int iv_cloud_bg = 2131427892;

        public static int iv_disney_logo = 2131427893;

        public static int iv_episode_thumbnail = 2131427894;

        public static int iv_episode_title_icon = 2131427895;

        public static int iv_error_icon = 2131427896;

        public static int iv_error_image = 2131427897;

        public static int iv_esporte_icon = 2131427898;

        public static int iv_favorite_icon = 2131427899;

        public static int iv_favorito = 2131427900;

        public static int iv_globo_logo = 2131427901;

        public static int iv_loading_gif = 2131427902;

        public static int iv_login_background = 2131427903;

        public static int iv_login_logo = 2131427904;

        public static int iv_logo = 2131427905;

        public static int iv_migrar_icon = 2131427906;

        public static int iv_minha_lista_icon = 2131427907;

        public static int iv_movie = 2131427908;

        public static int iv_netflix_logo = 2131427909;

        public static int iv_plan_icon = 2131427910;

        public static int iv_play_icon = 2131427911;

        public static int iv_prime_logo = 2131427912;

        public static int iv_search = 2131427913;

        public static int iv_setting_icon = 2131427914;

        public static int iv_signal_indicator = 2131427915;

        public static int iv_star_logo = 2131427916;

        public static int iv_streaming_logo = 2131427917;

        public static int iv_toggle_password = 2131427918;

        public static int iv_top_channel_logo = 2131427919;

        public static int iv_user_icon = 2131427920;

        public static int iv_volume_icon = 2131427921;

        public static int iv_watched_indicator = 2131427922;

        public static int kidsFav = 2131427925;

        public static int kidsPoster = 2131427926;

        public static int kidsRating = 2131427927;

        public static int kidsTitle = 2131427928;

        public static int kidsTitleWrap = 2131427929;

        public static int kids_card_media_container = 2131427930;

        public static int layout_card_container = 2131427934;

        public static int left_panel = 2131427969;

        public static int linear_esporte = 2131427975;

        public static int linearbuscar = 2131427976;

        public static int linearcamp = 2131427977;

        public static int listavazia = 2131427980;

        public static int listview = 2131427981;

        public static int live_indicator = 2131427982;

        public static int llCentreItem = 2131427983;

        public static int ll_account_info = 2131427984;

        public static int ll_actions = 2131427985;

        public static int ll_forced_update_actions = 2131427986;

        public static int ll_label_filme = 2131427987;

        public static int ll_label_serie = 2131427988;

        public static int ll_main_container = 2131427989;

        public static int ll_menu_sidebar = 2131427990;

        public static int ll_migrar_actions = 2131427991;

        public static int ll_parental_actions = 2131427992;

        public static int ll_parental_content = 2131427993;

        public static int ll_parental_form = 2131427994;

        public static int ll_plan_badge = 2131427995;

        public static int ll_play_movie = 2131427996;

        public static int ll_search_compact = 2131427997;

        public static int ll_search_container = 2131427998;

        public static int ll_streaming_buttons = 2131427999;

        public static int ll_title = 2131428000;

        public static int loading = 2131428001;

        public static int loading_container = 2131428002;

        public static int loading_gif = 2131428003;

        public static int loading_indicator = 2131428004;

        public static int loading_message = 2131428005;

        public static int loading_overlay = 2131428006;

        public static int login_mac_actions_bar = 2131428007;

        public static int login_right_scroll = 2131428008;

        public static int logoCanal = 2131428010;

        public static int ly_account = 2131428011;

        public static int ly_home = 2131428012;

        public static int ly_kids = 2131428013;

        public static int ly_live = 2131428014;

        public static int ly_migrar_servidor = 2131428015;

        public static int ly_movie = 2131428016;

        public static int ly_series = 2131428017;

        public static int ly_setting = 2131428018;

        public static int ly_update = 2131428019;

        public static int main_constraint_layout = 2131428023;

        public static int menu_container = 2131428063;

        public static int menu_esportes = 2131428064;

        public static int menu_icon_futebol = 2131428065;

        public static int menu_icon_kids = 2131428066;

        public static int menu_icon_recarregar = 2131428067;

        public static int menu_scroll = 2131428068;

        public static int menus_container = 2131428069;

        public static int migrar_panel = 2131428072;

        public static int movie_details_logo = 2131428082;

        public static int movie_info_container = 2131428083;

        public static int namefilme2 = 2131428108;

        public static int nav_canais = 2131428109;

        public static int nav_favoritos = 2131428110;

        public static int nav_filmes = 2131428111;

        public static int nav_futebol = 2131428112;

        public static int nav_group_secondary = 2131428113;

        public static int nav_home = 2131428114;

        public static int nav_kids = 2131428115;

        public static int nav_series = 2131428116;

        public static int nav_settings = 2131428117;

        public static int no_channels_overlay = 2131428131;

        public static int nomeCanal = 2131428132;

        public static int option_auto = 2131428158;

        public static int option_auto_icon = 2131428159;

        public static int option_auto_indicator = 2131428160;

        public static int option_auto_title = 2131428161;

        public static int option_control = 2131428162;

        public static int option_control_icon = 2131428163;

        public static int option_control_indicator = 2131428164;

        public static int option_control_title = 2131428165;

        public static int option_touch = 2131428166;

        public static int option_touch_icon = 2131428167;

        public static int option_touch_indicator = 2131428168;

        public static int option_touch_title = 2131428169;

        public static int pb = 2131428185;

        public static int player_container = 2131428194;

        public static int popup_container = 2131428197;

        public static int progress_bar = 2131428201;

        public static int progress_container = 2131428203;

        public static int progress_epg = 2131428204;

        public static int progress_loading = 2131428206;

        public static int quality_fhd = 2131428207;

        public static int quality_hd = 2131428208;

        public static int quality_sd = 2131428209;

        public static int quality_uhd = 2131428210;

        public static int rate2 = 2131428212;

        public static int rb_live_protocol_auto = 2131428214;

        public static int rb_live_protocol_hls = 2131428215;

        public static int rb_live_protocol_ts = 2131428216;

        public static int reciclecategoryjogo = 2131428217;

        public static int recommended_container = 2131428218;

        public static int recycler_continue = 2131428220;

        public static int recycler_episodes = 2131428221;

        public static int recycler_favoritos = 2131428222;

        public static int recycler_home_strip = 2131428223;

        public static int recycler_recent_added = 2131428224;

        public static int rg_live_protocol = 2131428227;

        public static int rl_top = 2131428232;

        public static int root = 2131428233;

        public static int root_category = 2131428234;

        public static int root_category_cloud = 2131428235;

        public static int root_season = 2131428236;

        public static int root_setting_item = 2131428237;

        public static int root_streaming_dynamic = 2131428238;

        public static int rv = 2131428244;

        public static int rv_canais = 2131428245;

        public static int rv_cat = 2131428246;

        public static int rv_catalog = 2131428247;

        public static int rv_category_items = 2131428248;

        public static int rv_epg = 2131428249;

        public static int rv_episodes = 2131428250;

        public static int rv_filters = 2131428251;

        public static int rv_mobile = 2131428252;

        public static int rv_recommended = 2131428253;

        public static int rv_seasons = 2131428254;

        public static int scroll_view_episodes = 2131428265;

        public static int season_title = 2131428278;

        public static int section_continue = 2131428280;

        public static int section_recent = 2131428281;

        public static int seekBar = 2131428282;

        public static int seek_bar = 2131428283;

        public static int selection_indicator = 2131428286;

        public static int series_details_logo = 2131428290;

        public static int series_poster = 2131428291;

        public static int series_title = 2131428292;

        public static int settings_menu_scroll = 2131428293;

        public static int signal_indicator_container = 2131428300;

        public static int splash = 2131428313;

        public static int subtitle_text = 2131428335;

        public static int sv_parental_form = 2131428338;

        public static int text_login_error = 2131428363;

        public static int text_mac_address = 2131428364;

        public static int text_profile_name = 2131428365;

        public static int theme_bg = 2131428373;

        public static int title = 2131428376;

        public static int title_focus_line = 2131428379;

        public static int title_overlay_container = 2131428381;

        public static int title_text = 2131428383;

        public static int top_bar = 2131428387;

        public static int top_bar_streaming = 2131428388;

        public static int top_info_container = 2131428389;

        public static int top_nav_trailing = 2131428390;

        public static int totalfilmes = 2131428392;

        public static int totalkids = 2131428393;

        public static int totalseries = 2131428394;

        public static int tv_account_expiration = 2131428406;

        public static int tv_account_plan = 2131428407;

        public static int tv_account_username = 2131428408;

        public static int tv_buffering_percent = 2131428409;

        public static int tv_canal_nome = 2131428410;

        public static int tv_canal_qualidade = 2131428411;

        public static int tv_cast = 2131428412;

        public static int tv_categoria_selecionada = 2131428413;

        public static int tv_category_count_label = 2131428414;

        public static int tv_category_title = 2131428415;

        public static int tv_channel_number = 2131428416;

        public static int tv_channel_number_osd = 2131428417;

        public static int tv_channel_subtitle = 2131428418;

        public static int tv_current_time = 2131428419;

        public static int tv_directed = 2131428420;

        public static int tv_duration = 2131428421;

        public static int tv_empty_episodes = 2131428422;

        public static int tv_epg_time = 2131428423;

        public static int tv_epg_title = 2131428424;

        public static int tv_episode_count = 2131428425;

        public static int tv_episode_number = 2131428426;

        public static int tv_episode_synopsis = 2131428427;

        public static int tv_episode_title = 2131428428;

        public static int tv_error_message = 2131428429;

        public static int tv_error_title = 2131428430;

        public static int tv_esporte_nome = 2131428431;

        public static int tv_exit_message = 2131428432;

        public static int tv_exit_title = 2131428433;

        public static int tv_forced_update_message = 2131428434;

        public static int tv_forced_update_status = 2131428435;

        public static int tv_forced_update_title = 2131428436;

        public static int tv_genre = 2131428437;

        public static int tv_hero_title = 2131428438;

        public static int tv_label_filme = 2131428439;

        public static int tv_label_serie = 2131428440;

        public static int tv_live_badge = 2131428441;

        public static int tv_mac_address = 2131428442;

        public static int tv_migrar_title = 2131428443;

        public static int tv_movie_title = 2131428444;

        public static int tv_next_label = 2131428445;

        public static int tv_next_program = 2131428446;

        public static int tv_next_time = 2131428447;

        public static int tv_no_content = 2131428448;

        public static int tv_page_hint = 2131428449;

        public static int tv_parental_hint = 2131428450;

        public static int tv_parental_title = 2131428451;

        public static int tv_plan_label = 2131428452;

        public static int tv_play_text = 2131428453;

        public static int tv_plot = 2131428454;

        public static int tv_popup_body = 2131428455;

        public static int tv_popup_title = 2131428456;

        public static int tv_progress_percentage = 2131428457;

        public static int tv_quality_badge = 2131428458;

        public static int tv_ranking_number = 2131428459;

        public static int tv_rating = 2131428460;

        public static int tv_season_name = 2131428461;

        public static int tv_seasons_count = 2131428462;

        public static int tv_seek_feedback = 2131428463;

        public static int tv_seek_preview = 2131428464;

        public static int tv_setting_name = 2131428465;

        public static int tv_speed_badge = 2131428466;

        public static int tv_status = 2131428467;

        public static int tv_subtitle = 2131428468;

        public static int tv_synopsis = 2131428469;

        public static int tv_title = 2131428470;

        public static int tv_total_duration = 2131428471;

        public static int tv_total_time = 2131428472;

        public static int tv_version = 2131428473;

        public static int tv_vod_hint = 2131428474;

        public static int tv_vod_title = 2131428475;

        public static int tv_volume_level = 2131428476;

        public static int tv_watching_label = 2131428477;

        public static int tv_watching_program = 2131428478;

        public static int tv_year = 2131428479;

        public static int txt_name_cate = 2131428480;

        public static int v_focused_line = 2131428486;

        public static int v_search_focused_line = 2131428487;

        public static int v_selected_line = 2131428488;

        public static int v_voltar_focused_line = 2131428489;

        public static int view_dark_overlay = 2131428495;

        public static int vod_buttons_row = 2131428504;

        public static int vod_controls_container = 2131428505;

        public static int vod_seek_bar = 2131428506;

        public static int volume_indicator = 2131428507;

        public static int vs_status_container = 2131428508;

        public static int vs_text = 2131428509;
    }

    public static final class integer {
        private integer() {}

        public static int grid_span_count_favorites = 2131492875;

        public static int grid_span_count_filmes_series = 2131492876;

        public static int hero_cast_max_lines = 2131492877;

        public static int home_poster_focus_scale_percent = 2131492879;

        public static int movie_synopsis_max_lines = 2131492949;

        public static int professional_card_animation_duration = 2131492971;

        public static int professional_championship_animation_duration = 2131492972;

        public static int professional_championship_columns = 2131492973;

        public static int professional_focus_duration = 2131492974;

        public static int professional_focus_glow_duration = 2131492975;

        public static int professional_focus_scale_duration = 2131492976;

        public static int professional_grid_columns = 2131492977;

        public static int professional_image_cache_size = 2131492978;

        public static int professional_lazy_load_delay = 2131492979;

        public static int professional_max_visible_items = 2131492980;

        public static int professional_popup_duration = 2131492981;

        public static int professional_preload_buffer = 2131492982;

        public static int professional_vs_animation_duration = 2131492983;

        public static int series_synopsis_max_lines = 2131492984;

        public static int streaming_dynamic_catalog_span_count = 2131492989;
    }

    public static final class layout {
        private layout() {}

        public static int activity_account_selection = 2131623964;

        public static int activity_account_selection_mobile = 2131623965;

        public static int activity_custom_player = 2131623966;

        public static int activity_login_full = 2131623967;

        public static int activity_main = 2131623968;

        public static int activity_movie_details_enhanced = 2131623969;

        public static int activity_movie_details_unified = 2131623970;

        public static int activity_navigation_mode_selector = 2131623971;

        public static int activity_player = 2131623972;

        public static int activity_series_details = 2131623973;

        public static int activity_series_details_mobile = 2131623974;

        public static int activity_series_details_unified = 2131623975;

        public static int activity_series_episodes = 2131623976;

        public static int activity_series_episodes_mobile = 2131623977;

        public static int activity_splash = 2131623978;

        public static int activity_streaming_dynamic = 2131623979;

        public static int championship_sidebar_item = 2131623980;

        public static int channel_selection_popup = 2131623981;

        public static int dialog_error_custom = 2131623998;

        public static int dialog_exit_confirmation = 2131623999;

        public static int dialog_forced_update = 2131624000;

        public static int dialog_migrar_servidor = 2131624001;

        public static int dialog_parental_password = 2131624002;

        public static int dialog_server_error = 2131624003;

        public static int fragment_canais = 2131624015;

        public static int fragment_favoritos = 2131624016;

        public static int fragment_filmes = 2131624017;

        public static int fragment_futebol = 2131624018;

        public static int fragment_home = 2131624019;

        public static int fragment_home_mobile = 2131624020;

        public static int fragment_kids = 2131624021;

        public static int fragment_series = 2131624022;

        public static int fragment_settings = 2131624023;

        public static int item_campeonato = 2131624024;

        public static int item_campeonato_futebol = 2131624025;

        public static int item_canal = 2131624026;

        public static int item_canal_popup = 2131624027;

        public static int item_category = 2131624028;

        public static int item_category_chip = 2131624029;

        public static int item_category_cloud = 2131624030;

        public static int item_category_row = 2131624031;

        public static int item_channel = 2131624032;

        public static int item_content = 2131624033;

        public static int item_content_details = 2131624034;

        public static int item_content_horizontal = 2131624035;

        public static int item_content_kids = 2131624036;

        public static int item_content_with_title = 2131624037;

        public static int item_content_with_title_details = 2131624038;

        public static int item_content_with_title_details_mobile = 2131624039;

        public static int item_continue_watching = 2131624040;

        public static int item_destaque_viewpager = 2131624041;

        public static int item_epg = 2131624042;

        public static int item_episode = 2131624043;

        public static int item_episode_card = 2131624044;

        public static int item_esporte = 2131624045;

        public static int item_home_card = 2131624046;

        public static int item_home_channel = 2131624047;

        public static int item_home_poster = 2131624048;

        public static int item_jogo = 2131624049;

        public static int item_pager = 2131624050;

        public static int item_profile_account = 2131624051;

        public static int item_ranking = 2131624052;

        public static int item_season_button = 2131624053;

        public static int item_season_card = 2131624054;

        public static int item_season_header = 2131624055;

        public static int item_setting = 2131624056;

        public static int jogoscamp = 2131624057;

        public static int nav_header = 2131624176;

        public static int partial_fullscreen_controls = 2131624192;

        public static int popup_canais = 2131624193;

        public static int popup_clear_cache = 2131624194;

        public static int popup_live_protocol = 2131624195;

        public static int popup_logout = 2131624196;

        public static int popup_parental_control = 2131624197;

        public static int popup_parental_control_lateral = 2131624198;

        public static int popup_update_version = 2131624199;

        public static int professional_channel_item = 2131624200;

        public static int professional_game_card = 2131624201;
    }

    public static final class menu {
        private menu() {}

        public static int nav_menu = 2131755008;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_banner = 2131820544;

        public static int ic_banner_foreground = 2131820545;

        public static int ic_channel = 2131820546;

        public static int ic_channel_foreground = 2131820547;

        public static int ic_launcher = 2131820548;

        public static int ic_launcher_foreground = 2131820549;

        public static int ic_launcher_round = 2131820550;

        public static int vod_kids_bg = 2131820551;

        public static int vod_kids_left_top_bg = 2131820552;
    }

    public static final class raw {
        private raw() {}

        public static int keep = 2131951616;
    }

    public static final class string {
        private string() {}

        public static int app_name = 2132017181;

        public static int canais_disponiveis = 2132017189;

        public static int canal_icon_desc = 2132017190;

        public static int cast = 2132017191;

        public static int directed_by = 2132017215;

        public static int duration = 2132017216;

        public static int epg_sem_descricao = 2132017217;

        public static int err_no_episodes_found = 2132017218;

        public static int exo_controls_fullscreen_enter_description = 2132017242;

        public static int exo_controls_fullscreen_exit_description = 2132017243;

        public static int exo_controls_pause_description = 2132017248;

        public static int exo_controls_play_description = 2132017249;

        public static int fechar = 2132017293;

        public static int genre = 2132017294;

        public static int hero_watch_now = 2132017295;

        public static int home_section_continue = 2132017297;

        public static int home_section_favorite_channels = 2132017298;

        public static int home_section_highlights = 2132017299;

        public static int home_section_home_strip = 2132017300;

        public static int home_section_launches = 2132017301;

        public static int home_section_popular_series = 2132017302;

        public static int home_section_recent_added = 2132017303;

        public static int logo_campeonato = 2132017344;

        public static int logo_canal = 2132017345;

        public static int logo_time_casa = 2132017346;

        public static int logo_time_visitante = 2132017347;

        public static int n_a = 2132017454;

        public static int navigation_drawer_close = 2132017455;

        public static int navigation_drawer_open = 2132017456;

        public static int play = 2132017463;

        public static int qualidade_sinal = 2132017464;

        public static int release_date = 2132017465;

        public static int selecionar_canal = 2132017470;

        public static int settings_live_protocol_cancel = 2132017471;

        public static int settings_live_protocol_choose_label = 2132017472;

        public static int settings_live_protocol_dialog_title = 2132017473;

        public static int settings_live_protocol_hint = 2132017474;

        public static int settings_live_protocol_menu = 2132017475;

        public static int settings_live_protocol_option_auto = 2132017476;

        public static int settings_live_protocol_option_hls = 2132017477;

        public static int settings_live_protocol_option_ts = 2132017478;

        public static int settings_live_protocol_save = 2132017479;

        public static int todos_jogos = 2132017483;

        public static int trailer = 2132017484;

        public static int versus = 2132017485;
    }

    public static final class style {
        private style() {}

        public static int DetailsButton_Primary = 2132082978;

        public static int DetailsButton_Secondary = 2132082979;

        public static int DetailsCard = 2132082980;

        public static int DetailsCard_Content = 2132082981;

        public static int DetailsCard_Episode = 2132082982;

        public static int DetailsTextAppearance_Body = 2132082983;

        public static int DetailsTextAppearance_Caption = 2132082984;

        public static int DetailsTextAppearance_SectionHeader = 2132082985;

        public static int DetailsTextAppearance_Title = 2132082986;

        public static int DialogTheme = 2132082987;

        public static int KeyboardActionButtonStyle = 2132083020;

        public static int KeyboardButtonStyle = 2132083021;

        public static int KeyboardButtonWideStyle = 2132083022;

        public static int ProfessionalChampionshipItem = 2132083057;

        public static int ProfessionalChampionshipItem_Focused = 2132083058;

        public static int ProfessionalChampionshipItem_Selected = 2132083059;

        public static int ProfessionalChampionshipLogo = 2132083060;

        public static int ProfessionalChampionshipName = 2132083061;

        public static int ProfessionalChannelItem = 2132083062;

        public static int ProfessionalChannelItem_Focused = 2132083063;

        public static int ProfessionalChannelName = 2132083064;

        public static int ProfessionalChannelPopup = 2132083065;

        public static int ProfessionalFocusAnimation = 2132083066;

        public static int ProfessionalGameCard = 2132083067;

        public static int ProfessionalGameCard_Focused = 2132083068;

        public static int ProfessionalGameStatus = 2132083069;

        public static int ProfessionalGameStatus_Finished = 2132083070;

        public static int ProfessionalGameStatus_Live = 2132083071;

        public static int ProfessionalPopupAnimation = 2132083072;

        public static int ProfessionalTeamLogo = 2132083073;

        public static int ProfessionalTeamName = 2132083074;

        public static int ProfessionalVSElement = 2132083075;

        public static int ProfessionalVSText = 2132083076;

        public static int Theme_ApiEsportes = 2132083305;

        public static int Theme_TvOnlinePlus = 2132083419;

        public static int Theme_TvOnlinePlus_FullScreen = 2132083420;

        public static int Theme_TvOnlinePlus_Parental = 2132083421;

        public static int Theme_TvOnlinePlus_Splash = 2132083422;

        public static int Theme_TvOnlinePlus_Translucent = 2132083423;

        public static int VodButtonModern = 2132083538;

        public static int VodControlButtonStyle = 2132083539;
    }

    public static final class xml {
        private xml() {}

        public static int file_paths = 2132279296;

        public static int network_security_config = 2132279297;
    }
}
