/*
 * Checks that usage events reach the backend's usage endpoint in batches and survive an outage.
 * Setup starts the server and builds LaunchActivity, which starts the app's services. The test
 * submits events and polls the server's store with received(). It then stops the server, submits
 * another event and waits for it to be written to usage-events.json. Finally it restarts the
 * server on the same port and reports the network as available. The queued event must then arrive
 * and the file must be deleted.
 */
package flipboard.toolbox.usage;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import com.google.gson.JsonElement;
import flipboard.activities.LaunchActivity;
import flipboard.app.AppTestRunner;
import flipboard.app.StandInTests;
import flipboard.service.FlipboardManager;
import java.io.File;
import java.net.URI;
import java.time.Duration;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import stubs.server.StandIns;

/** Usage events are batched and posted to the backend's usage endpoint, and kept on disk while it can't be reached. */
@RunWith(AppTestRunner.class)
public class UsageEventsTest {
    private StandIns server;

    @Before
    public void startServer() throws Exception {
        server = StandInTests.startServer();
        Robolectric.buildActivity(LaunchActivity.class).setup(); // the app starts its services from its first screen
    }

    @After
    public void stopServer() {
        // Stops whichever server is current: the test replaces the field when it restarts on the
        // saved port.
        server.stop();
    }

    private static void submit(String type) {
        // Each event is a general tap_action whose type field names it, so received() can find it.
        UsageEvent.create(UsageEvent.EventAction.tap_action, UsageEvent.EventCategory.general).set(UsageEvent.CommonEventData.type, type).submit();
    }

    /** Waits (in real time: the batching and the upload run on their own threads) until the backend has an event of this type. */
    private boolean received(String type) throws InterruptedException {
        // At most 50 rounds, each idling the looper through 100 ms of queued work and then
        // sleeping 100 ms of real time, about five seconds of wall clock.
        for (int wait = 0; wait < 50; wait++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            synchronized (server.store) {
                // Matches the type as a quoted string anywhere in the event's JSON text.
                for (JsonElement e : server.store.usageEvents) if (e.toString().contains("\"" + type + "\"")) return true;
            }
            Thread.sleep(100);
        }
        return false;
    }

    /** One test: the app's services are process-wide (started once per process), as on a device. */
    @Test
    public void eventsArePostedAndKeptOnDiskWhileTheBackendCantBeReached() throws Exception {
        submit("first_tap");
        submit("second_tap");
        assertTrue(received("first_tap"));
        assertTrue(received("second_tap"));

        // The port is kept so the server can be restarted at the address the app already uses.
        int port = URI.create(server.flapUrl).getPort();
        server.stop();
        submit("offline_tap");
        File cache = new File(RuntimeEnvironment.getApplication().getFilesDir(), "usage-events.json");
        // Waits up to 100 × 100 ms, ten seconds, for the failed batch to be written.
        for (int wait = 0; wait < 100 && !cache.exists(); wait++) Thread.sleep(100);
        assertTrue("a failed upload is kept on disk", cache.exists());

        server = StandIns.start(port);
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Robolectric sends no connectivity changes by itself, so each registered callback is told
        // a network is available, which prompts the upload of the stored events.
        for (ConnectivityManager.NetworkCallback callback : shadowOf(cm).getNetworkCallbacks()) callback.onAvailable(cm.getActiveNetwork());
        assertTrue(received("offline_tap"));
        // After a successful upload the file must be gone.
        assertFalse(cache.exists());
    }
}
