package app.theme;

public final class ThemeResources {

  /**
   * Fixed theme resource id, assigned once when the class loads.
   */
  public static final int themeResId;

  static {
    themeResId = 2131886205;
  }

}
