/*
 * Signs up a new email account through AccountLoginActivity's email steps, opens the science topic
 * with SectionLauncher, and follows the topic with its follow button. It then checks that the
 * StandIns server kept the follow and that the feed shows only science articles from the server's
 * own data. The steps must run in this order: the follow needs the signed-up user, and the user's
 * state comes back from the server only after the app pushes it. The collect helper walks a view
 * tree depth first; it finds the follow button and also gathers the feed titles.
 */
package flipboard.activities;

import static flipboard.app.StandInTests.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import app.R;
import com.google.gson.JsonElement;
import flipboard.app.AppTestRunner;
import flipboard.app.StandInTests;
import flipboard.gui.FollowButton;
import flipboard.gui.actionbar.FLToolbar;
import flipboard.gui.section.SectionLauncher;
import flipboard.model.TocSection;
import flipboard.service.FlipboardManager;
import flipboard.service.UserManager;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import stubs.server.StandIns;

/** Against the stand-in backend: sign up with email, follow a topic, read its feed. */
@RunWith(AppTestRunner.class)
public class SignUpFollowTopicTest {
    private static final String SCIENCE = "flipboard/topic%2Fscience";
    private StandIns server;

    @Before
    public void startServer() throws Exception {
        server = StandInTests.startServer();
        FlipboardManager.getInstance().markFirstLaunchDone();
    }

    @After
    public void stopServer() throws Exception {
        StandInTests.stop(server);
    }


    /**
     * Adds the view itself before visiting its children, and it searches inside matching
     * ViewGroups too, so nested matches are all added in pre-order.
     */
    private static <T extends View> void collect(View view, Class<T> type, List<T> out) {
        if (type.isInstance(view)) out.add(type.cast(view));
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), type, out);
        }
    }

    @Test
    @SuppressWarnings("unchecked")
    public void signUpFollowTopicAndReadItsFeed() throws Exception {
        Intent signUp = AccountLoginActivity.createIntent(RuntimeEnvironment.getApplication(), false, false, "test");
        Activity login = Robolectric.buildActivity(AccountLoginActivity.class, signUp).setup().get();
        // The email address goes into the edittext_phone field. Each next button is followed by a
        // run() pause, so each request finishes before the next field is filled.
        login.findViewById(R.id.email_button).performClick();
        ((EditText) login.findViewById(R.id.edittext_phone)).setText("new.reader@standin.invalid");
        login.findViewById(R.id.email_next).performClick();
        run(1500);
        ((EditText) login.findViewById(R.id.edittext_password)).setText("reader-pass");
        login.findViewById(R.id.email_next).performClick();
        run(2000);
        ((EditText) login.findViewById(R.id.edittext_full_name)).setText("New Reader");
        login.findViewById(R.id.details_next).performClick();
        run(1500);
        UserManager user = FlipboardManager.getInstance().getCurrentUser();
        // A finishing login activity, an existing account and a uid together show that sign-up
        // completed.
        assertTrue(login.isFinishing());
        assertFalse("a signed-up account", user.isFlipboardAccountMissing());
        assertTrue(user.hasUid());

        // the topic opens as a link to it does; its header offers to follow it
        SectionLauncher.forSectionId(SCIENCE).open(login, "test");
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // Skips intents started before this one until the SectionActivity intent appears; if none
        // appears, next becomes null.
        while (next != null && !next.getComponent().getClassName().equals(SectionActivity.class.getName())) {
            next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        Activity topic = Robolectric.buildActivity(SectionActivity.class, next).setup().get();
        run(3000);
        // the toolbar's follow row names the topic
        assertEquals("Add Science to your feed", StandInTests.shown(topic.getWindow().getDecorView(), FLToolbar.class).get(0).getMenu().findItem(R.id.menu_follow).getTitle().toString());
        List<FollowButton> follow = new ArrayList<>();
        collect(topic.getWindow().getDecorView(), FollowButton.class, follow);
        assertFalse(follow.isEmpty());
        // The follow state is set locally first, so isFollowed holds right after the click and
        // before any server round trip.
        follow.get(0).findViewById(R.id.follow_button_with_counts_follow_button).performClick();
        assertTrue(user.findSection(SCIENCE).isFollowed());
        // the state is pushed (a timer, in real time) 5 s after the change; the backend's answer becomes the user's state
        for (int wait = 0; wait < 100 && user.getUserState() == null; wait++) {
            run(100);
            Thread.sleep(100);
        }
        boolean pushed = false;
        // Once any table-of-contents section of the returned state matches the topic, |= keeps
        // pushed true.
        for (TocSection toc : user.getUserState().state.data.tocSections) pushed |= SCIENCE.equals(toc.getRemoteid());
        assertTrue("the backend keeps the followed topic", pushed);

        // its feed: the stand-in's science articles
        Set<String> science = new HashSet<>();
        // Builds the expected titles from the server's article data: an article counts if its
        // topics array, as JSON text, contains the quoted string science.
        for (JsonElement a : server.store.data.getAsJsonArray("articles")) {
            if (a.getAsJsonObject().getAsJsonArray("topics").toString().contains("\"science\"")) {
                science.add(a.getAsJsonObject().get("title").getAsString());
            }
        }
        List<TextView> texts = new ArrayList<>();
        collect(topic.getWindow().getDecorView(), TextView.class, texts);
        List<String> titles = new ArrayList<>();
        for (TextView t : texts) if (t.getId() == R.id.feedItemTitleText) titles.add(t.getText().toString());
        assertFalse(titles.isEmpty());
        // containsAll, not equality, because the screen need not show every science article; what
        // it does show must all be science.
        assertTrue(titles + " are science articles", science.containsAll(titles));
    }
}
