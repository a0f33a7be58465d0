/*
 * Extends zzfwm, redeclaring zzc to take a Runnable and an Executor.
 */
package com.google.android.gms.internal.ads;

import java.util.concurrent.Executor;

interface zzfuq$zzh<V> extends zzfwm<V> {
    @Override
    void zzc(Runnable runnable, Executor executor);
}
