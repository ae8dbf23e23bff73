package com.fenroren.housemusikDJremixdangdut;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Plays the system's part for the app under Robolectric, and no more: it runs each service the app
 * starts, hands the real binder to each bindService, and lets the stand-in decoder answer
 * MediaPlayer with a fixed duration.
 */
final class Host {
    static final int TRACK_MILLIS = 5000;

    final Application app = RuntimeEnvironment.getApplication();

    /** Bound services, kept for the whole run as the system keeps a bound service alive. */
    final Map<Class<?>, Service> bound = new HashMap<>();

    private final List<ServiceController<? extends IntentService>> workers = new ArrayList<>();

    private int startId;

    Host() {
        ShadowMediaPlayer.setMediaInfoProvider(
                dataSource -> new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0));
        bind(AudioService.class);
        bind(AudioCacheService.class);
    }

    /**
     * The audio service's binder answers any bind; the cache service's answers the activity's
     * intent for it.
     */
    private void bind(Class<? extends Service> type) {
        Service service = Robolectric.buildService(type).create().get();
        bound.put(type, service);
        Intent intent = new Intent(app, type);
        if (type == AudioService.class)
            shadowOf(app).setComponentNameAndServiceForBindService(intent.getComponent(),
                    service.onBind(intent));
        else
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                    intent.getComponent(), service.onBind(intent));
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> type) {
        return (T) bound.get(type);
    }

    /**
     * Delivers what is queued: main-looper messages, broadcasts and every service start, until
     * nothing is left and every worker thread has finished.
     */
    void settle() {
        for (int round = 0; round < 500; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent != null)
                start(intent);
            else if (!finishWorkers())
                return;
        }
        throw new AssertionError("the app kept starting services");
    }

    @SuppressWarnings("unchecked")
    private void start(Intent intent) {
        try {
            Class<?> type = Class.forName(intent.getComponent().getClassName());
            Service service = bound.get(type);
            if (service != null) {
                // A bind is recorded as a start too; one without an action starts nothing.
                if (intent.getAction() != null)
                    service.onStartCommand(intent, 0, ++startId);
            } else if (IntentService.class.isAssignableFrom(type)) {
                workers.add(Robolectric.buildService((Class<? extends IntentService>) type, intent)
                        .create().startCommand(0, ++startId));
            } else {
                Robolectric.buildService((Class<? extends Service>) type, intent).create()
                        .startCommand(0, ++startId);
            }
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Waits for started IntentServices to stop themselves; false when none was running. */
    private boolean finishWorkers() {
        if (workers.isEmpty())
            return false;
        long deadline = System.currentTimeMillis() + 20000;
        for (ServiceController<? extends IntentService> worker : workers) {
            while (!shadowOf(worker.get()).isStoppedBySelf()) {
                if (System.currentTimeMillis() > deadline)
                    throw new AssertionError("service did not finish: " + worker.get());
                shadowOf(Looper.getMainLooper()).idle();
                sleep();
            }
            worker.destroy();
        }
        workers.clear();
        return true;
    }

    private static void sleep() {
        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
