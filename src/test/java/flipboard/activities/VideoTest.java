package flipboard.activities;

import static flipboard.app.StandInTests.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;
import app.R;
import flipboard.app.AppTestRunner;
import flipboard.app.StandInTests;
import flipboard.gui.section.SectionLauncher;
import flipboard.service.FlipboardManager;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import stubs.server.StandIns;

/** J13: a video tapped in a video list plays in the app's own player, with its title. */
@RunWith(AppTestRunner.class)
public class VideoTest {
    private StandIns server;

    @After
    public void stopServer() throws Exception {
        StandInTests.stop(server);
    }

    @Test
    public void aTappedVideoOpensTheNativePlayer() throws Exception {
        server = StandInTests.startOnboarded();
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) { }
        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        SectionLauncher.forSectionId("flipboard/list%2Fvideos%2F1002").open(from, "test");
        Activity videos = Robolectric.buildActivity(SectionActivity.class, shadowOf(from).getNextStartedActivity()).setup().get();
        StandInTests.waitFor(() -> !StandInTests.shown(videos.getWindow().getDecorView(), TextView.class).stream()
                .filter(t -> t.getId() == R.id.package_item_video_title).toList().isEmpty());
        TextView title = StandInTests.shown(videos.getWindow().getDecorView(), TextView.class).stream()
                .filter(t -> t.getId() == R.id.package_item_video_title).findFirst().get();
        ((View) title.getParent()).performClick();
        run(500);
        Intent play = shadowOf(videos).getNextStartedActivity();
        assertEquals(TvVideoActivity.class.getName(), play.getComponent().getClassName());
        Activity player = Robolectric.buildActivity(TvVideoActivity.class, play).setup().get();
        run(1000);
        assertTrue(player.findViewById(R.id.tv_video_player).isShown());
        assertEquals("Maps drawn for walkers", ((TextView) player.findViewById(R.id.tv_video_fullscreen_title)).getText().toString());
    }
}
