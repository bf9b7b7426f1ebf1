package com.music.ciumeira;

import android.os.Binder;

/**
 * The binder a local service returns from onBind: it hands the service itself to the client.
 */
public class LocalBinder<S> extends Binder {
    private final S service;

    public LocalBinder(S service) {
        this.service = service;
    }

    public S getService() {
        return service;
    }
}
