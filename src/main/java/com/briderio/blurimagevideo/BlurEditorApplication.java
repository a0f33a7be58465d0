package com.briderio.blurimagevideo;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import util2.PremiumFacade;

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
        PremiumFacade.initPremiumHelper(this);
    }
}
