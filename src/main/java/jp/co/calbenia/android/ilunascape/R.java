package jp.co.calbenia.android.ilunascape;

public final class R {
    private R() {}

    public static final class array {
        private array() {}

        public static int bookmarks = 0x7f030001;
        public static int folders = 0x7f030006;
        public static int manage_download_file_items = 0x7f030008;
        public static int remember = 0x7f030009;
        public static int save_page_items = 0x7f03000a;
        public static int urlbar_bookmark_button_items = 0x7f03000b;
        public static int user_agent_label = 0x7f03000c;
        public static int user_agent_value = 0x7f03000d;
    }

    public static final class color {
        private color() {}

        public static int bootsplash_background = 0x7f060022;
        public static int mdb_viewer_accent = 0x7f0602d1;
        public static int mdb_viewer_background = 0x7f0602d2;
        public static int mdb_viewer_bookmark = 0x7f0602d3;
        public static int mdb_viewer_bookmarked = 0x7f0602d4;
        public static int mdb_viewer_statusbar_background = 0x7f0602d5;
        public static int mdb_viewer_text = 0x7f0602d6;
        public static int mdb_viewer_time_pause = 0x7f0602d7;
        public static int mdb_viewer_time_start = 0x7f0602d8;
        public static int mdb_viewer_toolbar_accent = 0x7f0602d9;
        public static int mdb_viewer_toolbar_background = 0x7f0602da;
        public static int mdb_viewer_toolbar_text = 0x7f0602db;
    }

    public static final class drawable {
        private drawable() {}

        public static int bootsplash_logo = 0x7f08007a;
        public static int ic_add_new = 0x7f0800f4;
        public static int ic_bookmark = 0x7f0800f6;
        public static int ic_search = 0x7f08010a;
        public static int node_modules_reactnativepaper_src_assets_backchevron = 0x7f080194;
        public static int node_modules_reactnavigation_elements_lib_module_assets_backicon = 0x7f080195;
        public static int node_modules_reactnavigation_elements_lib_module_assets_backiconmask = 0x7f080196;
        public static int node_modules_reactnavigation_elements_lib_module_assets_clearicon = 0x7f080197;
        public static int node_modules_reactnavigation_elements_lib_module_assets_closeicon = 0x7f080198;
        public static int node_modules_reactnavigation_elements_lib_module_assets_searchicon = 0x7f080199;
        public static int rn_edit_text_material = 0x7f0801ab;
        public static int src_resources_html_btn_welcome = 0x7f0801ae;
        public static int src_resources_html_btn_welcome_us = 0x7f0801af;
        public static int src_resources_html_welcomeipad = 0x7f0801b0;
        public static int src_resources_html_welcomeiphone = 0x7f0801b1;
        public static int src_resources_images_addressbar_adblock_icon = 0x7f0801b2;
        public static int src_resources_images_background_background_gray_blue = 0x7f0801b3;
        public static int src_resources_images_background_backgroundblue = 0x7f0801b4;
        public static int src_resources_images_background_backgroundcrystal = 0x7f0801b5;
        public static int src_resources_images_background_backgrounddark = 0x7f0801b6;
        public static int src_resources_images_background_backgroundnavy = 0x7f0801b7;
        public static int src_resources_images_background_secret_bg = 0x7f0801b8;
        public static int src_resources_images_background_space_bg = 0x7f0801b9;
        public static int src_resources_images_dapp_link_icon = 0x7f0801ba;
        public static int src_resources_images_dapp_signup_icon = 0x7f0801bb;
        public static int src_resources_images_dashboard_adcontent_rate_app = 0x7f0801bc;
        public static int src_resources_images_dashboard_ads_mock_img = 0x7f0801bd;
        public static int src_resources_images_dashboard_google_ico = 0x7f0801be;
        public static int src_resources_images_dashboard_home = 0x7f0801bf;
        public static int src_resources_images_dashboard_luna_logo = 0x7f0801c0;
        public static int src_resources_images_dashboard_luna_logo_light = 0x7f0801c1;
        public static int src_resources_images_dashboard_scan_area = 0x7f0801c2;
        public static int src_resources_images_default_image = 0x7f0801c3;
        public static int src_resources_images_guides_bg = 0x7f0801c4;
        public static int src_resources_images_guides_close_ico = 0x7f0801c5;
        public static int src_resources_images_guides_deco_img = 0x7f0801c6;
        public static int src_resources_images_guides_guide_auto_hide_bottom_bar = 0x7f0801c7;
        public static int src_resources_images_guides_guide_auto_hide_bottom_bar_en = 0x7f0801c8;
        public static int src_resources_images_guides_guide_enjoy_img = 0x7f0801c9;
        public static int src_resources_images_guides_guide_v16_adblock_en = 0x7f0801ca;
        public static int src_resources_images_guides_guide_v16_adblock_ja = 0x7f0801cb;
        public static int src_resources_images_guides_guide_v16_flick = 0x7f0801cc;
        public static int src_resources_images_guides_guide_v16_news_en = 0x7f0801cd;
        public static int src_resources_images_guides_guide_v16_news_ja = 0x7f0801ce;
        public static int src_resources_images_guides_guide_v16_pip = 0x7f0801cf;
        public static int src_resources_images_guides_guide_v16_tab_slide = 0x7f0801d0;
        public static int src_resources_images_guides_luna_ico = 0x7f0801d1;
        public static int src_resources_images_logo_logo = 0x7f0801d2;
        public static int src_resources_images_logo_luna_logo_light_blue = 0x7f0801d3;
        public static int src_resources_images_logo_calbenia_logo = 0x7f0801d4;
        public static int src_resources_images_menu_icon_reload_24 = 0x7f0801d5;
        public static int src_resources_images_menu_icon_settings_30 = 0x7f0801d6;
        public static int src_resources_images_menu_icon_share_24 = 0x7f0801d7;
        public static int src_resources_images_menu_settings = 0x7f0801d8;
        public static int src_resources_images_search_amazon = 0x7f0801d9;
        public static int src_resources_images_search_bing = 0x7f0801da;
        public static int src_resources_images_search_bittrade = 0x7f0801db;
        public static int src_resources_images_search_deepl = 0x7f0801dc;
        public static int src_resources_images_search_ebay = 0x7f0801dd;
        public static int src_resources_images_search_flier = 0x7f0801de;
        public static int src_resources_images_search_google = 0x7f0801df;
        public static int src_resources_images_search_raku = 0x7f0801e0;
        public static int src_resources_images_search_twitter = 0x7f0801e1;
        public static int src_resources_images_search_wiki = 0x7f0801e2;
        public static int src_resources_images_search_youtube = 0x7f0801e3;
        public static int src_resources_images_setting_checkmark = 0x7f0801e4;
        public static int src_resources_images_setting_document_icon = 0x7f0801e5;
        public static int src_resources_images_tabbar_public_icon = 0x7f0801e6;
        public static int src_resources_images_tabbar_tabbar_luna_ico = 0x7f0801e7;
        public static int src_resources_images_tabbar_tabbar_luna_ico_bluemode = 0x7f0801e8;
        public static int src_resources_images_tabbar_tabbar_luna_ico_darkmode = 0x7f0801e9;
        public static int src_resources_images_wallet_brand_tachyon = 0x7f0801ea;
        public static int src_resources_images_wallet_card = 0x7f0801eb;
        public static int src_resources_images_wallet_check = 0x7f0801ec;
        public static int src_resources_images_wallet_close_dark = 0x7f0801ed;
        public static int src_resources_images_wallet_close_light = 0x7f0801ee;
        public static int src_resources_images_wallet_connect_icon = 0x7f0801ef;
        public static int src_resources_images_wallet_copy_icon = 0x7f0801f0;
        public static int src_resources_images_wallet_currency_arbitrumlogo = 0x7f0801f1;
        public static int src_resources_images_wallet_currency_avalanche = 0x7f0801f2;
        public static int src_resources_images_wallet_currency_bnblogo = 0x7f0801f3;
        public static int src_resources_images_wallet_currency_celologo = 0x7f0801f4;
        public static int src_resources_images_wallet_currency_ethereum1 = 0x7f0801f5;
        public static int src_resources_images_wallet_currency_ethlogonew = 0x7f0801f6;
        public static int src_resources_images_wallet_currency_fantom = 0x7f0801f7;
        public static int src_resources_images_wallet_currency_gas_icon = 0x7f0801f8;
        public static int src_resources_images_wallet_currency_harmony = 0x7f0801f9;
        public static int src_resources_images_wallet_currency_joc = 0x7f0801fa;
        public static int src_resources_images_wallet_currency_joct = 0x7f0801fb;
        public static int src_resources_images_wallet_currency_matic = 0x7f0801fc;
        public static int src_resources_images_wallet_currency_optimismlogo = 0x7f0801fd;
        public static int src_resources_images_wallet_currency_palm = 0x7f0801fe;
        public static int src_resources_images_wallet_dots_dark = 0x7f0801ff;
        public static int src_resources_images_wallet_dots_light = 0x7f080200;
        public static int src_resources_images_wallet_erc20token = 0x7f080201;
        public static int src_resources_images_wallet_left_arrow_dark = 0x7f080202;
        public static int src_resources_images_wallet_left_arrow_disabled = 0x7f080203;
        public static int src_resources_images_wallet_left_arrow_light = 0x7f080204;
        public static int src_resources_images_wallet_list_arrow_ico = 0x7f080205;
        public static int src_resources_images_wallet_logo_google = 0x7f080206;
        public static int src_resources_images_wallet_refresh = 0x7f080207;
        public static int src_resources_images_wallet_right_arrow_dark = 0x7f080208;
        public static int src_resources_images_wallet_right_arrow_disabled = 0x7f080209;
        public static int src_resources_images_wallet_right_arrow_light = 0x7f08020a;
        public static int src_resources_images_wallet_scan = 0x7f08020b;
        public static int src_resources_images_wallet_wallet_icon = 0x7f08020c;
        public static int src_resources_images_wallet_zaif_icon = 0x7f08020d;
    }

    public static final class integer {
        private integer() {}

        public static int react_native_dev_server_port = 0x7f0b0047;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 0x7f0f0000;
    }

    public static final class raw {
        private raw() {}

        public static int src_resources_html_newtab_newtab = 0x7f110001;
        public static int src_resources_html_releasenote_release_note_ios_mobile_ar = 0x7f110002;
        public static int src_resources_html_releasenote_release_note_ios_mobile_ar_darkmode = 0x7f110003;
        public static int src_resources_html_releasenote_release_note_ios_mobile_bn = 0x7f110004;
        public static int src_resources_html_releasenote_release_note_ios_mobile_bn_darkmode = 0x7f110005;
        public static int src_resources_html_releasenote_release_note_ios_mobile_de = 0x7f110006;
        public static int src_resources_html_releasenote_release_note_ios_mobile_de_darkmode = 0x7f110007;
        public static int src_resources_html_releasenote_release_note_ios_mobile_en = 0x7f110008;
        public static int src_resources_html_releasenote_release_note_ios_mobile_en_darkmode = 0x7f110009;
        public static int src_resources_html_releasenote_release_note_ios_mobile_es = 0x7f11000a;
        public static int src_resources_html_releasenote_release_note_ios_mobile_es_darkmode = 0x7f11000b;
        public static int src_resources_html_releasenote_release_note_ios_mobile_fr = 0x7f11000c;
        public static int src_resources_html_releasenote_release_note_ios_mobile_fr_darkmode = 0x7f11000d;
        public static int src_resources_html_releasenote_release_note_ios_mobile_hi = 0x7f11000e;
        public static int src_resources_html_releasenote_release_note_ios_mobile_hi_darkmode = 0x7f11000f;
        public static int src_resources_html_releasenote_release_note_ios_mobile_id = 0x7f110010;
        public static int src_resources_html_releasenote_release_note_ios_mobile_id_darkmode = 0x7f110011;
        public static int src_resources_html_releasenote_release_note_ios_mobile_it = 0x7f110012;
        public static int src_resources_html_releasenote_release_note_ios_mobile_it_darkmode = 0x7f110013;
        public static int src_resources_html_releasenote_release_note_ios_mobile_ja = 0x7f110014;
        public static int src_resources_html_releasenote_release_note_ios_mobile_ja_darkmode = 0x7f110015;
        public static int src_resources_html_releasenote_release_note_ios_mobile_ko = 0x7f110016;
        public static int src_resources_html_releasenote_release_note_ios_mobile_ko_darkmode = 0x7f110017;
        public static int src_resources_html_releasenote_release_note_ios_mobile_nl = 0x7f110018;
        public static int src_resources_html_releasenote_release_note_ios_mobile_nl_darkmode = 0x7f110019;
        public static int src_resources_html_releasenote_release_note_ios_mobile_pl = 0x7f11001a;
        public static int src_resources_html_releasenote_release_note_ios_mobile_pl_darkmode = 0x7f11001b;
        public static int src_resources_html_releasenote_release_note_ios_mobile_pt = 0x7f11001c;
        public static int src_resources_html_releasenote_release_note_ios_mobile_pt_darkmode = 0x7f11001d;
        public static int src_resources_html_releasenote_release_note_ios_mobile_ru = 0x7f11001e;
        public static int src_resources_html_releasenote_release_note_ios_mobile_ru_darkmode = 0x7f11001f;
        public static int src_resources_html_releasenote_release_note_ios_mobile_th = 0x7f110020;
        public static int src_resources_html_releasenote_release_note_ios_mobile_th_darkmode = 0x7f110021;
        public static int src_resources_html_releasenote_release_note_ios_mobile_tr = 0x7f110022;
        public static int src_resources_html_releasenote_release_note_ios_mobile_tr_darkmode = 0x7f110023;
        public static int src_resources_html_releasenote_release_note_ios_mobile_uk = 0x7f110024;
        public static int src_resources_html_releasenote_release_note_ios_mobile_uk_darkmode = 0x7f110025;
        public static int src_resources_html_releasenote_release_note_ios_mobile_vi = 0x7f110026;
        public static int src_resources_html_releasenote_release_note_ios_mobile_vi_darkmode = 0x7f110027;
        public static int src_resources_html_releasenote_release_note_ios_mobile_zhcn = 0x7f110028;
        public static int src_resources_html_releasenote_release_note_ios_mobile_zhcn_darkmode = 0x7f110029;
        public static int src_resources_html_releasenote_release_note_ios_tablet_ar = 0x7f11002a;
        public static int src_resources_html_releasenote_release_note_ios_tablet_ar_darkmode = 0x7f11002b;
        public static int src_resources_html_releasenote_release_note_ios_tablet_bn = 0x7f11002c;
        public static int src_resources_html_releasenote_release_note_ios_tablet_bn_darkmode = 0x7f11002d;
        public static int src_resources_html_releasenote_release_note_ios_tablet_de = 0x7f11002e;
        public static int src_resources_html_releasenote_release_note_ios_tablet_de_darkmode = 0x7f11002f;
        public static int src_resources_html_releasenote_release_note_ios_tablet_en = 0x7f110030;
        public static int src_resources_html_releasenote_release_note_ios_tablet_en_darkmode = 0x7f110031;
        public static int src_resources_html_releasenote_release_note_ios_tablet_es = 0x7f110032;
        public static int src_resources_html_releasenote_release_note_ios_tablet_es_darkmode = 0x7f110033;
        public static int src_resources_html_releasenote_release_note_ios_tablet_fr = 0x7f110034;
        public static int src_resources_html_releasenote_release_note_ios_tablet_fr_darkmode = 0x7f110035;
        public static int src_resources_html_releasenote_release_note_ios_tablet_hi = 0x7f110036;
        public static int src_resources_html_releasenote_release_note_ios_tablet_hi_darkmode = 0x7f110037;
        public static int src_resources_html_releasenote_release_note_ios_tablet_id = 0x7f110038;
        public static int src_resources_html_releasenote_release_note_ios_tablet_id_darkmode = 0x7f110039;
        public static int src_resources_html_releasenote_release_note_ios_tablet_it = 0x7f11003a;
        public static int src_resources_html_releasenote_release_note_ios_tablet_it_darkmode = 0x7f11003b;
        public static int src_resources_html_releasenote_release_note_ios_tablet_ja = 0x7f11003c;
        public static int src_resources_html_releasenote_release_note_ios_tablet_ja_darkmode = 0x7f11003d;
        public static int src_resources_html_releasenote_release_note_ios_tablet_ko = 0x7f11003e;
        public static int src_resources_html_releasenote_release_note_ios_tablet_ko_darkmode = 0x7f11003f;
        public static int src_resources_html_releasenote_release_note_ios_tablet_nl = 0x7f110040;
        public static int src_resources_html_releasenote_release_note_ios_tablet_nl_darkmode = 0x7f110041;
        public static int src_resources_html_releasenote_release_note_ios_tablet_pl = 0x7f110042;
        public static int src_resources_html_releasenote_release_note_ios_tablet_pl_darkmode = 0x7f110043;
        public static int src_resources_html_releasenote_release_note_ios_tablet_pt = 0x7f110044;
        public static int src_resources_html_releasenote_release_note_ios_tablet_pt_darkmode = 0x7f110045;
        public static int src_resources_html_releasenote_release_note_ios_tablet_ru = 0x7f110046;
        public static int src_resources_html_releasenote_release_note_ios_tablet_ru_darkmode = 0x7f110047;
        public static int src_resources_html_releasenote_release_note_ios_tablet_th = 0x7f110048;
        public static int src_resources_html_releasenote_release_note_ios_tablet_th_darkmode = 0x7f110049;
        public static int src_resources_html_releasenote_release_note_ios_tablet_tr = 0x7f11004a;
        public static int src_resources_html_releasenote_release_note_ios_tablet_tr_darkmode = 0x7f11004b;
        public static int src_resources_html_releasenote_release_note_ios_tablet_uk = 0x7f11004c;
        public static int src_resources_html_releasenote_release_note_ios_tablet_uk_darkmode = 0x7f11004d;
        public static int src_resources_html_releasenote_release_note_ios_tablet_vi = 0x7f11004e;
        public static int src_resources_html_releasenote_release_note_ios_tablet_vi_darkmode = 0x7f11004f;
        public static int src_resources_html_releasenote_release_note_ios_tablet_zhcn = 0x7f110050;
        public static int src_resources_html_releasenote_release_note_ios_tablet_zhcn_darkmode = 0x7f110051;
        public static int src_resources_html_welcome_wl_ipad = 0x7f110052;
        public static int src_resources_html_welcome_wl_ipad_en = 0x7f110053;
        public static int src_resources_html_welcome_wl_iphone = 0x7f110054;
        public static int src_resources_html_welcome_wl_iphone_en = 0x7f110055;
    }

    public static final class string {
        private string() {}

        public static int app_name = 0x7f12001e;
        public static int default_browser_alert_content = 0x7f120062;
        public static int default_browser_https_link = 0x7f120063;
        public static int default_browser_reset_help_link = 0x7f120064;
        public static int default_url = 0x7f120067;
        public static int default_web_client_id = 0x7f120068;
        public static int file_name_already_exist = 0x7f1200c1;
        public static int firebase_database_url = 0x7f1200c9;
        public static int first_start_dialog_text = 0x7f1200ca;
        public static int gcm_defaultSenderId = 0x7f1200cb;
        public static int google_api_key = 0x7f1200cf;
        public static int google_app_id = 0x7f1200d0;
        public static int google_crash_reporting_api_key = 0x7f1200d1;
        public static int google_storage_bucket = 0x7f1200d2;
        public static int https_after_http_dialog_text = 0x7f1200d5;
        public static int is_default = 0x7f1200da;
        public static int is_not_default = 0x7f1200db;
        public static int calbenia_search_label = 0x7f1200e2;
        public static int picasa = 0x7f120158;
        public static int pref_key_active_tab_index = 0x7f12015a;
        public static int pref_key_bookmark_in_newtab = 0x7f12015b;
        public static int pref_key_confirm_at_exit = 0x7f12015c;
        public static int pref_key_current_tab_size = 0x7f12015d;
        public static int pref_key_custom_user_agent = 0x7f12015e;
        public static int pref_key_delete_cache = 0x7f12015f;
        public static int pref_key_delete_cookie = 0x7f120160;
        public static int pref_key_delete_history = 0x7f120161;
        public static int pref_key_delete_privacy_data = 0x7f120162;
        public static int pref_key_first_start = 0x7f120163;
        public static int pref_key_guid = 0x7f120164;
        public static int pref_key_has_booted = 0x7f120165;
        public static int pref_key_hide_titlebar = 0x7f120166;
        public static int pref_key_homepage_url = 0x7f120167;
        public static int pref_key_last_keyword = 0x7f120168;
        public static int pref_key_lock_rotation = 0x7f120169;
        public static int pref_key_migrated = 0x7f12016a;
        public static int pref_key_prefs_saved_version = 0x7f12016b;
        public static int pref_key_restore_tabs = 0x7f12016c;
        public static int pref_key_saved_passwords = 0x7f12016d;
        public static int pref_key_search_in_newtab = 0x7f12016e;
        public static int pref_key_sess = 0x7f12016f;
        public static int pref_key_set_default_browser = 0x7f120170;
        public static int pref_key_tab_urls_opened = 0x7f120171;
        public static int pref_key_toast_on_exit_by_menu = 0x7f120172;
        public static int pref_key_user_agent = 0x7f120173;
        public static int pref_key_user_agent_string = 0x7f120174;
        public static int pref_key_venus_endpointurl = 0x7f120175;
        public static int pref_key_venus_json = 0x7f120176;
        public static int project_id = 0x7f120178;
        public static int reset_default_browser = 0x7f12017b;
        public static int search_button_text = 0x7f12017e;
        public static int search_the_web = 0x7f120180;
        public static int sendText = 0x7f120185;
        public static int set_as_default_browser = 0x7f120186;
        public static int set_as_default_browser_question = 0x7f120187;
        public static int set_as_default_https_success = 0x7f120188;
        public static int set_as_default_success = 0x7f120189;
        public static int set_default_browser = 0x7f12018a;
        public static int set_default_check = 0x7f12018b;
        public static int set_default_http = 0x7f12018c;
        public static int set_default_https = 0x7f12018d;
        public static int shortcuts_addTab = 0x7f12018f;
        public static int shortcuts_bookmark = 0x7f120190;
        public static int shortcuts_goHome = 0x7f120191;
        public static int shortcuts_search = 0x7f120192;
    }

    public static final class style {
        private style() {}

        public static int AppTheme = 0x7f13000d;
        public static int BootTheme = 0x7f130124;
    }

    public static final class xml {
        private xml() {}

        public static int calbenia_searchable = 0x7f150003;
        public static int shortcuts = 0x7f150007;
    }
}
