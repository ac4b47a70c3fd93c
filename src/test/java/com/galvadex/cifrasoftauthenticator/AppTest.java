package com.galvadex.cifrasoftauthenticator;

import android.app.Activity;
import android.content.Intent;

import com.galvadex.cifrasoftauthenticator.core.AudioCore;
import com.galvadex.cifrasoftauthenticator.core.AudioPlayer;
import com.galvadex.cifrasoftauthenticator.core.TransmitterWrapper;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;

/**
 * Base of the tests: the app's static singletons outlive a test inside a sandbox, so each test
 * drops them and runs the application's onCreate again; started activities are closed after it.
 */
@RunWith(AppTestRunner.class)
public abstract class AppTest {
    protected AuthenticatorApplication app;
    private final List<ActivityController<?>> started = new ArrayList<>();

    @Before
    public void freshApp() throws Exception {
        for (Class<?> c : new Class<?>[]{Logger.class, Settings.class, AccountDb.class, AudioCore.class, TransmitterWrapper.class}) {
            setField(c, null, "self", null);
        }
        setField(Logger.class, null, "isDebug", null);
        AudioTrackShadow.reset();
        NetworkTimeShadow.time = null;
        NetworkTimeShadow.late = false;
        app = (AuthenticatorApplication) RuntimeEnvironment.getApplication();
        app.onCreate();
    }

    @After
    public void closeAll() throws Exception {
        for (ActivityController<?> c : started) {
            try {
                c.pause().stop().destroy();
            } catch (RuntimeException ignored) {
                // already finished by the app
            }
        }
        Field f = AudioCore.class.getDeclaredField("scheduledExecutorService");
        f.setAccessible(true);
        ExecutorService stopper = (ExecutorService) f.get(AudioCore.instance());
        if (stopper != null) stopper.shutdownNow();
        AudioPlayer.stop();
        // a playback that no stop ended leaves its progress thread counting; an interrupt ends it
        // here, so none reads the next test's singletons while they are being made
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getClass().getSimpleName().equals("PercentageThread")) {
                t.interrupt();
                t.join(2000);
            }
        }
    }

    /** Starts an activity as Android does and keeps it to close after the test. */
    protected <T extends Activity> T launch(Class<T> type, Intent intent) {
        ActivityController<T> c = Robolectric.buildActivity(type, intent).setup();
        started.add(c);
        ShadowLooper.idleMainLooper();
        return c.get();
    }

    protected static void setField(Class<?> c, Object target, String name, Object value) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(target, value);
    }

    /** The text shown by the text view with the id inside the view. */
    protected static String text(android.view.View v, int id) {
        return ((android.widget.TextView) v.findViewById(id)).getText().toString();
    }

    /** Waits up to five seconds of real time for a background thread, running the main looper. */
    protected static void waitFor(java.util.concurrent.Callable<Boolean> condition) throws Exception {
        long end = System.nanoTime() + 5_000_000_000L;
        while (!condition.call()) {
            if (System.nanoTime() > end) throw new AssertionError("timed out");
            Thread.sleep(20);
            // the looper's clock moves with real time, so delayed ticks come on time
            ShadowLooper.idleMainLooper(20, java.util.concurrent.TimeUnit.MILLISECONDS);
        }
    }
}
