package com.obrenex.fitness;

public final class R {
  private R() {}

  public static final class drawable {
    private drawable() {}
    public static int forma_fg = 0x7f07006d;
    public static int ic_launcher_background = 0x7f070076;
    public static int ic_launcher_foreground = 0x7f070077;
    public static int ic_stat_forma = 0x7f070078;
    public static int splash = 0x7f070088;
    public static int widget_bg = 0x7f07008c;
    public static int widget_btn = 0x7f07008d;
    public static int widget_progress = 0x7f07008e;
  }

  public static final class color {
    private color() {}
    public static int forma_bg = 0x7f050041;
    public static int ic_launcher_background = 0x7f050044;
  }

  public static final class layout {
    private layout() {}
    public static int activity_main = 0x7f0b001c;
    public static int widget_forma = 0x7f0b002e;
  }

  public static final class mipmap {
    private mipmap() {}
    public static int ic_launcher = 0x7f0c0000;
    public static int ic_launcher_round = 0x7f0c0001;
  }

  public static final class id {
    private id() {}
    public static int w_add = 0x7f0800c6;
    public static int w_bar = 0x7f0800c7;
    public static int w_kcal = 0x7f0800c8;
    public static int w_kcal_l = 0x7f0800c9;
    public static int w_root = 0x7f0800ca;
    public static int w_steps = 0x7f0800cb;
    public static int w_steps_l = 0x7f0800cc;
    public static int w_water = 0x7f0800cd;
    public static int w_water_l = 0x7f0800ce;
  }

  public static final class string {
    private string() {}
    public static int app_name = 0x7f0d001c;
    public static int custom_url_scheme = 0x7f0d0036;
    public static int forma_later = 0x7f0d0037;
    public static int forma_water_logged = 0x7f0d0038;
    public static int forma_widget_desc = 0x7f0d0039;
    public static int package_name = 0x7f0d003b;
    public static int title_activity_main = 0x7f0d003e;
  }

  public static final class style {
    private style() {}
    public static int AppTheme = 0x7f0e0005;
    public static int AppTheme_NoActionBar = 0x7f0e0006;
    public static int AppTheme_NoActionBarLaunch = 0x7f0e0007;
  }

  public static final class xml {
    private xml() {}
    public static int config = 0x7f100000;
    public static int file_paths = 0x7f100001;
    public static int widget_forma_info = 0x7f100002;
  }
}
