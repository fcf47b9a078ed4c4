/*
 * Keeps one ServiceController per service class name. It is created on first use and reused by
 * start, send and bind until reset destroys them all, so a test's bound service and the ones it
 * starts are the same instance. settle alternates idling loopers with taking the services that the
 * app started from the shadow application. That is how a service started by another service gets
 * its onStartCommand. Receivers from record are kept in a static list for reset, so each test must
 * call reset in its tearDown.
 */
package com.RaldaRa.RaedAndMithaqAlsamrayy;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowService;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Does Android's part for the tests, and no more: starts and binds the app's services, runs each
 * service that the app itself starts with the intent it was given, lets IntentServices finish and
 * delivers the local broadcasts.
 */
final class Host {
    private static final Map<String, ServiceController<? extends Service>> running = new HashMap<>();
    private static final List<BroadcastReceiver> receivers = new ArrayList<>();
    /**
     * Never reset, so every onStartCommand across tests gets a fresh id.
     */
    private static int startId;

    /** Starts the service that the intent names (or hands it to the running one) and settles. */
    static <T extends Service> T start(Intent intent) {
        T service = send(intent);
        settle();
        return service;
    }

    /**
     * Hands the intent to the service's onStartCommand on the main thread without waiting for
     * workers. A service that calls stopSelf() there is destroyed at once, as Android does, and an
     * IntentService's queued intents go with it.
     */
    static <T extends Service> T send(Intent intent) {
        ServiceController<T> controller = controller(intent);
        ShadowService shadow = shadowOf(controller.get());
        // The state from before the call lets the check below destroy only on a stop made during
        // this onStartCommand that left the stop id unchanged; other stops are handled by settle.
        boolean stopped = shadow.isStoppedBySelf();
        int stopSelfId = shadow.getStopSelfId();
        controller.withIntent(intent).startCommand(0, ++startId);
        if (!stopped && shadow.isStoppedBySelf() && shadow.getStopSelfId() == stopSelfId) {
            controller.destroy();
            // Dropped, so the next intent for this class builds and creates a new service.
            running.remove(intent.getComponent().getClassName());
        }
        return controller.get();
    }

    static IBinder bind(Class<? extends Service> cls) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), cls);
        // onBind is called directly, with no connection, and returns the service's own binder.
        return controller(intent).get().onBind(intent);
    }

    /** Runs loopers and the services that the app started until nothing is left to do. */
    static void settle() {
        Looper main = Looper.getMainLooper();
        boolean busy = true;
        while (busy) {
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                // Skips loopers whose thread has ended or whose queue is quitting.
                if (looper != main && running(looper)) {
                    shadowOf(looper).idle();
                }
            }
            shadowOf(main).idle();
            // Started services are taken one at a time; continue restarts the round, so each new
            // service's work is idled before the next one is taken.
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            if (next != null) {
                send(next);
                continue;
            }
            for (Iterator<ServiceController<? extends Service>> it = running.values().iterator(); it.hasNext(); ) {
                ServiceController<? extends Service> controller = it.next();
                // Services that stopped themselves during the round are destroyed and dropped.
                if (shadowOf(controller.get()).isStoppedBySelf()) {
                    controller.destroy();
                    it.remove();
                }
            }
            // Stops only after a round with no new start, when the main looper and every running
            // background looper are idle.
            busy = !shadowOf(main).isIdle();
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                busy |= running(looper) && !shadowOf(looper).isIdle();
            }
        }
    }

    private static boolean running(Looper looper) {
        // Reads the queue's private mQuitting field, because a looper that has been told to quit
        // can still have a live thread.
        return looper.getThread().isAlive() && !ReflectionHelpers.<Boolean>getField(looper.getQueue(), "mQuitting");
    }

    /** Settles until the condition holds, for work on plain threads. */
    static void await(BooleanSupplier condition) {
        // Ten seconds in all; each retry sleeps 10 ms and settles again, so results from plain
        // threads get delivered.
        long end = System.currentTimeMillis() + 10000;
        settle();
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            settle();
        }
    }

    /** Collects the local broadcasts with these actions. */
    static List<Intent> record(String... actions) {
        // Synchronized, so that receivers can add to the list while a test polls it from another
        // thread.
        List<Intent> received = Collections.synchronizedList(new ArrayList<>());
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        // The app's broadcasts carry CATEGORY_DEFAULT, and an intent with a category matches only
        // filters that list it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        };
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(receiver, filter);
        receivers.add(receiver);
        return received;
    }

    static void reset() {
        for (ServiceController<? extends Service> controller : running.values()) {
            controller.destroy();
        }
        running.clear();
        for (BroadcastReceiver receiver : receivers) {
            LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).unregisterReceiver(receiver);
        }
        receivers.clear();
    }

    @SuppressWarnings("unchecked")
    private static <T extends Service> ServiceController<T> controller(Intent intent) {
        String name = intent.getComponent().getClassName();
        ServiceController<T> controller = (ServiceController<T>) running.get(name);
        if (controller == null) {
            try {
                // create runs onCreate once, with the first intent that reached this class.
                controller = Robolectric.buildService((Class<T>) Class.forName(name), intent).create();
            } catch (ClassNotFoundException e) {
                // A class that cannot be found fails the test as an assertion rather than as a
                // checked exception.
                throw new AssertionError(e);
            }
            running.put(name, controller);
        }
        return controller;
    }
}
