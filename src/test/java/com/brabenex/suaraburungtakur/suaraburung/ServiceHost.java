package com.brabenex.suaraburungtakur.suaraburung;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

/**
 * The host's part that Robolectric leaves out: the one AudioCacheService and the one AudioService are
 * created and handed to bindService, each started service receives its intents (an IntentService in a fresh
 * instance, on onHandleIntent; any other Service in its one running instance, on onStartCommand),
 * and broadcasts then reach the receivers. Media files play as two-second tracks, and AsyncTasks
 * run on the calling thread.
 */
final class ServiceHost {
    static final int TRACK_MILLIS = 2000;

    final Application app = RuntimeEnvironment.getApplication();
    final AudioService audioService;
    private final Map<Class<?>, Service> running = new HashMap<>();

    ServiceHost() {
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0));
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Service cache = Robolectric.setupService(AudioCacheService.class);
        running.put(AudioCacheService.class, cache);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioCacheService.class),
                cache.onBind(new Intent()));
        audioService = Robolectric.setupService(AudioService.class);
        running.put(AudioService.class, audioService);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                audioService.onBind(new Intent()));
    }

    /** Runs every service started so far, and those they start, then delivers what they sent. */
    void runServices() throws Exception {
        idle();
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; idle()) {
            Class<?> serviceClass = Class.forName(intent.getComponent().getClassName());
            if (intent.getAction() == null && running.containsKey(serviceClass)) {
                continue; // a bindService call, which Robolectric also lists as a start
            }
            if (IntentService.class.isAssignableFrom(serviceClass)) {
                ServiceController<? extends Service> controller =
                        Robolectric.buildService(serviceClass.asSubclass(Service.class), intent).create();
                Method onHandleIntent = serviceClass.getDeclaredMethod("onHandleIntent", Intent.class);
                onHandleIntent.setAccessible(true);
                onHandleIntent.invoke(controller.get(), intent);
                controller.destroy();
            } else {
                if (!running.containsKey(serviceClass)) {
                    running.put(serviceClass, Robolectric.setupService(serviceClass.asSubclass(Service.class)));
                }
                running.get(serviceClass).onStartCommand(intent, 0, 1);
            }
        }
    }

    void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
