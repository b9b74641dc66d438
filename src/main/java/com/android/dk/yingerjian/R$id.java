/*
 * Holds a fixed table of 858 named int constants whose values run without a gap from 0x7f090000 to
 * 0x7f090359, in the same order as the names. Nothing is computed at run time: each field is a
 * static final int set from a literal, so it is a compile-time constant. The compiler copies its
 * value into every class that refers to it, and reading it never makes this class load or
 * initialise. Names are ordered by character code rather than dictionary order, so every
 * capitalised name comes before every lowercase one and digit suffixes sort as text. The private
 * constructor leaves static access as the only way to use the table.
 */
package com.android.dk.yingerjian;

/**
 * Marked final so no subclass can exist; together with the private constructor at the end, no
 * object of this type can ever be created, and every member is reached through the class name. The
 * dollar sign is an ordinary Java identifier character, so references must spell the name exactly
 * as R$id.
 */
public final class R$id {
  /**
   * First and lowest value. Rule for the whole table: the field in position k, counting from zero,
   * holds 0x7f090000 + k. For example, Pacman is the field at position 29, and 29 is 0x1d, so it
   * holds 0x7f09001d. Each value is written as a literal, so nothing keeps this run intact except
   * care when editing. Nothing here checks for uniqueness, and a repeated value would compile
   * quietly. Two equal constants used as labels in one switch would be rejected as duplicate case
   * labels.
   */
  public static final int ALT = 0x7f090000;

  /**
   * The Ball-prefixed entries occupy offsets 0x01 through 0x12, which is eighteen consecutive
   * values. They sit right after ALT because 'B' comes after 'A', and the same character-code
   * ordering holds throughout.
   */
  public static final int BallBeat = 0x7f090001;

  public static final int BallClipRotate = 0x7f090002;

  /**
   * BallClipRotateMultiple follows BallClipRotate because a name that is a prefix of another
   * always sorts first. This is also why STROKE precedes STROKE_TEXT further down.
   */
  public static final int BallClipRotateMultiple = 0x7f090003;

  public static final int BallClipRotatePulse = 0x7f090004;

  public static final int BallGridBeat = 0x7f090005;

  public static final int BallGridPulse = 0x7f090006;

  public static final int BallPulse = 0x7f090007;

  public static final int BallPulseRise = 0x7f090008;

  public static final int BallPulseSync = 0x7f090009;

  public static final int BallRotate = 0x7f09000a;

  public static final int BallScale = 0x7f09000b;

  /**
   * BallScaleMultiple (0x0c) comes before BallScaleRipple (0x0d) because 'M' is 77 and 'R' is 82.
   * The comparison is by raw character code.
   */
  public static final int BallScaleMultiple = 0x7f09000c;

  public static final int BallScaleRipple = 0x7f09000d;

  public static final int BallScaleRippleMultiple = 0x7f09000e;

  public static final int BallSpinFadeLoader = 0x7f09000f;

  public static final int BallTrianglePath = 0x7f090010;

  public static final int BallZigZag = 0x7f090011;

  public static final int BallZigZagDeflect = 0x7f090012;

  /**
   * CTRL lands between BallZigZagDeflect and CubeTransition because the second characters are
   * compared: 'T' (84) is less than 'u' (117). The sort is case-sensitive, so capital letters
   * inside a name also pull it forward.
   */
  public static final int CTRL = 0x7f090013;

  public static final int CubeTransition = 0x7f090014;

  /**
   * FILL holds 0x7f090015 while the lowercase fill further down holds 0x7f0900f7. Java names are
   * case-sensitive, so both fields exist side by side. Writing one where the other was meant still
   * compiles but yields a different number.
   */
  public static final int FILL = 0x7f090015;

  public static final int FUNCTION = 0x7f090016;

  /**
   * The Line-prefixed entries run from 0x17 to 0x1b. LineSpinFadeLoader is the last of them
   * because 'S' sorts after every other second word in the group.
   */
  public static final int LineScale = 0x7f090017;

  public static final int LineScaleParty = 0x7f090018;

  public static final int LineScalePulseOut = 0x7f090019;

  public static final int LineScalePulseOutRapid = 0x7f09001a;

  public static final int LineSpinFadeLoader = 0x7f09001b;

  public static final int META = 0x7f09001c;

  public static final int Pacman = 0x7f09001d;

  public static final int SHIFT = 0x7f09001e;

  /**
   * STROKE (0x1f) and STROKE_TEXT (0x20) are adjacent by the prefix rule. Adjacency reflects
   * spelling only and carries no other relation between the two values.
   */
  public static final int STROKE = 0x7f09001f;

  public static final int STROKE_TEXT = 0x7f090020;

  public static final int SYM = 0x7f090021;

  public static final int SemiCircleSpin = 0x7f090022;

  public static final int SquareSpin = 0x7f090023;

  /**
   * TriangleSkewSpin, at 0x24, is the last capitalised name. Every lowercase name follows because
   * 'Z' is 90 and 'a' is 97, so acb_image_data takes the next value, 0x25.
   */
  public static final int TriangleSkewSpin = 0x7f090024;

  public static final int acb_image_data = 0x7f090025;

  public static final int acb_image_pager = 0x7f090026;

  /**
   * accessibility_action_clickable_span (0x27) precedes the custom action series because 'a' in
   * "action" sorts before 'c' in "custom".
   */
  public static final int accessibility_action_clickable_span = 0x7f090027;

  /**
   * The accessibility_custom_action series covers suffixes 0 through 31, which is 32 fields
   * spanning 0x28 to 0x47. The suffixes sort as text, not as numbers. The value of suffix n
   * therefore cannot be found by adding n to the value for 0: 0x28 + 2 gives 0x2a, which is the
   * field for suffix 10, not suffix 2.
   */
  public static final int accessibility_custom_action_0 = 0x7f090028;

  public static final int accessibility_custom_action_1 = 0x7f090029;

  /**
   * Suffix 10 sits at 0x2a, directly after suffix 1 (0x29), because the string "10" sorts between
   * "1" and "2". Suffixes 11 through 19 then fill 0x2b to 0x33.
   */
  public static final int accessibility_custom_action_10 = 0x7f09002a;

  public static final int accessibility_custom_action_11 = 0x7f09002b;

  public static final int accessibility_custom_action_12 = 0x7f09002c;

  public static final int accessibility_custom_action_13 = 0x7f09002d;

  public static final int accessibility_custom_action_14 = 0x7f09002e;

  public static final int accessibility_custom_action_15 = 0x7f09002f;

  public static final int accessibility_custom_action_16 = 0x7f090030;

  public static final int accessibility_custom_action_17 = 0x7f090031;

  public static final int accessibility_custom_action_18 = 0x7f090032;

  public static final int accessibility_custom_action_19 = 0x7f090033;

  /**
   * Suffix 2 arrives only at 0x34, after all of 10 through 19. Suffix 20 follows at 0x35,
   * repeating the same text-order pattern.
   */
  public static final int accessibility_custom_action_2 = 0x7f090034;

  public static final int accessibility_custom_action_20 = 0x7f090035;

  public static final int accessibility_custom_action_21 = 0x7f090036;

  public static final int accessibility_custom_action_22 = 0x7f090037;

  public static final int accessibility_custom_action_23 = 0x7f090038;

  public static final int accessibility_custom_action_24 = 0x7f090039;

  public static final int accessibility_custom_action_25 = 0x7f09003a;

  public static final int accessibility_custom_action_26 = 0x7f09003b;

  public static final int accessibility_custom_action_27 = 0x7f09003c;

  public static final int accessibility_custom_action_28 = 0x7f09003d;

  public static final int accessibility_custom_action_29 = 0x7f09003e;

  /**
   * Suffix 3 is at 0x3f, after 20 through 29, and is followed by 30 (0x40) and 31 (0x41). With no
   * 32 or above, suffixes 4 through 9 then run plainly from 0x42.
   */
  public static final int accessibility_custom_action_3 = 0x7f09003f;

  public static final int accessibility_custom_action_30 = 0x7f090040;

  public static final int accessibility_custom_action_31 = 0x7f090041;

  public static final int accessibility_custom_action_4 = 0x7f090042;

  public static final int accessibility_custom_action_5 = 0x7f090043;

  public static final int accessibility_custom_action_6 = 0x7f090044;

  public static final int accessibility_custom_action_7 = 0x7f090045;

  public static final int accessibility_custom_action_8 = 0x7f090046;

  /**
   * Suffix 9 closes the series at 0x47. Checking the count: 0x47 − 0x28 + 1 = 32, which matches
   * suffixes 0 to 31 with no gaps.
   */
  public static final int accessibility_custom_action_9 = 0x7f090047;

  /**
   * action0 (0x48) sorts before action_bar (0x49) because '0' is 48 and '_' is 95. A digit
   * directly after a shared prefix always beats an underscore.
   */
  public static final int action0 = 0x7f090048;

  public static final int action_bar = 0x7f090049;

  public static final int action_bar_activity_content = 0x7f09004a;

  public static final int action_bar_container = 0x7f09004b;

  public static final int action_bar_root = 0x7f09004c;

  public static final int action_bar_spinner = 0x7f09004d;

  public static final int action_bar_subtitle = 0x7f09004e;

  public static final int action_bar_title = 0x7f09004f;

  public static final int action_container = 0x7f090050;

  public static final int action_context_bar = 0x7f090051;

  public static final int action_divider = 0x7f090052;

  public static final int action_image = 0x7f090053;

  public static final int action_menu_divider = 0x7f090054;

  public static final int action_menu_presenter = 0x7f090055;

  public static final int action_mode_bar = 0x7f090056;

  public static final int action_mode_bar_stub = 0x7f090057;

  public static final int action_mode_close_button = 0x7f090058;

  public static final int action_text = 0x7f090059;

  /**
   * actionbar_right (0x5a) follows the action_ names because '_' (95) is less than 'b' (98).
   * actionleft and actionright then follow, since 'b' is less than 'l', which is less than 'r'.
   */
  public static final int actionbar_right = 0x7f09005a;

  public static final int actionleft = 0x7f09005b;

  public static final int actionright = 0x7f09005c;

  public static final int actions = 0x7f09005d;

  public static final int actiontitle = 0x7f09005e;

  public static final int activity_chooser_view_content = 0x7f09005f;

  /**
   * activity_imaeg_crop is used as it is spelled. It sorts before activity_image_data because at
   * the first difference 'a' is less than 'g', which gives it 0x60 against 0x61.
   */
  public static final int activity_imaeg_crop = 0x7f090060;

  public static final int activity_image_data = 0x7f090061;

  public static final int activity_image_pager = 0x7f090062;

  public static final int add = 0x7f090063;

  public static final int alertTitle = 0x7f090064;

  public static final int all = 0x7f090065;

  public static final int always = 0x7f090066;

  public static final int async = 0x7f090067;

  public static final int auto_focus = 0x7f090068;

  public static final int avg_candence = 0x7f090069;

  public static final int avg_candence_unit = 0x7f09006a;

  public static final int avg_rpm = 0x7f09006b;

  public static final int avg_rpm_unit = 0x7f09006c;

  public static final int back = 0x7f09006d;

  public static final int back_button = 0x7f09006e;

  public static final int back_tiny = 0x7f09006f;

  /**
   * bar, bar1, bar5 and bar6 hold 0x70 through 0x73. The skipped suffixes leave no holes in the
   * values, so a suffix never predicts an offset.
   */
  public static final int bar = 0x7f090070;

  public static final int bar1 = 0x7f090071;

  public static final int bar5 = 0x7f090072;

  public static final int bar6 = 0x7f090073;

  /**
   * The base_sport entries run from 0x74 to 0x7a. bike_ble_tm (0x75) follows bike_ble (0x74) by
   * the prefix rule, and bike_line (0x76) follows both because 'b' in "ble" is less than 'l'.
   */
  public static final int base_sport_bike_ble = 0x7f090074;

  public static final int base_sport_bike_ble_tm = 0x7f090075;

  public static final int base_sport_bike_line = 0x7f090076;

  public static final int base_sport_boat_ble = 0x7f090077;

  public static final int base_sport_elliptical_ble = 0x7f090078;

  public static final int base_sport_rope_ble = 0x7f090079;

  public static final int base_sport_wheel_ble = 0x7f09007a;

  public static final int battery_level = 0x7f09007b;

  public static final int battery_time_layout = 0x7f09007c;

  public static final int beginning = 0x7f09007d;

  public static final int blocking = 0x7f09007e;

  public static final int bottom = 0x7f09007f;

  public static final int bottomToTop = 0x7f090080;

  public static final int bottom_progress = 0x7f090081;

  public static final int bottom_seek_progress = 0x7f090082;

  public static final int box1 = 0x7f090083;

  /**
   * The box_ names hold 0x84 to 0x8a in character order: add, close, down, mode, setting, stop,
   * title. box1 comes earlier, at 0x83, because '1' (49) is less than '_' (95).
   */
  public static final int box_add = 0x7f090084;

  public static final int box_close = 0x7f090085;

  public static final int box_down = 0x7f090086;

  public static final int box_mode = 0x7f090087;

  public static final int box_setting = 0x7f090088;

  public static final int box_stop = 0x7f090089;

  public static final int box_title = 0x7f09008a;

  public static final int bpm = 0x7f09008b;

  public static final int brightness_progressbar = 0x7f09008c;

  /**
   * The btn_ entries fill 0x8d to 0x9b, which is fifteen values. btn_set_end (0x98) precedes
   * btn_set_often_used (0x99) because 'e' is less than 'o'.
   */
  public static final int btn_bind = 0x7f09008d;

  public static final int btn_checkupdate = 0x7f09008e;

  public static final int btn_continute = 0x7f09008f;

  public static final int btn_crop_cancel = 0x7f090090;

  public static final int btn_crop_confirm = 0x7f090091;

  public static final int btn_image_data_ok = 0x7f090092;

  public static final int btn_image_pager_ok = 0x7f090093;

  public static final int btn_login = 0x7f090094;

  public static final int btn_pause = 0x7f090095;

  public static final int btn_save = 0x7f090096;

  public static final int btn_send = 0x7f090097;

  public static final int btn_set_end = 0x7f090098;

  public static final int btn_set_often_used = 0x7f090099;

  public static final int btn_stop = 0x7f09009a;

  public static final int btn_use = 0x7f09009b;

  public static final int buttonPanel = 0x7f09009c;

  /**
   * The bv_video names interleave by text order: 1 (0x9d), 11 (0x9e), 2 (0x9f), 21 (0xa0), and so
   * on. bv_video61 at 0xa7 has no plain 6 partner. The value for "n1" is always the value for n
   * plus one only where n exists, so code that pairs them by arithmetic breaks at 61.
   */
  public static final int bv_video1 = 0x7f09009d;

  public static final int bv_video11 = 0x7f09009e;

  public static final int bv_video2 = 0x7f09009f;

  public static final int bv_video21 = 0x7f0900a0;

  public static final int bv_video3 = 0x7f0900a1;

  public static final int bv_video31 = 0x7f0900a2;

  public static final int bv_video4 = 0x7f0900a3;

  public static final int bv_video41 = 0x7f0900a4;

  public static final int bv_video5 = 0x7f0900a5;

  public static final int bv_video51 = 0x7f0900a6;

  public static final int bv_video61 = 0x7f0900a7;

  public static final int cab_imagepicker_gridactivity = 0x7f0900a8;

  public static final int cache_sum = 0x7f0900a9;

  public static final int cancel_action = 0x7f0900aa;

  public static final int catalog = 0x7f0900ab;

  public static final int cc = 0x7f0900ac;

  public static final int center = 0x7f0900ad;

  public static final int centerCrop = 0x7f0900ae;

  public static final int center_horizontal = 0x7f0900af;

  public static final int center_vertical = 0x7f0900b0;

  public static final int check_version = 0x7f0900b1;

  public static final int checkbox = 0x7f0900b2;

  public static final int chronometer = 0x7f0900b3;

  public static final int circle = 0x7f0900b4;

  public static final int circleProgressBar = 0x7f0900b5;

  public static final int city_list = 0x7f0900b6;

  public static final int ck_image_pager = 0x7f0900b7;

  public static final int ck_imagepicker_grid_content = 0x7f0900b8;

  public static final int clarity = 0x7f0900b9;

  public static final int clip_horizontal = 0x7f0900ba;

  public static final int clip_vertical = 0x7f0900bb;

  public static final int close = 0x7f0900bc;

  public static final int cloud_hosp_viewpager = 0x7f0900bd;

  public static final int code_hint_edit = 0x7f0900be;

  public static final int collapseActionView = 0x7f0900bf;

  public static final int con_tips = 0x7f0900c0;

  public static final int container = 0x7f0900c1;

  public static final int content = 0x7f0900c2;

  public static final int contentPanel = 0x7f0900c3;

  public static final int count = 0x7f0900c4;

  public static final int count_dynamic = 0x7f0900c5;

  public static final int count_fans = 0x7f0900c6;

  public static final int count_follow = 0x7f0900c7;

  public static final int country_lvcountry = 0x7f0900c8;

  public static final int current = 0x7f0900c9;

  /**
   * current_V (0xca) and current_v (0xce) differ only in case but hold values four apart. 'V' (86)
   * sorts before '_' (95), so current_V precedes current_resistance. 'v' (118) sorts after 'r', so
   * current_v comes after current_resistance_unit.
   */
  public static final int current_V = 0x7f0900ca;

  public static final int current_resistance = 0x7f0900cb;

  public static final int current_resistance_tip = 0x7f0900cc;

  public static final int current_resistance_unit = 0x7f0900cd;

  public static final int current_v = 0x7f0900ce;

  public static final int custom = 0x7f0900cf;

  public static final int customPanel = 0x7f0900d0;

  public static final int cv_crop = 0x7f0900d1;

  /**
   * The values here are plain offsets in the shared run. This entry's offset is 0xd2, reached by
   * counting 210 fields from ALT.
   */
  public static final int d1 = 0x7f0900d2;

  public static final int danmaku = 0x7f0900d3;

  public static final int data_chat = 0x7f0900d4;

  public static final int dbv_custom = 0x7f0900d5;

  /**
   * decode (0xd6), decode_failed (0xd7) and decode_succeeded (0xd8) are separate from zxing_decode
   * and its partners at 0x352 to 0x354. The shared endings do not tie the values together.
   */
  public static final int decode = 0x7f0900d6;

  public static final int decode_failed = 0x7f0900d7;

  public static final int decode_succeeded = 0x7f0900d8;

  public static final int decor_content_parent = 0x7f0900d9;

  public static final int default_activity_button = 0x7f0900da;

  public static final int device_address = 0x7f0900db;

  public static final int device_name = 0x7f0900dc;

  public static final int dialog = 0x7f0900dd;

  public static final int dialog_button = 0x7f0900de;

  public static final int dis = 0x7f0900df;

  public static final int disableHome = 0x7f0900e0;

  public static final int distance = 0x7f0900e1;

  public static final int distance_unit = 0x7f0900e2;

  public static final int divider = 0x7f0900e3;

  public static final int down = 0x7f0900e4;

  public static final int duration = 0x7f0900e5;

  public static final int duration_image_tip = 0x7f0900e6;

  public static final int duration_progressbar = 0x7f0900e7;

  public static final int duration_unit = 0x7f0900e8;

  public static final int dynamic_iv = 0x7f0900e9;

  public static final int dynamic_ok = 0x7f0900ea;

  public static final int dynamic_title = 0x7f0900eb;

  public static final int edit_message = 0x7f0900ec;

  public static final int edit_pwd = 0x7f0900ed;

  public static final int edit_query = 0x7f0900ee;

  public static final int elist = 0x7f0900ef;

  public static final int encode_failed = 0x7f0900f0;

  public static final int encode_succeeded = 0x7f0900f1;

  public static final int end = 0x7f0900f2;

  public static final int end_padder = 0x7f0900f3;

  public static final int ev_center = 0x7f0900f4;

  public static final int expand_activities_button = 0x7f0900f5;

  public static final int expanded_menu = 0x7f0900f6;

  /**
   * The lowercase fill holds 0xf7, followed by fill_horizontal (0xf8) and fill_vertical (0xf9).
   * These are distinct from the capitalised FILL at 0x15.
   */
  public static final int fill = 0x7f0900f7;

  public static final int fill_horizontal = 0x7f0900f8;

  public static final int fill_vertical = 0x7f0900f9;

  public static final int filter_edit = 0x7f0900fa;

  public static final int fitCenter = 0x7f0900fb;

  public static final int fitXY = 0x7f0900fc;

  public static final int fl_image_data_bottom = 0x7f0900fd;

  public static final int fl_image_data_camera = 0x7f0900fe;

  public static final int fl_image_pager_bottom = 0x7f0900ff;

  public static final int footer_layout = 0x7f090100;

  public static final int forever = 0x7f090101;

  public static final int fragment_container_view_tag = 0x7f090102;

  public static final int fullscreen = 0x7f090103;

  public static final int get_code_btn = 0x7f090104;

  public static final int glide_custom_view_target_tag = 0x7f090105;

  public static final int gridview = 0x7f090106;

  public static final int group_divider = 0x7f090107;

  public static final int gv_image_data = 0x7f090108;

  public static final int head = 0x7f090109;

  public static final int heart = 0x7f09010a;

  public static final int heart_history = 0x7f09010b;

  public static final int heart_tips = 0x7f09010c;

  public static final int height = 0x7f09010d;

  public static final int hide = 0x7f09010e;

  public static final int home = 0x7f09010f;

  public static final int homeAsUp = 0x7f090110;

  public static final int homepage = 0x7f090111;

  public static final int hs_rank = 0x7f090112;

  public static final int hsv_content = 0x7f090113;

  public static final int hsv_rank = 0x7f090114;

  public static final int hsv_view = 0x7f090115;

  public static final int icon = 0x7f090116;

  public static final int icon_group = 0x7f090117;

  public static final int id_scan_circle = 0x7f090118;

  /**
   * The id_tab entries form four triples from 0x119 to 0x124: 3d, mine, smart and tool, each
   * followed by its _img and _tv field. "3d" sorts first because '3' (51) is less than 'm' (109).
   */
  public static final int id_tab_3d = 0x7f090119;

  public static final int id_tab_3d_img = 0x7f09011a;

  public static final int id_tab_3d_tv = 0x7f09011b;

  public static final int id_tab_mine = 0x7f09011c;

  public static final int id_tab_mine_img = 0x7f09011d;

  public static final int id_tab_mine_tv = 0x7f09011e;

  public static final int id_tab_smart = 0x7f09011f;

  public static final int id_tab_smart_img = 0x7f090120;

  public static final int id_tab_smart_tv = 0x7f090121;

  public static final int id_tab_tool = 0x7f090122;

  public static final int id_tab_tool_img = 0x7f090123;

  public static final int id_tab_tool_tv = 0x7f090124;

  public static final int id_viewpager = 0x7f090125;

  public static final int ifRoom = 0x7f090126;

  public static final int image = 0x7f090127;

  public static final int imageView = 0x7f090128;

  public static final int img = 0x7f090129;

  public static final int img1 = 0x7f09012a;

  public static final int img_floder_listitem_firstImg = 0x7f09012b;

  public static final int img_floder_pop_listitem_selected = 0x7f09012c;

  /**
   * In the img_found_tip groups, the suffixes jump from 2 to 4, but the values do not. avatar2 is
   * 0x12f and avatar4 is 0x130, so an offset cannot be recovered from the suffix.
   */
  public static final int img_found_tip_avatar = 0x7f09012d;

  public static final int img_found_tip_avatar1 = 0x7f09012e;

  public static final int img_found_tip_avatar2 = 0x7f09012f;

  public static final int img_found_tip_avatar4 = 0x7f090130;

  public static final int img_found_tip_avatar5 = 0x7f090131;

  public static final int img_found_tip_avatar6 = 0x7f090132;

  public static final int img_found_tip_avatar7 = 0x7f090133;

  public static final int img_found_tip_avatar8 = 0x7f090134;

  public static final int img_found_tip_avatar9 = 0x7f090135;

  public static final int img_found_tip_detail = 0x7f090136;

  public static final int img_found_tip_detail1 = 0x7f090137;

  public static final int img_found_tip_detail2 = 0x7f090138;

  public static final int img_found_tip_detail4 = 0x7f090139;

  public static final int img_found_tip_detail5 = 0x7f09013a;

  public static final int img_found_tip_detail6 = 0x7f09013b;

  public static final int img_found_tip_detail7 = 0x7f09013c;

  public static final int img_found_tip_detail8 = 0x7f09013d;

  public static final int img_found_tip_detail9 = 0x7f09013e;

  /**
   * The title group mirrors the avatar and detail groups, running from 0x13f to 0x147. Each group
   * holds nine fields: a bare name plus suffixes 1, 2 and 4 through 9.
   */
  public static final int img_found_tip_title = 0x7f09013f;

  public static final int img_found_tip_title1 = 0x7f090140;

  public static final int img_found_tip_title2 = 0x7f090141;

  public static final int img_found_tip_title4 = 0x7f090142;

  public static final int img_found_tip_title5 = 0x7f090143;

  public static final int img_found_tip_title6 = 0x7f090144;

  public static final int img_found_tip_title7 = 0x7f090145;

  public static final int img_found_tip_title8 = 0x7f090146;

  public static final int img_found_tip_title9 = 0x7f090147;

  public static final int img_imagepicker_grid_content = 0x7f090148;

  public static final int img_main = 0x7f090149;

  public static final int info = 0x7f09014a;

  public static final int italic = 0x7f09014b;

  public static final int item = 0x7f09014c;

  public static final int item_coupon_name = 0x7f09014d;

  public static final int item_img_used = 0x7f09014e;

  public static final int item_list_device_manager = 0x7f09014f;

  public static final int item_name = 0x7f090150;

  public static final int item_price = 0x7f090151;

  public static final int item_redeem_code = 0x7f090152;

  public static final int item_touch_helper_previous_elevation = 0x7f090153;

  public static final int iv = 0x7f090154;

  public static final int iv_add = 0x7f090155;

  public static final int iv_box = 0x7f090156;

  public static final int iv_enter = 0x7f090157;

  public static final int iv_health_head = 0x7f090158;

  public static final int iv_heart = 0x7f090159;

  public static final int iv_loading = 0x7f09015a;

  public static final int iv_main = 0x7f09015b;

  public static final int iv_mine_avatar = 0x7f09015c;

  public static final int iv_no_live = 0x7f09015d;

  public static final int iv_pk_rank = 0x7f09015e;

  public static final int iv_rank = 0x7f09015f;

  public static final int iv_reduce = 0x7f090160;

  public static final int iv_send = 0x7f090161;

  public static final int iv_sort = 0x7f090162;

  public static final int iv_splash = 0x7f090163;

  public static final int iv_time_rank = 0x7f090164;

  /**
   * The iv_title names follow the same text-order interleave as bv_video: 1 (0x165), 11 (0x166), 2
   * (0x167), and so on, up to 61 at 0x16f.
   */
  public static final int iv_title1 = 0x7f090165;

  public static final int iv_title11 = 0x7f090166;

  public static final int iv_title2 = 0x7f090167;

  public static final int iv_title21 = 0x7f090168;

  public static final int iv_title3 = 0x7f090169;

  public static final int iv_title31 = 0x7f09016a;

  public static final int iv_title4 = 0x7f09016b;

  public static final int iv_title41 = 0x7f09016c;

  public static final int iv_title5 = 0x7f09016d;

  public static final int iv_title51 = 0x7f09016e;

  public static final int iv_title61 = 0x7f09016f;

  public static final int iv_user_avatar = 0x7f090170;

  public static final int iv_vs = 0x7f090171;

  public static final int iv_water_type = 0x7f090172;

  public static final int iv_water_type_dd = 0x7f090173;

  public static final int k1 = 0x7f090174;

  public static final int kcal = 0x7f090175;

  public static final int kcal_unit = 0x7f090176;

  public static final int lastest_V = 0x7f090177;

  public static final int launch_product_query = 0x7f090178;

  public static final int layout_bottom = 0x7f090179;

  public static final int layout_top = 0x7f09017a;

  public static final int left = 0x7f09017b;

  public static final int leftToRight = 0x7f09017c;

  public static final int left_images = 0x7f09017d;

  public static final int level1 = 0x7f09017e;

  public static final int level5 = 0x7f09017f;

  public static final int level6 = 0x7f090180;

  public static final int liear_homepage = 0x7f090181;

  public static final int liear_licensing = 0x7f090182;

  public static final int liear_net = 0x7f090183;

  public static final int liear_offical_account = 0x7f090184;

  public static final int liear_qq = 0x7f090185;

  public static final int line1 = 0x7f090186;

  public static final int line3 = 0x7f090187;

  public static final int line_error = 0x7f090188;

  /**
   * line_head runs from 1 (0x189) to 61 (0x194). Unlike iv_title, it has a bare 6 (0x193) as well
   * as 61.
   */
  public static final int line_head1 = 0x7f090189;

  public static final int line_head11 = 0x7f09018a;

  public static final int line_head2 = 0x7f09018b;

  public static final int line_head21 = 0x7f09018c;

  public static final int line_head3 = 0x7f09018d;

  public static final int line_head31 = 0x7f09018e;

  public static final int line_head4 = 0x7f09018f;

  public static final int line_head41 = 0x7f090190;

  public static final int line_head5 = 0x7f090191;

  public static final int line_head51 = 0x7f090192;

  public static final int line_head6 = 0x7f090193;

  public static final int line_head61 = 0x7f090194;

  public static final int line_loading = 0x7f090195;

  /**
   * linear through linear4 occupy 0x196 to 0x19c. linear30 (0x19b) falls between linear3 (0x19a)
   * and linear4 (0x19c), because "linear3" is a prefix of "linear30" and '0' is less than '4'.
   */
  public static final int linear = 0x7f090196;

  public static final int linear0 = 0x7f090197;

  public static final int linear1 = 0x7f090198;

  public static final int linear2 = 0x7f090199;

  public static final int linear3 = 0x7f09019a;

  public static final int linear30 = 0x7f09019b;

  public static final int linear4 = 0x7f09019c;

  /**
   * linear_3d (0x19d) starts the underscore group after the digit-suffixed names, because every
   * digit sorts before '_'.
   */
  public static final int linear_3d = 0x7f09019d;

  public static final int linear_add_device = 0x7f09019e;

  public static final int linear_bike_base = 0x7f09019f;

  public static final int linear_bike_net = 0x7f0901a0;

  public static final int linear_bike_net_random = 0x7f0901a1;

  public static final int linear_boat_3d = 0x7f0901a2;

  public static final int linear_boat_base = 0x7f0901a3;

  public static final int linear_boat_radom = 0x7f0901a4;

  public static final int linear_boat_vr = 0x7f0901a5;

  public static final int linear_bottom = 0x7f0901a6;

  public static final int linear_chart = 0x7f0901a7;

  public static final int linear_dynamic = 0x7f0901a8;

  public static final int linear_fans = 0x7f0901a9;

  public static final int linear_follow = 0x7f0901aa;

  public static final int linear_heart = 0x7f0901ab;

  public static final int linear_main = 0x7f0901ac;

  public static final int linear_pklist = 0x7f0901ad;

  public static final int linear_teach = 0x7f0901ae;

  public static final int linear_to_login = 0x7f0901af;

  public static final int linear_vr = 0x7f0901b0;

  public static final int list = 0x7f0901b1;

  public static final int listMode = 0x7f0901b2;

  public static final int list_ble_item = 0x7f0901b3;

  /**
   * list_head1 to list_head5 take 0x1b4 to 0x1b8. list_item then comes at 0x1b9, before list_name1
   * to list_name5 (0x1ba to 0x1be), because 'i' is less than 'n'.
   */
  public static final int list_head1 = 0x7f0901b4;

  public static final int list_head2 = 0x7f0901b5;

  public static final int list_head3 = 0x7f0901b6;

  public static final int list_head4 = 0x7f0901b7;

  public static final int list_head5 = 0x7f0901b8;

  public static final int list_item = 0x7f0901b9;

  public static final int list_name1 = 0x7f0901ba;

  public static final int list_name2 = 0x7f0901bb;

  public static final int list_name3 = 0x7f0901bc;

  public static final int list_name4 = 0x7f0901bd;

  public static final int list_name5 = 0x7f0901be;

  public static final int live = 0x7f0901bf;

  public static final int live_count = 0x7f0901c0;

  public static final int live_sale = 0x7f0901c1;

  public static final int live_time = 0x7f0901c2;

  public static final int liveback = 0x7f0901c3;

  public static final int ll = 0x7f0901c4;

  public static final int ll_image_data_bottom_floder = 0x7f0901c5;

  public static final int ll_licensece = 0x7f0901c6;

  public static final int load_progress_bar = 0x7f0901c7;

  public static final int load_progress_tv = 0x7f0901c8;

  public static final int loading = 0x7f0901c9;

  public static final int lottery_name = 0x7f0901ca;

  public static final int lottery_price = 0x7f0901cb;

  public static final int lv_change = 0x7f0901cc;

  public static final int lv_image_floder_pop = 0x7f0901cd;

  public static final int media_actions = 0x7f0901ce;

  public static final int message = 0x7f0901cf;

  public static final int middle = 0x7f0901d0;

  /**
   * mine_qa, mine_qa2, mine_qa3 and mine_qa4 hold 0x1d1 to 0x1d4. The bare name acts as the first
   * of the set, and nothing carries a suffix of 1.
   */
  public static final int mine_qa = 0x7f0901d1;

  public static final int mine_qa2 = 0x7f0901d2;

  public static final int mine_qa3 = 0x7f0901d3;

  public static final int mine_qa4 = 0x7f0901d4;

  public static final int mobile_linear = 0x7f0901d5;

  public static final int modify_age_main = 0x7f0901d6;

  public static final int more = 0x7f0901d7;

  public static final int more_boat = 0x7f0901d8;

  public static final int more_fitness = 0x7f0901d9;

  public static final int multiply = 0x7f0901da;

  public static final int myList_a = 0x7f0901db;

  public static final int name = 0x7f0901dc;

  public static final int never = 0x7f0901dd;

  public static final int newfunction = 0x7f0901de;

  public static final int nick = 0x7f0901df;

  public static final int nickname = 0x7f0901e0;

  public static final int none = 0x7f0901e1;

  public static final int normal = 0x7f0901e2;

  public static final int notification_background = 0x7f0901e3;

  public static final int notification_main_column = 0x7f0901e4;

  public static final int notification_main_column_container = 0x7f0901e5;

  public static final int offical_account = 0x7f0901e6;

  public static final int ok = 0x7f0901e7;

  public static final int pager = 0x7f0901e8;

  public static final int parentPanel = 0x7f0901e9;

  public static final int password_edit = 0x7f0901ea;

  public static final int people_num = 0x7f0901eb;

  public static final int pgb_image_data = 0x7f0901ec;

  public static final int pk_type = 0x7f0901ed;

  public static final int pklist_matching = 0x7f0901ee;

  public static final int pklist_record = 0x7f0901ef;

  public static final int point = 0x7f0901f0;

  public static final int preview = 0x7f0901f1;

  public static final int process = 0x7f0901f2;

  public static final int processBar = 0x7f0901f3;

  public static final int progress = 0x7f0901f4;

  public static final int progressBar1 = 0x7f0901f5;

  public static final int progress_circular = 0x7f0901f6;

  public static final int progress_horizontal = 0x7f0901f7;

  public static final int province_list = 0x7f0901f8;

  public static final int q = 0x7f0901f9;

  public static final int qaa = 0x7f0901fa;

  public static final int quit = 0x7f0901fb;

  public static final int radio = 0x7f0901fc;

  /**
   * The rank_ entries run from 0x1fd to 0x203. rank_my_distance precedes rank_my_main, which
   * precedes rank_mylike, because '_' (95) is less than 'l' (108).
   */
  public static final int rank_avatar = 0x7f0901fd;

  public static final int rank_list = 0x7f0901fe;

  public static final int rank_my_distance = 0x7f0901ff;

  public static final int rank_my_main = 0x7f090200;

  public static final int rank_mylike = 0x7f090201;

  public static final int rank_nickname = 0x7f090202;

  public static final int rank_num = 0x7f090203;

  public static final int recycler_view_test_rv = 0x7f090204;

  public static final int reeddm_code = 0x7f090205;

  /**
   * The register_ entries hold 0x206 to 0x20b. register_software_licensing is before
   * register_software_provicy ('l' < 'p'). Both names are used exactly as spelled.
   */
  public static final int register_com_text2 = 0x7f090206;

  public static final int register_control = 0x7f090207;

  public static final int register_finish_btn = 0x7f090208;

  public static final int register_phone_edit = 0x7f090209;

  public static final int register_software_licensing = 0x7f09020a;

  public static final int register_software_provicy = 0x7f09020b;

  public static final int replay_text = 0x7f09020c;

  public static final int resistance = 0x7f09020d;

  public static final int resistance_unit = 0x7f09020e;

  public static final int restart_preview = 0x7f09020f;

  public static final int retry_btn = 0x7f090210;

  public static final int retry_layout = 0x7f090211;

  public static final int return_scan_result = 0x7f090212;

  public static final int right = 0x7f090213;

  public static final int rightToLeft = 0x7f090214;

  public static final int right_icon = 0x7f090215;

  public static final int right_side = 0x7f090216;

  public static final int right_text = 0x7f090217;

  /**
   * The rl_ names span 0x218 to 0x225 in strict character order, from rl_area to rl_weight.
   */
  public static final int rl_area = 0x7f090218;

  public static final int rl_avatar = 0x7f090219;

  public static final int rl_boat_num = 0x7f09021a;

  public static final int rl_born = 0x7f09021b;

  public static final int rl_check_update = 0x7f09021c;

  public static final int rl_clear_cache = 0x7f09021d;

  public static final int rl_floatball = 0x7f09021e;

  public static final int rl_height = 0x7f09021f;

  public static final int rl_nickname = 0x7f090220;

  public static final int rl_premission_manage = 0x7f090221;

  public static final int rl_scene_circle = 0x7f090222;

  public static final int rl_scene_degree = 0x7f090223;

  public static final int rl_sex = 0x7f090224;

  public static final int rl_weight = 0x7f090225;

  public static final int rpm = 0x7f090226;

  public static final int rpm_unit = 0x7f090227;

  public static final int rv = 0x7f090228;

  public static final int rv_adjust = 0x7f090229;

  public static final int rv_bar = 0x7f09022a;

  public static final int rv_coupon = 0x7f09022b;

  public static final int rv_item = 0x7f09022c;

  public static final int rv_main = 0x7f09022d;

  /**
   * rv_new (0x22e) and rv_new1 to rv_new9 (0x22f to 0x237) are the one run here where the suffix
   * does predict the offset. With no suffix of 10 or more, text order and number order agree: the
   * value equals 0x22e plus the suffix.
   */
  public static final int rv_new = 0x7f09022e;

  public static final int rv_new1 = 0x7f09022f;

  public static final int rv_new2 = 0x7f090230;

  public static final int rv_new3 = 0x7f090231;

  public static final int rv_new4 = 0x7f090232;

  public static final int rv_new5 = 0x7f090233;

  public static final int rv_new6 = 0x7f090234;

  public static final int rv_new7 = 0x7f090235;

  public static final int rv_new8 = 0x7f090236;

  public static final int rv_new9 = 0x7f090237;

  public static final int rv_password = 0x7f090238;

  public static final int score = 0x7f090239;

  public static final int screen = 0x7f09023a;

  public static final int scroll = 0x7f09023b;

  public static final int scrollIndicatorDown = 0x7f09023c;

  public static final int scrollIndicatorUp = 0x7f09023d;

  public static final int scrollView = 0x7f09023e;

  /**
   * The search_ entries span 0x23f to 0x24a. search_book_contents_failed precedes
   * search_book_contents_succeeded because 'f' is less than 's'.
   */
  public static final int search_badge = 0x7f09023f;

  public static final int search_bar = 0x7f090240;

  public static final int search_book_contents_failed = 0x7f090241;

  public static final int search_book_contents_succeeded = 0x7f090242;

  public static final int search_button = 0x7f090243;

  public static final int search_close_btn = 0x7f090244;

  public static final int search_edit_frame = 0x7f090245;

  public static final int search_go_btn = 0x7f090246;

  public static final int search_mag_icon = 0x7f090247;

  public static final int search_plate = 0x7f090248;

  public static final int search_src_text = 0x7f090249;

  public static final int search_voice_btn = 0x7f09024a;

  public static final int select_dialog_listview = 0x7f09024b;

  public static final int selected_view = 0x7f09024c;

  public static final int sfv_imagepicker_camera_perview = 0x7f09024d;

  public static final int shortcut = 0x7f09024e;

  public static final int showCustom = 0x7f09024f;

  public static final int showHome = 0x7f090250;

  public static final int showTitle = 0x7f090251;

  public static final int sidrbar = 0x7f090252;

  public static final int singleButton = 0x7f090253;

  public static final int smssdk_authorize_dialog_accept_tv = 0x7f090254;

  public static final int smssdk_authorize_dialog_logo_iv = 0x7f090255;

  public static final int smssdk_authorize_dialog_msg = 0x7f090256;

  public static final int smssdk_authorize_dialog_reject_tv = 0x7f090257;

  public static final int smssdk_authorize_dialog_title_tv = 0x7f090258;

  public static final int spacer = 0x7f090259;

  public static final int special_effects_controller_view_tag = 0x7f09025a;

  public static final int speed = 0x7f09025b;

  public static final int split_action_bar = 0x7f09025c;

  public static final int src_atop = 0x7f09025d;

  public static final int src_in = 0x7f09025e;

  public static final int src_over = 0x7f09025f;

  public static final int start = 0x7f090260;

  public static final int start_layout = 0x7f090261;

  public static final int status_bar_latest_event_content = 0x7f090262;

  public static final int submenuarrow = 0x7f090263;

  public static final int submit_area = 0x7f090264;

  public static final int surface_container = 0x7f090265;

  public static final int sv = 0x7f090266;

  public static final int swipe_ly = 0x7f090267;

  public static final int switch_danmaku = 0x7f090268;

  public static final int system_outlogin = 0x7f090269;

  public static final int t1 = 0x7f09026a;

  public static final int tabMode = 0x7f09026b;

  /**
   * The tag_ entries cover 0x26c to 0x275. All four tag_accessibility names come first, ordered by
   * their next word: actions, clickable_spans, heading, pane_title.
   */
  public static final int tag_accessibility_actions = 0x7f09026c;

  public static final int tag_accessibility_clickable_spans = 0x7f09026d;

  public static final int tag_accessibility_heading = 0x7f09026e;

  public static final int tag_accessibility_pane_title = 0x7f09026f;

  public static final int tag_item_click = 0x7f090270;

  public static final int tag_screen_reader_focusable = 0x7f090271;

  public static final int tag_transition_group = 0x7f090272;

  public static final int tag_unhandled_key_event_manager = 0x7f090273;

  public static final int tag_unhandled_key_listeners = 0x7f090274;

  public static final int tag_viewholder = 0x7f090275;

  /**
   * teach1_title, teach5_title and teach6_title (0x276 to 0x278) precede teach_more (0x279)
   * because digits sort before '_'. The teach_video entries follow at 0x27a to 0x27c.
   */
  public static final int teach1_title = 0x7f090276;

  public static final int teach5_title = 0x7f090277;

  public static final int teach6_title = 0x7f090278;

  public static final int teach_more = 0x7f090279;

  public static final int teach_video1 = 0x7f09027a;

  public static final int teach_video5 = 0x7f09027b;

  public static final int teach_video6 = 0x7f09027c;

  public static final int text = 0x7f09027d;

  public static final int text1 = 0x7f09027e;

  public static final int text2 = 0x7f09027f;

  public static final int textSpacerNoButtons = 0x7f090280;

  public static final int textSpacerNoTitle = 0x7f090281;

  public static final int textView1 = 0x7f090282;

  public static final int tg_password = 0x7f090283;

  public static final int thumb = 0x7f090284;

  /**
   * time (0x285), time1 (0x286), time_unit (0x287) and times (0x288) show the three tie-breakers
   * at once: end of name, then '1' (49), then '_' (95), then 's' (115).
   */
  public static final int time = 0x7f090285;

  public static final int time1 = 0x7f090286;

  public static final int time_unit = 0x7f090287;

  public static final int times = 0x7f090288;

  public static final int tip = 0x7f090289;

  public static final int title = 0x7f09028a;

  public static final int titleDividerNoCustom = 0x7f09028b;

  public static final int title_template = 0x7f09028c;

  public static final int top = 0x7f09028d;

  public static final int topPanel = 0x7f09028e;

  public static final int topToBottom = 0x7f09028f;

  public static final int total = 0x7f090290;

  public static final int transition_bottom_frame = 0x7f090291;

  public static final int transition_frame = 0x7f090292;

  public static final int transition_icon = 0x7f090293;

  public static final int transition_question_text = 0x7f090294;

  public static final int transition_switch_action = 0x7f090295;

  public static final int transition_text = 0x7f090296;

  public static final int transition_top_frame = 0x7f090297;

  public static final int tv = 0x7f090298;

  public static final int tv1 = 0x7f090299;

  public static final int tv2 = 0x7f09029a;

  /**
   * tvTitle (0x29b) sits after tv2 and before every tv_ name. '2' (50) is less than 'T' (84),
   * which is less than '_' (95).
   */
  public static final int tvTitle = 0x7f09029b;

  public static final int tv_3d_ble_tips = 0x7f09029c;

  public static final int tv_3d_line_tips = 0x7f09029d;

  public static final int tv_about_us = 0x7f09029e;

  public static final int tv_address = 0x7f09029f;

  public static final int tv_aiqiyi = 0x7f0902a0;

  public static final int tv_area = 0x7f0902a1;

  public static final int tv_baidu = 0x7f0902a2;

  public static final int tv_ball_speed = 0x7f0902a3;

  public static final int tv_birthday = 0x7f0902a4;

  public static final int tv_ble = 0x7f0902a5;

  public static final int tv_ble_line = 0x7f0902a6;

  public static final int tv_boat_num = 0x7f0902a7;

  public static final int tv_brightness = 0x7f0902a8;

  public static final int tv_buy = 0x7f0902a9;

  public static final int tv_chose_connect_tips = 0x7f0902aa;

  public static final int tv_chose_current_connect = 0x7f0902ab;

  public static final int tv_city = 0x7f0902ac;

  public static final int tv_connect_setting = 0x7f0902ad;

  public static final int tv_current = 0x7f0902ae;

  public static final int tv_device_add = 0x7f0902af;

  public static final int tv_device_boat_ble = 0x7f0902b0;

  public static final int tv_device_elliptical_ble = 0x7f0902b1;

  public static final int tv_device_heart_ble = 0x7f0902b2;

  public static final int tv_device_manager = 0x7f0902b3;

  public static final int tv_device_rope_ble = 0x7f0902b4;

  public static final int tv_device_tm_ble = 0x7f0902b5;

  public static final int tv_device_wheel_ble = 0x7f0902b6;

  public static final int tv_display = 0x7f0902b7;

  public static final int tv_douyu = 0x7f0902b8;

  public static final int tv_duration = 0x7f0902b9;

  public static final int tv_earphone = 0x7f0902ba;

  public static final int tv_floder_pop_listitem_name = 0x7f0902bb;

  public static final int tv_floder_pop_listitem_num = 0x7f0902bc;

  public static final int tv_forgot_pwd = 0x7f0902bd;

  public static final int tv_found_article = 0x7f0902be;

  public static final int tv_found_coupon = 0x7f0902bf;

  public static final int tv_found_disease = 0x7f0902c0;

  public static final int tv_found_drug = 0x7f0902c1;

  public static final int tv_found_heart = 0x7f0902c2;

  public static final int tv_found_live = 0x7f0902c3;

  public static final int tv_found_lottery = 0x7f0902c4;

  public static final int tv_found_plank = 0x7f0902c5;

  public static final int tv_health_diatance = 0x7f0902c6;

  public static final int tv_health_like = 0x7f0902c7;

  public static final int tv_health_name = 0x7f0902c8;

  public static final int tv_health_time = 0x7f0902c9;

  public static final int tv_heart = 0x7f0902ca;

  public static final int tv_height = 0x7f0902cb;

  public static final int tv_huya = 0x7f0902cc;

  public static final int tv_image_data_bottom_flodername = 0x7f0902cd;

  public static final int tv_imagepicker_actionbar_back = 0x7f0902ce;

  public static final int tv_imagepicker_actionbar_preview = 0x7f0902cf;

  public static final int tv_imagepicker_actionbar_title = 0x7f0902d0;

  public static final int tv_index = 0x7f0902d1;

  public static final int tv_kugou = 0x7f0902d2;

  /**
   * The tv_line entries run from the bare name (0x2d3) through 1 (0x2d4), 2 (0x2d5), then 4 to 9
   * (0x2d6 to 0x2db). Once again the skipped 3 leaves no gap.
   */
  public static final int tv_line = 0x7f0902d3;

  public static final int tv_line1 = 0x7f0902d4;

  public static final int tv_line2 = 0x7f0902d5;

  public static final int tv_line4 = 0x7f0902d6;

  public static final int tv_line5 = 0x7f0902d7;

  public static final int tv_line6 = 0x7f0902d8;

  public static final int tv_line7 = 0x7f0902d9;

  public static final int tv_line8 = 0x7f0902da;

  public static final int tv_line9 = 0x7f0902db;

  public static final int tv_log_off = 0x7f0902dc;

  public static final int tv_mall_title = 0x7f0902dd;

  public static final int tv_mine_blacklist = 0x7f0902de;

  public static final int tv_mine_guide = 0x7f0902df;

  public static final int tv_mine_history1 = 0x7f0902e0;

  public static final int tv_mine_mall = 0x7f0902e1;

  public static final int tv_mine_nickname = 0x7f0902e2;

  public static final int tv_mine_pk_history = 0x7f0902e3;

  public static final int tv_mine_pk_rank = 0x7f0902e4;

  public static final int tv_mine_qa = 0x7f0902e5;

  public static final int tv_mine_rank1 = 0x7f0902e6;

  public static final int tv_mine_setting = 0x7f0902e7;

  public static final int tv_mine_setting_scene = 0x7f0902e8;

  public static final int tv_new_flag = 0x7f0902e9;

  public static final int tv_nickname = 0x7f0902ea;

  public static final int tv_no_record = 0x7f0902eb;

  public static final int tv_on_off = 0x7f0902ec;

  public static final int tv_original_price = 0x7f0902ed;

  public static final int tv_permission_on_off = 0x7f0902ee;

  public static final int tv_price = 0x7f0902ef;

  public static final int tv_record_result = 0x7f0902f0;

  public static final int tv_refersh = 0x7f0902f1;

  public static final int tv_register = 0x7f0902f2;

  /**
   * The tv_scence names sort as text: 08, 09, 1, 17, 19, 2, 20, then 3 to 8, which covers 0x2f3 to
   * 0x2ff. tv_scence08 (0x2f3) and tv_scence8 (0x2ff) are separate fields twelve values apart.
   */
  public static final int tv_scence08 = 0x7f0902f3;

  public static final int tv_scence09 = 0x7f0902f4;

  public static final int tv_scence1 = 0x7f0902f5;

  public static final int tv_scence17 = 0x7f0902f6;

  public static final int tv_scence19 = 0x7f0902f7;

  public static final int tv_scence2 = 0x7f0902f8;

  public static final int tv_scence20 = 0x7f0902f9;

  public static final int tv_scence3 = 0x7f0902fa;

  public static final int tv_scence4 = 0x7f0902fb;

  public static final int tv_scence5 = 0x7f0902fc;

  public static final int tv_scence6 = 0x7f0902fd;

  public static final int tv_scence7 = 0x7f0902fe;

  public static final int tv_scence8 = 0x7f0902ff;

  public static final int tv_scene_circle = 0x7f090300;

  public static final int tv_scene_degree = 0x7f090301;

  public static final int tv_setup = 0x7f090302;

  public static final int tv_sex = 0x7f090303;

  public static final int tv_souhu = 0x7f090304;

  /**
   * tv_sumDistance, tv_sumKcal and tv_sumTime take 0x305 to 0x307, ordered by their capitals: 'D'
   * (68), then 'K' (75), then 'T' (84).
   */
  public static final int tv_sumDistance = 0x7f090305;

  public static final int tv_sumKcal = 0x7f090306;

  public static final int tv_sumTime = 0x7f090307;

  public static final int tv_tengxun = 0x7f090308;

  public static final int tv_tips = 0x7f090309;

  public static final int tv_unbind_tm_bike = 0x7f09030a;

  /**
   * tv_video_description repeats the bv_video pattern exactly, from 1 at 0x30b to 61 at 0x315.
   * Each description field lies 0x26e values above its bv_video partner; for example, 0x30b − 0x9d
   * = 0x26e.
   */
  public static final int tv_video_description1 = 0x7f09030b;

  public static final int tv_video_description11 = 0x7f09030c;

  public static final int tv_video_description2 = 0x7f09030d;

  public static final int tv_video_description21 = 0x7f09030e;

  public static final int tv_video_description3 = 0x7f09030f;

  public static final int tv_video_description31 = 0x7f090310;

  public static final int tv_video_description4 = 0x7f090311;

  public static final int tv_video_description41 = 0x7f090312;

  public static final int tv_video_description5 = 0x7f090313;

  public static final int tv_video_description51 = 0x7f090314;

  public static final int tv_video_description61 = 0x7f090315;

  public static final int tv_volume = 0x7f090316;

  public static final int tv_wangyi = 0x7f090317;

  public static final int tv_week_report = 0x7f090318;

  public static final int tv_weight = 0x7f090319;

  public static final int tv_youku = 0x7f09031a;

  public static final int type = 0x7f09031b;

  public static final int ui_alignment_marker = 0x7f09031c;

  public static final int ui_back_button = 0x7f09031d;

  public static final int ui_settings_button = 0x7f09031e;

  public static final int uniform = 0x7f09031f;

  public static final int unit = 0x7f090320;

  public static final int up = 0x7f090321;

  public static final int upgradenow = 0x7f090322;

  public static final int useLogo = 0x7f090323;

  public static final int user = 0x7f090324;

  /**
   * user_data_modify_age_day, _month and _year take 0x325, 0x326 and 0x327. They end up adjacent
   * only because 'd' < 'm' < 'y', not by any date meaning.
   */
  public static final int user_data_modify_age_day = 0x7f090325;

  public static final int user_data_modify_age_month = 0x7f090326;

  public static final int user_data_modify_age_year = 0x7f090327;

  public static final int video_current_time = 0x7f090328;

  public static final int video_item = 0x7f090329;

  public static final int video_quality_wrapper_area = 0x7f09032a;

  public static final int videoplayer = 0x7f09032b;

  public static final int view_tree_lifecycle_owner = 0x7f09032c;

  public static final int view_tree_saved_state_registry_owner = 0x7f09032d;

  public static final int view_tree_view_model_store_owner = 0x7f09032e;

  public static final int visible_removing_fragment_view_tag = 0x7f09032f;

  public static final int volume_image_tip = 0x7f090330;

  public static final int volume_progressbar = 0x7f090331;

  public static final int vp_image_pager = 0x7f090332;

  /**
   * The vs_ entries span 0x333 to 0x339. vs_image_data (0x335) splits the head and name pairs
   * because 'i' lies between 'h' and 'n'.
   */
  public static final int vs_head1 = 0x7f090333;

  public static final int vs_head2 = 0x7f090334;

  public static final int vs_image_data = 0x7f090335;

  public static final int vs_name1 = 0x7f090336;

  public static final int vs_name2 = 0x7f090337;

  public static final int vs_record1 = 0x7f090338;

  public static final int vs_record2 = 0x7f090339;

  public static final int water_type = 0x7f09033a;

  public static final int web = 0x7f09033b;

  public static final int webhelp = 0x7f09033c;

  public static final int week = 0x7f09033d;

  public static final int weight_1 = 0x7f09033e;

  public static final int weight_2 = 0x7f09033f;

  public static final int withText = 0x7f090340;

  public static final int wrap_content = 0x7f090341;

  /**
   * The eleven xrefreshview names fill 0x342 to 0x34c. The bare name comes first, then the footer
   * entries, then the header entries, since 'f' is less than 'h'.
   */
  public static final int xrefreshview = 0x7f090342;

  public static final int xrefreshview_footer_click_textview = 0x7f090343;

  public static final int xrefreshview_footer_content = 0x7f090344;

  public static final int xrefreshview_footer_hint_textview = 0x7f090345;

  public static final int xrefreshview_footer_progressbar = 0x7f090346;

  public static final int xrefreshview_header_arrow = 0x7f090347;

  public static final int xrefreshview_header_hint_textview = 0x7f090348;

  public static final int xrefreshview_header_ok = 0x7f090349;

  public static final int xrefreshview_header_progressbar = 0x7f09034a;

  public static final int xrefreshview_header_text = 0x7f09034b;

  public static final int xrefreshview_header_time = 0x7f09034c;

  /**
   * The zxing_ entries are the last run, from 0x34d to 0x359, which is thirteen values. Any new
   * name sorting after "xrefreshview" would push into this range only if the existing literals
   * were renumbered.
   */
  public static final int zxing_back_button = 0x7f09034d;

  public static final int zxing_barcode_scanner = 0x7f09034e;

  public static final int zxing_barcode_surface = 0x7f09034f;

  public static final int zxing_camera_closed = 0x7f090350;

  public static final int zxing_camera_error = 0x7f090351;

  public static final int zxing_decode = 0x7f090352;

  public static final int zxing_decode_failed = 0x7f090353;

  public static final int zxing_decode_succeeded = 0x7f090354;

  public static final int zxing_possible_result_points = 0x7f090355;

  public static final int zxing_preview_failed = 0x7f090356;

  /**
   * zxing_prewiew_size_ready is used as spelled. It comes after zxing_preview_failed because, at
   * the fourth letter after "zxing_pre", 'v' (118) is less than 'w' (119).
   */
  public static final int zxing_prewiew_size_ready = 0x7f090357;

  public static final int zxing_status_view = 0x7f090358;

  /**
   * Last and highest value, 0x7f090359. Its offset 0x359 is 857, so the table holds 858 fields in
   * total.
   */
  public static final int zxing_viewfinder_view = 0x7f090359;

  /**
   * As the only constructor, this replaces the implicit public one. No other class can create an
   * instance, and since every field is static, an instance would hold nothing anyway.
   */
  private R$id() {}
}
