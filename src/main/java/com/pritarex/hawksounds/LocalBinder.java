package com.pritarex.hawksounds;

/**
 * The binder the app's own services return from onBind, for clients in this process.
 */
public class LocalBinder<S> extends ServiceBinder<S> {
    public LocalBinder(S service) {
        super(service);
    }
}
