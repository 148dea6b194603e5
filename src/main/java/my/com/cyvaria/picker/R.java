package my.com.cyvaria.picker;

public final class R {
  private R() {}

  public static final class color {
    
    public static int black = 0x7f050021;
    
    public static int black50 = 0x7f050022;
    
    public static int black75 = 0x7f050023;
    
    public static int blue = 0x7f050024;
    
    public static int blue25 = 0x7f050025;
    
    public static int blue50 = 0x7f050026;
    
    public static int gray = 0x7f05006e;
    
    public static int ic_launcher_background = 0x7f050071;
    
    public static int white = 0x7f050315;

    private color() {}
  }

  public static final class drawable {
    
    public static int arctic_blue_logo = 0x7f070078;
    
    public static int baseline_adjust = 0x7f07007b;
    
    public static int baseline_arrow_back_24 = 0x7f07007c;
    
    public static int baseline_checklist_rtl_24 = 0x7f07007d;
    
    public static int baseline_inventory_2_24 = 0x7f07007e;
    
    public static int baseline_search = 0x7f07007f;
    
    public static int baseline_settingx = 0x7f070080;
    
    public static int dashboards = 0x7f07009c;
    
    public static int dd = 0x7f07009d;
    
    public static int exit = 0x7f0700a3;
    
    public static int history = 0x7f0700a6;
    
    public static int ic_launcher_background = 0x7f0700b1;
    
    public static int ic_launcher_foreground = 0x7f0700b2;
    
    public static int kff_logo = 0x7f0700bb;
    
    public static int seach_button_v2 = 0x7f070104;
    
    public static int search_button = 0x7f070105;

    private drawable() {}
  }

  public static final class id {
    
    public static int add_button = 0x7f080047;
    
    public static int all = 0x7f08004c;
    
    public static int apply = 0x7f080053;
    
    public static int cancel = 0x7f080069;
    
    public static int card = 0x7f08006b;
    
    public static int checkin_card = 0x7f080077;
    
    public static int cus_code = 0x7f08008d;
    
    public static int cus_name = 0x7f08008e;
    
    public static int doc_date = 0x7f0800a7;
    
    public static int doc_list = 0x7f0800a8;
    
    public static int doc_no = 0x7f0800a9;
    
    public static int exit_button = 0x7f0800c1;
    
    public static int expiry_date = 0x7f0800c4;
    
    public static int history_button = 0x7f0800e1;
    
    public static int item = 0x7f0800f5;
    
    public static int item_code = 0x7f0800f6;
    
    public static int item_name = 0x7f0800f7;
    
    public static int login = 0x7f080106;
    
    public static int login_button = 0x7f080107;
    
    public static int main = 0x7f080109;
    
    public static int manufacture_date = 0x7f08010a;
    
    public static int outlinedTextField = 0x7f08016a;
    
    public static int password = 0x7f080173;
    
    public static int progress_bar = 0x7f08017d;
    
    public static int quantity = 0x7f080180;
    
    public static int rack = 0x7f080181;
    
    public static int rack_card = 0x7f080182;
    
    public static int recycler_view = 0x7f080186;
    
    public static int scan_code = 0x7f080194;
    
    public static int search_args = 0x7f08019b;
    
    public static int search_args_lyt = 0x7f08019c;
    
    public static int search_text = 0x7f0801a6;
    
    public static int splash = 0x7f0801bc;
    
    public static int stock_code = 0x7f0801cd;
    
    public static int stock_name = 0x7f0801ce;
    
    public static int stock_recycler_view = 0x7f0801cf;
    
    public static int uom = 0x7f080207;
    
    public static int username = 0x7f08020a;
    
    public static int webView = 0x7f080214;
    
    public static int weight = 0x7f080215;

    private id() {}
  }

  public static final class layout {
    
    public static int activity_all = 0x7f0b001c;
    
    public static int activity_item = 0x7f0b001d;
    
    public static int activity_login = 0x7f0b001e;
    
    public static int activity_main = 0x7f0b001f;
    
    public static int activity_rack = 0x7f0b0020;
    
    public static int activity_splash = 0x7f0b0021;
    
    public static int dialog_fragment_setting = 0x7f0b0032;
    
    public static int dialog_item = 0x7f0b0033;
    
    public static int dialog_item_duplicate = 0x7f0b0034;
    
    public static int dialog_past_doc = 0x7f0b0035;
    
    public static int dialog_stock = 0x7f0b0036;
    
    public static int view_header = 0x7f0b0076;
    
    public static int view_item = 0x7f0b0077;
    
    public static int view_item_duplicate = 0x7f0b0078;
    
    public static int view_stock = 0x7f0b0079;

    private layout() {}
  }

  public static final class mipmap {
    
    public static int ic_launcher = 0x7f0d0000;
    
    public static int ic_launcher_foreground = 0x7f0d0001;
    
    public static int ic_launcher_round = 0x7f0d0002;

    private mipmap() {}
  }

  public static final class string {
    
    public static int api_url = 0x7f0f001c;
    
    public static int api_url_version = 0x7f0f001d;
    
    public static int app_name = 0x7f0f001e;
    
    public static int app_status = 0x7f0f001f;
    
    public static int app_version = 0x7f0f0020;
    
    public static int db_name = 0x7f0f0045;
    
    public static int db_version = 0x7f0f0046;

    private string() {}
  }

  public static final class style {
    
    public static int Base_Theme_PickerPRack = 0x7f100078;
    
    public static int RoundedCornersDialog = 0x7f100145;
    
    public static int Theme_PickerPRack = 0x7f100273;

    private style() {}
  }

  public static final class xml {
    
    public static int backup_rules = 0x7f120000;
    
    public static int data_extraction_rules = 0x7f120001;

    private xml() {}
  }
}
