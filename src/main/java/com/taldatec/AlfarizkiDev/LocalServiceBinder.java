package com.taldatec.AlfarizkiDev;

import android.os.Binder;

/**
 * The binder a local service returns from onBind: a client in the same process takes the service
 * itself from it.
 */
public class LocalServiceBinder<T> extends Binder {
    private final T service;

    public LocalServiceBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}
