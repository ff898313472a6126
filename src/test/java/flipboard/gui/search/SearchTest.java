/*
 * Checks search and the explore tab against a StandIns server. @Before opens a topic section,
 * calls its onSearchRequested and builds the SearchPhoneActivity from the queued intent, keeping
 * the result flipper, the query field and the results pager in fields that every test shares. The
 * showing helper polls until the flipper shows the wanted child; shown, texts and page read what
 * is on screen, and catalog reads the server's data to build the lists the tests expect. explore
 * and page(ViewPager2) build the home screen from a launcher or link intent and return the explore
 * pager and its current list.
 */
package flipboard.gui.search;

import static flipboard.app.StandInTests.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.net.Uri;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;
import androidx.viewpager2.widget.ViewPager2;
import com.google.android.material.tabs.TabLayout;
import app.R;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import flipboard.activities.SectionActivity;
import flipboard.app.AppTestRunner;
import flipboard.app.StandInTests;
import flipboard.gui.ContentDrawerAdapter2;
import flipboard.gui.ExploreTabViewHolder;
import flipboard.gui.section.SectionLauncher;
import flipboard.service.FlipboardManager;
import flipboard.service.FlipboardUrlHandler;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;
import search.ErrorItem;
import search.SearchTabsAdapter;
import stubs.server.StandIns;
import flipboard.activities.LaunchActivity;
import app.feed.section.TvHomeView;

/** Search against the stand-in backend, opened by a section's search request. A tall screen lays all rows out. */
@RunWith(AppTestRunner.class)
@Config(qualifiers = "w400dp-h2000dp")
public class SearchTest {
    private StandIns server;
    private Activity search;
    private ViewFlipper flipper;
    private EditText input;
    private ViewPager pager;

    @Before
    public void openSearch() throws Exception {
        server = StandInTests.startServer();
        FlipboardManager.getInstance().markFirstLaunchDone();
        // The section id is percent-encoded: topic%2Ftravel is topic/travel with its slash
        // escaped.
        Intent section = SectionLauncher.forSectionId("flipboard/topic%2Ftravel").createIntent(RuntimeEnvironment.getApplication(), "test", null, null);
        Robolectric.buildActivity(SectionActivity.class, section).setup().get().onSearchRequested();
        // onSearchRequested only queues an intent; the search activity is then built from it, so
        // these two steps must run in this order.
        search = Robolectric.buildActivity(SearchPhoneActivity.class, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup().get();
        flipper = search.findViewById(R.id.search_view_result_view_flipper);
        input = search.findViewById(R.id.search_view_input);
        pager = search.findViewById(R.id.search_result_viewpager);
        run(1000);
    }

    @After
    public void stopServer() throws Exception { StandInTests.stop(server); }


    /** Waits (typing is debounced in real time) until the panel shows [child]: 0 suggestions, 1 typeahead, 3 results. */
    private int showing(int child) throws InterruptedException {
        // Polls in 100 ms steps for at most 5000 ms of wall-clock time, then runs 300 ms more so
        // the child's rows settle; it returns the child actually shown, so callers assert on it.
        for (long end = System.currentTimeMillis() + 5000; flipper.getDisplayedChild() != child && System.currentTimeMillis() < end; ) run(100);
        run(300);
        return flipper.getDisplayedChild();
    }

    /** The shown texts under [view], upper-cased as headers and topic tags are; [texts] finds the TextViews with [id] (0: all). */
    private static List<String> shown(View view) {
        // isShown drops the hidden TextViews that texts(view, 0) also returns, and upper-casing
        // lets rows be compared however they are cased.
        return texts(view, 0).stream().filter(View::isShown).map(t -> t.getText().toString().toUpperCase()).collect(Collectors.toList());
    }

    private static List<TextView> texts(View view, int id) {
        List<TextView> out = new ArrayList<>();
        // An id of 0 matches every TextView, hidden ones included.
        if (view instanceof TextView && (id == 0 || view.getId() == id)) out.add((TextView) view);
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) out.addAll(texts(((ViewGroup) view).getChildAt(i), id));
        return out;
    }

    private static boolean showsTitle(List<String> texts, String title) {
        // endsWith rather than equals lets a row carry a prefix before the title and still match.
        return texts.stream().anyMatch(t -> t.endsWith(title.toUpperCase()));
    }

    /** The results page of the current tab. */
    private ViewGroup page() {
        // The pager's child index need not equal the tab position, so the page is found by
        // matching each RecyclerView's adapter with the adapter SearchTabsAdapter holds for the
        // current item.
        Object current = ((SearchTabsAdapter) pager.getAdapter()).getAdapterAt(pager.getCurrentItem());
        for (int i = 0; i < pager.getChildCount(); i++) if (((RecyclerView) pager.getChildAt(i)).getAdapter() == current) return (ViewGroup) pager.getChildAt(i);
        throw new AssertionError("no page for tab " + pager.getCurrentItem());
    }

    /** The stand-in's entries of [kind] with [word] in one of [fields]. */
    private List<JsonObject> catalog(String kind, String word, String... fields) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonElement e : server.store.data.getAsJsonArray(kind)) {
            // A field counts only if the entry has it; only the field is lower-cased, so callers
            // must pass [word] in lower case, and "and" then matches a description containing
            // "Band".
            if (Stream.of(fields).anyMatch(f -> e.getAsJsonObject().has(f) && e.getAsJsonObject().get(f).getAsString().toLowerCase().contains(word))) out.add(e.getAsJsonObject());
        }
        return out;
    }

    /**
     * Sends one ENTER key-down to the query field, which submits the typed text as a search.
     */
    private void enter() { input.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER)); }

    @Test
    public void typeaheadSearchSeeMoreOpenAResultStoriesAndRecentSearches() throws Exception {
        // an empty query shows the trending searches
        assertEquals(0, flipper.getDisplayedChild());
        List<String> trending = FlipboardManager.getInstance().getTrendingSearches();
        assertFalse(trending.isEmpty());
        for (String t : trending) assertTrue(t + " is shown", showsTitle(shown(flipper.getCurrentView()), t));

        // typing: the query, then the stand-in's matches (all seven topics match "and")
        List<JsonObject> topics = catalog("topics", "and", "description");
        // This count fixes the server data that the later checks rely on: three topics on the
        // first tab, all seven on the topic tab.
        assertEquals(7, topics.size());
        input.setText("and");
        assertEquals(1, showing(1));
        List<String> typeahead = shown(flipper.getCurrentView());
        // The first typeahead row repeats the query itself.
        assertEquals("AND", typeahead.get(0));
        for (JsonObject t : topics.subList(0, 3)) assertTrue(typeahead.contains(t.get("title").getAsString().toUpperCase()));

        // enter: the first tab has three topics and "see more", which opens the topic tab with all seven
        enter();
        assertEquals(3, showing(3));
        // The third topic (index 2) is shown and the fourth (index 3) is not, which proves the
        // first tab stops at three.
        assertTrue(showsTitle(shown(page()), topics.get(2).get("title").getAsString()));
        assertFalse(showsTitle(shown(page()), topics.get(3).get("title").getAsString()));
        ((View) texts(page(), R.id.search_result_more_item_text).get(0).getParent()).performClick();
        run(2000);
        for (JsonObject t : topics) assertTrue(t + " in the topic tab", showsTitle(shown(page()), t.get("title").getAsString()));

        // tapping a topic opens its section
        page().getChildAt(0).performClick();
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(SectionActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("flipboard/topic%2F" + topics.get(0).get("id").getAsString(), opened.getStringExtra("extra_section_id"));

        // the story tab: the search's story feed, the matching stories that aren't videos
        pager.setCurrentItem(((SearchTabsAdapter) pager.getAdapter()).getPositionForTab("story"), false);
        run(2500);
        List<String> stories = texts(page(), R.id.search_result_story_title_text).stream().map(t -> t.getText().toString()).collect(Collectors.toList());
        // Stories match on title, excerpt or author; entries that have a video field are left out.
        List<String> expected = catalog("articles", "and", "title", "excerpt", "author").stream().filter(a -> !a.has("video")).map(a -> a.get("title").getAsString()).collect(Collectors.toList());
        assertFalse(stories.isEmpty());
        assertTrue(stories + " match", expected.containsAll(stories));

        // an empty query again: the search is among the recent searches; clear removes them, trending stays
        input.setText("");
        assertEquals(0, showing(0));
        assertTrue(shown(flipper.getCurrentView()).contains(search.getString(R.string.search_suggestions_recent_searches).toUpperCase()));
        assertTrue(shown(flipper.getCurrentView()).contains("AND"));
        // Only the clear links that are shown are tapped.
        for (TextView clear : texts(flipper.getCurrentView(), R.id.suggested_header_clear_text)) if (clear.isShown()) clear.performClick();
        run(500);
        // The recent search is gone while the first trending term is still listed.
        assertFalse(shown(flipper.getCurrentView()).contains("AND"));
        assertTrue(showsTitle(shown(flipper.getCurrentView()), trending.get(0)));
    }

    @Test
    public void noResultsShowTheEmptyRowAndAFailedSearchTheError() throws Exception {
        input.setText("zzqx");
        showing(1);
        // A query with no matches shows only its own echo in the typeahead.
        assertEquals(List.of("ZZQX"), shown(flipper.getCurrentView()));
        enter();
        assertEquals(3, showing(3));
        // The first tab holds a single item, an ErrorItem, which is the empty row.
        assertEquals(1, ((SearchTabsAdapter) pager.getAdapter()).getPageItems().get(0).size());
        assertTrue(((SearchTabsAdapter) pager.getAdapter()).getPageItems().get(0).get(0) instanceof ErrorItem);

        // With the server stopped, the search fails: the panel falls back to the suggestions and a
        // toast shows search_error.
        server.stop();
        input.setText("travel");
        showing(1);
        enter();
        assertEquals("back to the suggestions", 0, showing(0));
        TextView error = ShadowToast.getLatestToast().getView().findViewById(R.id.toast_text);
        assertEquals(search.getString(R.string.search_error), error.getText().toString());
    }

    /** The home screen that [intent] (the launcher's or a link's) starts, and its explore pager once the content guide has arrived. */
    @SuppressWarnings("unchecked")
    private ViewPager2 explore(Intent intent) throws Exception {
        // Drains the intents queued by earlier steps, so next below is the one this call starts.
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) { }
        // A link intent has no component and goes through FlipboardUrlHandler; an explicit
        // launcher intent goes through LaunchActivity, and tab 2 of the bottom navigation is then
        // tapped to reach explore.
        if (intent.getComponent() == null) Robolectric.buildActivity(FlipboardUrlHandler.class, intent).setup();
        else Robolectric.buildActivity(LaunchActivity.class, intent).setup();
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        Activity home = Robolectric.buildActivity((Class<? extends Activity>) Class.forName(next.getComponent().getClassName()), next).setup().get();
        if (intent.getComponent() != null) ((ViewGroup) home.findViewById(R.id.bottom_nav_ui_bottom_nav)).getChildAt(2).performClick();
        // findFirst().get() throws if no shown ViewPager2 has a ContentDrawerAdapter2; the wait
        // covers the content guide still loading with zero items.
        ViewPager2 pager = StandInTests.shown(home.getWindow().getDecorView(), ViewPager2.class).stream().filter(p -> p.getAdapter() instanceof ContentDrawerAdapter2).findFirst().get();
        StandInTests.waitFor(() -> pager.getAdapter().getItemCount() > 0);
        run(1000);
        return pager;
    }

    private static ListView page(ViewPager2 pager) {
        // ViewPager2 keeps its pages in an inner RecyclerView at child 0; the cast fails for a
        // page that is not a list tab.
        return ((ExploreTabViewHolder.ListTabViewHolder) ((RecyclerView) pager.getChildAt(0)).findViewHolderForAdapterPosition(pager.getCurrentItem())).getListView();
    }

    @Test
    public void theSearchTabShowsTheExploreGroupsAndALinkOpensOneWhoseRowOpensItsSection() throws Exception {
        ViewPager2 pager = explore(new Intent(RuntimeEnvironment.getApplication(), LaunchActivity.class));
        TabLayout tabs = (TabLayout) ((ViewGroup) pager.getParent()).getChildAt(1);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < tabs.getTabCount(); i++) titles.add(tabs.getTabAt(i).getText().toString());
        assertEquals(List.of("New", "Topics", "TV"), titles);
        assertEquals(0, pager.getCurrentItem());
        assertTrue(shown(page(pager)).contains("ENGLISH (US)"));

        // The link's tab=topics parameter moves the pager to item 1.
        pager = explore(new Intent(Intent.ACTION_VIEW, Uri.parse("flipboard://showsearch?tab=topics")));
        assertEquals(1, pager.getCurrentItem());
        List<String> rows = shown(page(pager));
        JsonObject topic = server.store.data.getAsJsonArray("topics").get(0).getAsJsonObject();
        assertTrue(rows + " has the topics", rows.containsAll(List.of("SECTIONS", topic.get("title").getAsString().toUpperCase())));
        View row = texts(page(pager), R.id.title).stream().filter(t -> t.getText().toString().equals(topic.get("title").getAsString())).findFirst().get();
        ((View) row.getParent()).findViewById(R.id.clickTarget).performClick();
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(SectionActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("flipboard/topic%2F" + topic.get("id").getAsString(), opened.getStringExtra("extra_section_id"));
        // the publishers' header follows the topics, one row a source of the data
        page(pager).setSelection(page(pager).getCount() - server.store.data.getAsJsonArray("sources").size() - 2);
        run(500);
        assertTrue(shown(page(pager)).contains("PUBLISHERS"));

        // the "tv" group is the TV home
        pager.setCurrentItem(2, false);
        run(500);
        // Position 2 of the inner RecyclerView is the TV group's page.
        assertTrue(((RecyclerView) pager.getChildAt(0)).findViewHolderForAdapterPosition(2).itemView instanceof TvHomeView);
    }

    @Test
    public void exploreStaysOnTheFirstPageForAnUnknownGroup() throws Exception {
        ViewPager2 pager = explore(new Intent(Intent.ACTION_VIEW, Uri.parse("flipboard://showsearch?tab=nosuchgroup")));
        // All three groups are still built; only the current item falls back to 0.
        assertEquals(3, pager.getAdapter().getItemCount());
        assertEquals(0, pager.getCurrentItem());
    }
}
