/*
 * Turns the SubscriptionInfo list returned by U2.a into a list of uk records, one per entry, each
 * holding MCC, MNC, a data-roaming flag and the carrier name as a string. U2.a receives the wk$a.a
 * lookup, the context and the subscription service name; when it returns null, the result is
 * t8.m_2.g() instead.
 */
package com.yandex.metrica.impl.ob;

import android.annotation.TargetApi;
import android.content.Context;
import android.telephony.SubscriptionInfo;

import com.yandex.metrica.DoNotInline;

import java.util.ArrayList;
import java.util.List;

@TargetApi(23)
@DoNotInline
public final class wk {
    public static final wk a_6 = new wk();

    private wk() {
    }

    public static final List<uk> a(Context context) {
        List<SubscriptionInfo> list = (List) U2.a(wk$a.a, context, "telephony_subscription_service", "getting active subcription info list", "SubscriptionManager");
        if (list != null) {
            Iterable<SubscriptionInfo> subscriptions = list;
            List list2 = new ArrayList(t8.m_2.q(subscriptions, 10));
            for (SubscriptionInfo it : subscriptions) {
                // From API 29 on, MCC and MNC are read through a separate helper
                Object mcc = U2.a(29) ? xk.a(it) : Integer.valueOf(it.getMcc());
                Object mnc = U2.a(29) ? xk.b(it) : Integer.valueOf(it.getMnc());
                boolean roaming = true;
                // Roaming is true only when getDataRoaming() returns exactly 1; any other value,
                // such as 0, leaves it false.
                if (it.getDataRoaming() != 1) {
                    roaming = false;
                }
                boolean dataRoaming = roaming;
                CharSequence carrierName = it.getCarrierName();
                // A null carrier name stays null rather than being converted with toString().
                list2.add(new uk((Integer) mcc, (Integer) mnc, dataRoaming, carrierName != null ? carrierName.toString() : null));
            }
            return (List) list2;
        }
        return t8.m_2.g();
    }
}
