package com.talbeto.app;

public final class R {

  private R() { }

  public static final class color {
    private color() { }

    public static int ic_launcher_background = 0x7f050065;
    public static int white = 0x7f05030c;
    public static int dch_teal = 0x7f050033;
    public static int dch_orange = 0x7f050031;
    public static int dch_cream = 0x7f05002f;
    public static int dch_muted = 0x7f050030;
    public static int dch_text = 0x7f050034;
    public static int dch_primary = 0x7f050032;
  }

  public static final class drawable {
    private drawable() { }

    public static int splash_icon = 0x7f0700e6;
    public static int ic_wifi_off = 0x7f07009b;
    public static int talbeto_logo = 0x7f070088;
  }

  public static final class id {
    private id() { }

    public static int container = 0x7f08006c;
    public static int errorView = 0x7f08009e;
    public static int errorTitle = 0x7f08009d;
    public static int errorMessage = 0x7f08009c;
    public static int loadingView = 0x7f0800d8;
    public static int retryButton = 0x7f08014a;
    public static int pageProgress = 0x7f080135;
    public static int webView = 0x7f0801c8;
  }

  public static final class layout {
    private layout() { }

    public static int activity_main = 0x7f0b001c;
  }

  public static final class mipmap {
    private mipmap() { }

    public static int ic_launcher = 0x7f0d0000;
    public static int ic_launcher_foreground = 0x7f0d0001;
    public static int ic_launcher_round = 0x7f0d0002;
  }

  public static final class string {
    private string() { }

    public static int loading = 0x7f0f0041;
    public static int error_title = 0x7f0f0036;
    public static int error_message = 0x7f0f0035;
    public static int try_again = 0x7f0f00ba;
    public static int offline_title = 0x7f0f00a8;
    public static int offline_message = 0x7f0f00a7;
    public static int choose_file = 0x7f0f002e;
    public static int take_photo = 0x7f0f00b9;
    public static int permission_camera_needed = 0x7f0f00af;
    public static int open_settings = 0x7f0f00a9;
    public static int download_started = 0x7f0f0032;
    public static int download_failed = 0x7f0f0031;
    public static int download_blob_unsupported = 0x7f0f0030;
    public static int exit_title = 0x7f0f0039;
    public static int exit_message = 0x7f0f0037;
    public static int exit_yes = 0x7f0f003a;
    public static int exit_no = 0x7f0f0038;
    public static int print_job = 0x7f0f00b0;
    public static int no_app_found = 0x7f0f00a6;
    public static int tagline = 0x7f0f00b8;
    public static int app_name = 0x7f0f001c;
  }

  public static final class style {
    private style() { }

    public static int Theme_TalbeTo_Starting = 0x7f10022f;
    public static int Theme_TalbeTo = 0x7f10022e;
  }

  public static final class xml {
    private xml() { }

    public static int data_extraction_rules = 0x7f120000;
    public static int file_paths = 0x7f120001;
    public static int network_security_config = 0x7f120002;
  }
}
