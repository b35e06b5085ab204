package com.meldano;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.facebook.internal.FacebookInitProvider;
import com.meldano.util.Injecter;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * Base of the tests that run the app against the stand-in server, which LocalEnv starts and selects
 * before each application starts.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class StandInTest {

    @Before
    public void startProviders() {
        // Android starts the manifest's providers with the app; Robolectric leaves them to the test.
        Robolectric.setupContentProvider(FacebookInitProvider.class, "com.meldano.FacebookInitProvider");
    }

    /**
     * The services live as long as the process; each test starts a new application, so they go.
     */
    @After
    public void forgetServices() throws Exception {
        for (Field field : Injecter.class.getDeclaredFields()) {
            if (Modifier.isStatic(field.getModifiers()) && !field.getType().isPrimitive()) {
                field.setAccessible(true);
                field.set(null, null);
            }
        }
    }

    /**
     * Runs the main looper, its clock a tenth of a second on each turn, until the condition holds,
     * while the server answers on other threads.
     */
    protected static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }
}
