package flipboard.activities;

import static flipboard.app.StandInTests.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;
import app.R;
import app.feed.SignInFlow;
import flipboard.app.AppTestRunner;
import flipboard.app.StandInTests;
import flipboard.gui.section.CoreActionsBar;
import flipboard.gui.section.SectionLauncher;
import flipboard.model.FeedItem;
import flipboard.service.FlipboardManager;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import stubs.server.StandIns;

/** J12: an item tapped in a section opens its article; like and share from the detail bar. */
@RunWith(AppTestRunner.class)
public class DetailActivityTest {
    private StandIns server;

    @Before
    public void signIn() throws Exception {
        server = StandInTests.startOnboarded();
        StandInTests.signIn("ava@standin.invalid", "ava-pass-1");
    }

    @After
    public void stopServer() throws Exception {
        StandInTests.stop(server);
    }


    /** Opens the science topic, taps its first story's card, and builds the screen the tap starts. */
    private Activity openFirstStory(FeedItem[] tapped) throws Exception {
        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        SectionLauncher.forSectionId("flipboard/topic%2Fscience").open(from, "test");
        Activity section = Robolectric.buildActivity(SectionActivity.class, shadowOf(from).getNextStartedActivity()).setup().get();
        run(4000);
        View card = null;
        for (TextView t : StandInTests.shown(section.getWindow().getDecorView(), TextView.class)) {
            if (t.getId() == R.id.feedItemTitleText) {
                card = t;
                break;
            }
        }
        assertNotNull("a story is shown", card);
        while (!(card.getTag() instanceof FeedItem && card.hasOnClickListeners())) card = (View) card.getParent();
        tapped[0] = (FeedItem) card.getTag();
        card.performClick();
        Intent detail = shadowOf(section).getNextStartedActivity();
        assertEquals(DetailActivity.class.getName(), detail.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(DetailActivity.class, detail).setup().get();
        run(1000);
        return activity;
    }

    /** Taps the detail bar's button with this description. */
    private static void tapAction(Activity detail, int descriptionId) {
        StandInTests.tap((CoreActionsBar) detail.findViewById(R.id.action_bar), detail.getString(descriptionId));
    }

    @Test
    public void tappedStoryOpensItsArticleAndLikeReachesTheBackend() throws Exception {
        FeedItem[] tapped = new FeedItem[1];
        Activity detail = openFirstStory(tapped);
        WebView web = detail.findViewById(R.id.webview);
        assertEquals(tapped[0].getSourceURL(), shadowOf(web).getLastLoadedUrl());
        assertTrue(tapped[0].getSourceURL().startsWith(server.flapUrl + "/article/"));

        // like from the detail bar: the backend keeps it for the reader
        tapAction(detail, R.string.flip_button_clicked_like);
        run(1500);
        assertEquals(List.of(tapped[0].getId()), server.store.liked("1001"));
    }

    @Test
    public void shareStartsTheShareChooser() throws Exception {
        FeedItem[] tapped = new FeedItem[1];
        Activity detail = openFirstStory(tapped);
        // the device's share chooser, which the app checks for before starting it
        ComponentName system = new ComponentName("android", "com.android.internal.app.ChooserActivity");
        IntentFilter choose = new IntentFilter(Intent.ACTION_CHOOSER);
        choose.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(detail.getPackageManager()).addActivityIfNotPresent(system);
        shadowOf(detail.getPackageManager()).addIntentFilterForActivity(system, choose);
        while (shadowOf(detail).getNextStartedActivity() != null) continue;
        tapAction(detail, R.string.share);
        Intent chooser = shadowOf(detail).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(tapped[0].getSourceURL(), send.getStringExtra(Intent.EXTRA_TEXT));
    }
}
