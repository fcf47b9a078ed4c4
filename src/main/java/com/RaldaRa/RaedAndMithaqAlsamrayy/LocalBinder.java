/*
 * The type parameter lets a bound client call the service's own methods without a cast.
 */
package com.RaldaRa.RaedAndMithaqAlsamrayy;

import android.os.Binder;

/**
 * Binder for clients in the same process: getService() gives the service itself.
 */
public class LocalBinder<T> extends Binder {
    private final T service;

    public LocalBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}
