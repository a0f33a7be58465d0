/*
 * Maps stored theme strings to AppCompat default night modes. Each constant keeps the string saved
 * for it, and apply checks a value against SYSTEM, LIGHT and DARK in that order.
 */
package util2;

import androidx.appcompat.app.AppCompatDelegate;

public enum ThemeMode {
  SYSTEM("system"),
  LIGHT("light"),
  DARK("dark");

  public static final String THEME_PREFERENCE_KEY = "theme_preference";

  private final String themeValue;

  ThemeMode(String themeValue) {
    this.themeValue = themeValue;
  }

  public String getThemeValue() {
    return themeValue;
  }

  /** Sets the night mode of a stored theme value; a value matching no ThemeMode changes nothing. */
  public static void apply(Object value) {
    // equals is called on the argument, so a null value throws NullPointerException. A value that
    // is not a String never matches.
    if (value.equals(SYSTEM.getThemeValue()))
      AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
    else if (value.equals(LIGHT.getThemeValue()))
      AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
    else if (value.equals(DARK.getThemeValue()))
      AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
  }
}
