package com.music.ciumeira;

import android.os.Binder;

import java.lang.ref.WeakReference;

/** The binder AudioService and AudioCacheService hand to their clients: a reference to the service. */
public class LocalBinder<S> extends Binder {
    public final WeakReference<S> serviceRef;

    public LocalBinder(S service) {
        serviceRef = new WeakReference<>(service);
    }
}
