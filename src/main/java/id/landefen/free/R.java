package id.landefen.free;

public final class R {
  private R() {
  }

  public static final class anim {
    public static int banner_slide_in = 2130771980;

    public static int banner_slide_out = 2130771981;

    private anim() {
    }
  }

  public static final class bool {
    public static int show_channel_desc = 2131034115;

    public static int show_channel_label = 2131034116;

    public static int show_footer = 2131034117;

    public static int show_header_avatar = 2131034118;

    public static int show_speaker_grille = 2131034119;

    public static int show_vu_meter = 2131034120;

    private bool() {
    }
  }

  public static final class color {
    public static int black = 2131099682;

    public static int btn_rim_dark = 2131099689;

    public static int btn_rim_light = 2131099690;

    public static int btn_surface_bottom = 2131099691;

    public static int btn_surface_mid = 2131099692;

    public static int btn_surface_top = 2131099693;

    public static int chrome_dark = 2131099702;

    public static int chrome_highlight = 2131099703;

    public static int chrome_mid = 2131099704;

    public static int chrome_shadow = 2131099705;

    public static int control_segment_border = 2131099717;

    public static int control_segment_content = 2131099718;

    public static int control_segment_icon = 2131099719;

    public static int dm_dialog_accent = 2131099762;

    public static int dm_dialog_danger = 2131099763;

    public static int header_text_main = 2131099768;

    public static int header_text_muted = 2131099769;

    public static int header_text_sub = 2131099770;

    public static int ic_launcher_background = 2131099773;

    public static int lcd_background = 2131099774;

    public static int lcd_glow_center = 2131099775;

    public static int lcd_neon = 2131099776;

    public static int lcd_neon_dim = 2131099777;

    public static int lcd_off = 2131099778;

    public static int lcd_segment_off = 2131099779;

    public static int led_amber = 2131099780;

    public static int led_red = 2131099781;

    public static int poc_list_text = 2131100408;

    public static int poc_login_button_text = 2131100409;

    public static int poc_reference_button_text = 2131100410;

    public static int poc_spinner_text = 2131100411;

    public static int ptt_glow_border = 2131100420;

    public static int ptt_green_bright = 2131100421;

    public static int ptt_green_dark = 2131100422;

    public static int ptt_green_mid = 2131100423;

    public static int purple_200 = 2131100424;

    public static int purple_500 = 2131100425;

    public static int purple_700 = 2131100426;

    public static int radio_body_dark = 2131100427;

    public static int radio_body_light = 2131100428;

    public static int radio_body_mid = 2131100429;

    public static int status_authorizing = 2131100436;

    public static int status_connected = 2131100437;

    public static int status_connecting = 2131100438;

    public static int status_offline = 2131100439;

    public static int switch_thumb = 2131100440;

    public static int switch_track = 2131100447;

    public static int teal_200 = 2131100448;

    public static int teal_700 = 2131100449;

    public static int text_muted = 2131100450;

    public static int text_primary = 2131100451;

    public static int text_secondary = 2131100452;

    public static int user_header_name = 2131100480;

    public static int vu_scale_label = 2131100481;

    public static int white = 2131100482;

    private color() {
    }
  }

  public static final class dimen {
    public static int channel_label_max_text = 2131165269;

    public static int channel_number_max_text = 2131165270;

    public static int channel_number_min_height = 2131165271;

    public static int channel_number_min_text = 2131165272;

    public static int control_btn_height = 2131165281;

    public static int control_panel_padding = 2131165282;

    public static int display_panel_margin_h = 2131165334;

    public static int display_panel_margin_top = 2131165335;

    public static int header_avatar_size = 2131165340;

    public static int header_height = 2131165341;

    public static int lcd_min_height = 2131165352;

    public static int lcd_panel_pad_bottom = 2131165353;

    public static int lcd_panel_pad_h = 2131165354;

    public static int lcd_panel_pad_top = 2131165355;

    public static int lcd_screen_margin_bottom = 2131165356;

    public static int lcd_screen_padding = 2131165357;

    public static int poc_12ssp = 2131165988;

    public static int poc_14ssp = 2131165989;

    public static int poc_16ssp = 2131165990;

    public static int poc_18ssp = 2131165991;

    public static int poc_20sdp = 2131165992;

    public static int poc_20ssp = 2131165993;

    public static int poc_24sdp = 2131165994;

    public static int poc_24ssp = 2131165995;

    public static int poc_2sdp = 2131165996;

    public static int poc_30ssp = 2131165997;

    public static int poc_32sdp = 2131165998;

    public static int poc_36sdp = 2131165999;

    public static int poc_40sdp = 2131166000;

    public static int poc_4sdp = 2131166001;

    public static int poc_64sdp = 2131166002;

    public static int poc_6sdp = 2131166003;

    public static int poc_8sdp = 2131166004;

    public static int poc_fixed_ptt_height = 2131166005;

    public static int poc_front_avatar = 2131166006;

    public static int poc_front_menu_height = 2131166007;

    public static int poc_last_ptt_text = 2131166008;

    public static int poc_login_gap = 2131166009;

    public static int poc_login_height = 2131166010;

    public static int poc_login_inner_padding = 2131166011;

    public static int poc_login_padding = 2131166012;

    public static int poc_login_text = 2131166013;

    public static int poc_login_title = 2131166014;

    public static int poc_user_avatar = 2131166015;

    public static int poc_user_detail = 2131166016;

    public static int poc_user_icon = 2131166017;

    public static int poc_user_name = 2131166018;

    public static int ptt_margin_top = 2131166019;

    public static int ptt_min_height = 2131166020;

    public static int ptt_text_size = 2131166021;

    public static int speaker_margin_top = 2131166022;

    public static int speaker_min_height = 2131166023;

    public static int vu_meter_height = 2131166054;

    private dimen() {
    }
  }

  public static final class drawable {
    public static int action_list_row_bg = 2131230840;

    public static int action_list_row_dark_bg = 2131230841;

    public static int announcement_close_bg = 2131230842;

    public static int auth_btn_black = 2131230843;

    public static int auth_btn_google = 2131230844;

    public static int auth_btn_google_white = 2131230845;

    public static int auth_btn_outline = 2131230846;

    public static int auth_btn_primary = 2131230847;

    public static int auth_card_bg = 2131230848;

    public static int auth_card_white = 2131230849;

    public static int auth_divider = 2131230850;

    public static int auth_field_box = 2131230851;

    public static int auth_field_white = 2131230852;

    public static int auth_logo_badge = 2131230853;

    public static int badge_red_dot = 2131230856;

    public static int banner_dot_active = 2131230857;

    public static int banner_dot_inactive = 2131230858;

    public static int baseline_close_24 = 2131230859;

    public static int bg_announcement_category = 2131230860;

    public static int bg_announcement_dialog = 2131230861;

    public static int bg_avatar_square = 2131230862;

    public static int bg_back_button = 2131230863;

    public static int bg_bio_bubble = 2131230864;

    public static int bg_camera_badge = 2131230865;

    public static int bg_dm_pin_dialog = 2131230866;

    public static int bg_profile_action_icon = 2131230867;

    public static int bg_profile_action_icon_red = 2131230868;

    public static int bg_profile_avatar = 2131230869;

    public static int bg_profile_card = 2131230870;

    public static int bg_profile_dialog = 2131230871;

    public static int bg_profile_dialog_icon = 2131230872;

    public static int bg_profile_topbar = 2131230873;

    public static int bg_sheet_top_rounded = 2131230874;

    public static int body_bg = 2131230875;

    public static int body_bg_floral = 2131230876;

    public static int body_bg_military = 2131230877;

    public static int body_bg_silver = 2131230878;

    public static int btn_action_base = 2131230879;

    public static int btn_control_bg = 2131230884;

    public static int btn_control_segment_end_bg = 2131230885;

    public static int btn_control_segment_middle_bg = 2131230886;

    public static int btn_control_segment_start_bg = 2131230887;

    public static int btn_dialog_cancel = 2131230888;

    public static int btn_dialog_green = 2131230889;

    public static int btn_dialog_red = 2131230890;

    public static int btn_login_green = 2131230891;

    public static int btn_profile_primary = 2131230892;

    public static int btn_profile_secondary = 2131230893;

    public static int btn_ptt_active = 2131230894;

    public static int btn_ptt_active_floral = 2131230895;

    public static int btn_ptt_active_military = 2131230896;

    public static int btn_ptt_active_silver = 2131230897;

    public static int btn_ptt_bg = 2131230898;

    public static int btn_ptt_bg_floral = 2131230899;

    public static int btn_ptt_bg_military = 2131230900;

    public static int btn_ptt_bg_silver = 2131230901;

    public static int btn_ptt_off = 2131230902;

    public static int btn_ptt_off_floral = 2131230903;

    public static int btn_ptt_off_military = 2131230904;

    public static int btn_ptt_off_silver = 2131230905;

    public static int btn_white_outline = 2131230910;

    public static int ch_ketua = 2131230911;

    public static int ch_wakil = 2131230912;

    public static int circle_amber_soft = 2131230913;

    public static int circle_avatar_bg = 2131230914;

    public static int circle_blue_soft = 2131230915;

    public static int circle_green_soft = 2131230916;

    public static int circle_red_soft = 2131230917;

    public static int control_panel_bg = 2131230937;

    public static int control_panel_bg_floral = 2131230938;

    public static int control_panel_bg_military = 2131230939;

    public static int control_panel_bg_silver = 2131230940;

    public static int control_panel_segmented_bg = 2131230941;

    public static int dialog_card_bg = 2131230947;

    public static int dialog_clickable_row_bg = 2131230948;

    public static int dialog_disconnect_card = 2131230949;

    public static int dialog_field_bg = 2131230950;

    public static int dialog_input_bg = 2131230951;

    public static int dialog_panel_bg = 2131230952;

    public static int dialog_white_card = 2131230953;

    public static int dm_action_icon_bg = 2131230954;

    public static int dm_action_row_bg = 2131230955;

    public static int dm_attach_camera_bg = 2131230956;

    public static int dm_attach_gallery_bg = 2131230957;

    public static int dm_attachment_handle = 2131230958;

    public static int dm_attachment_sheet_bg = 2131230959;

    public static int dm_avatar_ring = 2131230960;

    public static int dm_badge_bg = 2131230961;

    public static int dm_bubble_mine = 2131230962;

    public static int dm_bubble_peer = 2131230963;

    public static int dm_check_delivered = 2131230964;

    public static int dm_check_read = 2131230965;

    public static int dm_check_sent = 2131230966;

    public static int dm_context_chip_bg = 2131230967;

    public static int dm_date_sep_bg = 2131230968;

    public static int dm_dot_online = 2131230969;

    public static int dm_inbox_card_bg = 2131230970;

    public static int dm_inbox_header_bg = 2131230971;

    public static int dm_input_bg = 2131230972;

    public static int dm_pin_key_bg = 2131230973;

    public static int dm_recording_dot = 2131230974;

    public static int dm_reply_composer_bg = 2131230975;

    public static int dm_reply_quote_mine_bg = 2131230976;

    public static int dm_reply_quote_peer_bg = 2131230977;

    public static int dm_send_fab = 2131230978;

    public static int dm_voice_delete_bg = 2131230979;

    public static int dm_voice_pause_bg = 2131230980;

    public static int dm_voice_recording_card_bg = 2131230981;

    public static int ic_arrow_back = 2131230986;

    public static int ic_arrow_down = 2131230988;

    public static int ic_arrow_left = 2131230989;

    public static int ic_arrow_up = 2131230990;

    public static int ic_attach = 2131230991;

    public static int ic_avatar_placeholder = 2131230992;

    public static int ic_badge_id = 2131230993;

    public static int ic_battery_amber = 2131230994;

    public static int ic_battery_charging = 2131230995;

    public static int ic_battery_status = 2131230996;

    public static int ic_block_red = 2131230997;

    public static int ic_bubble_tail = 2131230998;

    public static int ic_camera = 2131231005;

    public static int ic_charging_bolt = 2131231006;

    public static int ic_check_circle = 2131231007;

    public static int ic_check_green = 2131231008;

    public static int ic_chevron_right = 2131231009;

    public static int ic_close = 2131231012;

    public static int ic_copy_outline = 2131231013;

    public static int ic_delete_forever = 2131231014;

    public static int ic_dm_mic = 2131231015;

    public static int ic_dm_pause = 2131231016;

    public static int ic_dm_play = 2131231017;

    public static int ic_dm_reply = 2131231018;

    public static int ic_edit_note = 2131231019;

    public static int ic_email = 2131231020;

    public static int ic_email_outline = 2131231021;

    public static int ic_flag = 2131231022;

    public static int ic_gallery = 2131231023;

    public static int ic_google_g = 2131231024;

    public static int ic_group = 2131231025;

    public static int ic_in_private = 2131231026;

    public static int ic_inbox = 2131231027;

    public static int ic_info_circle = 2131231028;

    public static int ic_launcher_background = 2131231030;

    public static int ic_launcher_foreground = 2131231031;

    public static int ic_list = 2131231032;

    public static int ic_location_pin = 2131231033;

    public static int ic_lock = 2131231034;

    public static int ic_lock_outline = 2131231035;

    public static int ic_logout = 2131231036;

    public static int ic_mail_blue = 2131231040;

    public static int ic_mail_lcd = 2131231041;

    public static int ic_message = 2131231042;

    public static int ic_mic = 2131231043;

    public static int ic_more_vert = 2131231044;

    public static int ic_person = 2131231052;

    public static int ic_person_outline = 2131231053;

    public static int ic_poke = 2131231054;

    public static int ic_power_red = 2131231055;

    public static int ic_private_lock_green = 2131231056;

    public static int ic_private_lock_red = 2131231057;

    public static int ic_record_dot = 2131231058;

    public static int ic_report_outline = 2131231059;

    public static int ic_screw = 2131231060;

    public static int ic_select_all = 2131231062;

    public static int ic_send = 2131231063;

    public static int ic_settings = 2131231064;

    public static int ic_signal_bars = 2131231065;

    public static int ic_star_yellow = 2131231066;

    public static int ic_system_update = 2131231067;

    public static int ic_volume_off = 2131231068;

    public static int ic_volume_up = 2131231069;

    public static int ic_wifi_indicator = 2131231070;

    public static int kanal_baris_bg = 2131231071;

    public static int kanal_baris_bg_more = 2131231072;

    public static int kanal_item_card = 2131231073;

    public static int kanal_item_card_more = 2131231074;

    public static int kanal_tab_aktif = 2131231075;

    public static int kanal_tab_idle = 2131231076;

    public static int kanal_tag_aktif = 2131231077;

    public static int kanal_tag_idle = 2131231078;

    public static int kanal_tag_isi = 2131231079;

    public static int kanal_tag_kosong = 2131231080;

    public static int kanal_tag_private = 2131231081;

    public static int lcd_color_swatch_amber = 2131231082;

    public static int lcd_color_swatch_cyan = 2131231083;

    public static int lcd_color_swatch_green = 2131231084;

    public static int lcd_color_swatch_white = 2131231085;

    public static int lcd_dot = 2131231086;

    public static int led_pill_bg = 2131231087;

    public static int panel_bg_rounded = 2131231161;

    public static int panel_bg_rounded_floral = 2131231162;

    public static int panel_bg_rounded_military = 2131231163;

    public static int panel_bg_rounded_silver = 2131231164;

    public static int poc_avatar_tactical_frame = 2131231165;

    public static int poc_back_button = 2131231166;

    public static int poc_focus_button = 2131231167;

    public static int poc_hud_header_bg = 2131231168;

    public static int poc_info_card = 2131231169;

    public static int poc_last_ptt_bg = 2131231170;

    public static int poc_lcd_ch_badge = 2131231171;

    public static int poc_list_row = 2131231172;

    public static int poc_list_row_rx = 2131231173;

    public static int poc_list_row_tx = 2131231174;

    public static int poc_login_button = 2131231175;

    public static int poc_login_field = 2131231176;

    public static int poc_minimal_ptt = 2131231177;

    public static int poc_panel = 2131231178;

    public static int poc_ptt_active = 2131231179;

    public static int poc_ptt_bar = 2131231180;

    public static int poc_ptt_off = 2131231181;

    public static int poc_ref_ic_battery = 2131231182;

    public static int poc_ref_ic_calendar = 2131231183;

    public static int poc_ref_ic_message = 2131231184;

    public static int poc_ref_ic_netping = 2131231185;

    public static int poc_ref_ic_network = 2131231186;

    public static int poc_ref_ic_timer = 2131231187;

    public static int poc_ref_ic_users = 2131231188;

    public static int poc_reference_button = 2131231189;

    public static int poc_reference_ptt = 2131231190;

    public static int poc_speaker_hud_bg = 2131231191;

    public static int poc_speaker_hud_bg_rx = 2131231192;

    public static int poc_speaker_hud_bg_tx = 2131231193;

    public static int poc_spinner_row = 2131231194;

    public static int poc_text_cursor = 2131231195;

    public static int poc_vu_progress = 2131231196;

    public static int role_admin = 2131231197;

    public static int role_admin_global = 2131231198;

    public static int role_controlled = 2131231199;

    public static int role_moderator = 2131231200;

    public static int role_muted = 2131231201;

    public static int role_operator = 2131231202;

    public static int role_self_muted = 2131231203;

    public static int role_voice = 2131231204;

    public static int role_warga = 2131231205;

    public static int screen_bg = 2131231206;

    public static int screen_bg_amber = 2131231207;

    public static int screen_bg_green = 2131231208;

    public static int screen_bg_off = 2131231209;

    public static int screen_bg_white = 2131231210;

    public static int seekbar_progress = 2131231211;

    public static int seekbar_thumb = 2131231212;

    public static int settings_section_bg = 2131231213;

    public static int speaker_dot_tile = 2131231214;

    public static int speaker_grille_dots = 2131231215;

    public static int speaker_panel_bg = 2131231216;

    public static int switch_thumb = 2131231217;

    public static int switch_thumb_industrial = 2131231218;

    public static int switch_track = 2131231219;

    public static int switch_track_industrial = 2131231220;

    public static int texture_camo_tile = 2131231222;

    public static int texture_floral_tile = 2131231223;

    public static int theme_swatch_floral = 2131231224;

    public static int theme_swatch_military = 2131231225;

    public static int theme_swatch_original = 2131231226;

    public static int theme_swatch_silver = 2131231227;

    public static int toast_bg = 2131231228;

    public static int user_panel_bg = 2131231250;

    public static int vu_meter_gradient = 2131231251;

    private drawable() {
    }
  }

  public static final class font {
    public static int lcd_font = 2131296256;

    private font() {
    }
  }

  public static final class id {
    public static int accLocation = 2131361806;

    public static int accLogout = 2131361807;

    public static int accName = 2131361808;

    public static int actionChevron = 2131361843;

    public static int actionIcon = 2131361844;

    public static int actionIconFrame = 2131361845;

    public static int actionSubtitle = 2131361846;

    public static int actionTitle = 2131361847;

    public static int appealCancel = 2131361877;

    public static int appealInput = 2131361878;

    public static int appealMessage = 2131361879;

    public static int appealSubmit = 2131361880;

    public static int avatarFrame = 2131361888;

    public static int avatarImage = 2131361889;

    public static int avatarImg = 2131361890;

    public static int bannerArea = 2131361891;

    public static int bannerDots = 2131361892;

    public static int bannerPager = 2131361893;

    public static int bindCancel = 2131361898;

    public static int bindCard = 2131361899;

    public static int bindInstructions = 2131361900;

    public static int bindScrim = 2131361901;

    public static int bindTitle = 2131361902;

    public static int btnBack = 2131361906;

    public static int btnBackFromEmail = 2131361907;

    public static int btnBackFromPassword = 2131361908;

    public static int btnBackToLogin = 2131361909;

    public static int btnBackToOtp = 2131361910;

    public static int btnChannelDown = 2131361911;

    public static int btnChannelList = 2131361912;

    public static int btnChannelUp = 2131361913;

    public static int btnContinueEmail = 2131361914;

    public static int btnDisconnectCancel = 2131361915;

    public static int btnDisconnectConfirm = 2131361916;

    public static int btnForgotGoogle = 2131361917;

    public static int btnForgotPassword = 2131361918;

    public static int btnGoogleLogin = 2131361919;

    public static int btnGoogleLoginEmail = 2131361920;

    public static int btnGoogleRegister = 2131361921;

    public static int btnLocInfoClose = 2131361922;

    public static int btnLogin = 2131361923;

    public static int btnLoginLink = 2131361924;

    public static int btnMessages = 2131361925;

    public static int btnNext = 2131361926;

    public static int btnNextPass = 2131361927;

    public static int btnNumberLogin = 2131361928;

    public static int btnOtherLogin = 2131361929;

    public static int btnPTT = 2131361930;

    public static int btnRegBack = 2131361931;

    public static int btnRegister = 2131361932;

    public static int btnResendOtp = 2131361933;

    public static int btnResetPassword = 2131361934;

    public static int btnSendOtp = 2131361935;

    public static int btnSettings = 2131361936;

    public static int btnVerifyOtp = 2131361937;

    public static int catAudio = 2131361940;

    public static int catPtt = 2131361941;

    public static int catUmum = 2131361942;

    public static int chBarisContent = 2131361948;

    public static int chDesc = 2131361949;

    public static int chItem = 2131361950;

    public static int chListContainer = 2131361951;

    public static int chLogo = 2131361952;

    public static int chName = 2131361953;

    public static int chNum = 2131361954;

    public static int chNumBg = 2131361955;

    public static int chOnlineCount = 2131361956;

    public static int channelDesc = 2131361959;

    public static int channelLabel = 2131361960;

    public static int channelNumber = 2131361961;

    public static int channelSearch = 2131361962;

    public static int channelTabs = 2131361963;

    public static int ciChannelHeader = 2131361967;

    public static int ciClose = 2131361968;

    public static int ciContent = 2131361969;

    public static int ciDesc = 2131361970;

    public static int ciLastPtt = 2131361971;

    public static int ciLogo = 2131361972;

    public static int ciManage = 2131361973;

    public static int ciNumber = 2131361974;

    public static int ciPrivate = 2131361975;

    public static int ciPrivateIcon = 2131361976;

    public static int ciPrivateLabel = 2131361977;

    public static int ciTitle = 2131361978;

    public static int cmActivity = 2131361984;

    public static int cmAdminCh = 2131361985;

    public static int cmBlacklist = 2131361986;

    public static int cmClose = 2131361987;

    public static int cmMode = 2131361988;

    public static int cmPrivate = 2131361989;

    public static int cmProfile = 2131361990;

    public static int cmStaff = 2131361991;

    public static int cmSub = 2131361992;

    public static int cmTitle = 2131361993;

    public static int cmWarga = 2131361994;

    public static int cmodeBargeAllowed = 2131361995;

    public static int cmodeBargeGroup = 2131361996;

    public static int cmodeBargeOvertime = 2131361997;

    public static int cmodeBargeProtected = 2131361998;

    public static int cmodeBargeProtectedSection = 2131361999;

    public static int cmodeBargeSeconds = 2131362000;

    public static int cmodeClose = 2131362001;

    public static int cmodeKey = 2131362002;

    public static int cmodeKeySection = 2131362003;

    public static int cmodeKeyTtlGroup = 2131362004;

    public static int cmodeMaxUsers = 2131362005;

    public static int cmodeMembers = 2131362006;

    public static int cmodeModeGroup = 2131362007;

    public static int cmodePrivateKey = 2131362008;

    public static int cmodePublic = 2131362009;

    public static int cmodeRegional = 2131362010;

    public static int cmodeSave = 2131362011;

    public static int cmodeStatus = 2131362012;

    public static int cmodeTitle = 2131362013;

    public static int cmodeTtl14 = 2131362014;

    public static int cmodeTtl30 = 2131362015;

    public static int cmodeTtl7 = 2131362016;

    public static int cmodeTtlPermanent = 2131362017;

    public static int confirmCancel = 2131362020;

    public static int confirmMessage = 2131362021;

    public static int confirmOk = 2131362022;

    public static int confirmTitle = 2131362023;

    public static int controlPanel = 2131362029;

    public static int cpClose = 2131362035;

    public static int cpInfo = 2131362036;

    public static int cpLogo = 2131362037;

    public static int cpLogoDelete = 2131362038;

    public static int cpLogoPreview = 2131362039;

    public static int cpName = 2131362040;

    public static int cpReactions = 2131362041;

    public static int cpSave = 2131362042;

    public static int cpStatus = 2131362043;

    public static int cpTitle = 2131362044;

    public static int cptClose = 2131362045;

    public static int cptCurrent = 2131362046;

    public static int cptEnable = 2131362047;

    public static int cptKey = 2131362048;

    public static int cptKeySection = 2131362049;

    public static int cptSave = 2131362050;

    public static int cptStatus = 2131362051;

    public static int cptTitle = 2131362052;

    public static int cropCancel = 2131362054;

    public static int cropCanvas = 2131362055;

    public static int cropHint = 2131362056;

    public static int cropRotate = 2131362057;

    public static int cropSave = 2131362058;

    public static int cropTitle = 2131362059;

    public static int cropZoomIn = 2131362060;

    public static int cropZoomOut = 2131362061;

    public static int cscCancel = 2131362062;

    public static int cscNumber = 2131362063;

    public static int cscOk = 2131362064;

    public static int cscOkLabel = 2131362065;

    public static int dateSepLabel = 2131362070;

    public static int deleteAccCancel = 2131362076;

    public static int deleteAccConfirm = 2131362077;

    public static int deleteAccPassword = 2131362078;

    public static int deviceId = 2131362085;

    public static int deviceRoleBadge = 2131362086;

    public static int displayPanel = 2131362094;

    public static int displayScreen = 2131362095;

    public static int dmActionCancel = 2131362096;

    public static int dmActionContainer = 2131362097;

    public static int dmActionItemIcon = 2131362098;

    public static int dmActionItemSubtitle = 2131362099;

    public static int dmActionItemTitle = 2131362100;

    public static int dmActionSubtitle = 2131362101;

    public static int dmActionTitle = 2131362102;

    public static int dmAttach = 2131362103;

    public static int dmAudioDurationMine = 2131362104;

    public static int dmAudioDurationPeer = 2131362105;

    public static int dmAudioMine = 2131362106;

    public static int dmAudioPeer = 2131362107;

    public static int dmAudioPlayMine = 2131362108;

    public static int dmAudioPlayPeer = 2131362109;

    public static int dmAudioProgressMine = 2131362110;

    public static int dmAudioProgressPeer = 2131362111;

    public static int dmAvatar = 2131362112;

    public static int dmBack = 2131362113;

    public static int dmBanner = 2131362114;

    public static int dmBodyMine = 2131362115;

    public static int dmBodyPeer = 2131362116;

    public static int dmBubbleMine = 2131362117;

    public static int dmBubblePeer = 2131362118;

    public static int dmComposer = 2131362119;

    public static int dmConfirmButtonSpacer = 2131362120;

    public static int dmConfirmCancel = 2131362121;

    public static int dmConfirmIcon = 2131362122;

    public static int dmConfirmMessage = 2131362123;

    public static int dmConfirmOk = 2131362124;

    public static int dmConfirmTitle = 2131362125;

    public static int dmConvAvatar = 2131362126;

    public static int dmConvBadge = 2131362127;

    public static int dmConvChevron = 2131362128;

    public static int dmConvLast = 2131362129;

    public static int dmConvMeta = 2131362130;

    public static int dmConvName = 2131362131;

    public static int dmConvOnline = 2131362132;

    public static int dmConvTime = 2131362133;

    public static int dmImageMine = 2131362134;

    public static int dmImagePeer = 2131362135;

    public static int dmInput = 2131362136;

    public static int dmList = 2131362137;

    public static int dmMediaPreview = 2131362138;

    public static int dmMediaPreviewClose = 2131362139;

    public static int dmMediaPreviewImage = 2131362140;

    public static int dmMenu = 2131362141;

    public static int dmNormalComposerRow = 2131362142;

    public static int dmPeerCode = 2131362143;

    public static int dmPeerName = 2131362144;

    public static int dmPhotoCaption = 2131362145;

    public static int dmPhotoPreviewClose = 2131362146;

    public static int dmPhotoPreviewComposer = 2131362147;

    public static int dmPhotoPreviewImage = 2131362148;

    public static int dmPhotoPreviewSend = 2131362149;

    public static int dmPhotoPreviewTopBar = 2131362150;

    public static int dmRecordingHint = 2131362151;

    public static int dmRecordingLiveHeader = 2131362152;

    public static int dmRecordingPanel = 2131362153;

    public static int dmRecordingPausedHeader = 2131362154;

    public static int dmRecordingTimer = 2131362155;

    public static int dmRecordingWaveform = 2131362156;

    public static int dmReplyBodyMine = 2131362157;

    public static int dmReplyBodyPeer = 2131362158;

    public static int dmReplyComposerBody = 2131362159;

    public static int dmReplyComposerClose = 2131362160;

    public static int dmReplyComposerPreview = 2131362161;

    public static int dmReplyComposerTitle = 2131362162;

    public static int dmReplyMine = 2131362163;

    public static int dmReplyPeer = 2131362164;

    public static int dmReplyTitleMine = 2131362165;

    public static int dmReplyTitlePeer = 2131362166;

    public static int dmRowMine = 2131362167;

    public static int dmRowPeer = 2131362168;

    public static int dmSend = 2131362169;

    public static int dmSheetCamera = 2131362170;

    public static int dmSheetCancel = 2131362171;

    public static int dmSheetGallery = 2131362172;

    public static int dmTickMine = 2131362173;

    public static int dmTimeMine = 2131362174;

    public static int dmTimePeer = 2131362175;

    public static int dmTypingIndicator = 2131362176;

    public static int dmTypingText = 2131362177;

    public static int dmViewerCaption = 2131362178;

    public static int dmViewerClose = 2131362179;

    public static int dmViewerImage = 2131362180;

    public static int dmViewerTitle = 2131362181;

    public static int dmVoiceCancel = 2131362182;

    public static int dmVoiceFinish = 2131362183;

    public static int dmVoicePause = 2131362184;

    public static int dmVoicePauseContainer = 2131362185;

    public static int dmVoicePauseLabel = 2131362186;

    public static int dmVoicePausedDuration = 2131362187;

    public static int dmVoicePausedReviewPlay = 2131362188;

    public static int dmVoicePausedWaveform = 2131362189;

    public static int dmVoicePreviewDelete = 2131362190;

    public static int dmVoicePreviewDuration = 2131362191;

    public static int dmVoicePreviewPanel = 2131362192;

    public static int dmVoicePreviewPlay = 2131362193;

    public static int dmVoicePreviewSend = 2131362194;

    public static int dmVoicePreviewWaveform = 2131362195;

    public static int editBioCancel = 2131362207;

    public static int editBioCounter = 2131362208;

    public static int editBioInput = 2131362209;

    public static int editBioSave = 2131362210;

    public static int editCustomIdCancel = 2131362211;

    public static int editCustomIdCapsToggle = 2131362212;

    public static int editCustomIdError = 2131362213;

    public static int editCustomIdInput = 2131362214;

    public static int editCustomIdSave = 2131362215;

    public static int editNameCancel = 2131362216;

    public static int editNameError = 2131362217;

    public static int editNameInput = 2131362218;

    public static int editNameQuota = 2131362219;

    public static int editNameSave = 2131362220;

    public static int emailDialogClose = 2131362224;

    public static int emailDialogConfirm = 2131362225;

    public static int emailDialogCurrent = 2131362226;

    public static int emailDialogError = 2131362227;

    public static int emailDialogInput = 2131362228;

    public static int emailDialogOtpInput = 2131362229;

    public static int emailDialogSendOtp = 2131362230;

    public static int emailDialogSubtitle = 2131362231;

    public static int footerText = 2131362257;

    public static int forcedLocationCity = 2131362258;

    public static int forcedLocationCityLabel = 2131362259;

    public static int forcedLocationCountry = 2131362260;

    public static int forcedLocationError = 2131362261;

    public static int forcedLocationForeignCity = 2131362262;

    public static int forcedLocationForeignCityLayout = 2131362263;

    public static int forcedLocationProvince = 2131362264;

    public static int forcedLocationProvinceLabel = 2131362265;

    public static int forcedLocationSubmit = 2131362266;

    public static int forcedLocationUseCurrent = 2131362267;

    public static int forgotEmail = 2131362269;

    public static int forgotError = 2131362270;

    public static int forgotGoogleSection = 2131362271;

    public static int forgotNewPass = 2131362272;

    public static int forgotOtp = 2131362273;

    public static int forgotRePass = 2131362274;

    public static int forgotStep1 = 2131362275;

    public static int forgotStep2 = 2131362276;

    public static int forgotStep3 = 2131362277;

    public static int forgotSubtitle = 2131362278;

    public static int forgotTitle = 2131362279;

    public static int headerAdminRank = 2131362289;

    public static int headerLayout = 2131362290;

    public static int imageViewAdminRank = 2131362304;

    public static int imageViewMuteOverlay = 2131362305;

    public static int imageViewPrivateLock = 2131362306;

    public static int inboxBack = 2131362312;

    public static int inboxDeleteSelected = 2131362313;

    public static int inboxEmpty = 2131362314;

    public static int inboxEmptyText = 2131362315;

    public static int inboxError = 2131362316;

    public static int inboxList = 2131362317;

    public static int inboxMore = 2131362318;

    public static int inboxSubtitle = 2131362319;

    public static int inboxTabBlocked = 2131362320;

    public static int inboxTabChats = 2131362321;

    public static int inboxTabRequests = 2131362322;

    public static int inboxTitle = 2131362323;

    public static int infoHeader = 2131362326;

    public static int infoIcon = 2131362327;

    public static int infoMessage = 2131362328;

    public static int infoPrimary = 2131362329;

    public static int infoSecondary = 2131362330;

    public static int infoSection = 2131362331;

    public static int infoTitle = 2131362332;

    public static int inviteAccept = 2131362334;

    public static int inviteDecline = 2131362335;

    public static int inviteMessage = 2131362336;

    public static int keyCancel = 2131362343;

    public static int keyInput = 2131362344;

    public static int keyMessage = 2131362345;

    public static int keySubmit = 2131362346;

    public static int keySubmitLabel = 2131362347;

    public static int keyTitle = 2131362348;

    public static int listClose = 2131362361;

    public static int listContainer = 2131362362;

    public static int listIcon = 2131362363;

    public static int listTitle = 2131362365;

    public static int locCancel = 2131362367;

    public static int locCity = 2131362368;

    public static int locDetected = 2131362369;

    public static int locError = 2131362370;

    public static int locManual = 2131362371;

    public static int locManualPanel = 2131362372;

    public static int locMode = 2131362373;

    public static int locProvince = 2131362374;

    public static int locReal = 2131362375;

    public static int locSave = 2131362376;

    public static int locTitle = 2131362377;

    public static int loginEmail = 2131362378;

    public static int loginEmailChip = 2131362379;

    public static int loginEmailError = 2131362380;

    public static int loginEmailLayout = 2131362381;

    public static int loginError = 2131362382;

    public static int loginPass = 2131362383;

    public static int loginPassLayout = 2131362384;

    public static int memClose = 2131362410;

    public static int memContainer = 2131362411;

    public static int memSearch = 2131362412;

    public static int memSearchBtn = 2131362413;

    public static int memTitle = 2131362414;

    public static int micIndicator = 2131362418;

    public static int msgBadge = 2131362428;

    public static int msgDlgCategory = 2131362429;

    public static int msgDlgClose = 2131362430;

    public static int msgDlgTitle = 2131362431;

    public static int msgDlgWeb = 2131362432;

    public static int msgIcon = 2131362433;

    public static int nmOk = 2131362466;

    public static int nmTitle = 2131362467;

    public static int onlineToggle = 2131362476;

    public static int panelEmail = 2131362494;

    public static int panelEntry = 2131362495;

    public static int panelPassword = 2131362496;

    public static int pinDialogCancel = 2131362508;

    public static int pinDialogDots = 2131362509;

    public static int pinDialogError = 2131362510;

    public static int pinDialogForgot = 2131362511;

    public static int pinDialogHint = 2131362512;

    public static int pinDialogProgress = 2131362513;

    public static int pinDialogSubmit = 2131362514;

    public static int pinDialogSubtitle = 2131362515;

    public static int pinDialogTitle = 2131362516;

    public static int pinKey0 = 2131362517;

    public static int pinKey1 = 2131362518;

    public static int pinKey2 = 2131362519;

    public static int pinKey3 = 2131362520;

    public static int pinKey4 = 2131362521;

    public static int pinKey5 = 2131362522;

    public static int pinKey6 = 2131362523;

    public static int pinKey7 = 2131362524;

    public static int pinKey8 = 2131362525;

    public static int pinKey9 = 2131362526;

    public static int pinKeyDelete = 2131362527;

    public static int pingText = 2131362528;

    public static int pocBatteryPercent = 2131362529;

    public static int pocChannelCaption = 2131362530;

    public static int pocChannelGroup = 2131362531;

    public static int pocCheckUpdate = 2131362532;

    public static int pocClock = 2131362533;

    public static int pocFriendRequests = 2131362534;

    public static int pocGoogleLabel = 2131362535;

    public static int pocHeaderId = 2131362536;

    public static int pocHeaderMeta = 2131362537;

    public static int pocHide = 2131362538;

    public static int pocHomeContent = 2131362539;

    public static int pocHomeIdentitySpacer = 2131362540;

    public static int pocHomeMenuSpacer = 2131362541;

    public static int pocInbox = 2131362542;

    public static int pocLastPtt = 2131362543;

    public static int pocLatencyCaption = 2131362544;

    public static int pocLatencyGroup = 2131362545;

    public static int pocMenuScroll = 2131362546;

    public static int pocOnlineCaption = 2131362547;

    public static int pocPairingCode = 2131362548;

    public static int pocReconnect = 2131362549;

    public static int pocSettingsTitle = 2131362550;

    public static int pocShutdown = 2131362551;

    public static int pocStickyHeader = 2131362552;

    public static int pocTheme = 2131362553;

    public static int pocTopStatus = 2131362554;

    public static int pocUserCaption = 2131362555;

    public static int pocUserRoleText = 2131362556;

    public static int pocUsers = 2131362557;

    public static int pocUsersTitle = 2131362558;

    public static int pokeBadge = 2131362559;

    public static int pokeCount = 2131362560;

    public static int pokeGroup = 2131362561;

    public static int pokeIcon = 2131362562;

    public static int pokeName = 2131362563;

    public static int ppClose = 2131362567;

    public static int ppImage = 2131362568;

    public static int ppName = 2131362569;

    public static int ppRoot = 2131362570;

    public static int profAvatar = 2131362572;

    public static int profBack = 2131362573;

    public static int profBusyText = 2131362574;

    public static int profChangePhoto = 2131362575;

    public static int profCustomIdExpiry = 2131362576;

    public static int profDeletePhoto = 2131362577;

    public static int profDisplayEmail = 2131362578;

    public static int profDisplayName = 2131362579;

    public static int profDividerBeforeCustomId = 2131362580;

    public static int profInitials = 2131362581;

    public static int profRowBio = 2131362582;

    public static int profRowBlocked = 2131362583;

    public static int profRowCustomId = 2131362584;

    public static int profRowDelete = 2131362585;

    public static int profRowEmail = 2131362586;

    public static int profRowFriends = 2131362587;

    public static int profRowLinkDevice = 2131362588;

    public static int profRowLocation = 2131362589;

    public static int profRowLogout = 2131362590;

    public static int profRowName = 2131362591;

    public static int profRowPassword = 2131362592;

    public static int profStatus = 2131362593;

    public static int progressBar = 2131362594;

    public static int pvBack = 2131362597;

    public static int pvDmSwitch = 2131362598;

    public static int pvHideMessageIconSwitch = 2131362599;

    public static int pvMsgIcon = 2131362600;

    public static int pvMsgTitle = 2131362601;

    public static int pvRowHideMessageIcon = 2131362602;

    public static int pvRowLocation = 2131362603;

    public static int pvRowMessage = 2131362604;

    public static int pvRowMessageLock = 2131362605;

    public static int pwdDialogCancel = 2131362606;

    public static int pwdDialogConfirm = 2131362607;

    public static int pwdDialogError = 2131362608;

    public static int pwdDialogNew = 2131362609;

    public static int pwdDialogOld = 2131362610;

    public static int pwdDialogSave = 2131362611;

    public static int regCity = 2131362615;

    public static int regCityLabel = 2131362616;

    public static int regCountry = 2131362617;

    public static int regEmail = 2131362618;

    public static int regEmailChip = 2131362619;

    public static int regEmailLayout = 2131362620;

    public static int regError = 2131362621;

    public static int regError2 = 2131362622;

    public static int regErrorPass = 2131362623;

    public static int regForeignCity = 2131362624;

    public static int regForeignCityLayout = 2131362625;

    public static int regLocationHint = 2131362626;

    public static int regLocationInfo = 2131362627;

    public static int regName = 2131362628;

    public static int regPass = 2131362629;

    public static int regProvince = 2131362630;

    public static int regProvinceLabel = 2131362631;

    public static int regRePass = 2131362632;

    public static int regStep1 = 2131362633;

    public static int regStep2 = 2131362634;

    public static int regStepPass = 2131362635;

    public static int regSubtitle = 2131362636;

    public static int regSubtitlePass = 2131362637;

    public static int regTerms = 2131362638;

    public static int regTopTitle = 2131362639;

    public static int regTopbar = 2131362640;

    public static int regUseCurrentLocation = 2131362641;

    public static int reportCancel = 2131362642;

    public static int reportDetail = 2131362643;

    public static int reportReason = 2131362644;

    public static int reportSubmit = 2131362645;

    public static int reportTarget = 2131362646;

    public static int requestActionAccept = 2131362648;

    public static int requestActionAvatar = 2131362649;

    public static int requestActionBlock = 2131362650;

    public static int requestActionCancel = 2131362651;

    public static int requestActionName = 2131362652;

    public static int requestActionReject = 2131362653;

    public static int roleBadge = 2131362659;

    public static int roleBadgeImg = 2131362660;

    public static int rootBody = 2131362661;

    public static int saActionContainer = 2131362665;

    public static int saAvatar = 2131362666;

    public static int saAvatarFrame = 2131362667;

    public static int saBatteryIcon = 2131362668;

    public static int saBioBubbleContainer = 2131362669;

    public static int saBioText = 2131362670;

    public static int saClose = 2131362671;

    public static int saCode = 2131362672;

    public static int saIdentityCard = 2131362673;

    public static int saLatency = 2131362674;

    public static int saLatencyRow = 2131362675;

    public static int saLocation = 2131362676;

    public static int saName = 2131362677;

    public static int saNetworkIcon = 2131362678;

    public static int saRole = 2131362679;

    public static int saRoute = 2131362680;

    public static int saVersion = 2131362681;

    public static int saVersionRow = 2131362682;

    public static int scrollView = 2131362692;

    public static int setAutoStartRadio = 2131362707;

    public static int setClose = 2131362708;

    public static int setConnectTone = 2131362709;

    public static int setDmNotifications = 2131362710;

    public static int setHidePtt = 2131362711;

    public static int setHwBind = 2131362712;

    public static int setHwBindDivider = 2131362713;

    public static int setHwBindTitle = 2131362714;

    public static int setHwOpenApp = 2131362715;

    public static int setHwOpenAppDivider = 2131362716;

    public static int setHwOpenAppSwitch = 2131362717;

    public static int setHwPtt = 2131362718;

    public static int setKeepScreen = 2131362719;

    public static int setKeepScreenWhileTalking = 2131362720;

    public static int setMicGain = 2131362721;

    public static int setMicGainVal = 2131362722;

    public static int setProfileAvatar = 2131362723;

    public static int setProfileCard = 2131362724;

    public static int setProfileEmail = 2131362725;

    public static int setProfileName = 2131362726;

    public static int setToggleMode = 2131362727;

    public static int setToneVolume = 2131362728;

    public static int setVox = 2131362729;

    public static int setVoxDetails = 2131362730;

    public static int setVoxHang = 2131362731;

    public static int setVoxHangVal = 2131362732;

    public static int setVoxLevel = 2131362733;

    public static int setVoxSens = 2131362734;

    public static int setVoxSensVal = 2131362735;

    public static int setVoxStatus = 2131362736;

    public static int setVoxThreshLeft = 2131362737;

    public static int setVoxThreshRight = 2131362738;

    public static int setWakeSpeaker = 2131362739;

    public static int sheetActions = 2131362740;

    public static int sheetAvatar = 2131362741;

    public static int sheetAvatarFrame = 2131362742;

    public static int sheetBatteryIcon = 2131362743;

    public static int sheetCode = 2131362744;

    public static int sheetIdentityCard = 2131362745;

    public static int sheetLatency = 2131362746;

    public static int sheetLatencyRow = 2131362747;

    public static int sheetLocation = 2131362748;

    public static int sheetName = 2131362749;

    public static int sheetNetworkIcon = 2131362750;

    public static int sheetReactionSection = 2131362751;

    public static int sheetReactions = 2131362752;

    public static int sheetRole = 2131362753;

    public static int sheetRoute = 2131362754;

    public static int sheetVersion = 2131362755;

    public static int sheetVersionRow = 2131362756;

    public static int signalIcon = 2131362761;

    public static int speakerGrille = 2131362770;

    public static int speakerPanel = 2131362771;

    public static int starIcon = 2131362782;

    public static int subBack = 2131362794;

    public static int tabRegional = 2131362798;

    public static int tabUmum = 2131362799;

    public static int toastText = 2131362836;

    public static int tvHeadsetEndPreview = 2131362851;

    public static int tvHeadsetSeek = 2131362852;

    public static int tvHeadsetStartPreview = 2131362853;

    public static int tvHeadsetVal = 2131362854;

    public static int tvIntroEnabled = 2131362855;

    public static int tvIntroSendRemote = 2131362856;

    public static int tvIntroTonePreview = 2131362857;

    public static int tvIntroToneSpinner = 2131362858;

    public static int tvMeSeek = 2131362859;

    public static int tvMeTonePreview = 2131362860;

    public static int tvMeToneSpinner = 2131362861;

    public static int tvMeVal = 2131362862;

    public static int tvRemoteSeek = 2131362863;

    public static int tvRemoteTonePreview = 2131362864;

    public static int tvRemoteToneSpinner = 2131362865;

    public static int tvRemoteVal = 2131362866;

    public static int tvStartSeek = 2131362867;

    public static int tvStartVal = 2131362868;

    public static int userCode = 2131362877;

    public static int userCount = 2131362878;

    public static int userGroup = 2131362879;

    public static int userListContainer = 2131362880;

    public static int userLocation = 2131362881;

    public static int userName = 2131362882;

    public static int userPanel = 2131362883;

    public static int userRole = 2131362884;

    public static int userRow = 2131362885;

    public static int usersIcon = 2131362886;

    public static int veClose = 2131362887;

    public static int veCooldown = 2131362888;

    public static int veEmail = 2131362889;

    public static int veInputSection = 2131362890;

    public static int veProgress = 2131362891;

    public static int veSendBtn = 2131362892;

    public static int veStatus = 2131362893;

    public static int veSubtitle = 2131362894;

    public static int volumeIcon = 2131362903;

    public static int vuMeter = 2131362904;

    public static int vuMeterPanel = 2131362905;

    public static int vuScaleRow = 2131362906;

    public static int wpClose = 2131362911;

    public static int wpProgress = 2131362912;

    public static int wpTitle = 2131362913;

    public static int wpWebView = 2131362914;

    private id() {
    }
  }

  public static final class layout {
    public static int activity_direct_chat = 2131558428;

    public static int activity_dm_inbox = 2131558429;

    public static int activity_main = 2131558430;

    public static int activity_poc_crop = 2131558431;

    public static int dialog_account = 2131558448;

    public static int dialog_appeal = 2131558449;

    public static int dialog_bind_key = 2131558450;

    public static int dialog_change_email = 2131558451;

    public static int dialog_change_password = 2131558452;

    public static int dialog_channel_info = 2131558453;

    public static int dialog_channel_manage_menu = 2131558454;

    public static int dialog_channel_mode = 2131558455;

    public static int dialog_channel_private_talk = 2131558456;

    public static int dialog_channel_profile = 2131558457;

    public static int dialog_channel_switch_confirm = 2131558458;

    public static int dialog_confirm = 2131558459;

    public static int dialog_delete_account = 2131558460;

    public static int dialog_disconnect = 2131558461;

    public static int dialog_dm_action_sheet = 2131558462;

    public static int dialog_dm_attachment_sheet = 2131558463;

    public static int dialog_dm_confirm = 2131558464;

    public static int dialog_dm_image_viewer = 2131558465;

    public static int dialog_dm_photo_preview = 2131558466;

    public static int dialog_dm_pin = 2131558467;

    public static int dialog_edit_bio = 2131558468;

    public static int dialog_edit_custom_id = 2131558469;

    public static int dialog_edit_name = 2131558470;

    public static int dialog_forced_location = 2131558471;

    public static int dialog_forgot_password = 2131558472;

    public static int dialog_friend_request_actions = 2131558473;

    public static int dialog_info = 2131558474;

    public static int dialog_kanal_browser = 2131558475;

    public static int dialog_key = 2131558476;

    public static int dialog_lapor = 2131558477;

    public static int dialog_list = 2131558478;

    public static int dialog_location_info = 2131558479;

    public static int dialog_login = 2131558480;

    public static int dialog_lokasi = 2131558481;

    public static int dialog_members = 2131558482;

    public static int dialog_message = 2131558483;

    public static int dialog_not_member = 2131558484;

    public static int dialog_photo_preview = 2131558485;

    public static int dialog_poc_back = 2131558486;

    public static int dialog_privacy = 2131558487;

    public static int dialog_private_invite = 2131558488;

    public static int dialog_profile = 2131558489;

    public static int dialog_register = 2131558490;

    public static int dialog_settings = 2131558491;

    public static int dialog_settings_audio = 2131558492;

    public static int dialog_settings_ptt = 2131558493;

    public static int dialog_settings_umum = 2131558494;

    public static int dialog_speaker_action = 2131558495;

    public static int dialog_speaker_sheet = 2131558496;

    public static int dialog_tone_volume = 2131558497;

    public static int dialog_verify_email = 2131558498;

    public static int dialog_webpage = 2131558499;

    public static int item_date_separator = 2131558503;

    public static int item_dm_conversation = 2131558504;

    public static int item_dm_dialog_action = 2131558505;

    public static int item_dm_message = 2131558506;

    public static int item_kanal_baris = 2131558507;

    public static int item_online_user = 2131558508;

    public static int item_profile_action = 2131558509;

    public static int poc_radio_status = 2131558567;

    public static int row_poke = 2131558568;

    public static int spinner_item_auth = 2131558572;

    public static int spinner_item_dark = 2131558573;

    public static int toast_latency = 2131558575;

    private layout() {
    }
  }

  public static final class mipmap {
    public static int ic_launcher = 2131755008;

    public static int ic_launcher_foreground = 2131755009;

    public static int ic_launcher_round = 2131755010;

    private mipmap() {
    }
  }

  public static final class string {
    public static int app_name = 2131886110;

    public static int platform_app_label = 2131886272;

    public static int body_theme_black = 2131886273;

    public static int body_theme_red = 2131886274;

    public static int body_theme_titanium = 2131886275;

    public static int body_theme_white = 2131886276;

    public static int body_theme_yellow = 2131886277;

    public static int lcd_amber = 2131886278;

    public static int lcd_green = 2131886279;

    public static int lcd_red = 2131886280;

    public static int lcd_white = 2131886281;

    private string() {
    }
  }

  public static final class style {
    public static int DmPinKey = 2131951906;

    public static int ManageMenuBtn = 2131951907;

    public static int PocAlertDialog = 2131951942;

    public static int PocCropAction = 2131951943;

    public static int PocLauncherEditText = 2131951944;

    public static int SettingsButton = 2131951962;

    public static int SettingsDivider = 2131951963;

    public static int SettingsHeader = 2131951964;

    public static int SettingsLabel = 2131951965;

    public static int SettingsRow = 2131951966;

    public static int SettingsRowLabel = 2131951967;

    public static int SettingsSection = 2131951968;

    public static int SettingsSeek = 2131951969;

    public static int SettingsSwitch = 2131951970;

    public static int SettingsValue = 2131951971;

    public static int Theme_Landefen = 2131952258;

    public static int Theme_Landefen_DmPinGate = 2131952259;

    public static int ToneCard = 2131952374;

    public static int ToneDesc = 2131952375;

    public static int TonePreviewBtn = 2131952376;

    public static int ToneRowHeader = 2131952377;

    public static int ToneSelectRow = 2131952378;

    public static int ToneSpinner = 2131952379;

    public static int ToneTitle = 2131952380;

    public static int ToneValue = 2131952381;

    private style() {
    }
  }

  public static final class xml {
    public static int backup_rules = 2132082688;

    public static int data_extraction_rules = 2132082689;

    public static int dm_file_paths = 2132082690;

    private xml() {
    }
  }
}
