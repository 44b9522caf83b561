package com.CynoFen;

import android.os.Binder;

/**
 * The binder a local service returns from onBind, giving bound clients the service itself.
 */
public class ServiceBinder<T> extends Binder {
    private final T service;

    public ServiceBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}
