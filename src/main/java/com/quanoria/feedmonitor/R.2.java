package com.quanoria.feedmonitor;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int ic_launcher_background = 2131034227;
    public static int splashscreen_bg = 2131034899;
  }

  public static final class drawable {
    private drawable() {}

    public static int bottle = 2131165306;
    public static int calendar_feed = 2131165315;
    public static int calendar_feed_preview = 2131165316;
    public static int calendar_medicine = 2131165317;
    public static int calendar_medicine_preview = 2131165318;
    public static int calendar_poop = 2131165319;
    public static int calendar_poop_preview = 2131165320;
    public static int calendar_supplement = 2131165321;
    public static int calendar_supplement_preview = 2131165322;
    public static int dashed_line = 2131165342;
    public static int diaper = 2131165348;
    public static int feed = 2131165349;
    public static int food = 2131165350;
    public static int launch_screen = 2131165390;
    public static int medium_widget_preview = 2131165412;
    public static int milk = 2131165413;
    public static int node_modules_bang88_reactnativeultimatelistview_src_downarrow = 2131165452;
    public static int node_modules_reactnativecalendars_src_calendar_img_next = 2131165453;
    public static int node_modules_reactnativecalendars_src_calendar_img_previous = 2131165454;
    public static int node_modules_reactnativecalendars_src_img_down = 2131165455;
    public static int node_modules_reactnativecalendars_src_img_up = 2131165456;
    public static int node_modules_reactnativeuilib_src_assets_internal_icons_check = 2131165457;
    public static int node_modules_reactnativeuilib_src_assets_internal_icons_checkmarksmall = 2131165458;
    public static int node_modules_reactnativeuilib_src_assets_internal_icons_checksmall = 2131165459;
    public static int node_modules_reactnativeuilib_src_assets_internal_icons_chevrondown = 2131165460;
    public static int node_modules_reactnativeuilib_src_assets_internal_icons_exclamationsmall = 2131165461;
    public static int node_modules_reactnativeuilib_src_assets_internal_icons_minusoutline = 2131165462;
    public static int node_modules_reactnativeuilib_src_assets_internal_icons_minusoutlinesmall = 2131165463;
    public static int node_modules_reactnativeuilib_src_assets_internal_icons_minussmall = 2131165464;
    public static int node_modules_reactnativeuilib_src_assets_internal_icons_plusoutline = 2131165465;
    public static int node_modules_reactnativeuilib_src_assets_internal_icons_plusoutlinesmall = 2131165466;
    public static int node_modules_reactnativeuilib_src_assets_internal_icons_plussmall = 2131165467;
    public static int node_modules_reactnativeuilib_src_assets_internal_icons_search = 2131165468;
    public static int node_modules_reactnativeuilib_src_assets_internal_icons_x = 2131165469;
    public static int node_modules_reactnativeuilib_src_assets_internal_icons_xflat = 2131165470;
    public static int node_modules_reactnativeuilib_src_assets_internal_icons_xmedium = 2131165471;
    public static int node_modules_reactnativeuilib_src_assets_internal_icons_xsmall = 2131165472;
    public static int node_modules_reactnativeuilib_src_assets_internal_images_gradient = 2131165473;
    public static int node_modules_reactnativeuilib_src_assets_internal_images_gradientoverlay = 2131165474;
    public static int node_modules_reactnativeuilib_src_assets_internal_images_gradientoverlayhigh = 2131165475;
    public static int node_modules_reactnativeuilib_src_assets_internal_images_gradientoverlaylow = 2131165476;
    public static int node_modules_reactnativeuilib_src_assets_internal_images_gradientoverlaymedium = 2131165477;
    public static int node_modules_reactnativeuilib_src_assets_internal_images_hinttipmiddle = 2131165478;
    public static int node_modules_reactnativeuilib_src_assets_internal_images_hinttipside = 2131165479;
    public static int node_modules_reactnativeuilib_src_assets_internal_images_transparentswatch = 2131165480;
    public static int node_modules_reactnativeuilib_src_components_fader_gradientbottom = 2131165481;
    public static int node_modules_reactnativeuilib_src_components_fader_gradientleft = 2131165482;
    public static int node_modules_reactnativeuilib_src_components_fader_gradientright = 2131165483;
    public static int node_modules_reactnativeuilib_src_components_fader_gradienttop = 2131165484;
    public static int node_modules_reactnativeuilib_src_components_floatingbutton_gradient = 2131165485;
    public static int node_modules_reactnativeuilib_src_components_stackaggregator_assets_arrowdown = 2131165486;
    public static int node_modules_reactnativeuilib_src_incubator_calendar_assets_arrowback = 2131165487;
    public static int node_modules_reactnativeuilib_src_incubator_calendar_assets_arrownext = 2131165488;
    public static int node_modules_reactnativeuilib_src_incubator_calendar_assets_up = 2131165489;
    public static int node_modules_reactnativeuilib_src_incubator_toast_assets_checkmarkflat = 2131165490;
    public static int node_modules_reactnativeuilib_src_incubator_toast_assets_exclamationfill = 2131165491;
    public static int node_modules_reactnativeuilib_src_incubator_toast_assets_info = 2131165492;
    public static int node_modules_reactnativeuilib_src_incubator_toast_assets_redcloud = 2131165493;
    public static int node_modules_reactnavigation_elements_src_assets_backicon = 2131165494;
    public static int node_modules_reactnavigation_elements_src_assets_backiconmask = 2131165495;
    public static int rn_edit_text_material = 2131165515;
    public static int rounded_background_bottle = 2131165517;
    public static int rounded_background_bottle_light = 2131165518;
    public static int rounded_background_diaper = 2131165519;
    public static int rounded_background_diaper_light = 2131165520;
    public static int rounded_background_feed = 2131165521;
    public static int rounded_background_feed_light = 2131165522;
    public static int rounded_background_food = 2131165523;
    public static int rounded_background_food_light = 2131165524;
    public static int rounded_background_milk = 2131165525;
    public static int rounded_background_milk_light = 2131165526;
    public static int rounded_background_sleep = 2131165527;
    public static int rounded_background_sleep_light = 2131165528;
    public static int rounded_background_suck = 2131165529;
    public static int rounded_background_suck_light = 2131165530;
    public static int rounded_background_supplement = 2131165531;
    public static int rounded_background_supplement_light = 2131165532;
    public static int rounded_bottom_background = 2131165533;
    public static int rounded_calender_feed_background = 2131165534;
    public static int rounded_calender_feed_inner = 2131165535;
    public static int rounded_calender_medicine_background = 2131165536;
    public static int rounded_calender_medicine_inner = 2131165537;
    public static int rounded_calender_poop_background = 2131165538;
    public static int rounded_calender_poop_inner = 2131165539;
    public static int rounded_calender_supplement_background = 2131165540;
    public static int rounded_calender_supplement_inner = 2131165541;
    public static int rounded_day_background = 2131165542;
    public static int rounded_today_feed_background = 2131165543;
    public static int rounded_today_medicine_background = 2131165544;
    public static int rounded_today_poop_background = 2131165545;
    public static int rounded_today_supplement_background = 2131165546;
    public static int rounded_view_background = 2131165547;
    public static int sleep = 2131165548;
    public static int small_widget_preview_bottle = 2131165549;
    public static int small_widget_preview_diaper = 2131165550;
    public static int small_widget_preview_feed = 2131165551;
    public static int small_widget_preview_food = 2131165552;
    public static int small_widget_preview_milk = 2131165553;
    public static int small_widget_preview_sleep = 2131165554;
    public static int small_widget_preview_suck = 2131165555;
    public static int small_widget_preview_supplement = 2131165556;
    public static int splash_icon = 2131165558;
    public static int splash_screen = 2131165559;
    public static int src_assets_devicemodel = 2131165560;
    public static int src_assets_icons_check = 2131165561;
    public static int src_assets_icons_checksmall = 2131165562;
    public static int src_assets_icons_close = 2131165563;
    public static int src_assets_icons_headerback = 2131165564;
    public static int src_assets_icons_headright = 2131165565;
    public static int src_assets_icons_icon_drop_down = 2131165566;
    public static int src_assets_icons_next = 2131165567;
    public static int src_assets_icons_plussmall = 2131165568;
    public static int src_assets_icons_prev = 2131165569;
    public static int src_assets_icons_search = 2131165570;
    public static int src_assets_icons_vaccineplus = 2131165571;
    public static int src_assets_icons_x = 2131165572;
    public static int src_assets_nosearchresult = 2131165573;
    public static int src_assets_nosearchresultdark = 2131165574;
    public static int src_assets_penguin = 2131165575;
    public static int src_assets_ui_auth_bear_head = 2131165576;
    public static int src_assets_ui_auth_remove = 2131165577;
    public static int src_assets_ui_auth_transfer = 2131165578;
    public static int src_assets_ui_auth_weixin = 2131165579;
    public static int src_assets_ui_device_link = 2131165580;
    public static int src_assets_ui_device_reset = 2131165581;
    public static int src_assets_ui_device_zoom = 2131165582;
    public static int src_assets_ui_mine_bear = 2131165583;
    public static int src_assets_ui_mine_bell = 2131165584;
    public static int src_assets_ui_mine_book = 2131165585;
    public static int src_assets_ui_mine_copy = 2131165586;
    public static int src_assets_ui_mine_device = 2131165587;
    public static int src_assets_ui_mine_flower = 2131165588;
    public static int src_assets_ui_mine_heart = 2131165589;
    public static int src_assets_ui_mine_mail = 2131165590;
    public static int src_assets_ui_mine_pencil = 2131165591;
    public static int src_assets_ui_mine_penguin = 2131165592;
    public static int src_assets_ui_mine_share = 2131165593;
    public static int src_assets_ui_mine_shop = 2131165594;
    public static int src_assets_ui_mine_siri = 2131165595;
    public static int src_assets_ui_mine_widget = 2131165596;
    public static int src_assets_ui_record_bottleicon = 2131165597;
    public static int src_assets_ui_record_calendericon = 2131165598;
    public static int src_assets_ui_record_diapericon = 2131165599;
    public static int src_assets_ui_record_dipper = 2131165600;
    public static int src_assets_ui_record_feedicon = 2131165601;
    public static int src_assets_ui_record_foodicon = 2131165602;
    public static int src_assets_ui_record_headicon = 2131165603;
    public static int src_assets_ui_record_heighticon = 2131165604;
    public static int src_assets_ui_record_milkicon = 2131165605;
    public static int src_assets_ui_record_pee = 2131165606;
    public static int src_assets_ui_record_peepoop = 2131165607;
    public static int src_assets_ui_record_poop = 2131165608;
    public static int src_assets_ui_record_poopdry = 2131165609;
    public static int src_assets_ui_record_poophard = 2131165610;
    public static int src_assets_ui_record_poopnormal = 2131165611;
    public static int src_assets_ui_record_poopsticky = 2131165612;
    public static int src_assets_ui_record_poopwater = 2131165613;
    public static int src_assets_ui_record_poopwet = 2131165614;
    public static int src_assets_ui_record_sleepicon = 2131165615;
    public static int src_assets_ui_record_suckicon = 2131165616;
    public static int src_assets_ui_record_supplementicon = 2131165617;
    public static int src_assets_ui_record_temperatureicon = 2131165618;
    public static int src_assets_ui_record_vaccineicon = 2131165619;
    public static int src_assets_ui_record_voiceicon = 2131165620;
    public static int src_assets_ui_record_weighticon = 2131165621;
    public static int src_assets_ui_regularity_bottleicon = 2131165622;
    public static int src_assets_ui_regularity_diapericon = 2131165623;
    public static int src_assets_ui_regularity_feedicon = 2131165624;
    public static int src_assets_ui_regularity_foodicon = 2131165625;
    public static int src_assets_ui_regularity_milkicon = 2131165626;
    public static int src_assets_ui_regularity_sleepicon = 2131165627;
    public static int src_assets_ui_siri_siri1 = 2131165628;
    public static int src_assets_ui_siri_siri2 = 2131165629;
    public static int src_assets_ui_siri_siri3 = 2131165630;
    public static int src_assets_ui_siri_siri4 = 2131165631;
    public static int src_assets_ui_statistic_babyimg = 2131165632;
    public static int src_assets_ui_statistic_babypoop = 2131165633;
    public static int src_assets_ui_statistic_babypoop24 = 2131165634;
    public static int src_assets_ui_statistic_babypoop42 = 2131165635;
    public static int src_assets_ui_statistic_customlayoutbg = 2131165636;
    public static int src_assets_ui_statistic_customlayouticon = 2131165637;
    public static int src_assets_ui_statistic_feedingbottle = 2131165638;
    public static int src_assets_ui_statistic_feedingbottle24 = 2131165639;
    public static int src_assets_ui_statistic_feedingbottle42 = 2131165640;
    public static int src_assets_ui_statistic_medicine = 2131165641;
    public static int src_assets_ui_statistic_medicine24 = 2131165642;
    public static int src_assets_ui_statistic_medicine36 = 2131165643;
    public static int src_assets_ui_statistic_medicine42 = 2131165644;
    public static int src_assets_ui_statistic_supplement = 2131165645;
    public static int src_assets_ui_statistic_supplement24 = 2131165646;
    public static int src_assets_ui_statistic_supplement36 = 2131165647;
    public static int src_assets_ui_statistic_supplement42 = 2131165648;
    public static int src_assets_ui_voice_voicefaileddark = 2131165649;
    public static int src_assets_ui_voice_voicefailedlight = 2131165650;
    public static int src_assets_ui_voice_voicenormaldark = 2131165651;
    public static int src_assets_ui_voice_voicenormallight = 2131165652;
    public static int src_assets_ui_widget_android1_1 = 2131165653;
    public static int src_assets_ui_widget_android1_2 = 2131165654;
    public static int src_assets_ui_widget_android2 = 2131165655;
    public static int src_assets_ui_widget_android3 = 2131165656;
    public static int src_assets_ui_widget_android4 = 2131165657;
    public static int src_assets_ui_widget_bottle = 2131165658;
    public static int src_assets_ui_widget_diaper = 2131165659;
    public static int src_assets_ui_widget_feed = 2131165660;
    public static int src_assets_ui_widget_food = 2131165661;
    public static int src_assets_ui_widget_ios1 = 2131165662;
    public static int src_assets_ui_widget_ios2_1 = 2131165663;
    public static int src_assets_ui_widget_ios2_2 = 2131165664;
    public static int src_assets_ui_widget_ios3 = 2131165665;
    public static int src_assets_ui_widget_ios4_1 = 2131165666;
    public static int src_assets_ui_widget_ios4_2 = 2131165667;
    public static int src_assets_ui_widget_lock1 = 2131165668;
    public static int src_assets_ui_widget_lock2_1 = 2131165669;
    public static int src_assets_ui_widget_lock2_2 = 2131165670;
    public static int src_assets_ui_widget_lock3 = 2131165671;
    public static int src_assets_ui_widget_lock4_1 = 2131165672;
    public static int src_assets_ui_widget_lock4_2 = 2131165673;
    public static int src_assets_ui_widget_milk = 2131165674;
    public static int src_assets_ui_widget_sleep = 2131165675;
    public static int src_assets_ui_widget_suck = 2131165676;
    public static int src_assets_ui_widget_supplement = 2131165677;
    public static int suck = 2131165679;
    public static int supplement = 2131165680;
    public static int wave_bg_bottle = 2131165684;
    public static int wave_bg_diaper = 2131165685;
    public static int wave_bg_feed = 2131165686;
    public static int wave_bg_food = 2131165687;
    public static int wave_bg_milk = 2131165688;
    public static int wave_bg_sleep = 2131165689;
    public static int wave_bg_suck = 2131165690;
    public static int wave_bg_supplement = 2131165691;
  }

  public static final class id {
    private id() {}

    public static int bg_view = 2131230836;
    public static int block = 2131230837;
    public static int calendar = 2131230848;
    public static int calendar_day = 2131230849;
    public static int calendar_day_item = 2131230850;
    public static int calendar_grid = 2131230851;
    public static int card = 2131230853;
    public static int content = 2131230875;
    public static int count = 2131230881;
    public static int current_date = 2131230885;
    public static int day_icon = 2131230891;
    public static int icon = 2131230970;
    public static int icon_bg = 2131230971;
    public static int logo = 2131231007;
    public static int medium_card = 2131231034;
    public static int record_item = 2131231173;
    public static int records = 2131231174;
    public static int shortcut = 2131231218;
    public static int shortcut_icon2 = 2131231219;
    public static int shortcut_icon3 = 2131231220;
    public static int shortcut_icon4 = 2131231221;
    public static int shortcuts = 2131231222;
    public static int subtitle = 2131231254;
    public static int time = 2131231289;
    public static int time_difference = 2131231290;
    public static int title = 2131231291;
    public static int value = 2131231319;
    public static int value2 = 2131231320;
  }

  public static final class integer {
    private integer() {}

    public static int react_native_dev_server_port = 2131296323;
  }

  public static final class layout {
    private layout() {}

    public static int calendar_day_item_feed = 2131427359;
    public static int calendar_day_item_medicine = 2131427360;
    public static int calendar_day_item_poop = 2131427361;
    public static int calendar_day_item_supplement = 2131427362;
    public static int launch_screen = 2131427390;
    public static int widget_calendar_feed_layout = 2131427470;
    public static int widget_calendar_medicine_layout = 2131427471;
    public static int widget_calendar_poop_layout = 2131427472;
    public static int widget_calendar_supplement_layout = 2131427473;
    public static int widget_medium_layout = 2131427474;
    public static int widget_medium_record_item = 2131427475;
    public static int widget_medium_shortcut_item = 2131427476;
    public static int widget_small_layout = 2131427477;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 2131558400;
    public static int ic_launcher_foreground = 2131558401;
    public static int ic_launcher_round = 2131558402;
  }

  public static final class raw {
    private raw() {}

    public static int keep = 2131689472;
    public static int node_modules_reactnativevectoricons_antdesign_fonts_antdesign = 2131689473;
    public static int node_modules_reactnativevectoricons_entypo_fonts_entypo = 2131689474;
    public static int node_modules_reactnativevectoricons_evilicons_fonts_evilicons = 2131689475;
    public static int node_modules_reactnativevectoricons_fontawesome5_fonts_fontawesome5_brands = 2131689476;
    public static int node_modules_reactnativevectoricons_fontawesome5_fonts_fontawesome5_regular = 2131689477;
    public static int node_modules_reactnativevectoricons_fontawesome5_fonts_fontawesome5_solid = 2131689478;
    public static int node_modules_reactnativevectoricons_fontawesome_fonts_fontawesome = 2131689479;
    public static int node_modules_reactnativevectoricons_fontisto_fonts_fontisto = 2131689480;
    public static int node_modules_reactnativevectoricons_ionicons_fonts_ionicons = 2131689481;
    public static int node_modules_reactnativevectoricons_octicons_fonts_octicons = 2131689482;
  }

  public static final class string {
    private string() {}

    public static int app_name = 2131755037;
    public static int gcm_defaultSenderId = 2131755112;
    public static int google_api_key = 2131755113;
    public static int google_app_id = 2131755114;
    public static int google_crash_reporting_api_key = 2131755115;
    public static int google_storage_bucket = 2131755116;
    public static int project_id = 2131755244;
    public static int react_native_dev_server_ip = 2131755248;
  }

  public static final class style {
    private style() {}

    public static int AppTheme = 2131820557;
    public static int SplashTheme = 2131820968;
  }

  public static final class xml {
    private xml() {}

    public static int calendar_feed = 2131951616;
    public static int calendar_medicine = 2131951617;
    public static int calendar_poop = 2131951618;
    public static int calendar_supplement = 2131951619;
    public static int medium_widget = 2131951621;
    public static int small_widget_bottle = 2131951623;
    public static int small_widget_diaper = 2131951624;
    public static int small_widget_feed = 2131951625;
    public static int small_widget_food = 2131951626;
    public static int small_widget_milk = 2131951627;
    public static int small_widget_sleep = 2131951628;
    public static int small_widget_suck = 2131951629;
    public static int small_widget_supplement = 2131951630;
  }
}
