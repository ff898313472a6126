/*
 * Tests the email login screen against a test server started fresh before each test and stopped
 * after it. open builds the activity in log-in or sign-up mode and chooses email entry. enterEmail
 * and enterPassword then each fill a field, press next and advance the looper for the round trip,
 * so they must be called in that order. Outcomes are read from the current user returned by
 * user(): its uid, whether its account is missing, and the latest dialog shown.
 */
package flipboard.activities;

import static flipboard.app.StandInTests.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import app.R;
import com.google.gson.JsonObject;
import flipboard.app.AppTestRunner;
import flipboard.app.StandInTests;
import flipboard.service.FlipboardManager;
import flipboard.service.UserManager;
import java.time.Duration;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import stubs.server.StandIns;

/** Log in with email and password, by a sign-in link; a wrong password, a bad or taken email; the old entry hands on. */
@RunWith(AppTestRunner.class)
public class AccountLoginTest {
    private static final String EMAIL = "ava@standin.invalid"; // an account in stubs/data/catalog.json
    private StandIns server;

    @Before
    public void startServer() throws Exception {
        server = StandInTests.startServer();
        // Done before any activity is built, since every test opens its screen only after this
        // hook.
        FlipboardManager.getInstance().markFirstLaunchDone();
    }

    @After
    public void stopServer() throws Exception {
        StandInTests.stop(server);
    }


    /**
     * loginOnly picks plain log-in when true and the sign-up flow when false; pressing the email
     * button leaves the form on the email entry step.
     */
    private static Activity open(boolean loginOnly) {
        Intent intent = AccountLoginActivity.createIntent(RuntimeEnvironment.getApplication(), loginOnly, false, "test");
        Activity login = Robolectric.buildActivity(AccountLoginActivity.class, intent).setup().get();
        login.findViewById(R.id.email_button).performClick();
        return login;
    }

    /**
     * The email and password steps share the email_next button; run then advances the main looper
     * long enough for the server's answer to be handled.
     */
    private static void enterEmail(Activity login, String email) throws Exception {
        ((EditText) login.findViewById(R.id.edittext_phone)).setText(email);
        login.findViewById(R.id.email_next).performClick();
        run(1500);
    }

    private static void enterPassword(Activity login, String password) throws Exception {
        ((EditText) login.findViewById(R.id.edittext_password)).setText(password);
        login.findViewById(R.id.email_next).performClick();
        run(2000);
    }

    private static UserManager user() {
        return FlipboardManager.getInstance().getCurrentUser();
    }

    @Test
    public void logInWithEmailAndPassword() throws Exception {
        Activity login = open(true);
        enterEmail(login, EMAIL);
        enterPassword(login, "ava-pass-1");
        // Success closes the screen and sets the current user to the server's uid 1001, with its
        // account present.
        assertTrue(login.isFinishing());
        assertEquals("1001", user().uid);
        assertFalse(user().isFlipboardAccountMissing());
    }

    @Test
    public void wrongPasswordShowsTheLoginError() throws Exception {
        Activity login = open(true);
        enterEmail(login, EMAIL);
        enterPassword(login, "not-her-password");
        // On failure the screen stays open and the current user still has no account.
        assertFalse(login.isFinishing());
        assertTrue(user().isFlipboardAccountMissing());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        TextView message = dialog.findViewById(android.R.id.message);
        // the backend's wrong-password code (1107) shows the code's login error and keeps the form for a retry
        assertEquals(login.getString(R.string.login_error), message.getText().toString());
    }

    @Test
    public void signUpChecksTheEmail() throws Exception {
        Activity signUp = open(false);
        ((EditText) signUp.findViewById(R.id.edittext_phone)).setText("not an address");
        // Next is disabled from the shape of the text alone, before any request is made.
        assertFalse("next is refused for what is neither an email nor a username", signUp.findViewById(R.id.email_next).isEnabled());
        // a taken email turns the sign-up into a log-in: the password page offers the account help link
        enterEmail(signUp, EMAIL);
        assertEquals(View.VISIBLE, signUp.findViewById(R.id.link_account_help).getVisibility());
        enterPassword(signUp, "ava-pass-1");
        assertEquals("1001", user().uid);
    }

    @Test
    public void logInByALinkSentByEmail() throws Exception {
        Activity login = open(true);
        enterEmail(login, EMAIL);
        login.findViewById(R.id.login_switch_email).performClick();
        run(1500);
        // The newest outbox entry is the mail just requested; its email and token fields feed
        // startFromLoginLink.
        JsonObject mail = server.store.outbox.get(server.store.outbox.size() - 1);
        assertEquals(EMAIL, mail.get("to").getAsString());
        // the link in the mail opens the app, which hands its email and token on to the login screen
        AccountLoginActivity.startFromLoginLink(login, mail.get("email").getAsString(), mail.get("token").getAsString());
        // startFromLoginLink only records a started intent; the test builds that activity itself
        // and gives it time to finish the login.
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        Robolectric.buildActivity(AccountLoginActivity.class, next).setup();
        run(2000);
        assertEquals("1001", user().uid);
    }

    @Test
    public void oldLoginScreenHandsOnToTheNewOne() {
        Robolectric.buildActivity(LoginActivity.class).setup();
        // The forwarding intent is recorded on the application shadow, not on an activity.
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(AccountLoginActivity.class.getName(), next.getComponent().getClassName());
    }
}
