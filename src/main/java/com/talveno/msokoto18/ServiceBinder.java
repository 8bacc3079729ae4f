/*
 * Lets a client bound in the same process call the service object directly through getService.
 */
package com.talveno.msokoto18;

import android.os.Binder;

/**
 * Hands a bound client the service itself.
 */
public class ServiceBinder<T> extends Binder {
    private final T service;

    public ServiceBinder(final T service) {
        this.service = service;
    }

    public T getService() {
        return this.service;
    }
}
