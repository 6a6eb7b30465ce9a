package com.pritarex.hawksounds;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * A binder that hands a bound client the service itself; the reference is weak so a client that
 * keeps the binder doesn't keep a destroyed service alive.
 */
public class ServiceBinder<S> extends Binder {
    public final WeakReference<S> serviceRef;

    public ServiceBinder(S service) {
        serviceRef = new WeakReference<>(service);
    }
}
