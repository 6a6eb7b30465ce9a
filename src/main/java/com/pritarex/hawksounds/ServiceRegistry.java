package com.pritarex.hawksounds;

/**
 * The app-wide service registry, created once at startup.
 */
final class ServiceRegistry {
    static final class Holder {
        static final ServiceRegistry INSTANCE = new ServiceRegistry();
    }

    private ServiceRegistry() {
    }
}
