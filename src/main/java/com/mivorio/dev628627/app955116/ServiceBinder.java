/*
 * Wraps a local service in a Binder so that a client bound in the same process gets the instance
 * back.
 */
package com.mivorio.dev628627.app955116;

import android.os.Binder;

/**
 * Hands a bound client the local service itself.
 */
public class ServiceBinder<T> extends Binder
{
    private final T service;

    public ServiceBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return this.service;
    }
}
