/*
 * Boots the app under Robolectric and plays the system's part for its services. launch creates the
 * cache service, registers its binder for bindService and builds the activity through its
 * lifecycle; runServices then feeds every started intent to one shared instance per service class
 * until none are left queued. The start test prints each item of the activity's list adapter.
 */
package com.talveno.msokoto18;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.ListAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashMap;
import java.util.Map;

/**
 * Starts the app as a device would: launches Audio439990, does the system's part (runs the
 * services it starts, hands bindService the cache service's binder) and prints the titles that
 * the list shows. Run it with mvn -B test -Dtest=Start.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    /**
     * One instance a service class, as the system keeps a started service.
     */
    static final Map<Class<?>, Service> services = new HashMap<>();

    /**
     * Creates AudioCacheService and gives its binder to bindService, then launches the activity.
     */
    static ActivityController<Audio439990> launch() {
        final Application app = RuntimeEnvironment.getApplication();
        // Instances from an earlier launch must not receive this run's intents.
        services.clear();
        // Statics outlive a test in Robolectric: the app of an earlier test keeps its receivers.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        Audio439990_PlaylistManager.setCurrentPlaylist(null);
        final AudioCacheService cache = Robolectric.buildService(AudioCacheService.class).create().get();
        services.put(AudioCacheService.class, cache);
        // Connections to this component receive the binder of this same cache instance, the one
        // runServices later hands started intents.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioCacheService.class), cache.onBind(null));
        final ActivityController<Audio439990> controller = Robolectric.buildActivity(Audio439990.class).setup();
        // Robolectric lists bindService's intent with the started ones; binding runs no command.
        shadowOf(app).getNextStartedService();
        runServices();
        return controller;
    }

    /**
     * Runs every intent started so far in its service, and what those start in turn, idling the
     * worker and main loopers after each.
     */
    static void runServices() {
        final Application app = RuntimeEnvironment.getApplication();
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        // Intents that a service starts while the loop runs are queued too, so the loop ends only
        // when the whole chain has run.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            final Class<?> cls;
            try {
                // The intent must name its component; an implicit intent would throw
                // NullPointerException here.
                cls = Class.forName(intent.getComponent().getClassName());
            } catch (ClassNotFoundException ex) {
                throw new AssertionError(ex);
            }
            Service service = services.get(cls);
            if (service == null) {
                // asSubclass throws ClassCastException if the named class is not a Service.
                service = Robolectric.buildService(cls.asSubclass(Service.class)).create().get();
                services.put(cls, service);
            }
            service.onStartCommand(intent, 0, 1);
            // An IntentService works on its own looper, which must be drained before the main
            // looper can deliver what it posted.
            if (service instanceof IntentService) {
                shadowOf((Looper) ReflectionHelpers.getField(service, "mServiceLooper")).idle();
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void start() {
        // Each item is printed with its toString.
        final ListAdapter list = launch().get().getListAdapter();
        for (int i = 0; i < list.getCount(); i++) {
            System.out.println(list.getItem(i));
        }
    }
}
