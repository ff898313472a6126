/*
 * Opens links by building FlipboardUrlHandler with a VIEW intent and reading the activity it
 * starts next. open() drains earlier recorded intents first, so the one it returns belongs to this
 * link. The short-link case asks the backend to shorten a section, opens the short form, and
 * checks that the lengthened intent resolves back to the handler. It then feeds that intent back
 * to the handler. An unknown short link must end in the short_url_404 toast.
 */
package flipboard.service;

import static flipboard.app.StandInTests.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.List;
import app.R;
import flipboard.activities.SectionActivity;
import flipboard.app.AppTestRunner;
import flipboard.app.StandInTests;
import flipboard.galleNex.CreateCustomMagazineActivity;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import stubs.server.StandIns;

/** The app's own links open what they name; a short link is lengthened by the backend first; an unknown one shows the code's error. */
@RunWith(AppTestRunner.class)
public class LinksTest {
    private StandIns server;

    @Before
    public void startApp() throws Exception {
        server = StandInTests.startOnboarded();
    }

    @After
    public void stopServer() throws Exception {
        StandInTests.stop(server);
    }

    private static Intent open(String link) throws InterruptedException {
        // Empties the queue of recorded started activities. The empty loop body is intended: each
        // call consumes one intent.
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) { }
        Activity handler = Robolectric.buildActivity(FlipboardUrlHandler.class, new Intent(Intent.ACTION_VIEW, Uri.parse(link))).setup().get();
        run(300);
        Intent[] next = new Intent[1];
        // The one-element array lets the lambda keep the intent it polled, since a lambda can't
        // assign a local. Each poll consumes one recorded intent.
        StandInTests.waitFor(() -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        return next[0];
    }

    @Test
    public void aSectionLinkAndItsShortLinkOpenTheSection() throws Exception {
        // The section id is encoded twice in the link. %252F decodes once to %2F, so the extra
        // reads flipboard/topic%2Ftechnology.
        Intent section = open("flipboard://showsection/flipboard%2Ftopic%252Ftechnology");
        assertEquals(SectionActivity.class.getName(), section.getComponent().getClassName());
        assertEquals("flipboard/topic%2Ftechnology", section.getStringExtra("extra_section_id"));

        // a short link as the share sheet makes it; the backend lengthens it into the app's own link
        String shortUrl = FlipboardManager.getInstance().getFlapClient().getClient()
                .shortenSection("flipboard/topic%2Ftechnology", "Technology", null, null, null).blockingFirst().result;
        // Only the short URL's last path segment is kept, rebuilt on the short-link host.
        Intent lengthened = open("https://flip.it/" + Uri.parse(shortUrl).getLastPathSegment());
        // The lengthened intent must resolve to the handler itself, so the test passes it back as
        // the system would.
        assertEquals(FlipboardUrlHandler.class.getName(),
                RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(lengthened, 0).activityInfo.name);
        Robolectric.buildActivity(FlipboardUrlHandler.class, lengthened).setup();
        // Read right after setup with no wait, so the app's own link is handled during setup.
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(SectionActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("flipboard/topic%2Ftechnology", opened.getStringExtra("extra_section_id"));
    }

    @Test
    public void aGroupMagazineLinkOpensTheMagazineCreation() throws Exception {
        Robolectric.buildActivity(FlipboardUrlHandler.class, new Intent(Intent.ACTION_VIEW, Uri.parse("flipboard://showcreategroupmagazine?rootTopicId=flipboard%2Ftopic%252Ftravel&title=Travel"))).setup();
        List<String> started = new ArrayList<>();
        StandInTests.waitFor(() -> {
            // Each poll collects every recorded start, since other screens may start before the
            // magazine creation screen.
            for (Intent next; (next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) started.add(next.getComponent().getClassName());
            return started.contains(CreateCustomMagazineActivity.class.getName());
        });
        assertTrue(started.toString(), started.contains(CreateCustomMagazineActivity.class.getName()));
    }

    @Test
    public void anUnknownShortLinkShowsTheCodesError() throws Exception {
        Robolectric.buildActivity(FlipboardUrlHandler.class, new Intent(Intent.ACTION_VIEW, Uri.parse("https://flip.it/unknown"))).setup();
        // The expected text comes from the app's resources rather than a literal.
        String error = RuntimeEnvironment.getApplication().getString(R.string.short_url_404);
        StandInTests.waitFor(() -> ShadowToast.getLatestToast() != null && error.equals(toastText()));
        assertEquals(error, toastText());
    }

    private static String toastText() {
        // The toast uses a custom view, so its text is read from R.id.toast_text.
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.toast_text)).getText().toString();
    }
}
