/*
 * Holds a service object so that a client bound from the same process gets that object back from
 * getService.
 */
package com.renriria.dancemusicss;

import android.os.Binder;

/**
 * The binder a service returns from onBind, so that clients in the same process reach the service
 * itself.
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
