/*
 * Resolves the app's launcher activity from the manifest the way a home screen would, starts it in
 * Robolectric and reads which activity it forwards to. Each test starts as a fresh install unless
 * it marks the first launch done first. That call switches the forwarded target from the
 * first-launch cover to the home carousel.
 */
package flipboard.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import app.R;
import android.widget.TextView;
import flipboard.service.FlipboardManager;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import flipboard.app.AppTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The launcher intent opens the first-launch cover on a fresh install, the home screen after. */
@RunWith(AppTestRunner.class)
public class LaunchActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @SuppressWarnings("unchecked")
    private Intent launch() throws Exception {
        // Resolving the activity instead of naming its class also checks the manifest's
        // MAIN/LAUNCHER entry; setPackage limits resolution to this app.
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        ResolveInfo info = app.getPackageManager().resolveActivity(main, 0);
        Robolectric.buildActivity((Class<? extends Activity>) Class.forName(info.activityInfo.name), main).setup();
        // Idling the main looper runs anything the launcher posted, so a forward started after
        // setup is recorded before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void freshInstallShowsFirstLaunchCover() throws Exception {
        Intent next = launch();
        assertEquals(FirstLaunchCoverActivity.class.getName(), next.getComponent().getClassName());
        // the cover screen inflates its layout from the aapt-made resources
        FirstLaunchCoverActivity cover = Robolectric.buildActivity(FirstLaunchCoverActivity.class, next).setup().get();
        // The continue button is a compound view, and its label lives in the inner iconButtonText
        // view.
        TextView button = cover.findViewById(R.id.discover_prompt_continue_button).findViewById(R.id.iconButtonText);
        assertEquals(cover.getString(R.string.continue_button), button.getText().toString());
    }

    @Test
    public void afterOnboardingOpensHome() throws Exception {
        // What onboarding calls when it completes
        FlipboardManager.getInstance().markFirstLaunchDone();
        assertEquals("flipboard.gui.board.HomeCarouselActivity", launch().getComponent().getClassName());
    }
}
