/*
 * Runs the app's services under Robolectric much as the system would. The constructor clears
 * leftover statics and binds the two audio services. pump then runs the main looper, hands each
 * started-service intent to one instance per class, creating it on first start, and destroys a
 * created service once its self-stop has been seen on two pumps in a row. The services map is
 * shared by the binding callbacks, pump and get. until and settle repeat pump against a deadline.
 */
package com.mivorio.dev452380.app468728;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowService;
import org.robolectric.util.ReflectionHelpers;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Set;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Android's part for the app under Robolectric, which records started services but runs none:
 * each service the app starts runs as the system would run it (one instance, created on its first
 * start and destroyed once it has stopped itself with no work left), AudioService and
 * AudioCacheService are bound for real and stay bound, and the main looper runs meanwhile.
 */
final class Host {
    final Application context = RuntimeEnvironment.getApplication();
    /**
     * Live instances by class name, both bound and created here; pump sends starts to a bound
     * service's existing instance instead of building a second one.
     */
    private final Map<String, Service> services = new HashMap<>();
    /**
     * Holds controllers only for services pump created, so only those are ever destroyed and the
     * bound ones stay alive.
     */
    private final Map<String, ServiceController<? extends Service>> started = new HashMap<>();
    /**
     * A stopSelf(id) counts only when id equals the service's latest start id.
     */
    private final Map<String, Integer> lastStartId = new HashMap<>();
    private final Set<String> stopSeen = new HashSet<>();
    /**
     * One counter for all services, so every onStartCommand gets a new, larger id.
     */
    private int startId;

    Host() {
        // Clearing statics before binding lets the services bound below register with a fresh
        // broadcast manager.
        resetStatics();
        System.setProperty("robolectric.bindRealServices", "true");
        AudioServiceTest.knowAllMedia();
        bind(AudioService.class, "com.mivorio.dev452380.app468728.audio.action.START");
        bind(AudioCacheService.class, "com.mivorio.dev452380.app468728.AudioCache.action.START");
    }

    private void bind(Class<? extends Service> type, String action) {
        context.bindService(new Intent(action, null, context, type), new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                // The binder's serviceRef gives the service instance itself, stored under its
                // class name for get and pump.
                services.put(type.getName(), (Service) ((ServiceBinder<?>) binder).serviceRef.get());
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
        // Idling delivers onServiceConnected, so the service is already in the map when bind
        // returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Robolectric runs each test in a fresh application but keeps the app's static state: the
     * broadcast manager (with the receivers of earlier tests) and the cache maps' registry.
     */
    static void resetStatics() {
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheMaps", null);
    }

    <T extends Service> T get(Class<T> type) {
        // Returns null for a class that is neither bound nor currently started.
        return type.cast(services.get(type.getName()));
    }

    /**
     * Runs the main looper and delivers the services started meanwhile. Robolectric also lists a
     * bound intent as started: the app's bind intents carry a START action (a no-op), or are the
     * very intent just started, which is delivered once.
     */
    @SuppressWarnings("unchecked")
    void pump() {
        // Lets queued main-thread work run first, so its startService calls are in the queue
        // before draining.
        shadowOf(Looper.getMainLooper()).idle();
        // Identity, not equals: only the very same Intent object listed twice is skipped.
        Set<Intent> delivered = Collections.newSetFromMap(new IdentityHashMap<>());
        // Also drains intents queued by the onStartCommand calls made inside this loop.
        for (Intent intent; (intent = shadowOf(context).getNextStartedService()) != null; ) {
            if (!delivered.add(intent)) continue;
            String name = intent.getComponent().getClassName();
            Service service = services.get(name);
            if (service == null) {
                try {
                    ServiceController<? extends Service> controller =
                            Robolectric.buildService((Class<? extends Service>) Class.forName(name)).create();
                    started.put(name, controller);
                    service = controller.get();
                    services.put(name, service);
                } catch (ClassNotFoundException e) {
                    throw new AssertionError(e);
                }
            }
            // Clears the shadow's stop state before every start, so an earlier stopSelf cannot end
            // this new start.
            ReflectionHelpers.setField(shadowOf(service), "stopSelfId", -1);
            ReflectionHelpers.setField(shadowOf(service), "selfStopped", false);
            stopSeen.remove(name);
            // Example: A receives id 3 and then B receives id 4; A's stopSelf(3) still counts,
            // because A's last id is 3.
            lastStartId.put(name, ++startId);
            service.onStartCommand(intent, 0, startId);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Copied into an array because the loop removes entries from started.
        for (String name : started.keySet().toArray(new String[0])) {
            ShadowService shadow = shadowOf(services.get(name));
            int stopId = shadow.getStopSelfId();
            // A worker thread's stopSelf(id) sets its two fields one after the other, so a stop
            // counts once it has been seen on two pumps in a row.
            boolean stopped = shadow.isStoppedBySelf() && (stopId == -1 || stopId == lastStartId.get(name));
            if (stopped && stopSeen.contains(name)) {
                started.remove(name).destroy();
                services.remove(name);
                stopSeen.remove(name);
            } else if (stopped) {
                stopSeen.add(name);
            } else {
                // Forgetting here keeps two sightings that are not on consecutive pumps from
                // adding up.
                stopSeen.remove(name);
            }
        }
    }

    /** Pumps until done, for at most 15 s. */
    void until(BooleanSupplier done) {
        // The deadline is wall-clock time; done is checked right after each pump, so a met
        // condition returns without sleeping.
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            pump();
            if (done.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            try {
                // The short sleep gives worker threads time between pumps.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Runs until the services started by the app have done their work, so none of it reaches the next test. */
    void settle() {
        // Bound services are never in started, so they do not hold this up.
        until(() -> started.isEmpty() && shadowOf(context).peekNextStartedService() == null);
    }

    Broadcasts listen(String... actions) {
        return new Broadcasts(this, actions);
    }
}
