package com.dalberix.folio;

public final class R {
  private R() {}

  public static final class drawable {
    private drawable() {}

    public static int ic_folio = 2130968582;
    public static int ic_folio_background = 2130968583;
    public static int ic_folio_foreground = 2130968584;
    public static int ic_folio_monochrome = 2130968585;
    public static int ic_linguist_wordmark = 2130968586;
    public static int ic_export = 2130968587;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 2131230720;
  }

  public static final class string {
    private string() {}

    public static int app_name = 2131296257;
  }

  public static final class style {
    private style() {}

    public static int Theme_Folio = 2131361802;
  }

  public static final class xml {
    private xml() {}

    public static int update_paths = 2131492864;
  }
}
