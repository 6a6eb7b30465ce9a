package com.pritarex.hawksounds;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Test helper: Robolectric neither creates bound services nor runs started ones, so this does what
 * the system would. It creates the app's services, hands their binders to the screen's binds, and
 * runs every started intent (waiting for an IntentService's worker), idling the main looper so
 * broadcasts arrive. Every media source is given a 2 s duration.
 */
final class AppServices {
    final Application app = RuntimeEnvironment.getApplication();
    private final Map<Class<?>, Service> services = new HashMap<>();
    private final Set<Intent.FilterComparison> bound = new HashSet<>();
    private int startId;

    AppServices() {
        ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        bind(new Intent("com.pritarex.hawksounds.audio.action.START", null, app, SoundboardService.class));
        bind(new Intent(app, AudioCacheService.class));
    }

    @SuppressWarnings("unchecked")
    <S extends Service> S get(Class<S> serviceClass) {
        Service service = services.get(serviceClass);
        if (service == null) {
            service = Robolectric.buildService(serviceClass).create().get();
            services.put(serviceClass, service);
        }
        return (S) service;
    }

    private void bind(Intent intent) {
        Class<? extends Service> serviceClass;
        try {
            serviceClass = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        bound.add(new Intent.FilterComparison(intent));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, serviceClass), get(serviceClass).onBind(intent));
    }

    /**
     * Runs started intents (a bind is recorded as one too, but runs nothing) and delivers
     * broadcasts until nothing more is started.
     */
    void run() {
        idle();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (!bound.contains(new Intent.FilterComparison(intent))) {
                start(intent);
            }
            idle();
        }
    }

    void start(Intent intent) {
        try {
            Service service = get(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class));
            service.onStartCommand(intent, 0, ++startId);
            if (service instanceof IntentService) {
                Field looper = IntentService.class.getDeclaredField("mServiceLooper");
                looper.setAccessible(true);
                shadowOf((Looper) looper.get(service)).idle();
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
