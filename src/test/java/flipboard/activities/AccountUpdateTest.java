/*
 * Walks one signed-in user through a profile edit, an email change, a password change and a
 * log-out, then proves the password change by signing in with each password. Each screen is built
 * with Robolectric, filled through its view ids and submitted, then given looper time before its
 * finishing state is checked. account() re-reads the current user's account after each step, so
 * its name and email reflect the server's answers. The steps depend on one another: the email and
 * password pages need the current password, and the final sign-ins use the changed email.
 */
package flipboard.activities;

import static flipboard.app.StandInTests.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import app.R;
import app.feed.SignInFlow;
import flipboard.app.AppTestRunner;
import flipboard.app.StandInTests;
import flipboard.service.Account;
import flipboard.service.FlipboardManager;
import java.time.Duration;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import stubs.server.StandIns;

/** A signed-in user updates the profile, the email and the password, and logs out; invalid input is refused. */
@RunWith(AppTestRunner.class)
public class AccountUpdateTest {
    private StandIns server;

    @Before
    public void signIn() throws Exception {
        server = StandInTests.startOnboarded();
        // ava, an account of the stand-in's data, as the login screen signs her in
        StandInTests.signIn("ava@standin.invalid", "ava-pass-1"); // reported once her state is synced
    }

    @After
    public void stopServer() throws Exception {
        StandInTests.stop(server);
    }


    /**
     * Looked up on every call, so each assertion sees the current user's data at that moment.
     */
    private static Account account() {
        return FlipboardManager.getInstance().getCurrentUser().findAccountByService("flipboard");
    }

    /**
     * GenericActivity picks which page to show from the int extra extra_generic_page.
     */
    private static Activity page(int page) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GenericActivity.class).putExtra("extra_generic_page", page);
        return Robolectric.buildActivity(GenericActivity.class, intent).setup().get();
    }

    @Test
    public void updateProfileEmailAndPasswordThenLogOut() throws Exception {
        Activity update = Robolectric.buildActivity(UpdateAccountActivity.class).setup().get();
        EditText name = update.findViewById(R.id.update_account_name);
        assertEquals("Ava Lindqvist", name.getText().toString());
        TextView save = update.findViewById(R.id.update_account_action_button);
        name.setText("");
        // Emptying the name disables save at once, without any request.
        assertFalse("a blank name is refused", save.isEnabled());
        name.setText("Ava L.");
        ((EditText) update.findViewById(R.id.update_account_bio)).setText("Bridges, bread and birds.");
        // Looper time lets the edited fields update the button before it is checked and clicked.
        run(1000);
        assertTrue(save.isEnabled());
        save.performClick();
        run(2000);
        assertTrue(update.isFinishing());
        assertEquals("Ava L.", account().getName());

        Activity email = page(GenericActivity.PAGE_CHANGE_EMAIL);
        ((EditText) email.findViewById(R.id.change_email_password)).setText("ava-pass-1");
        ((EditText) email.findViewById(R.id.change_email_new)).setText("not an address");
        // With the current password filled in, only the malformed email keeps the button disabled.
        assertFalse("a malformed email is refused", email.findViewById(R.id.change_email_button).isEnabled());
        ((EditText) email.findViewById(R.id.change_email_new)).setText("ava.new@standin.invalid");
        assertTrue(email.findViewById(R.id.change_email_button).isEnabled());
        email.findViewById(R.id.change_email_button).performClick();
        run(2000);
        assertTrue(email.isFinishing());
        assertEquals("ava.new@standin.invalid", account().getEmail());

        Activity password = page(GenericActivity.PAGE_UPDATE_PASSWORD);
        ((EditText) password.findViewById(R.id.update_password_existing)).setText("ava-pass-1");
        ((EditText) password.findViewById(R.id.update_password_new)).setText("ava-pass-2");
        password.findViewById(R.id.update_password_button).performClick();
        run(2000);
        assertTrue(password.isFinishing());

        Activity logOut = Robolectric.buildActivity(LogOutActivity.class).setup().get();
        run(500);
        // The log-out confirmation is a DialogFragment tagged sign_out; its positive button
        // performs the log-out.
        DialogFragment confirm = (DialogFragment) ((FragmentActivity) logOut).getSupportFragmentManager().findFragmentByTag("sign_out");
        ((AlertDialog) confirm.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        run(2000);
        assertTrue(logOut.isFinishing());
        assertTrue(FlipboardManager.getInstance().getCurrentUser().isFlipboardAccountMissing());

        // the new password signs her in; the old one no longer does
        boolean[] signedIn = new boolean[2];
        SignInFlow.INSTANCE.signInWithEmail("ava.new@standin.invalid", "ava-pass-1", null, true, listener(signedIn, 0));
        run(2000);
        SignInFlow.INSTANCE.signInWithEmail("ava.new@standin.invalid", "ava-pass-2", null, true, listener(signedIn, 1));
        // Only the second sign-in is awaited; the first had its 2000 ms and must have left slot 0
        // false by now.
        StandInTests.waitFor(() -> signedIn[1]);
        assertFalse(signedIn[0]);
        assertTrue(signedIn[1]);
    }

    /**
     * Sets result[index] on success only; errors leave the slot false, which is how a refused
     * password shows up here.
     */
    private static SignInFlow.SignInResultListener listener(boolean[] result, int index) {
        return new SignInFlow.SignInResultListener() {
            @Override public void onSuccess(SignInFlow.SignInMethod method, boolean existing, SignInFlow.Credentials credentials) { result[index] = true; }
            @Override public void onError(String message, SignInFlow.Credentials credentials) {}
        };
    }
}
