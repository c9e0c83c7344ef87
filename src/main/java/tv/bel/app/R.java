package tv.bel.app;

public final class R {
  private R() {}

  public static final class color {
    public static int ambre = 2130837504;
    public static int fond = 2130837507;
    private color() {}
  }

  public static final class drawable {
    public static int banner = 2130968576;
    public static int ic_notif = 2130968577;
    private drawable() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 2131230720;
    private mipmap() {}
  }

  public static final class style {
    public static int Trame = 2131361797;
    private style() {}
  }
}
