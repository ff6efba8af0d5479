package guide.puff.mobile.androidapp;

public final class R {

  private R() {
  }

  public static final class color {

    public static int surface_app = 0x7f05000b;

    private color() {
    }
  }

  public static final class drawable {

    public static int ic_arrow_left = 0x7f070001;
    public static int ic_camera = 0x7f070008;
    public static int ic_check = 0x7f070009;
    public static int ic_chevron_down = 0x7f07000a;
    public static int ic_chevron_up = 0x7f07000b;
    public static int ic_circle_alert = 0x7f07000c;
    public static int ic_cloud_off = 0x7f07000d;
    public static int ic_copy = 0x7f07000e;
    public static int ic_crosshair = 0x7f07000f;
    public static int ic_download = 0x7f070010;
    public static int ic_ear = 0x7f070011;
    public static int ic_eye = 0x7f070012;
    public static int ic_filter = 0x7f070013;
    public static int ic_image = 0x7f070014;
    public static int ic_launcher_foreground = 0x7f070015;
    public static int ic_log_in = 0x7f070016;
    public static int ic_log_out = 0x7f070017;
    public static int ic_logo = 0x7f070018;
    public static int ic_map = 0x7f070019;
    public static int ic_map_pin = 0x7f07001a;
    public static int ic_menu = 0x7f07001b;
    public static int ic_pencil = 0x7f07001c;
    public static int ic_plus = 0x7f07001d;
    public static int ic_refresh_cw = 0x7f07001e;
    public static int ic_trash_2 = 0x7f07001f;
    public static int ic_user = 0x7f070020;
    public static int ic_user_plus = 0x7f070021;
    public static int ic_users = 0x7f070022;
    public static int ic_x = 0x7f070023;
    public static int pin_harvest = 0x7f070044;
    public static int pin_neutral = 0x7f070045;
    public static int pin_observation = 0x7f070046;
    public static int pin_rumor = 0x7f070047;

    private drawable() {
    }
  }

  public static final class font {

    public static int jetbrains_mono_variable = 0x7f080000;
    public static int oswald_variable = 0x7f080001;
    public static int pt_sans_bold = 0x7f080002;
    public static int pt_sans_regular = 0x7f080003;

    private font() {
    }
  }

  public static final class mipmap {

    public static int ic_launcher = 0x7f0c0000;

    private mipmap() {
    }
  }

  public static final class style {

    public static int AppTheme = 0x7f0e0000;

    private style() {
    }
  }

  public static final class xml {

    public static int backup_rules = 0x7f100000;
    public static int data_extraction_rules = 0x7f100001;
    public static int file_paths = 0x7f100002;
    public static int network_security_config = 0x7f100003;

    private xml() {
    }
  }
}
