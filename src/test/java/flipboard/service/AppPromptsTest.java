/*
 * Starts the server with a minimum and a latest app version set far above any real one. It runs
 * the launch screen and builds the home screen from the intent that launch started. It then waits
 * for the dialog fragment tagged "upgrade" and checks that it shows only the positive button and
 * that cancelling it finishes home. The server is created inside the test and stopped after it.
 */
package flipboard.service;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import flipboard.activities.LaunchActivity;
import flipboard.app.AppTestRunner;
import flipboard.app.StandInTests;
import flipboard.gui.board.HomeCarouselActivity;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import stubs.server.StandIns;

/**
 * A version the backend's config requires prompts an update on the home screen, with no cancel; cancelling closes
 * it. (One case a process: the app keeps its config, and the prompt shows at most once a day.)
 */
@RunWith(AppTestRunner.class)
public class AppPromptsTest {
    private StandIns server;

    @After
    public void stopServer() throws Exception {
        StandInTests.stop(server);
    }

    @Test
    public void aRequiredVersionIsPromptedWithNoCancelAndCancellingClosesHome() throws Exception {
        server = StandInTests.startServer();
        server.store.data.getAsJsonObject("config").addProperty("appMinimumVersion", "999.0.0");
        server.store.data.getAsJsonObject("config").addProperty("appLatestVersion", "999.0.0");
        FlipboardManager.getInstance().markFirstLaunchDone();
        Robolectric.buildActivity(LaunchActivity.class).setup();
        // The intent LaunchActivity started is read from the application shadow and used to build
        // the home screen, so home gets the same extras.
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        StandInTests.run(500);
        FragmentActivity home = Robolectric.buildActivity(HomeCarouselActivity.class, next).setup().get();
        // The prompt is added asynchronously, so the test waits for the tag to appear before
        // reading it.
        StandInTests.waitFor(() -> home.getSupportFragmentManager().findFragmentByTag("upgrade") != null);
        DialogFragment prompt = (DialogFragment) home.getSupportFragmentManager().findFragmentByTag("upgrade");
        assertNotNull("the update prompt", prompt);
        AlertDialog dialog = (AlertDialog) prompt.getDialog();
        assertTrue(dialog.getButton(DialogInterface.BUTTON_POSITIVE).isShown());
        // The negative button is hidden, so the update can't be skipped from the dialog.
        assertFalse("a required update can't be skipped", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).isShown());
        // Cancelling, as the back key would, must leave the home activity finishing.
        dialog.cancel();
        StandInTests.run(300);
        assertTrue(home.isFinishing());
    }
}
