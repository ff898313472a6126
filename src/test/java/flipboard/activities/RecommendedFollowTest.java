/*
 * Drives first-launch onboarding end to end under Robolectric: invite parameters are written to
 * preferences before the cover activity is built, and then each later screen is built from the
 * intent the screen before it started. The test depends on the screens coming in this order:
 * cover, topic picker, recommended follow, then two edu sheets. startNext takes exactly one
 * started intent per call, so any extra activity started in between would shift every later
 * assertion. FirstLaunchManager.INSTANCE holds the picked topics, so one list links the picker
 * step and the follow step.
 */
package flipboard.activities;

import static flipboard.app.StandInTests.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import app.R;
import app.onboarding.FirstLaunchManager;
import flipboard.app.AppTestRunner;
import flipboard.app.StandInTests;
import flipboard.model.TopicInfo;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import stubs.server.StandIns;

/**
 * A reader who came from Ben's invite link picks topics, is offered Ben, follows him, and the onboarding
 * sheet that follows is the backend's (its text replaces the built-in one); its button leads to the next sheet.
 */
@RunWith(AppTestRunner.class)
public class RecommendedFollowTest {
    private StandIns server;

    /**
     * Runs after every test, failed ones included, so the server started inside the test is always
     * stopped.
     */
    @After
    public void stopServer() throws Exception {
        StandInTests.stop(server);
    }

    /**
     * Polls until the app has started an activity, then builds whatever class the intent's
     * component names, so the caller never has to know which screen comes next.
     */
    private static Activity startNext() throws Exception {
        // The one-slot array lets the lambda store the intent it finds, because a lambda can only
        // capture effectively final locals.
        Intent[] next = new Intent[1];
        StandInTests.waitFor(() -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(next[0].getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(type, next[0]).setup().get();
        // run(500) gives the new screen's startup work time to finish before the caller reads its
        // views.
        run(500);
        return activity;
    }

    @Test
    public void anInvitedReaderFollowsTheInviterAndSeesTheBackendsOnboardingSheet() throws Exception {
        server = StandInTests.startServer();
        // The invite link's parameters, as the link SDK keeps them once it has opened the app (its server can't be reached here)
        RuntimeEnvironment.getApplication().getSharedPreferences("branch_referral_shared_pref", Context.MODE_PRIVATE).edit()
                .putString("bnc_session_params", "{\"remote_id\":\"flipboard/user%2F1002\",\"from_user\":\"flipboard/user%2F1002\","
                        + "\"from_user_name\":\"Ben Okafor\",\"section_title\":\"Rails and Routes\",\"~referring_link\":\"https://invite.standin.invalid/ben\"}")
                .commit();
        // commit writes synchronously, so the invite parameters are stored before the cover
        // activity is built and started.
        Activity cover = Robolectric.buildActivity(FirstLaunchCoverActivity.class).setup().get();
        cover.findViewById(R.id.discover_prompt_continue_button).performClick();
        Activity picker = startNext();
        RecyclerView topics = picker.findViewById(R.id.topics_picker_recycler_view);
        // Waits until the first cell of the first row shows a label, which means the topics have
        // loaded, before the row is read.
        StandInTests.waitFor(() -> ((TextView) ((ViewGroup) topics.getChildAt(0)).getChildAt(0)).getText().length() > 0);
        ViewGroup row = (ViewGroup) topics.getChildAt(0);
        // Clicks the first three visible cells of the row and skips hidden ones, because picked
        // advances only on a click: with cells 0 and 2 hidden, the clicks land on cells 1, 3 and
        // 4.
        for (int i = 0, picked = 0; picked < 3; i++) {
            if (row.getChildAt(i).getVisibility() == View.VISIBLE) {
                row.getChildAt(i).performClick();
                picked++;
            }
        }
        picker.findViewById(R.id.button_continue).performClick();

        Activity recommended = startNext();
        assertEquals(RecommendedFollowActivity.class, recommended.getClass());
        assertEquals("Ben Okafor", ((TextView) recommended.findViewById(R.id.recommended_follow_activity_name_view)).getText().toString());
        assertEquals("Ben recommends Rails and Routes",
                ((TextView) recommended.findViewById(R.id.recommended_follow_activity_proposition_view)).getText().toString());
        recommended.findViewById(R.id.recommended_follow_activity_follow_button).performClick();
        boolean followed = false;
        // Scans the picked topics for the inviter's remote id; once any topic matches, |= keeps
        // followed true.
        for (TopicInfo topic : FirstLaunchManager.INSTANCE.getTopics()) followed |= "flipboard/user%2F1002".equals(topic.getRemoteid());
        assertTrue("Ben is among the picks", followed);

        Activity sheet = startNext();
        assertEquals(EduFullScreenActivity.class, sheet.getClass());
        // This title is not the app's built-in onboarding text, so matching it shows the backend's
        // sheet was used.
        assertEquals("Your feed, your way", ((TextView) sheet.findViewById(R.id.edu_title)).getText().toString());
        sheet.findViewById(R.id.edu_action_button).performClick();
        Activity next = startNext();
        assertEquals(EduFullScreenActivity.class, next.getClass());
        // The second sheet is compared with the app's own string resource, not a literal, so it is
        // the built-in next step.
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.onboarding_share_interests_title),
                ((TextView) next.findViewById(R.id.edu_title)).getText().toString());
    }
}
