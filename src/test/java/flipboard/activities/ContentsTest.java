package flipboard.activities;

import static flipboard.app.StandInTests.run;
import static flipboard.app.StandInTests.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import app.R;
import app.toc2.SearchFragment;
import flipboard.app.AppTestRunner;
import flipboard.app.StandInTests;
import flipboard.gui.board.HomeCarouselActivity;
import flipboard.home.TabletTocActivity;
import flipboard.model.TocSection;
import flipboard.service.FlipboardManager;
import flipboard.service.UserManager;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import stubs.server.StandIns;

/** The contents tab of the home screen: ava's sections, searched, sorted, one moved to the top and one unfollowed; on a tablet's contents a searched grid can't be reordered. */
@RunWith(AppTestRunner.class)
public class ContentsTest {
    private StandIns server;
    private FragmentActivity home;
    private View grid;

    @Before
    @SuppressWarnings("unchecked")
    public void openContents() throws Exception {
        server = StandInTests.startOnboarded();
        assertTrue(StandInTests.signIn("ava@standin.invalid", "ava-pass-1"));
        Robolectric.buildActivity(LaunchActivity.class).setup();
        Intent started = null;
        for (Intent next; (next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) started = next;
        // the home the launcher chose: on a phone the carousel, whose contents tab is then tapped; on a tablet the contents themselves
        home = Robolectric.buildActivity((Class<? extends FragmentActivity>) Class.forName(started.getComponent().getClassName()), started).setup().get();
        run(1000);
        if (home instanceof HomeCarouselActivity) ((ViewGroup) home.findViewById(R.id.bottom_nav_ui_bottom_nav)).getChildAt(1).performClick();
        run(1000);
        grid = home.findViewById(R.id.toc_recyclerview);
    }

    @After
    public void stopServer() throws Exception {
        StandInTests.stop(server);
    }

    /** The titles of the grid's tiles, in order. */
    private List<String> tiles() {
        List<String> out = new ArrayList<>();
        for (TextView t : StandInTests.shown(grid, TextView.class)) if (t.getId() == R.id.title) out.add(t.getText().toString());
        return out;
    }

    private void tapInSheet(String text) throws Exception {
        for (TextView t : StandInTests.shown(ShadowDialog.getLatestDialog().getWindow().getDecorView(), TextView.class)) {
            if (t.getText().toString().equals(text)) ((View) t.getParent()).performClick();
        }
        run(500);
    }

    /** The tile's options button, then [item] (if given) in its popup menu; the items offered. */
    @SuppressWarnings("unchecked")
    private List<String> tileMenu(String tile, String item) throws Exception {
        for (TextView t : StandInTests.shown(grid, TextView.class)) {
            if (t.getText().toString().equals(tile)) ((View) t.getParent()).findViewById(R.id.toc_grid_tile_options).performClick();
        }
        run(500);
        Object windows = Class.forName("android.view.WindowManagerGlobal").getMethod("getInstance").invoke(null);
        List<View> shown = (List<View>) windows.getClass().getMethod("getWindowViews").invoke(windows);
        ListView popup = StandInTests.shown(shown.get(shown.size() - 1), ListView.class).get(0);
        List<String> offered = new ArrayList<>();
        for (int i = 0; i < popup.getChildCount(); i++) offered.add(StandInTests.shown(popup.getChildAt(i), TextView.class).get(0).getText().toString());
        if (item != null) {
            assertTrue(item + " offered in " + offered, offered.contains(item));
            popup.performItemClick(popup.getChildAt(offered.indexOf(item)), offered.indexOf(item), 0);
            run(500);
        }
        return offered;
    }

    /** Her followed sections in the state the backend last answered with (pushed 5 s after a change). */
    private List<String> savedState(UserManager user) {
        List<String> out = new ArrayList<>();
        if (user.getUserState() != null) for (TocSection toc : user.getUserState().state.data.tocSections) out.add(toc.getTitle());
        return out;
    }

    @Test
    public void searchSortMoveToTopAndUnfollow() throws Exception {
        UserManager user = FlipboardManager.getInstance().getCurrentUser();
        assertEquals(Arrays.asList("# Technology", "# Food", "# Travel"), tiles());

        // search narrows the grid (after the code's debounce), clearing it shows all again
        ((EditText) home.findViewById(R.id.toc_search_bar)).setText("tra");
        waitFor(() -> tiles().size() == 1);
        assertEquals(Arrays.asList("# Travel"), tiles());
        ((EditText) home.findViewById(R.id.toc_search_bar)).setText("");
        waitFor(() -> tiles().size() == 3);

        // sort alphabetically, then back to her own order
        home.findViewById(R.id.toc_filter_button).performClick();
        tapInSheet(home.getString(R.string.toc_sort_alphabetical));
        assertEquals(Arrays.asList("# Food", "# Technology", "# Travel"), tiles());
        home.findViewById(R.id.toc_filter_button).performClick();
        tapInSheet(home.getString(R.string.toc_sort_user_defined));
        assertEquals(Arrays.asList("# Technology", "# Food", "# Travel"), tiles());

        // move to top: her sections (after cover stories) and the grid start with it
        tileMenu("# Travel", home.getString(R.string.move_to_top));
        waitFor(() -> tiles().get(0).equals("# Travel"));
        assertEquals(Arrays.asList("# Travel", "# Technology", "# Food"), tiles());
        assertEquals("Travel", user.sections.get(1).getTitle());

        // unfollow, after the code's confirmation: gone from the grid and from the state the backend keeps
        tileMenu("# Food", home.getString(R.string.unfollow));
        DialogFragment confirm = (DialogFragment) home.getSupportFragmentManager().findFragmentByTag("unfollow_confirmation");
        assertNotNull("the code asks first", confirm);
        ((AlertDialog) confirm.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> tiles().size() == 2);
        assertEquals(Arrays.asList("# Travel", "# Technology"), tiles());
        waitFor(() -> savedState(user).equals(Arrays.asList("Travel", "Technology")));
        assertEquals(Arrays.asList("Travel", "Technology"), savedState(user));
    }

    @Test
    @Config(qualifiers = "sw800dp-w1280dp-h800dp-land")
    public void aSearchedGridOnATabletOffersNoMoveToTop() throws Exception {
        assertTrue(home instanceof TabletTocActivity);
        // its positions are not those of her list then, so the code doesn't offer to move by them
        ((EditText) home.findViewById(R.id.toc_search_bar)).setText("t");
        waitFor(() -> tiles().size() == 2);
        assertEquals(Arrays.asList("# Technology", "# Travel"), tiles());
        assertFalse(tileMenu("# Travel", null).contains(home.getString(R.string.move_to_top)));
        assertEquals("Technology", FlipboardManager.getInstance().getCurrentUser().sections.get(1).getTitle());
    }

    @Test
    @Config(qualifiers = "sw800dp-w1280dp-h800dp-land")
    public void theTabletsSearchSheetIsMadeAgainWhenItsScreenIsRecreated() throws Exception {
        ActivityController<TabletTocActivity> toc = Robolectric.buildActivity(TabletTocActivity.class,
                TabletTocActivity.Companion.createIntent(home, TabletTocActivity.Action.OPEN_EXPLORE)).setup();
        waitFor(() -> toc.get().getSupportFragmentManager().findFragmentByTag("search") != null);
        assertTrue(toc.get().getSupportFragmentManager().findFragmentByTag("search") instanceof SearchFragment);
        // a rotation or a process restore: the fragment manager makes the sheet again
        toc.recreate();
        run(1000);
        assertTrue(toc.get().getSupportFragmentManager().findFragmentByTag("search") instanceof SearchFragment);
    }
}
