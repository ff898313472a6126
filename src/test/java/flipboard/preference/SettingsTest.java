package flipboard.preference;

import static flipboard.app.StandInTests.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import androidx.appcompat.widget.Toolbar;
import flipboard.activities.LaunchActivity;
import flipboard.app.AppTestRunner;
import flipboard.app.StandInTests;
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

/** J24: the settings screen lists its sections and opens the screens its rows name. */
@RunWith(AppTestRunner.class)
public class SettingsTest {
    private StandIns server;

    @Before
    public void startApp() throws Exception {
        server = StandInTests.startOnboarded();
    }

    @After
    public void stopServer() throws Exception {
        StandInTests.stop(server);
    }


    private static List<TextView> shownTexts(View view, List<TextView> out) {
        if (view instanceof TextView && view.isShown()) out.add((TextView) view);
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) shownTexts(((ViewGroup) view).getChildAt(i), out);
        return out;
    }

    private static TextView row(FLPreferenceActivity settings, String title) {
        for (TextView t : shownTexts(settings.getWindow().getDecorView(), new ArrayList<>())) if (t.getText().toString().equals(title)) return t;
        throw new AssertionError("no row " + title);
    }

    @Test
    public void settingsOpensTheScreensItsRowsName() throws Exception {
        FLPreferenceActivity settings = Robolectric.buildActivity(FLPreferenceActivity.class).setup().get();
        run(1000);
        String widget = settings.getString(app.R.string.widget);
        TextView widgetRow = row(settings, widget);
        ((View) widgetRow.getParent().getParent()).performClick();
        run(1000);
        assertTrue("the widget screen is pushed", settings.getSupportFragmentManager().getBackStackEntryCount() > 0);
        assertEquals("the toolbar names the screen shown", widget, ((Toolbar) settings.findViewById(app.R.id.toolbar)).getTitle().toString());
    }
}
