/*
 * Walks one service account through its whole life on the accounts screen. It finds the service's
 * row and follows the login screen's web page by sending its form straight to the server. The
 * redirect answer goes back to the page's WebView client, and the test checks that the row then
 * shows the account's screen name. It then opens the service's lists screen and signs out from its
 * toolbar. A recreated screen must not show the old confirmation, and confirming on the new one
 * removes the service on the server and from the row.
 */
package app.drawer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import app.R;
import flipboard.activities.GenericFragmentActivity;
import flipboard.activities.ServiceListActivity;
import flipboard.activities.ServiceLoginActivity;
import flipboard.app.AppTestRunner;
import flipboard.app.StandInTests;
import flipboard.model.ConfigService;
import flipboard.service.FlipboardManager;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import stubs.server.StandIns;

/**
 * The accounts list offers the services to add; one connected through its web login page is listed as signed in,
 * then signed out of from its lists' toolbar.
 */
@RunWith(AppTestRunner.class)
public class AccountsTest {
    private StandIns server;

    @After
    public void stopServer() throws Exception {
        StandInTests.stop(server);
    }

    /**
     * Returns the index of the first ConfigService row whose id matches, skipping rows of other
     * types, or -1 if there is none. For example, rows [header, facebook, twitter] give 2 for
     * "twitter".
     */
    private static int position(ListView list, String serviceId) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object row = list.getAdapter().getItem(i);
            if (row instanceof ConfigService && serviceId.equals(((ConfigService) row).id)) return i;
        }
        return -1;
    }

    @Test
    public void aServiceConnectedThroughItsLoginPageIsListedAsSignedInThenSignedOut() throws Exception {
        server = StandInTests.startOnboarded();
        assertTrue(StandInTests.signIn("ava@standin.invalid", "ava-pass-1"));
        // the accounts screen, as the account settings' row opens it
        Intent intent = GenericFragmentActivity.createIntentWithToolbarStyle(RuntimeEnvironment.getApplication(), "Accounts", 2, "settings", 1);
        Activity accounts = Robolectric.buildActivity(GenericFragmentActivity.class, intent).setup().get();
        // A one-element array, because the lambda below must assign the list and Java lambdas
        // can't assign a local variable.
        ListView[] list = new ListView[1];
        // Stores the found ListView as a side effect, so later steps use the same list the
        // condition saw holding the row.
        StandInTests.waitFor(() -> !StandInTests.shown(accounts.getWindow().getDecorView(), ListView.class).isEmpty()
                && position(list[0] = StandInTests.shown(accounts.getWindow().getDecorView(), ListView.class).get(0), "twitter") >= 0);
        int row = position(list[0], "twitter");
        assertTrue("the service is offered", row >= 0);
        // The click starts an activity that Robolectric records instead of launching;
        // getNextStartedActivity takes that intent off the record.
        list[0].performItemClick(null, row, row);
        Intent login = shadowOf(accounts).getNextStartedActivity();
        assertEquals(ServiceLoginActivity.class.getName(), login.getComponent().getClassName());

        Activity page = Robolectric.buildActivity(ServiceLoginActivity.class, login).setup().get();
        WebView web = StandInTests.shown(page.getWindow().getDecorView(), WebView.class).get(0);
        String loginUrl = shadowOf(web).getLastLoadedUrl();
        assertNotNull(loginUrl);
        // the page's form, filled in and sent as the browser sends it; its answer redirects to the app's own link
        HttpURLConnection form = (HttpURLConnection) new URL(loginUrl + "&screenname=ava.posts&password=secret&connect=1").openConnection();
        // Redirects are not followed, so the Location header of the redirect answer itself can be
        // read; following it would lose the link.
        form.setInstanceFollowRedirects(false);
        String redirect = form.getHeaderField("Location");
        form.disconnect();
        // Hands the redirect to the page's client as the WebView would when navigating, so the
        // login activity handles the app's own link.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, redirect);
        StandInTests.waitFor(() -> FlipboardManager.getInstance().getCurrentUser().findAccountByService("twitter") != null);
        assertNotNull(FlipboardManager.getInstance().getCurrentUser().findAccountByService("twitter"));

        StandInTests.run(500);
        // The row is looked up by id again rather than reusing the earlier index, since the list's
        // order may change after it refreshes.
        Object listed = list[0].getAdapter().getItem(position(list[0], "twitter"));
        assertEquals("ava.posts", String.valueOf(((ConfigService) listed).description));

        // its row opens its lists, whose toolbar offers sign-out; the code's confirmation, then the backend's removeService
        list[0].performItemClick(null, position(list[0], "twitter"), 0);
        // The ActivityController is kept, not just the activity, so the screen can be recreated
        // later.
        ActivityController<ServiceListActivity> listsScreen = Robolectric.buildActivity(ServiceListActivity.class, shadowOf(accounts).getNextStartedActivity()).setup();
        FragmentActivity lists = listsScreen.get();
        // the lists page shows the account's lists: the backend's rows, read as the rows the drawer opens
        BooleanSupplier listShown = () -> StandInTests.shown(lists.getWindow().getDecorView(), TextView.class).stream()
                .anyMatch(t -> "ava.posts".contentEquals(t.getText()));
        StandInTests.waitFor(listShown);
        assertTrue("the account's list is shown", listShown.getAsBoolean());
        // performIdentifierAction returns true only when some handler took the item.
        assertTrue(((Toolbar) lists.findViewById(R.id.content_drawer_toolbar)).getMenu().performIdentifierAction(R.id.menu_sign_out, 0));
        StandInTests.run(500);
        // the screen is made again (turned) with the confirmation up: the confirmation, which can't be rebuilt, is closed
        listsScreen.recreate();
        StandInTests.run(500);
        FragmentActivity relisted = listsScreen.get();
        assertNull("no empty confirmation", relisted.getSupportFragmentManager().findFragmentByTag("sign_out"));
        // Sign-out is asked again on the recreated activity, since the first confirmation no
        // longer exists.
        assertTrue(((Toolbar) relisted.findViewById(R.id.content_drawer_toolbar)).getMenu().performIdentifierAction(R.id.menu_sign_out, 0));
        StandInTests.run(500);
        DialogFragment confirm = (DialogFragment) relisted.getSupportFragmentManager().findFragmentByTag("sign_out");
        ((AlertDialog) confirm.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Checks the services the server stores for user 1001, so removal is confirmed on the
        // server side and not only in the app.
        StandInTests.waitFor(() -> !server.store.services("1001").contains("twitter"));
        assertFalse(server.store.services("1001").contains("twitter"));
        StandInTests.run(500);
        // The accounts activity built earlier is still alive, so its list is read again, with the
        // row found by id.
        listed = list[0].getAdapter().getItem(position(list[0], "twitter"));
        // assertNotEquals accepts any description except the screen name, so the test does not
        // depend on the signed-out row's exact text.
        assertNotEquals("no longer listed as signed in", "ava.posts", String.valueOf(((ConfigService) listed).description));
    }
}
