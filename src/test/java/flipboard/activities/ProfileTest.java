package flipboard.activities;

import static flipboard.app.StandInTests.run;
import static flipboard.app.StandInTests.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import app.R;
import com.google.gson.JsonParser;
import flipboard.app.AppTestRunner;
import flipboard.app.StandInTests;
import flipboard.gui.board.HomeCarouselActivity;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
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
import org.robolectric.shadows.ShadowDialog;
import stubs.server.StandIns;

/** Ava's profile tab: header, counts, her own and contributed magazines and her board, her followers, her likes and videos. */
@RunWith(AppTestRunner.class)
public class ProfileTest {
    private StandIns server;
    private Activity home;
    private ActivityController<HomeCarouselActivity> homeShown;

    @Before
    public void startServer() throws Exception {
        server = StandInTests.startOnboarded();
    }

    @After
    public void stopServer() throws Exception {
        StandInTests.leave(homeShown);
        StandInTests.stop(server);
    }

    /** A request to the stand-in as another app (another user's, or ava's on another device) makes it. */
    private String get(String path) throws Exception {
        // Returns the body decoded as UTF-8. An error status or a refused connection surfaces as
        // the IOException that openStream throws.
        try (InputStream in = new URL(server.flapUrl + path).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** Signed in as ava, the home screen's profile tab. */
    private View openProfile() throws Exception {
        assertTrue(StandInTests.signIn("ava@standin.invalid", "ava-pass-1"));
        Robolectric.buildActivity(LaunchActivity.class).setup();
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        while (!next.getComponent().getClassName().equals(HomeCarouselActivity.class.getName())) next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        homeShown = Robolectric.buildActivity(HomeCarouselActivity.class, next).setup();
        home = homeShown.get();
        run(1000);
        ((ViewGroup) home.findViewById(R.id.bottom_nav_ui_bottom_nav)).getChildAt(4).performClick();
        // the follower count shows once the stand-in has answered with the profile's counts
        waitFor(() -> !text(R.id.profile_header_followers_count).isEmpty());
        // The header's parent is returned as the root that the count lookups search.
        return (View) home.findViewById(R.id.profile_header).getParent();
    }

    private String text(int id) {
        // Reads the first view with this id in home's tree.
        return ((TextView) home.findViewById(id)).getText().toString();
    }

    private static List<String> texts(View root, int id) {
        List<String> out = new ArrayList<>();
        // Collects only shown TextViews with the id, in the order StandInTests.shown returns them,
        // so the result can be compared for both values and order.
        for (TextView t : StandInTests.shown(root, TextView.class)) if (t.getId() == id) out.add(t.getText().toString());
        return out;
    }

    /** Taps the metric whose label is [label]; the section it opens. */
    private String tapMetric(String label) throws Exception {
        for (TextView t : StandInTests.shown(home.findViewById(R.id.profile_metric_bar), TextView.class)) {
            // The label sits inside the tappable metric, so its parent is clicked; if several
            // labels match, each one's parent is clicked.
            if (t.getText().toString().equals(label)) ((View) t.getParent()).performClick();
        }
        run(500);
        Intent opened = shadowOf(home).getNextStartedActivity();
        assertEquals(SectionActivity.class.getName(), opened.getComponent().getClassName());
        // The section id is taken from the extra_section_id extra of the newest intent started
        // from home.
        return opened.getStringExtra("extra_section_id");
    }

    @Test
    public void headerCountsMagazinesFollowersLikesAndVideos() throws Exception {
        // ben follows ava and invites her to contribute to his magazine; on another device she accepted, made a board and liked a video
        get("/v1/social/follow/1002?userid=1002&serviceUserid=1001");
        String invite = get("/v1/social/shortenSection/1002?userid=1002&createAction=inviteToContribute&sectionid=" + URLEncoder.encode("flipboard/magazine%2Fm102", "UTF-8"));
        String shortUrl = JsonParser.parseString(invite).getAsJsonObject().get("result").getAsString();
        String link = get("/v1/social/lengthenURL/1001?userid=1001&url=" + URLEncoder.encode(shortUrl, "UTF-8"));
        get("/v1/curator/acceptContributorInvite/1001?userid=1001&inviteToken=" + link.replaceFirst("^.*inviteToken=", "").replaceFirst("[&\"].*$", ""));
        get("/v1/flipboard/createBoard/1001?userid=1001&title=Bread&rootTopic=food");
        get("/v1/social/like/1001?userid=1001&oid=a13");

        View profile = openProfile();
        assertEquals("Ava Lindqvist", text(R.id.profile_header_name));
        assertEquals("@ava", text(R.id.profile_header_username));
        assertEquals("1 followers", text(R.id.profile_header_followers_count));
        assertEquals("Reads about bridges and bread.", text(R.id.profile_header_bio));
        // the counts: her flips (the four stories of her magazine), likes, magazines (own, contributed, board) and videos;
        // the magazine count comes with her boards, which may answer after the other counts
        List<String> counts = Arrays.asList("4", "1", "3", "1");
        // Compared as a list, so the four counts must match in both value and order.
        waitFor(() -> texts(profile, R.id.M9).equals(counts));
        assertEquals(counts, texts(profile, R.id.M9));

        // her magazine, then the one she contributes to, then (further down) her board
        RecyclerView grid = (RecyclerView) ((ViewGroup) home.findViewById(R.id.profile_view_flipper)).getChildAt(0);
        // Waits for exactly two titles before scrolling to the board.
        waitFor(() -> texts(grid, R.id.title_textview).size() == 2);
        assertEquals(Arrays.asList("Weekend Reading", "Rails and Routes"), texts(grid, R.id.title_textview));
        assertTrue(texts(grid, R.id.subtitle_textview).contains("Magazine by Ben Okafor"));
        // Scrolling to the last item lays out the board's tile, which was not among the shown
        // rows.
        grid.scrollToPosition(grid.getAdapter().getItemCount() - 1);
        run(500);
        assertTrue(texts(grid, R.id.title_textview).contains("Bread"));

        // her followers, from the stand-in, in a sheet
        home.findViewById(R.id.profile_header_followers_count).performClick();
        View sheet = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        waitFor(() -> !texts(sheet, R.id.followers_user_title).isEmpty());
        assertEquals(Arrays.asList("Ben Okafor"), texts(sheet, R.id.followers_user_title));
        ShadowDialog.getLatestDialog().dismiss();

        // her likes and her videos open as sections
        assertEquals("auth/flipboard/curator%2Flikes", tapMetric("Likes"));
        assertEquals("flipboard/list%2Fvideos%2F1001", tapMetric("Videos"));
    }

    @Test
    public void withoutFollowersHerListInvitesToShare() throws Exception {
        openProfile();
        assertEquals("0 followers", text(R.id.profile_header_followers_count));
        home.findViewById(R.id.profile_header_followers_count).performClick();
        View sheet = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        // The empty state may appear after the sheet opens, so it is polled.
        waitFor(() -> sheet.findViewById(R.id.followers_list_empty_state_container).isShown());
        assertEquals(home.getString(R.string.followers_list_empty_state_invite_title), ((TextView) sheet.findViewById(R.id.followers_list_empty_state_title)).getText().toString());
        assertTrue(sheet.findViewById(R.id.followers_list_empty_state_button).isShown());
        // The list stays hidden while the empty state shows.
        assertFalse(sheet.findViewById(R.id.followers_list_recyclerview).isShown());
    }
}
