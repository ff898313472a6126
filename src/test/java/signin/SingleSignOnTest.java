/*
 * A Robolectric test that opens the login screen against a server started before it and stopped
 * after it. It checks which single-sign-on buttons the test device offers, then taps the Twitter
 * button to confirm that the failure ends in a dialog titled with the app's generic login error.
 */
package signin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;
import app.R;
import flipboard.activities.AccountLoginActivity;
import flipboard.app.AppTestRunner;
import flipboard.app.StandInTests;
import flipboard.service.FlipboardManager;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import stubs.server.StandIns;

/** The sign-on buttons the device can offer show; a provider that can't answer here ends in the code's login error. */
@RunWith(AppTestRunner.class)
public class SingleSignOnTest {
    /**
     * A new server for each run, started in startServer and stopped in stopServer.
     */
    private StandIns server;

    @Before
    public void startServer() throws Exception {
        server = StandInTests.startServer();
        // First launch is marked done before the login activity is built, as the other tests in
        // this suite do.
        FlipboardManager.getInstance().markFirstLaunchDone();
    }

    @After
    public void stopServer() throws Exception {
        StandInTests.stop(server);
    }

    @Test
    public void twitterCantBeReachedAndTheLoginErrorShows() throws Exception {
        Intent intent = AccountLoginActivity.createIntent(RuntimeEnvironment.getApplication(), true, false, "test");
        Activity login = Robolectric.buildActivity(AccountLoginActivity.class, intent).setup().get();
        // no Play services on this device: no Google button; no Samsung account app: no Samsung button
        assertEquals(View.GONE, login.findViewById(R.id.google_button).getVisibility());
        assertEquals(View.GONE, login.findViewById(R.id.samsung_button).getVisibility());
        // Facebook stays visible, so buttons are hidden per provider, not all at once.
        assertEquals(View.VISIBLE, login.findViewById(R.id.facebook_button).getVisibility());
        login.findViewById(R.id.twitter_button).performClick();
        StandInTests.run(500);
        // The latest dialog shown, or null if the click showed none; the assertion below turns
        // that case into a clear failure.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull("the login error", dialog);
        // Compared against the app's own string resource, so the check holds whatever the locale.
        assertEquals(login.getString(R.string.generic_login_err_title), ((TextView) dialog.findViewById(R.id.alertTitle)).getText().toString());
    }
}
