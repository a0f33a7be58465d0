/*
 * Exposes the app theme's style resource id as a constant set once in a static initializer.
 */
package app.theme;

import com.briderio.blurimagevideo.R;

public final class ThemeResources {

  public static final int themeResId;

  static {
    themeResId = R.style.AppTheme;
  }

}
