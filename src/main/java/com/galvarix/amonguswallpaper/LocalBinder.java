package com.galvarix.amonguswallpaper;

import android.os.Binder;

/**
 * Hands a bound client the service itself. Only works for clients in the same process.
 */
public class LocalBinder<T> extends Binder {
    private final T service;

    /**
     * Keeps the reference as given, and getService returns that same instance.
     */
    public LocalBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}
