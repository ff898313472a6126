/*
 * Opens the science topic through SectionLauncher, builds its SectionActivity and taps the first
 * story card, then checks what that tap starts: a DetailActivity showing the story's article, or,
 * with the custom-tabs preference on, a VIEW intent to a browser. The FeedItem behind the card is
 * passed back through a one-element array, so each test can compare URLs, ids and titles against
 * it. The detail tests tap CoreActionsBar buttons by their description and read the results from
 * the server's store or from started intents. The last test builds a detail screen straight from
 * an item added to a followed section.
 */
package flipboard.activities;

import static flipboard.app.StandInTests.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.net.Uri;
import android.os.Bundle;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.browser.customtabs.CustomTabsService;
import androidx.browser.customtabs.CustomTabsSessionToken;
import flipboard.service.Section;
import flipboard.social.IntentShareActivity;
import json.JsonMapper;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import util.Navigator;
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

/** An item tapped in a section opens its article; like and share from the detail bar. */
@RunWith(AppTestRunner.class)
public class DetailActivityTest {
    /**
     * Started fresh for every test and stopped by stopServer.
     */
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
        // The tap's target is checked before the activity is built, so any change in what a tap
        // opens fails here with a clear message.
        Intent detail = tapFirstStory(tapped);
        assertEquals(DetailActivity.class.getName(), detail.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(DetailActivity.class, detail).setup().get();
        run(1000);
        return activity;
    }

    /** Opens the science topic, taps its first story's card, and returns the intent the tap starts. */
    private Intent tapFirstStory(FeedItem[] tapped) throws Exception {
        // A plain Activity serves only as the context SectionLauncher starts from; the next intent
        // it starts opens the section.
        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        SectionLauncher.forSectionId("flipboard/topic%2Fscience").open(from, "test");
        Activity section = Robolectric.buildActivity(SectionActivity.class, shadowOf(from).getNextStartedActivity()).setup().get();
        // The cards are searched only after this run, so they must have appeared within it.
        run(4000);
        View card = null;
        for (TextView t : StandInTests.shown(section.getWindow().getDecorView(), TextView.class)) {
            // Takes the first title in traversal order; the break keeps later cards from replacing
            // it.
            if (t.getId() == R.id.feedItemTitleText) {
                card = t;
                break;
            }
        }
        assertNotNull("a story is shown", card);
        while (!(card.getTag() instanceof FeedItem && card.hasOnClickListeners())) card = (View) card.getParent();
        tapped[0] = (FeedItem) card.getTag();
        card.performClick();
        // The card's click must start an activity from the section; if it starts nothing, this
        // returns null and the caller's getComponent throws.
        return shadowOf(section).getNextStartedActivity();
    }

    /** Taps the detail bar's button with this description. */
    private static void tapAction(Activity detail, int descriptionId) {
        // The detail bar's button is found by its content description, so the tests don't depend
        // on the bar's layout.
        StandInTests.tap((CoreActionsBar) detail.findViewById(R.id.action_bar), detail.getString(descriptionId));
    }

    @Test
    public void tappedStoryOpensItsArticleAndLikeReachesTheBackend() throws Exception {
        FeedItem[] tapped = new FeedItem[1];
        Activity detail = openFirstStory(tapped);
        WebView web = detail.findViewById(R.id.webview);
        // The web view must have loaded exactly the tapped item's source URL, and that URL must be
        // under the test server's /article/ path.
        assertEquals(tapped[0].getSourceURL(), shadowOf(web).getLastLoadedUrl());
        assertTrue(tapped[0].getSourceURL().startsWith(server.flapUrl + "/article/"));

        // like from the detail bar: the backend keeps it for the reader
        tapAction(detail, R.string.flip_button_clicked_like);
        run(1500);
        // The server's liked list for this account must hold exactly one id, the tapped item's.
        assertEquals(List.of(tapped[0].getId()), server.store.liked("1001"));
    }

    @Test
    public void shareListsTheAppsThatTakeTextAndHandsThePickedOneTheStory() throws Exception {
        FeedItem[] tapped = new FeedItem[1];
        Activity detail = openFirstStory(tapped);
        // Registers an activity labelled "Notes" that takes ACTION_SEND with text/plain in the
        // default category, so a chooser that asks the package manager for text handlers lists it.
        ComponentName notes = new ComponentName("com.standin.notes", "com.standin.notes.NewNote");
        IntentFilter send = new IntentFilter(Intent.ACTION_SEND);
        send.addCategory(Intent.CATEGORY_DEFAULT);
        send.addDataType("text/plain");
        shadowOf(detail.getPackageManager()).addActivityIfNotPresent(notes).nonLocalizedLabel = "Notes";
        shadowOf(detail.getPackageManager()).addIntentFilterForActivity(notes, send);
        while (shadowOf(detail).getNextStartedActivity() != null) continue;
        tapAction(detail, R.string.share);
        run(300);
        View row = null;
        // The app list may sit in the activity's own window or in a dialog. The window is searched
        // first, and the latest dialog only if no row was found there.
        for (TextView t : StandInTests.shown(detail.getWindow().getDecorView(), TextView.class)) if ("Notes".contentEquals(t.getText())) row = (View) t.getParent();
        if (row == null) {
            for (TextView t : StandInTests.shown(ShadowDialog.getLatestDialog().getWindow().getDecorView(), TextView.class)) if ("Notes".contentEquals(t.getText())) row = (View) t.getParent();
        }
        assertNotNull("the app is listed", row);
        row.performClick();
        Intent[] sent = new Intent[1];
        // Polls until the picked row starts something; the assignment inside the lambda keeps that
        // intent for the assertions.
        StandInTests.waitFor(() -> (sent[0] = shadowOf(detail).getNextStartedActivity()) != null);
        assertEquals(notes, sent[0].getComponent());
        assertEquals(Intent.ACTION_SEND, sent[0].getAction());
        // The shared text is the story's title, not its URL.
        assertEquals(tapped[0].getTitle(), sent[0].getStringExtra(Intent.EXTRA_TEXT));
    }

    /** A browser's custom tabs service, as the app binds it (only a session is asked of it). */
    private static class TabsService extends CustomTabsService {
        @Override protected boolean warmup(long flags) { return true; }
        @Override protected boolean newSession(CustomTabsSessionToken token) { return true; }
        @Override protected boolean mayLaunchUrl(CustomTabsSessionToken token, Uri url, Bundle extras, List<Bundle> others) { return true; }
        @Override protected Bundle extraCommand(String command, Bundle args) { return null; }
        @Override protected boolean updateVisuals(CustomTabsSessionToken token, Bundle bundle) { return false; }
        @Override protected boolean requestPostMessageChannel(CustomTabsSessionToken token, Uri origin) { return false; }
        @Override protected int postMessage(CustomTabsSessionToken token, String message, Bundle extras) { return 0; }
        @Override protected boolean validateRelationship(CustomTabsSessionToken token, int relation, Uri origin, Bundle extras) { return false; }
        @Override protected boolean receiveFile(CustomTabsSessionToken token, Uri uri, int purpose, Bundle extras) { return false; }
    }

    @Test
    public void withTheLabsSwitchOnAStoryOpensInACustomTab() throws Exception {
        // a browser with a custom tabs service, and the Labs switch on
        ShadowPackageManager apps = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        // A browser whose activity handles http and https VIEW intents, plus a service in the same
        // package answering ACTION_CUSTOM_TABS_CONNECTION; together they let the custom-tabs
        // library find a package that supports tabs.
        ComponentName browser = new ComponentName("com.android.chrome", "com.google.android.apps.chrome.Main");
        IntentFilter view = new IntentFilter(Intent.ACTION_VIEW);
        view.addCategory(Intent.CATEGORY_DEFAULT);
        view.addDataScheme("http");
        view.addDataScheme("https");
        apps.addActivityIfNotPresent(browser);
        apps.addIntentFilterForActivity(browser, view);
        ComponentName tabs = new ComponentName("com.android.chrome", "org.chromium.chrome.browser.customtabs.CustomTabsConnectionService");
        apps.addServiceIfNotPresent(tabs);
        apps.addIntentFilterForService(tabs, new IntentFilter(CustomTabsService.ACTION_CUSTOM_TABS_CONNECTION));
        // Any bindService call to that component receives TabsService's binder, so the app's
        // session request succeeds.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(tabs, new TabsService().onBind(null));
        // commit, not apply, so the preference is written before the tap reads it.
        FlipboardManager.getInstance().getPreferences().edit().putBoolean("pref_key_use_chrome_custom_tabs", true).commit();

        FeedItem[] tapped = new FeedItem[1];
        Intent tab;
        try {
            tab = tapFirstStory(tapped);
        } finally {
            // the switch is kept in the process's preferences: off again for the other tests
            FlipboardManager.getInstance().getPreferences().edit().putBoolean("pref_key_use_chrome_custom_tabs", false).commit();
        }
        assertEquals(Intent.ACTION_VIEW, tab.getAction());
        assertEquals("com.android.chrome", tab.getPackage());
        assertEquals(tapped[0].getSourceURL(), tab.getDataString());
        // The session extra shows the intent was built from a session bound through TabsService.
        assertTrue(tab.hasExtra(CustomTabsIntent.EXTRA_SESSION));
        // the tab's action button opens the app's share sheet over the page
        PendingIntent action = tab.getBundleExtra(CustomTabsIntent.EXTRA_ACTION_BUTTON_BUNDLE).getParcelable(CustomTabsIntent.KEY_PENDING_INTENT);
        FlipboardActivity share = (FlipboardActivity) Robolectric.buildActivity(IntentShareActivity.class, shadowOf(action).getSavedIntent()).setup().get();
        run(300);
        assertTrue(share.getBottomSheetLayout().isSheetShowing());
    }

    @Test
    public void withReaderModeOnALoadedArticleGetsTheReaderScript() throws Exception {
        Activity detail = openFirstStory(new FeedItem[1]);
        WebView web = detail.findViewById(R.id.webview);
        // the page finishes loading (a JVM web view loads nothing and runs no script)
        shadowOf(web).getWebViewClient().onPageFinished(web, shadowOf(web).getLastLoadedUrl());
        // The last script evaluated is the one run after the page finished. It must define the
        // Readability constructor and parse a clone of the document.
        String script = shadowOf(web).getLastEvaluatedJavascript();
        assertTrue(script.contains("function Readability(") && script.contains("new Readability(document.cloneNode(true)).parse()"));
    }

    @Test
    public void aGalleryItemShowsItsCaptionOnlyOnceSet() throws Exception {
        // a photo with a gallery caption and no click-out link, in a followed topic
        Section travel = FlipboardManager.getInstance().getCurrentUser().findSection("flipboard/topic%2Ftravel");
        // An image item with a galleryTitle render hint and no sourceURL; that missing link is
        // what the hidden click-out button at the end checks.
        travel.addUniqueItems(List.of(JsonMapper.fromJson("{\"type\":\"image\",\"id\":\"photo-1\",\"title\":\"Harbour at dawn\","
                + "\"image\":{\"largeURL\":\"" + server.flapUrl + "/img/photo-1.png\"},"
                + "\"customizer\":{\"customizations\":{\"itemRenderHints\":{\"galleryTitle\":\"Harbours\"}}}}", FeedItem.class)));
        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        // Built straight from Navigator.createItemIntent rather than from a tap. No run follows,
        // so the caption must already be set once setup returns.
        Activity detail = Robolectric.buildActivity(DetailActivity.class, Navigator.createItemIntent(from, "photo-1", travel.getRemoteId(), "test", false, null)).setup().get();
        TextView caption = detail.findViewById(R.id.gallery_title);
        assertEquals(View.VISIBLE, caption.getVisibility());
        assertEquals("Harbours", caption.getText().toString());
        assertEquals(View.GONE, detail.findViewById(R.id.click_out_button).getVisibility());
    }
}
