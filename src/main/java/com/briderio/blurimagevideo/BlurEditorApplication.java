package com.briderio.blurimagevideo;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import util2.PrefsStore;
import util2.PremiumFacade;
import util2.ThemeMode;

public class BlurEditorApplication extends Application {
    private static BlurEditorApplication instance;

    /** The last toast shown, so that MediaHelper can cancel it before showing the next. */
    public Toast toast;
    public Handler handler;

    public static BlurEditorApplication getInstance() {
        return instance;
    }

    public static void runOnMainThread(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper())
            runnable.run();
        else
            instance.handler.post(runnable);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        handler = new Handler(Looper.getMainLooper());
        // the theme chosen in Settings, as SettingsActivity applies it; system when none is stored
        ThemeMode.apply(PrefsStore.getValue(ThemeMode.THEME_PREFERENCE_KEY, ThemeMode.SYSTEM.getThemeValue()));
        PremiumFacade.initPremiumHelper(this);
    }
}
