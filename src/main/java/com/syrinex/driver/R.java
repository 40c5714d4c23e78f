package com.syrinex.driver;

/**
 * Class for accessing app resources.
 */
public final class R {
  /**
   * Holds only static ids; the private constructors here and in each nested class prevent
   * instantiation.
   */
  private R() {}

  /**
   * One nested class per resource type. Each field name must match the resource's name in that
   * type.
   */
  public static final class color {
    private color() {}

    /**
     * These fields are static but not final, so they are not compile-time constants. They cannot
     * be used as switch case labels, and they can be reassigned at run time.
     */
    public static int colorPrimary = 0x7f060036;

    public static int colorPrimaryDark = 0x7f060037;

    public static int iconBackground = 0x7f060088;

    public static int splashscreen_background = 0x7f060329;
  }

  /**
   * Each value must equal the id the resource table assigns to that name. A hand edit makes
   * lookups resolve to a different resource or to none.
   */
  public static final class drawable {
    private drawable() {}

    public static int assets_images_carmarker = 0x7f0800b2;

    public static int floating_full_bg = 0x7f08012b;

    public static int floating_mini_bg = 0x7f08012c;

    public static int ic_launcher_background = 0x7f08013d;

    public static int ic_notification = 0x7f080145;

    public static int node_modules_exporouter_assets_arrow_down = 0x7f080190;

    public static int node_modules_exporouter_assets_error = 0x7f080191;

    public static int node_modules_exporouter_assets_file = 0x7f080192;

    public static int node_modules_exporouter_assets_forward = 0x7f080193;

    public static int node_modules_exporouter_assets_pkg = 0x7f080194;

    public static int node_modules_exporouter_assets_sitemap = 0x7f080195;

    public static int node_modules_exporouter_assets_unmatched = 0x7f080196;

    public static int node_modules_reactnavigation_elements_lib_module_assets_backicon = 0x7f080197;

    public static int node_modules_reactnavigation_elements_lib_module_assets_backiconmask = 0x7f080198;

    public static int node_modules_reactnavigation_elements_lib_module_assets_clearicon = 0x7f080199;

    public static int node_modules_reactnavigation_elements_lib_module_assets_closeicon = 0x7f08019a;

    public static int node_modules_reactnavigation_elements_lib_module_assets_searchicon = 0x7f08019b;

    public static int rn_edit_text_material = 0x7f0801ad;

    public static int splashscreen_logo = 0x7f0801af;

    public static int status_badge_bg = 0x7f0801b0;
  }

  public static final class id {
    private id() {}

    public static int btn_close_full = 0x7f0a0074;

    public static int btn_close_mini = 0x7f0a0075;

    public static int btn_minimize = 0x7f0a0076;

    public static int btn_open_app = 0x7f0a0077;

    public static int full_container = 0x7f0a0123;

    public static int full_destination = 0x7f0a0124;

    public static int full_distance_value = 0x7f0a0125;

    public static int full_fare_value = 0x7f0a0126;

    public static int full_pickup = 0x7f0a0127;

    public static int full_speed_value = 0x7f0a0128;

    public static int full_status_badge = 0x7f0a0129;

    public static int full_title = 0x7f0a012a;

    public static int map_container = 0x7f0a0161;

    public static int map_placeholder = 0x7f0a0162;

    public static int map_snapshot = 0x7f0a0163;

    public static int mini_container = 0x7f0a0181;

    public static int mini_distance = 0x7f0a0182;

    public static int mini_fare = 0x7f0a0183;

    public static int mini_map_container = 0x7f0a0184;

    public static int mini_speed = 0x7f0a0185;

    public static int route_info_container = 0x7f0a01f7;
  }

  public static final class integer {
    private integer() {}

    public static int react_native_dev_server_port = 0x7f0b0046;
  }

  /**
   * The view ids listed in id are looked up inside these two layouts, so renaming a view means
   * renaming it in both places.
   */
  public static final class layout {
    private layout() {}

    public static int floating_nav_full = 0x7f0d0048;

    public static int floating_nav_mini = 0x7f0d0049;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 0x7f100000;

    public static int ic_launcher_foreground = 0x7f100001;

    public static int ic_launcher_round = 0x7f100002;
  }

  public static final class raw {
    private raw() {}

    public static int assets_sounds_wating_alert = 0x7f120000;

    public static int keep = 0x7f120002;
  }

  public static final class string {
    private string() {}

    public static int app_name = 0x7f13001d;

    public static int expo_splash_screen_resize_mode = 0x7f1300a2;

    public static int expo_splash_screen_status_bar_translucent = 0x7f1300a3;

    public static int expo_system_ui_user_interface_style = 0x7f1300a4;
  }

  public static final class style {
    private style() {}

    public static int AppTheme = 0x7f14000d;

    public static int Theme_App_SplashScreen = 0x7f140242;
  }
}
