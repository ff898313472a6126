package flipboard.activities;

import static flipboard.app.StandInTests.run;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import app.R;
import flipboard.app.AppTestRunner;
import flipboard.app.StandInTests;
import flipboard.gui.FollowButton;
import flipboard.gui.section.SectionLauncher;
import flipboard.service.FlipboardManager;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import stubs.server.StandIns;

/** Unfollow a topic after the code's confirmation; a guest following a person is asked to sign in first. */
@RunWith(AppTestRunner.class)
public class FollowTest {
    private StandIns server;
    private Activity launcher;

    @Before
    public void startApp() throws Exception {
        server = StandInTests.startServer();
        FlipboardManager.getInstance().markFirstLaunchDone();
        // The first launch is marked done before the launcher is built. In this file the built
        // activity serves only as the context that SectionLauncher opens sections from.
        launcher = Robolectric.buildActivity(LaunchActivity.class).setup().get();
    }

    @After
    public void stopServer() throws Exception {
        StandInTests.stop(server);
    }

    /**
     * Searches depth-first, children in index order, and returns the first FollowButton that is
     * itself shown. A hidden button in an earlier branch is skipped rather than ending the search.
     * Returns null when no button is visible, which is what open() polls on.
     */
    private static FollowButton followButton(View view) {
        if (view instanceof FollowButton && view.isShown()) return (FollowButton) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                FollowButton found = followButton(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    private FragmentActivity open(String sectionId) throws Exception {
        // Drains every intent already recorded as started, so the getNextStartedActivity call
        // below returns the one this open call starts, not one left over from setup.
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) { }
        SectionLauncher.forSectionId(sectionId).open(launcher, "test");
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        FragmentActivity section = Robolectric.buildActivity(SectionActivity.class, next).setup().get();
        // its header's follow button shows once the section's items have loaded
        StandInTests.waitFor(() -> followButton(section.getWindow().getDecorView()) != null);
        return section;
    }

    @Test
    public void unfollowATopicAfterConfirming() throws Exception {
        assertTrue(StandInTests.signIn("ava@standin.invalid", "ava-pass-1"));
        String technology = "flipboard/topic%2Ftechnology";
        assertTrue(FlipboardManager.getInstance().getCurrentUser().findSection(technology).isFollowed());
        FragmentActivity topic = open(technology);
        FollowButton follow = followButton(topic.getWindow().getDecorView());
        assertNotNull(follow);
        follow.findViewById(R.id.follow_button_with_counts_following_button).performClick();
        // The confirmation fragment is looked up by its tag only after StandInTests.run, because
        // the tap is expected to have shown it by then.
        run(500);
        DialogFragment confirm = (DialogFragment) topic.getSupportFragmentManager().findFragmentByTag("unfollow_confirmation");
        assertNotNull("the code asks first", confirm);
        ((AlertDialog) confirm.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        run(1000);
        // Unfollowing may either drop the section from the user's list or keep it there marked not
        // followed; both count as success.
        assertTrue(FlipboardManager.getInstance().getCurrentUser().findSection(technology) == null
                || !FlipboardManager.getInstance().getCurrentUser().findSection(technology).isFollowed());
    }

    @Test
    public void aGuestFollowingAPersonIsAskedToSignIn() throws Exception {
        // No signIn here, so the current user is whatever state startApp left.
        FragmentActivity profile = open("flipboard/user%2F1002");
        FollowButton follow = followButton(profile.getWindow().getDecorView());
        assertNotNull(follow);
        follow.findViewById(R.id.follow_button_with_counts_follow_button).performClick();
        run(500);
        DialogFragment prompt = (DialogFragment) profile.getSupportFragmentManager().findFragmentByTag("login");
        assertNotNull("the sign-in prompt", prompt);
        // The tap must not follow: the section is either absent or present but not followed.
        assertFalse(FlipboardManager.getInstance().getCurrentUser().findSection("flipboard/user%2F1002") != null
                && FlipboardManager.getInstance().getCurrentUser().findSection("flipboard/user%2F1002").isFollowed());
    }
}
