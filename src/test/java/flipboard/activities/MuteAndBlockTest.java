package flipboard.activities;

import static flipboard.app.StandInTests.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import app.R;
import flipboard.app.AppTestRunner;
import flipboard.app.StandInTests;
import flipboard.model.UserState;
import flipboard.service.FlipboardManager;
import flipboard.service.UserManager;
import helpers.SocialActions;
import java.time.Duration;
import java.util.Collections;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import stubs.server.StandIns;

/** Muted authors and domains are listed and unmuted; blocked users are listed and unblocked. */
@RunWith(AppTestRunner.class)
public class MuteAndBlockTest {
    private StandIns server;

    @Before
    public void signIn() throws Exception {
        server = StandInTests.startOnboarded();
        StandInTests.signIn("ava@standin.invalid", "ava-pass-1"); // reported once her state is synced
    }

    @After
    public void stopServer() throws Exception {
        StandInTests.stop(server);
    }


    /** Taps the mute/block button of the row that shows [name]; returns the rows' names. */
    private static String tapRow(RecyclerView list, String name, int buttonId) {
        // Reads every row the RecyclerView has laid out, not only the tapped one, so the returned
        // string also records the list's order. Each name ends with ';', so two rows a and b give
        // "a;b;".
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            String text = ((TextView) row.findViewById(R.id.mute_list_item_name)).getText().toString();
            names.append(text).append(';');
            // Every row with a matching name is tapped, so duplicate names each get a click.
            if (text.equals(name)) row.findViewById(buttonId).performClick();
        }
        return names.toString();
    }

    @Test
    public void unmuteAnAuthorKeepsTheDomainMuted() throws Exception {
        UserManager user = FlipboardManager.getInstance().getCurrentUser();
        UserState.MutedAuthor author = new UserState.MutedAuthor();
        author.authorID = "1002";
        author.authorDisplayName = "Ben Okafor";
        author.serviceName = "flipboard";
        // The author is muted in the local user state. The domain is muted as well, so the test
        // can check that unmuting the author leaves the domain muted.
        user.muteAuthors(Collections.singletonList(author));
        user.muteSourceDomain("circuit-weekly.test");
        run(500);

        ActivityController<MuteActivity> controller = Robolectric.buildActivity(MuteActivity.class).setup();
        run(500);
        RecyclerView list = controller.get().findViewById(R.id.mute_list);
        String rows = tapRow(list, "Ben Okafor", R.id.mute_list_item_mute);
        // The domain row is expected before the author row.
        assertEquals("circuit-weekly.test;Ben Okafor;", rows);
        // The state is checked only after the screen is finished and left, so a change the screen
        // applies when it closes is included.
        controller.get().finish();
        StandInTests.leave(controller);
        assertFalse(user.getUserState().isAuthorMuted(author));
        // mutedSourceDomains is read from the stored state data itself.
        assertTrue(user.getUserState().state.data.mutedSourceDomains.contains("circuit-weekly.test"));
    }

    @Test
    public void unblockAUser() throws Exception {
        // blocked as the comment and user menus do
        SocialActions.openUserOptions("1002", new View(RuntimeEnvironment.getApplication()));
        run(1000);
        ActivityController<ManageBlockedUsersActivity> controller = Robolectric.buildActivity(ManageBlockedUsersActivity.class).setup();
        run(1500);
        RecyclerView list = controller.get().findViewById(R.id.blocked_users_list);
        // The one user blocked above is the only row.
        assertEquals(1, list.getChildCount());
        list.getChildAt(0).findViewById(R.id.mute_list_item_mute).performClick();
        controller.get().finish();
        // Pause, then a wait, then stop and destroy: the wait gives work started on pausing time
        // to finish before the activity is destroyed.
        controller.pause();
        run(1500);
        controller.stop().destroy();
        // opened again, the list is empty
        ActivityController<ManageBlockedUsersActivity> again = Robolectric.buildActivity(ManageBlockedUsersActivity.class).setup();
        run(1500);
        // A newly built screen loads its list again, so an empty list shows the unblock reached
        // the state that screen loads from.
        assertEquals(0, ((RecyclerView) again.get().findViewById(R.id.blocked_users_list)).getChildCount());
    }
}
