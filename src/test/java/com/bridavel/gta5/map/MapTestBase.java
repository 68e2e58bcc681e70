/*
 * Shared harness for Robolectric tests of the map activity. A stub HTTP server starts once per
 * test class and stops after it. Before every test, the app's static singletons, flags, and
 * marker, note and category collections are reset, so state left by one test cannot leak into the
 * next. Tests call launch() to build the activity and block until locations are downloaded, then
 * drive the UI with click(), idle() and dialog(), and reach private fields by reflection with
 * get() and set(). waitFor() is the common blocking step: it runs the main looper and sleeps in
 * turn, so work finishing on other threads can post back.
 */
package com.bridavel.gta5.map;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;

import com.bridavel.gta5.map.model.Data;
import com.bridavel.gta5.map.model.LocationCategory;
import com.bridavel.gta5.map.model.Model;
import com.bridavel.gta5.map.utils.Settings;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.Callable;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import stubserver.StubServer;

/** Launches ActivityMap against the stub server, with the app's static state reset before each test. */
@RunWith(RobolectricTestRunner.class)
public abstract class MapTestBase {
    static StubServer server;
    /**
     * Controller of the most recently launched activity, kept so a test can drive its lifecycle
     * (pause, stop, destroy).
     */
    ActivityController<ActivityMap> controller;

    @BeforeClass
    public static void startServer() throws Exception {
        server = StubServer.start();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void resetApp() throws Exception {
        set(Model.class, null, "sInstance", null);
        set(Settings.class, null, "sInstance", null);
        set(UserFragment.class, null, "SHOULD_SAVE", false);
        App.locationsDownloaded = false;
        App.setPremium(false);
        Data.MARKER_MAP.clear();
        Data.NOTE_MAP.clear();
        // Empties every category's locations and calls toggleCat(true) on each, so each test
        // starts from the same category state.
        for (LocationCategory c : Data.LOCATION_CATS) {
            c.locations.clear();
            c.toggleCat(true);
        }
    }

    /** Starts ActivityMap and waits until the locations are placed. */
    ActivityMap launch() throws Exception {
        controller = Robolectric.buildActivity(ActivityMap.class).setup();
        final ActivityMap activity = controller.get();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return App.locationsDownloaded;
            }
        });
        return activity;
    }

    /** Runs the main looper until the condition holds, background tasks and the server doing their part. */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        // The deadline is 15 seconds of wall time. Each pass runs the looper over 500 ms of
        // simulated time, then sleeps 10 ms of real time so background threads can advance.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            idle();
            Thread.sleep(10);
        }
        // One final idle after the condition holds, so callbacks posted along with the change also
        // run before the test asserts.
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    static void click(View v) {
        v.performClick();
        idle();
    }

    @SuppressWarnings("unchecked")
    static <T> T get(Object owner, String name) throws Exception {
        // A Class owner reads a static field declared on that class. Any other owner reads an
        // instance field declared directly on its runtime class. Because getDeclaredField is used,
        // fields inherited from a superclass are not found.
        Field f = (owner instanceof Class ? (Class<?>) owner : owner.getClass()).getDeclaredField(name);
        f.setAccessible(true);
        return (T) f.get(owner instanceof Class ? null : owner);
    }

    /**
     * Unlike get, the declaring class is passed explicitly; a null owner sets a static field.
     */
    static void set(Class<?> cls, Object owner, String name, Object value) throws Exception {
        Field f = cls.getDeclaredField(name);
        f.setAccessible(true);
        f.set(owner, value);
    }
}
