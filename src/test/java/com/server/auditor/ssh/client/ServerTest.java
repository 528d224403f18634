/*
 * Base for Robolectric screen tests. Before each test it starts an AccountServer on a local port,
 * stores that address as the sync server URL and re-initializes sync. Tests seed accounts, start
 * activities through start so teardown can destroy them, and drive the UI with type, click and
 * idleUntil, which run queued main-looper work. Subclasses may call startServer again to replace
 * the server in the middle of a test.
 */
package com.server.auditor.ssh.client;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.server.auditor.ssh.client.app.App;
import com.server.auditor.ssh.client.app.AppServices;
import com.server.auditor.ssh.client.crypto.PasswordUtils;
import com.server.auditor.ssh.client.server.AccountServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Screens against the account server stand-in, started in-process on a free port.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerTest {
    /**
     * Shared credentials: addAccount gives the server only the hash of PASSWORD, while tests type
     * the plain value.
     */
    protected static final String EMAIL = "ann@example.com";
    protected static final String PASSWORD = "Secret-42";

    protected AccountServer server;
    private final List<ActivityController<?>> controllers = new ArrayList<>();

    @Before
    public void startServer() throws Exception {
        startServer(1);
    }

    /**
     * Stops any earlier server, so a second call such as startServer(2) replaces the one from
     * setup; tests seed their accounts again afterwards.
     */
    protected void startServer(int minVersion) throws Exception {
        if (server != null) {
            server.stop();
        }
        server = new AccountServer(0, minVersion);
        // commit writes the URL before initializeSync is called on the next line.
        App.getInstance().getSettings().edit()
                .putString("sync_server_url", "http://127.0.0.1:" + server.getPort()).commit();
        AppServices.getInstance().initializeSync();
    }

    /**
     * Destroys the screens, so their listeners leave the shared sync service and event bus.
     */
    @After
    public void tearDown() {
        // Only controllers made by start are listed; an activity built any other way must be
        // destroyed by its own test.
        for (ActivityController<?> controller : controllers) {
            controller.pause().stop().destroy();
        }
        server.stop();
    }

    protected void addAccount(boolean teamMember, String twoFactorCode, boolean blocked) {
        server.addAccount(EMAIL, PasswordUtils.hash(PASSWORD), teamMember, twoFactorCode, blocked);
    }

    protected <T extends Activity> T start(Class<T> activityClass, Intent intent) {
        // setup takes the activity through create, start and resume, so its views exist when the
        // caller types or clicks.
        ActivityController<T> controller = Robolectric.buildActivity(activityClass, intent).setup();
        controllers.add(controller);
        return controller.get();
    }

    protected static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    protected static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        // Idling runs whatever the click posted to the main looper before the caller checks the
        // outcome.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs the main looper until the background HTTP and key work has led to the condition.
     */
    protected static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        // Polls every 10 ms for up to 15 seconds; the condition is checked after each idle, so one
        // that already holds returns after a single pass.
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }
}
