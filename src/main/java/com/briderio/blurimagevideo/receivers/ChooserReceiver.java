package com.briderio.blurimagevideo.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import util2.PremiumFacade;

/**
 * Told by the system chooser (PremiumFacade.startChooser) which target the user chose; like the
 * pre-API-22 branch there, it then calls PremiumFacade.initPremium.
 */
public class ChooserReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        PremiumFacade.initPremium();
    }
}
