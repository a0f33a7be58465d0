package com.briderio.blurimagevideo.activities;

import com.zipoapps.premiumhelper.ui.splash.PHSplashActivity;

/**
 * Uses its parent's splash screen unchanged and adds no behavior of its own.
 */
public class SplashScreenActivity  extends PHSplashActivity {

}
