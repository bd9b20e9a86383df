/*
 * The constructor mounts storage, clears the shared LocalBroadcastManager and registers one
 * recorder for the app's known actions, so each test must build its own AppHost before the app
 * code runs. Requests the app makes with startService queue up in Robolectric until startServices
 * or settle delivers them to services that service() creates once per class and keeps. settle
 * repeats start, IntentService looper, AsyncTask barrier and main looper steps until a whole round
 * finds nothing new. Tests read the results through broadcasts, takeActions and last, and call
 * close at the end so that no service or receiver carries over.
 */
package com.renriria.dancemusicss;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.FutureTask;

/**
 * Plays Android's part under Robolectric, for the tests and RunApp: external storage mounted, the
 * services the app asks for started (Robolectric only records them), every local broadcast kept,
 * and the main, service and AsyncTask threads run until the work settles.
 */
final class AppHost {
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every recorded intent, in arrival order; takeActions empties it, while last only reads it.
     */
    final List<Intent> broadcasts = new ArrayList<>();
    /**
     * Linked so that settle and close visit the services in the order they were first created.
     */
    private final Map<Class<?>, ServiceController<? extends Service>> services = new LinkedHashMap<>();
    /**
     * Shared by every service, so each startCommand gets a start id higher than any given before.
     */
    private int startId;

    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };

    AppHost() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // LocalBroadcastManager is a singleton that would keep earlier tests' receivers.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);

        IntentFilter filter = new IntentFilter();
        // An intent that carries categories matches only a filter that has each of them, so the
        // default category is added for broadcasts that carry it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String event : new String[] {"LOADED", "DOWNLOADED", "DOWNLOADING", "ERROR", "CANCELLED",
                "ALREADY_IN_CACHE", "STATUS_CHANGE", "DELETED", "SAVED"}) {
            filter.addAction(AudioCacheService.BROADCAST_PREFIX + event);
        }
        for (String event : new String[] {"DOWNLOADING", "PROGRESS", "DOWNLOADED", "CANCELLED", "ERROR"}) {
            filter.addAction(FileDownloader.BROADCAST_PREFIX + event);
        }
        for (String event : new String[] {"LOADED", "FILE_NOT_FOUND", "SAVED", "CANCELLED", "ERROR"}) {
            filter.addAction(AudioCacheLoader.BROADCAST_PREFIX + event);
            filter.addAction(AudioCacheSaver.BROADCAST_PREFIX + event);
            filter.addAction(AudioCacheUpdater.BROADCAST_PREFIX + event);
        }
        for (String event : new String[] {"ERROR", "PLAYLIST_SAVED", "PLAYLIST_LOADED",
                "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED"}) {
            // Only these playlist events are recorded; any other action the app broadcasts never
            // reaches the list.
            filter.addAction(PlaylistManager.getActionPrefix() + "broadcast." + event);
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
    }

    /**
     * The running instance of a service, created as Android creates it when there is none.
     */
    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> serviceClass) {
        // The first call builds the service and runs onCreate; later calls return that same
        // instance, so state persists across start commands.
        return (T) services.computeIfAbsent(serviceClass,
                c -> Robolectric.buildService((Class<? extends Service>) c).create()).get();
    }

    /**
     * What a client bound to the service gets through its LocalBinder.
     */
    @SuppressWarnings("unchecked")
    <T extends Service> T bind(Class<T> serviceClass) {
        Intent intent = new Intent(app, serviceClass);
        // Calls onBind on the instance directly rather than through a ServiceConnection, and the
        // cast holds only for services whose binder is a LocalBinder.
        return ((LocalBinder<T>) service(serviceClass).onBind(intent)).getService();
    }

    /**
     * Starts each service the app asked Android to start; true when there was one.
     */
    boolean startServices() {
        boolean started = false;
        Intent intent;
        // Each returned intent is taken off Robolectric's queue, so the loop also picks up
        // services started by earlier ones during this same loop.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            started = true;
            try {
                // The class comes from the intent's component, which is set because every request
                // names its service class.
                Class<? extends Service> serviceClass =
                        Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
                service(serviceClass);
                // Flags are 0 and the start id rises on each call, as with real starts.
                services.get(serviceClass).withIntent(intent).startCommand(0, ++startId);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
        return started;
    }

    /**
     * Starts the recorded services and runs every thread until nothing is left to do.
     */
    void settle() {
        boolean busy = true;
        while (busy) {
            // A round that started any service counts as busy, so its new work gets another pass.
            busy = startServices();

            for (ServiceController<? extends Service> controller : services.values()) {
                if (controller.get() instanceof IntentService) {
                    // Runs the intents queued on each IntentService's worker looper, where its
                    // onHandleIntent work is done.
                    shadowOf(looper(controller.get())).idle();
                }
            }

            // SERIAL_EXECUTOR runs its tasks one after another, so once this empty task has run,
            // every AsyncTask queued before it has finished its background part.
            FutureTask<Void> barrier = new FutureTask<>(() -> null);
            AsyncTask.SERIAL_EXECUTOR.execute(barrier);
            try {
                barrier.get();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }

            ShadowLooper main = shadowOf(Looper.getMainLooper());
            // Work left on the main looper, such as an AsyncTask's onPostExecute or a delivered
            // broadcast, may start more services, so running it calls for another round.
            if (!main.isIdle()) {
                busy = true;
                main.idle();
            }
        }
    }

    /**
     * The worker thread's looper of an IntentService.
     */
    static Looper looper(Service service) {
        // Reads IntentService's private field by reflection, since the class exposes no getter for
        // its worker looper.
        return ReflectionHelpers.getField(service, "mServiceLooper");
    }

    /**
     * The actions broadcast so far, in order, and forgets them.
     */
    List<String> takeActions() {
        // Clearing the list lets a test compare only what happened after its last call.
        List<String> actions = new ArrayList<>();
        for (Intent intent : broadcasts) {
            actions.add(intent.getAction());
        }
        broadcasts.clear();
        return actions;
    }

    Intent last(String action) {
        // Searches from the end so the newest match wins; null when the action was never recorded.
        for (int i = broadcasts.size() - 1; i >= 0; i--) {
            if (action.equals(broadcasts.get(i).getAction())) {
                return broadcasts.get(i);
            }
        }
        return null;
    }

    /**
     * Destroys the services, as Android does when the app goes, so that none outlives its test.
     */
    void close() {
        for (ServiceController<? extends Service> controller : services.values()) {
            // Runs onDestroy on each service that this host created.
            controller.destroy();
        }
        // Unregistering stops this host from recording broadcasts sent by later tests.
        LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
    }
}
