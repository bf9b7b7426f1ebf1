package com.music.ciumeira;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The host's part in running a screen under Robolectric, which a device does by itself: MediaPlayer is told
 * how long each source lasts, the station stand-in runs, the AudioService the screen binds exists and answers
 * its bind, and every service the screen (or a service) starts gets its intent: an IntentService (a
 * PlaylistManager, SetRingtoneService) handles it on a fresh instance, the AudioService in onStartCommand.
 * A test closes the host at its end, as the system ends its screens and services: Robolectric keeps a sandbox's
 * static state from test to test, so a screen left started stays registered with the app's one
 * LocalBroadcastManager and would answer the next test's broadcasts (its view updates advance the clock).
 */
final class ScreenHost {
    /** How long every track lasts for the host's MediaPlayer: 2:30. */
    static final int DURATION = 150000;

    final Application app = RuntimeEnvironment.getApplication();
    final AudioService audioService;
    /** The action of every intent a service got, in order; the service's short class name for one without. */
    final List<String> actions = new ArrayList<>();
    private int startId;
    private final ServiceController<AudioService> service;
    private final List<ActivityController<? extends Activity>> screens = new ArrayList<>();

    ScreenHost() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(DURATION, 0));
        Station.ensureRunning();
        service = Robolectric.buildService(AudioService.class).create();
        audioService = service.get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                audioService.onBind(new Intent("com.music.ciumeira.audio.action.START")));
    }

    /** Creates the screen through its lifecycle, as a launcher starts it, and lets it settle. */
    ActivityController<? extends Activity> start(String screen, Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> type = Class.forName("com.music.ciumeira." + screen).asSubclass(Activity.class);
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
        screens.add(controller);
        run();
        return controller;
    }

    /** Ends the screens still open (their receivers go) and the AudioService (it is no longer the running one). */
    void close() {
        for (ActivityController<? extends Activity> screen : screens) {
            screen.close();
        }
        service.destroy();
    }

    /** Lets the main looper run and hands each started service its intent, until nothing is left to do. */
    @SuppressWarnings("unchecked")
    void run() {
        for (Intent intent; ; ) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if ((intent = shadowOf(app).getNextStartedService()) == null) {
                return;
            }
            actions.add(intent.getAction() != null ? intent.getAction() : intent.getComponent().getShortClassName());
            Class<?> service;
            try {
                service = Class.forName(intent.getComponent().getClassName());
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            if (service == AudioService.class) {
                audioService.onStartCommand(intent, 0, ++startId);
            } else if (IntentService.class.isAssignableFrom(service)) {
                Robolectric.buildIntentService((Class<? extends IntentService>) service, intent).create().handleIntent();
            }
        }
    }

    /** Runs the host until the condition holds (a background task has reported), for at most 10 s. */
    void runUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            run();
        }
        run();
    }
}
