/*
 * Holds the integer identifiers for each drawable resource of the app package. Code anywhere in
 * the program refers to a drawable by one of these constants, and Android resource APIs that take
 * a drawable id resolve it. Every value follows the Android 0xPPTTEEEE layout: package byte 0x7f,
 * type byte 0x08 shared by all drawables here, and a 16-bit entry index. The entries are listed in
 * byte-wise name order, and their indexes rise by one per line with no gaps. Nothing here holds
 * mutable state, and no call order matters.
 */
package com.android.dk.yingerjian;

/**
 * The class is final and has only a private constructor, so it works purely as a namespace of
 * constants. Because each field is a static final int set to a literal, javac copies the value
 * into every class that reads it at compile time. A changed value therefore only reaches callers
 * that are recompiled, and each value must match the id that the packaged resource table gives the
 * same name.
 */
public final class R$drawable {
  /**
   * Entry index 0 of the drawable type: 0x7f080000 splits into package 0x7f, type 0x08 and entry
   * 0x0000. The top byte 0x7f is below 0x80, so this and every later id is a positive int. Zero is
   * never a valid id here.
   */
  public static final int abc_ab_share_pack_mtrl_alpha = 0x7f080000;
  public static final int abc_action_bar_item_background_material = 0x7f080001;
  public static final int abc_btn_borderless_material = 0x7f080002;
  public static final int abc_btn_check_material = 0x7f080003;
  /**
   * Numeric suffixes are compared as text, not as numbers. That is why _000 (0x7f080004) comes
   * just before _015 (0x7f080005), and why the two differ by exactly one entry.
   */
  public static final int abc_btn_check_to_on_mtrl_000 = 0x7f080004;
  public static final int abc_btn_check_to_on_mtrl_015 = 0x7f080005;
  public static final int abc_btn_colored_material = 0x7f080006;
  public static final int abc_btn_default_mtrl_shape = 0x7f080007;
  public static final int abc_btn_radio_material = 0x7f080008;
  public static final int abc_btn_radio_to_on_mtrl_000 = 0x7f080009;
  public static final int abc_btn_radio_to_on_mtrl_015 = 0x7f08000a;
  /**
   * The same text ordering places the _00001 variant at 0x7f08000b and the _00012 variant at
   * 0x7f08000c. A zero-padded suffix keeps text order and numeric order the same.
   */
  public static final int abc_btn_switch_to_on_mtrl_00001 = 0x7f08000b;
  public static final int abc_btn_switch_to_on_mtrl_00012 = 0x7f08000c;
  public static final int abc_cab_background_internal_bg = 0x7f08000d;
  public static final int abc_cab_background_top_material = 0x7f08000e;
  public static final int abc_cab_background_top_mtrl_alpha = 0x7f08000f;
  public static final int abc_control_background_material = 0x7f080010;
  public static final int abc_dialog_material_background = 0x7f080011;
  public static final int abc_edit_text_material = 0x7f080012;
  public static final int abc_ic_ab_back_material = 0x7f080013;
  /**
   * Names sort character by character, so abc_ic_arrow_drop_right_black_24dp (0x14) falls between
   * abc_ic_ab_back_material (0x13) and abc_ic_clear_material (0x15). At the fifth differing
   * character, 'a','b' before 'a','r' before 'c'.
   */
  public static final int abc_ic_arrow_drop_right_black_24dp = 0x7f080014;
  public static final int abc_ic_clear_material = 0x7f080015;
  public static final int abc_ic_commit_search_api_mtrl_alpha = 0x7f080016;
  public static final int abc_ic_go_search_api_material = 0x7f080017;
  public static final int abc_ic_menu_copy_mtrl_am_alpha = 0x7f080018;
  public static final int abc_ic_menu_cut_mtrl_alpha = 0x7f080019;
  public static final int abc_ic_menu_overflow_material = 0x7f08001a;
  public static final int abc_ic_menu_paste_mtrl_am_alpha = 0x7f08001b;
  public static final int abc_ic_menu_selectall_mtrl_alpha = 0x7f08001c;
  public static final int abc_ic_menu_share_mtrl_alpha = 0x7f08001d;
  public static final int abc_ic_search_api_material = 0x7f08001e;
  public static final int abc_ic_star_black_16dp = 0x7f08001f;
  public static final int abc_ic_star_black_36dp = 0x7f080020;
  public static final int abc_ic_star_black_48dp = 0x7f080021;
  public static final int abc_ic_star_half_black_16dp = 0x7f080022;
  public static final int abc_ic_star_half_black_36dp = 0x7f080023;
  public static final int abc_ic_star_half_black_48dp = 0x7f080024;
  public static final int abc_ic_voice_search_api_material = 0x7f080025;
  public static final int abc_item_background_holo_dark = 0x7f080026;
  public static final int abc_item_background_holo_light = 0x7f080027;
  public static final int abc_list_divider_material = 0x7f080028;
  public static final int abc_list_divider_mtrl_alpha = 0x7f080029;
  public static final int abc_list_focused_holo = 0x7f08002a;
  public static final int abc_list_longpressed_holo = 0x7f08002b;
  public static final int abc_list_pressed_holo_dark = 0x7f08002c;
  public static final int abc_list_pressed_holo_light = 0x7f08002d;
  public static final int abc_list_selector_background_transition_holo_dark = 0x7f08002e;
  public static final int abc_list_selector_background_transition_holo_light = 0x7f08002f;
  public static final int abc_list_selector_disabled_holo_dark = 0x7f080030;
  public static final int abc_list_selector_disabled_holo_light = 0x7f080031;
  public static final int abc_list_selector_holo_dark = 0x7f080032;
  public static final int abc_list_selector_holo_light = 0x7f080033;
  public static final int abc_menu_hardkey_panel_mtrl_mult = 0x7f080034;
  public static final int abc_popup_background_mtrl_mult = 0x7f080035;
  public static final int abc_ratingbar_indicator_material = 0x7f080036;
  public static final int abc_ratingbar_material = 0x7f080037;
  public static final int abc_ratingbar_small_material = 0x7f080038;
  public static final int abc_scrubber_control_off_mtrl_alpha = 0x7f080039;
  /**
   * A pair such as _000 and _005 gets adjacent indexes, 0x3a and 0x3b. Code that picks a neighbour
   * by adding one to an id depends on this adjacency, and it holds only while no name sorts
   * between them.
   */
  public static final int abc_scrubber_control_to_pressed_mtrl_000 = 0x7f08003a;
  public static final int abc_scrubber_control_to_pressed_mtrl_005 = 0x7f08003b;
  public static final int abc_scrubber_primary_mtrl_alpha = 0x7f08003c;
  public static final int abc_scrubber_track_mtrl_alpha = 0x7f08003d;
  public static final int abc_seekbar_thumb_material = 0x7f08003e;
  public static final int abc_seekbar_tick_mark_material = 0x7f08003f;
  public static final int abc_seekbar_track_material = 0x7f080040;
  public static final int abc_spinner_mtrl_am_alpha = 0x7f080041;
  public static final int abc_spinner_textfield_background_material = 0x7f080042;
  public static final int abc_switch_thumb_material = 0x7f080043;
  public static final int abc_switch_track_mtrl_alpha = 0x7f080044;
  public static final int abc_tab_indicator_material = 0x7f080045;
  public static final int abc_tab_indicator_mtrl_alpha = 0x7f080046;
  public static final int abc_text_cursor_material = 0x7f080047;
  public static final int abc_text_select_handle_left_mtrl_dark = 0x7f080048;
  public static final int abc_text_select_handle_left_mtrl_light = 0x7f080049;
  public static final int abc_text_select_handle_middle_mtrl_dark = 0x7f08004a;
  public static final int abc_text_select_handle_middle_mtrl_light = 0x7f08004b;
  public static final int abc_text_select_handle_right_mtrl_dark = 0x7f08004c;
  public static final int abc_text_select_handle_right_mtrl_light = 0x7f08004d;
  public static final int abc_textfield_activated_mtrl_alpha = 0x7f08004e;
  public static final int abc_textfield_default_mtrl_alpha = 0x7f08004f;
  public static final int abc_textfield_search_activated_mtrl_alpha = 0x7f080050;
  public static final int abc_textfield_search_default_mtrl_alpha = 0x7f080051;
  public static final int abc_textfield_search_material = 0x7f080052;
  /**
   * This is the last abc_-prefixed entry, with index 0x53 (83). The app-specific names begin right
   * after it at 0x54.
   */
  public static final int abc_vector_test = 0x7f080053;
  /**
   * The first name not starting with abc_ takes entry 0x54 = 84, one past 0x53. The run is
   * contiguous, so counting lines from the first entry gives the index: 84 lines earlier means
   * index 84.
   */
  public static final int add_device = 0x7f080054;
  public static final int add_device_bg = 0x7f080055;
  public static final int aiqiyi = 0x7f080056;
  public static final int baidu = 0x7f080057;
  public static final int base_boat_rpm = 0x7f080058;
  public static final int bg_dialog_live_tips = 0x7f080059;
  public static final int bg_dialog_white = 0x7f08005a;
  public static final int bg_guide1 = 0x7f08005b;
  public static final int bg_guide2 = 0x7f08005c;
  public static final int bg_guide3 = 0x7f08005d;
  public static final int bg_hv_white = 0x7f08005e;
  public static final int bg_lottery = 0x7f08005f;
  public static final int bg_mine_dynamic = 0x7f080060;
  public static final int bg_mine_item = 0x7f080061;
  public static final int bg_permission = 0x7f080062;
  public static final int bg_register = 0x7f080063;
  public static final int bg_register_send_code = 0x7f080064;
  public static final int bg_register_send_code_count = 0x7f080065;
  public static final int bg_sport = 0x7f080066;
  /**
   * The bicycle_ names sort by their suffix text (bpm, distance, kcal, round, rpm, time), which
   * gives consecutive ids 0x67 through 0x6c.
   */
  public static final int bicycle_bpm = 0x7f080067;
  public static final int bicycle_distance = 0x7f080068;
  public static final int bicycle_kcal = 0x7f080069;
  public static final int bicycle_round = 0x7f08006a;
  public static final int bicycle_rpm = 0x7f08006b;
  public static final int bicycle_time = 0x7f08006c;
  public static final int bike_exercise_class_baohan = 0x7f08006d;
  public static final int bike_exercise_class_lashen = 0x7f08006e;
  public static final int bike_exercise_class_ranzhi = 0x7f08006f;
  public static final int bike_exercise_class_shouyao = 0x7f080070;
  public static final int bike_exercise_class_xinfei = 0x7f080071;
  public static final int bike_exercise_class_zuozi = 0x7f080072;
  public static final int ble_connect = 0x7f080073;
  public static final int ble_unconnect = 0x7f080074;
  /**
   * Text ordering gives the sequence 1, 10, 11, 15, 2, 3, ..., not the numeric one. For example,
   * boat_article_10 is 0x76 and boat_article_2 is 0x79. Indexing these by arithmetic on the suffix
   * number would pick the wrong drawable.
   */
  public static final int boat_article_1 = 0x7f080075;
  public static final int boat_article_10 = 0x7f080076;
  public static final int boat_article_11 = 0x7f080077;
  public static final int boat_article_15 = 0x7f080078;
  public static final int boat_article_2 = 0x7f080079;
  public static final int boat_article_3 = 0x7f08007a;
  public static final int boat_article_4 = 0x7f08007b;
  public static final int boat_article_5 = 0x7f08007c;
  public static final int boat_article_6 = 0x7f08007d;
  public static final int boat_down_water = 0x7f08007e;
  public static final int boat_down_water_dd = 0x7f08007f;
  public static final int boat_spm = 0x7f080080;
  public static final int boat_up_water = 0x7f080081;
  public static final int boat_up_water_dd = 0x7f080082;
  public static final int box_main = 0x7f080083;
  public static final int box_vice = 0x7f080084;
  public static final int btn_bind = 0x7f080085;
  public static final int btn_common = 0x7f080086;
  /**
   * A name that is a prefix of another sorts first. So btn_common (0x86) comes before
   * btn_common1111 (0x87), which in turn comes before btn_imagepicker_ok_disabale (0x88).
   */
  public static final int btn_common1111 = 0x7f080087;
  public static final int btn_imagepicker_ok_disabale = 0x7f080088;
  public static final int btn_imagepicker_ok_normal = 0x7f080089;
  public static final int btn_imagepicker_ok_pressed = 0x7f08008a;
  public static final int btn_pwd = 0x7f08008b;
  public static final int btn_start = 0x7f08008c;
  public static final int ck_imagepicker_detail_normal = 0x7f08008d;
  public static final int ck_imagepicker_detail_selected = 0x7f08008e;
  public static final int ck_imagepicker_grid_normal = 0x7f08008f;
  public static final int ck_imagepicker_grid_selected = 0x7f080090;
  public static final int connecting_device_loading = 0x7f080091;
  public static final int corner_bg_transparent = 0x7f080092;
  public static final int corner_bg_transparent_normal = 0x7f080093;
  public static final int corner_bg_transparent_press = 0x7f080094;
  public static final int coupon_list = 0x7f080095;
  /**
   * These five single-digit suffixes sort the same as text and as numbers, so current_resistanceN
   * equals 0x7f080095 + N for N = 1 to 5. Example: N = 3 gives 0x7f080098.
   */
  public static final int current_resistance1 = 0x7f080096;
  public static final int current_resistance2 = 0x7f080097;
  public static final int current_resistance3 = 0x7f080098;
  public static final int current_resistance4 = 0x7f080099;
  public static final int current_resistance5 = 0x7f08009a;
  public static final int default_avatar = 0x7f08009b;
  public static final int dialog_add = 0x7f08009c;
  public static final int dialog_bg_circle = 0x7f08009d;
  public static final int dialog_close = 0x7f08009e;
  public static final int dialog_down = 0x7f08009f;
  public static final int dialog_lottery = 0x7f0800a0;
  public static final int dialog_stop = 0x7f0800a1;
  public static final int divider = 0x7f0800a2;
  public static final int divider_white = 0x7f0800a3;
  public static final int douyu = 0x7f0800a4;
  public static final int dy_blacklist = 0x7f0800a5;
  public static final int dynamic_add = 0x7f0800a6;
  public static final int dynamic_send = 0x7f0800a7;
  public static final int enter = 0x7f0800a8;
  public static final int exercise_1 = 0x7f0800a9;
  public static final int exercise_2 = 0x7f0800aa;
  public static final int exercise_3 = 0x7f0800ab;
  public static final int exercise_4 = 0x7f0800ac;
  public static final int exercise_5 = 0x7f0800ad;
  public static final int exit_guide = 0x7f0800ae;
  /**
   * Here text order puts _10 (0xaf) before _3 (0xb0), and there are no _5 or _9 names. The id for
   * suffix n can't be derived from n.
   */
  public static final int fitness_cut_wight_10 = 0x7f0800af;
  public static final int fitness_cut_wight_3 = 0x7f0800b0;
  public static final int fitness_cut_wight_4 = 0x7f0800b1;
  public static final int fitness_cut_wight_6 = 0x7f0800b2;
  public static final int fitness_cut_wight_7 = 0x7f0800b3;
  public static final int fitness_cut_wight_8 = 0x7f0800b4;
  public static final int floatball_bg = 0x7f0800b5;
  public static final int glide_default_picture = 0x7f0800b6;
  public static final int huya = 0x7f0800b7;
  public static final int ic_imagepicker_arrow_left = 0x7f0800b8;
  public static final int ic_imagepicker_bottomlabel = 0x7f0800b9;
  public static final int ic_imagepicker_griditem_camera = 0x7f0800ba;
  public static final int ic_launcher = 0x7f0800bb;
  /**
   * The double underscore sorts before icon_about_us because '_' is 0x5F and 'a' is 0x61. That
   * places all four icon__ names (0xbc to 0xbf) ahead of icon_about_us at 0xc0.
   */
  public static final int icon__bike_ble = 0x7f0800bc;
  public static final int icon__bike_heart = 0x7f0800bd;
  public static final int icon__boat_ble = 0x7f0800be;
  public static final int icon__wheel_ble = 0x7f0800bf;
  public static final int icon_about_us = 0x7f0800c0;
  public static final int icon_account_code = 0x7f0800c1;
  public static final int icon_account_pwd = 0x7f0800c2;
  public static final int icon_account_user = 0x7f0800c3;
  public static final int icon_back = 0x7f0800c4;
  public static final int icon_back2 = 0x7f0800c5;
  public static final int icon_base_ble = 0x7f0800c6;
  public static final int icon_box = 0x7f0800c7;
  public static final int icon_clear = 0x7f0800c8;
  public static final int icon_connect_ble = 0x7f0800c9;
  public static final int icon_dan_hide = 0x7f0800ca;
  public static final int icon_dan_show = 0x7f0800cb;
  public static final int icon_delete = 0x7f0800cc;
  public static final int icon_device_manage = 0x7f0800cd;
  public static final int icon_elliptical_ble = 0x7f0800ce;
  public static final int icon_fork = 0x7f0800cf;
  public static final int icon_like_normal = 0x7f0800d0;
  public static final int icon_like_selected = 0x7f0800d1;
  public static final int icon_live_female = 0x7f0800d2;
  public static final int icon_live_male = 0x7f0800d3;
  public static final int icon_lottery8 = 0x7f0800d4;
  public static final int icon_mall = 0x7f0800d5;
  public static final int icon_mine_history = 0x7f0800d6;
  /**
   * Text order interleaves the one- and two-digit suffixes: icon_new1 (0xd7), icon_new11 (0xd8),
   * icon_new2 (0xd9), icon_new22 (0xda), icon_new3 (0xdb). After that come icon_new33, icon_new44
   * and icon_new55, with no icon_new4 or icon_new5.
   */
  public static final int icon_new1 = 0x7f0800d7;
  public static final int icon_new11 = 0x7f0800d8;
  public static final int icon_new2 = 0x7f0800d9;
  public static final int icon_new22 = 0x7f0800da;
  public static final int icon_new3 = 0x7f0800db;
  public static final int icon_new33 = 0x7f0800dc;
  public static final int icon_new44 = 0x7f0800dd;
  public static final int icon_new55 = 0x7f0800de;
  public static final int icon_next = 0x7f0800df;
  public static final int icon_open = 0x7f0800e0;
  public static final int icon_qa = 0x7f0800e1;
  public static final int icon_rank = 0x7f0800e2;
  public static final int icon_resistance_add = 0x7f0800e3;
  public static final int icon_resistance_reduce = 0x7f0800e4;
  public static final int icon_rope_ble = 0x7f0800e5;
  public static final int icon_sale = 0x7f0800e6;
  public static final int icon_search_ok = 0x7f0800e7;
  public static final int icon_select = 0x7f0800e8;
  public static final int icon_setting = 0x7f0800e9;
  public static final int icon_share = 0x7f0800ea;
  public static final int icon_shut = 0x7f0800eb;
  public static final int icon_small_mall = 0x7f0800ec;
  public static final int icon_sort_down = 0x7f0800ed;
  public static final int icon_sort_up = 0x7f0800ee;
  public static final int icon_sport_live = 0x7f0800ef;
  public static final int icon_tm_bike_ble = 0x7f0800f0;
  public static final int icon_unselect = 0x7f0800f1;
  public static final int icon_week_report = 0x7f0800f2;
  public static final int icon_zan = 0x7f0800f3;
  public static final int imagepicker_actionbar_menu_selector = 0x7f0800f4;
  public static final int imagepicker_bottomview_text_selector = 0x7f0800f5;
  public static final int imagepicker_btn_ok_bg_selector = 0x7f0800f6;
  public static final int imagepicker_btn_ok_tv_selector = 0x7f0800f7;
  public static final int imagepicker_camera_bg_selector = 0x7f0800f8;
  public static final int imagepicker_ck_pager_selector = 0x7f0800f9;
  /**
   * In the _50, _75, _90 shapes, both text order and numeric order agree because every suffix has
   * two digits. Their ids are 0xfa, 0xfb and 0xfc.
   */
  public static final int imagepicker_shape_rect_50 = 0x7f0800fa;
  public static final int imagepicker_shape_rect_75 = 0x7f0800fb;
  public static final int imagepicker_shape_rect_90 = 0x7f0800fc;
  public static final int imagepicker_shape_rect_transparent = 0x7f0800fd;
  public static final int iv_sort = 0x7f0800fe;
  /**
   * The entry index is a full 16-bit field, so 0xff moves to 0x100 without touching the type byte.
   * jianshui1 is 0x7f0800ff and jianshui2 is 0x7f080100, and both still read as type 0x08.
   */
  public static final int jianshui1 = 0x7f0800ff;
  public static final int jianshui2 = 0x7f080100;
  public static final int jianshui3 = 0x7f080101;
  public static final int jianshui4 = 0x7f080102;
  public static final int jianshui5 = 0x7f080103;
  public static final int jz_add_volume = 0x7f080104;
  public static final int jz_back_normal = 0x7f080105;
  public static final int jz_back_pressed = 0x7f080106;
  public static final int jz_back_tiny_normal = 0x7f080107;
  public static final int jz_back_tiny_pressed = 0x7f080108;
  public static final int jz_backward_icon = 0x7f080109;
  /**
   * Text order gives 10, 100, 30, 50, 70, 90: jz_battery_level_100 is 0x7f08010b, directly after
   * _10. Choosing a battery level image by numeric position in this list would be off for every
   * entry after the first.
   */
  public static final int jz_battery_level_10 = 0x7f08010a;
  public static final int jz_battery_level_100 = 0x7f08010b;
  public static final int jz_battery_level_30 = 0x7f08010c;
  public static final int jz_battery_level_50 = 0x7f08010d;
  public static final int jz_battery_level_70 = 0x7f08010e;
  public static final int jz_battery_level_90 = 0x7f08010f;
  public static final int jz_bottom_bg = 0x7f080110;
  public static final int jz_bottom_progress = 0x7f080111;
  public static final int jz_bottom_seek_progress = 0x7f080112;
  public static final int jz_bottom_seek_thumb = 0x7f080113;
  public static final int jz_brightness_video = 0x7f080114;
  public static final int jz_clarity_popwindow_bg = 0x7f080115;
  public static final int jz_click_back_selector = 0x7f080116;
  public static final int jz_click_back_tiny_selector = 0x7f080117;
  public static final int jz_click_pause_selector = 0x7f080118;
  public static final int jz_click_play_selector = 0x7f080119;
  public static final int jz_click_replay_selector = 0x7f08011a;
  public static final int jz_click_share_selector = 0x7f08011b;
  public static final int jz_close_volume = 0x7f08011c;
  public static final int jz_dialog_progress = 0x7f08011d;
  public static final int jz_dialog_progress_bg = 0x7f08011e;
  public static final int jz_enlarge = 0x7f08011f;
  public static final int jz_forward_icon = 0x7f080120;
  public static final int jz_loading = 0x7f080121;
  public static final int jz_loading_bg = 0x7f080122;
  /**
   * The _normal and _pressed pairs always land on adjacent ids, with _normal first because 'n'
   * sorts before 'p'. Example: 0x123 and 0x124 here, and 0x125 and 0x126 for jz_play_.
   */
  public static final int jz_pause_normal = 0x7f080123;
  public static final int jz_pause_pressed = 0x7f080124;
  public static final int jz_play_normal = 0x7f080125;
  public static final int jz_play_pressed = 0x7f080126;
  public static final int jz_restart_normal = 0x7f080127;
  public static final int jz_restart_pressed = 0x7f080128;
  public static final int jz_seek_thumb_normal = 0x7f080129;
  public static final int jz_seek_thumb_pressed = 0x7f08012a;
  public static final int jz_share_normal = 0x7f08012b;
  public static final int jz_share_pressed = 0x7f08012c;
  public static final int jz_shrink = 0x7f08012d;
  public static final int jz_title_bg = 0x7f08012e;
  public static final int jz_volume_icon = 0x7f08012f;
  public static final int jz_volume_progress_bg = 0x7f080130;
  public static final int kugou = 0x7f080131;
  public static final int layout_bg = 0x7f080132;
  public static final int layout_bg2 = 0x7f080133;
  public static final int layout_bg_adddevice = 0x7f080134;
  public static final int layout_bg_white = 0x7f080135;
  /**
   * The name is used exactly as given. It sorts after layout_bg_white and before list_selector
   * because "lii" precedes "lis".
   */
  public static final int liicon_live_system = 0x7f080136;
  public static final int list_selector = 0x7f080137;
  public static final int lottery_bg1 = 0x7f080138;
  public static final int lottery_item_bg1 = 0x7f080139;
  public static final int lottery_item_center_bg = 0x7f08013a;
  public static final int lottery_rule = 0x7f08013b;
  public static final int main_line = 0x7f08013c;
  public static final int main_progress_step = 0x7f08013d;
  public static final int mine_bg = 0x7f08013e;
  public static final int mine_main_bg2 = 0x7f08013f;
  public static final int mine_main_bg4 = 0x7f080140;
  public static final int mine_main_bg8 = 0x7f080141;
  public static final int music_back = 0x7f080142;
  public static final int music_close = 0x7f080143;
  public static final int music_hide = 0x7f080144;
  public static final int music_title = 0x7f080145;
  /**
   * The notification_ group spans 0x146 to 0x150, and notify_panel_notification_icon_bg follows at
   * 0x151. "notification" and "notify" first differ at the fifth letter, 'i' versus 'y'.
   */
  public static final int notification_action_background = 0x7f080146;
  public static final int notification_bg = 0x7f080147;
  public static final int notification_bg_low = 0x7f080148;
  public static final int notification_bg_low_normal = 0x7f080149;
  public static final int notification_bg_low_pressed = 0x7f08014a;
  public static final int notification_bg_normal = 0x7f08014b;
  public static final int notification_bg_normal_pressed = 0x7f08014c;
  public static final int notification_icon_background = 0x7f08014d;
  public static final int notification_template_icon_bg = 0x7f08014e;
  public static final int notification_template_icon_low_bg = 0x7f08014f;
  public static final int notification_tile_bg = 0x7f080150;
  public static final int notify_panel_notification_icon_bg = 0x7f080151;
  /**
   * The paishui names carry only double-digit suffixes 11 to 55, so here numeric and text order
   * agree and the ids run 0x152 to 0x156.
   */
  public static final int paishui11 = 0x7f080152;
  public static final int paishui22 = 0x7f080153;
  public static final int paishui33 = 0x7f080154;
  public static final int paishui44 = 0x7f080155;
  public static final int paishui55 = 0x7f080156;
  public static final int pk_failed = 0x7f080157;
  public static final int pk_page_bg = 0x7f080158;
  public static final int pk_page_vs = 0x7f080159;
  public static final int pk_win = 0x7f08015a;
  public static final int pklist_cup = 0x7f08015b;
  public static final int pklist_line = 0x7f08015c;
  public static final int point_head_fill = 0x7f08015d;
  public static final int quantum_ic_close_white_24 = 0x7f08015e;
  public static final int quantum_ic_settings_white_24 = 0x7f08015f;
  public static final int rank_bg = 0x7f080160;
  public static final int rank_chose_bg = 0x7f080161;
  public static final int rating_start = 0x7f080162;
  public static final int retry_bg = 0x7f080163;
  public static final int rippleable = 0x7f080164;
  public static final int selector_viewpager_point = 0x7f080165;
  public static final int shape_roundpoint_gray = 0x7f080166;
  public static final int shape_roundpoint_orange = 0x7f080167;
  public static final int shape_roundrect_red = 0x7f080168;
  /**
   * The smssdk_ group takes seven consecutive ids, 0x169 through 0x16f, ordered by the text after
   * the prefix.
   */
  public static final int smssdk_authorize_bottom_left_round_btn = 0x7f080169;
  public static final int smssdk_authorize_bottom_right_round_btn = 0x7f08016a;
  public static final int smssdk_authorize_dialog_bg = 0x7f08016b;
  public static final int smssdk_authorize_dialog_checkbox_bg_selector = 0x7f08016c;
  public static final int smssdk_authorize_dot = 0x7f08016d;
  public static final int smssdk_checkbox_bg_checked = 0x7f08016e;
  public static final int smssdk_checkbox_bg_uncheck = 0x7f08016f;
  public static final int souhu = 0x7f080170;
  public static final int splashscreen = 0x7f080171;
  public static final int sport_3d = 0x7f080172;
  public static final int sport_3d_boat = 0x7f080173;
  public static final int sport_base = 0x7f080174;
  public static final int sport_continute = 0x7f080175;
  public static final int sport_detail_dialog = 0x7f080176;
  public static final int sport_detail_lottery = 0x7f080177;
  public static final int sport_detail_ok = 0x7f080178;
  public static final int sport_end = 0x7f080179;
  public static final int sport_net_bike = 0x7f08017a;
  public static final int sport_pause = 0x7f08017b;
  public static final int sport_radom = 0x7f08017c;
  public static final int sport_start = 0x7f08017d;
  public static final int sport_teach = 0x7f08017e;
  public static final int sport_vr = 0x7f08017f;
  /**
   * Each tab_ name has a normal id followed by a pressed id one higher. Examples: tab_3d is 0x180
   * and 0x181, and tab_tool is 0x186 and 0x187.
   */
  public static final int tab_3d_normal = 0x7f080180;
  public static final int tab_3d_pressed = 0x7f080181;
  public static final int tab_mine_normal = 0x7f080182;
  public static final int tab_mine_pressed = 0x7f080183;
  public static final int tab_smart_normal = 0x7f080184;
  public static final int tab_smart_pressed = 0x7f080185;
  public static final int tab_tool_normal = 0x7f080186;
  public static final int tab_tool_pressed = 0x7f080187;
  public static final int tengxun = 0x7f080188;
  public static final int text_bg_heart_start = 0x7f080189;
  public static final int tooltip_frame_dark = 0x7f08018a;
  public static final int tooltip_frame_light = 0x7f08018b;
  /**
   * The name transition is kept exactly as written. It has entry 0x18c, between
   * tooltip_frame_light (0x18b) and tv_circle_ble (0x18d).
   */
  public static final int transition = 0x7f08018c;
  public static final int tv_circle_ble = 0x7f08018d;
  public static final int tv_circle_line = 0x7f08018e;
  public static final int version_new = 0x7f08018f;
  public static final int video = 0x7f080190;
  public static final int viewpager_bottom = 0x7f080191;
  public static final int vr_icon_back = 0x7f080192;
  public static final int vr_icon_front = 0x7f080193;
  public static final int wangyi = 0x7f080194;
  public static final int xrefresh_ok = 0x7f080195;
  public static final int xrefreshview_arrow = 0x7f080196;
  public static final int youku = 0x7f080197;
  /**
   * Single- and double-digit suffixes interleave here: zhushui1 (0x198), zhushui11 (0x199),
   * zhushui2 (0x19a), and so on. So zhushuiN sits at 0x198 + 2(N-1) and zhushuiNN one above it for
   * N = 1 to 5. Example: N = 4 gives 0x19e and 0x19f.
   */
  public static final int zhushui1 = 0x7f080198;
  public static final int zhushui11 = 0x7f080199;
  public static final int zhushui2 = 0x7f08019a;
  public static final int zhushui22 = 0x7f08019b;
  public static final int zhushui3 = 0x7f08019c;
  public static final int zhushui33 = 0x7f08019d;
  public static final int zhushui4 = 0x7f08019e;
  public static final int zhushui44 = 0x7f08019f;
  public static final int zhushui5 = 0x7f0801a0;
  /**
   * The highest entry is 0x1a1 = 417. Counting from index 0, that makes 418 drawable ids, all
   * within 0x7f080000 to 0x7f0801a1.
   */
  public static final int zhushui55 = 0x7f0801a1;

  /**
   * Being private, the constructor stops any instance from being created. All access goes through
   * the static fields.
   */
  private R$drawable() {
  }
}
