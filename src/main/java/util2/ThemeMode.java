package util2;

public enum ThemeMode {
  SYSTEM("system"),
  LIGHT("light"),
  DARK("dark");

  public static final String THEME_PREFERENCE_KEY = "theme_preference";

  private final String themeValue;

  /**
   * Each constant carries the distinct lowercase string returned by getThemeValue().
   */
  ThemeMode(String themeValue) {
    this.themeValue = themeValue;
  }

  public String getThemeValue() {
    return themeValue;
  }
}
