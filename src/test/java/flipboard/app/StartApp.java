/*
 * Runs one Robolectric test that plays an app launch set up by system properties and reports what
 * ends up on screen. start builds the first intent, then follows up to 10 hops: each resolves the
 * intent to an activity class of the app, drives its lifecycle, runs the looper for start.wait ms
 * and takes the next intent that activity started, with one optional click when none follows.
 * Afterwards it may open a toolbar's overflow menu, then prints and draws the top activity's
 * window, each dialog still showing and the latest popup.
 */
package flipboard.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;
import androidx.appcompat.widget.Toolbar;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * Starts the app as Android does: the manifest's application, then the launcher intent (or the
 * intent given with -Dstart.intent: an activity class name, or a URI opened with ACTION_VIEW and
 * resolved through the manifest), following each activity it starts. With -Dstart.click it taps the
 * first shown view with that id once, as a reader does; with -Dstart.menu the last window's toolbar
 * opens its overflow menu. Prints the visible text of the last window, its dialogs and the menu, and
 * writes PNGs of them.
 * <pre>
 * mvn -B test -Dtest=StartApp [-Dstart.intent=flipboard://... | -Dstart.intent=flipboard.activities.X]
 *     [-Dstart.extras='key=value;flag=true;count=3'] [-Dstart.server=http://127.0.0.1:8080]
 *     [-Dstart.wait=3000] [-Dstart.png=target/start.png] [-Dstart.onboarded=true] [-Dstart.internal=true]
 *     [-Dstart.click=clickTarget] [-Dstart.menu=true]
 * </pre>
 */
@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    /**
     * The backend override and the first-launch flag are written before any activity is built, so
     * the first activity reads them.
     */
    @Test
    @InternalDevice(whenProperty = "start.internal") // -Dstart.internal=true: the app shows its internal tools
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String server = System.getProperty("start.server");
        // An empty start.server counts as absent.
        if (server != null && !server.isEmpty()) {
            // The backend base-URL setting (FlapBaseUrlSettings, ServerConfig)
            app.getSharedPreferences("flipboard_settings", Context.MODE_PRIVATE).edit()
                    .putString("pref_key_flap_base_url_override", server).commit();
        }
        if (Boolean.getBoolean("start.onboarded")) {
            // as after the first-launch flow: the launcher opens the home screen
            flipboard.service.FlipboardManager.getInstance().markFirstLaunchDone();
        }
        Intent intent = startIntent(app, System.getProperty("start.intent", ""));
        putExtras(intent, System.getProperty("start.extras", ""));
        // start.wait must parse as a long, or the test fails with NumberFormatException.
        long wait = Long.parseLong(System.getProperty("start.wait", "3000"));
        String click = System.getProperty("start.click", "");

        // Stays null if the first intent can't be resolved, and then nothing is printed or drawn.
        Activity top = null;
        // The limit of 10 hops ends a chain of activities that keep starting one another.
        for (int hop = 0; intent != null && hop < 10; hop++) {
            Class<? extends Activity> cls = resolve(app, intent);
            if (cls == null) {
                System.out.println("== not resolved in the app: " + intent);
                break;
            }
            System.out.println("== start " + cls.getName() + " " + intent);
            // as Android does, an activity that finishes in onCreate is not started
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent).create();
            // A finishing activity still becomes top, so its window is the one printed, marked
            // finishing.
            if (!controller.get().isFinishing()) controller.start().postCreate(null).resume().visible();
            top = controller.get();
            run(wait);
            // Robolectric records startActivity calls instead of launching them; the next recorded
            // intent becomes the next hop, and null ends the loop.
            intent = shadowOf(app).getNextStartedActivity();
            // The click happens once, on the first activity that starts nothing by itself;
            // clearing click keeps later hops from clicking again.
            if (intent == null && !click.isEmpty()) {
                System.out.println("== click " + click + (click(top.getWindow().getDecorView(), click) ? "" : ": not shown"));
                click = "";
                run(wait);
                intent = shadowOf(app).getNextStartedActivity();
            }
        }
        if (top == null) return;
        // Tries each shown toolbar in layout order and stops at the first whose overflow menu
        // opens; run(500) lets the popup show.
        if (Boolean.getBoolean("start.menu")) {
            for (Toolbar toolbar : StandInTests.shown(top.getWindow().getDecorView(), Toolbar.class)) {
                if (toolbar.showOverflowMenu()) break;
            }
            run(500);
        }
        System.out.println("== window " + top.getClass().getName() + (top.isFinishing() ? " (finishing)" : ""));
        printText(top.getWindow().getDecorView());
        String png = System.getProperty("start.png", "target/start.png");
        writePng(top.getWindow().getDecorView(), new File(png));
        int n = 0;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // getShownDialogs keeps every dialog shown during the test, so only those still
            // showing are reported; n numbers them from 1.
            if (!dialog.isShowing()) continue;
            n++;
            System.out.println("== dialog " + dialog.getClass().getName());
            printText(dialog.getWindow().getDecorView());
            // Replaces a trailing .png, or appends at the end when there is none: target/start.png
            // and target/start both give target/start-dialog1.png.
            writePng(dialog.getWindow().getDecorView(), new File(png.replaceFirst("(\\.png)?$", "-dialog" + n + ".png")));
        }
        // Only the most recent popup is looked at, so an earlier one still showing is not
        // reported.
        PopupWindow menu = shadowOf(app).getLatestPopupWindow();
        if (menu != null && menu.isShowing()) {
            System.out.println("== menu");
            printText(menu.getContentView());
            writePng(menu.getContentView(), new File(png.replaceFirst("(\\.png)?$", "-menu.png")));
        }
    }

    /**
     * Empty spec: the launcher intent, limited to the app's package. Any colon marks a URI for
     * ACTION_VIEW; otherwise spec is an activity class name in the app's package, since a class
     * name has no colon.
     */
    private static Intent startIntent(Context context, String spec) {
        if (spec.isEmpty()) {
            return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.getPackageName());
        }
        if (spec.contains(":")) {
            return new Intent(Intent.ACTION_VIEW, Uri.parse(spec));
        }
        return new Intent().setClassName(context, spec);
    }

    /** key=value pairs split by ';': true/false give booleans, whole numbers ints, the rest strings. */
    private static void putExtras(Intent intent, String spec) {
        // An empty spec splits into one empty string, which has no '=' and is skipped, as is a
        // pair with an empty key. Only the first '=' splits, so a value may hold more. The key is
        // trimmed, the value not: "flag= true" stays a string. At most 9 digits always fit an int,
        // so a 10-digit value stays a string. Example: "key=value;flag=true;count=3" gives a
        // String, a boolean and an int.
        for (String pair : spec.split(";")) {
            int eq = pair.indexOf('=');
            if (eq <= 0) continue;
            String key = pair.substring(0, eq).trim();
            String value = pair.substring(eq + 1);
            if (value.equals("true") || value.equals("false")) {
                intent.putExtra(key, Boolean.parseBoolean(value));
            } else if (value.matches("-?\\d{1,9}")) {
                intent.putExtra(key, Integer.parseInt(value));
            } else {
                intent.putExtra(key, value);
            }
        }
    }

    /**
     * An explicit component's class is loaded directly, even if the manifest lacks it; otherwise
     * the manifest resolves the intent, and only an activity of the app's own package counts, null
     * meaning not resolved. Class.forName throws if the class isn't on the test's classpath.
     */
    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> resolve(Context context, Intent intent) throws ClassNotFoundException {
        String name;
        if (intent.getComponent() != null) {
            name = intent.getComponent().getClassName();
        } else {
            ResolveInfo info = context.getPackageManager().resolveActivity(intent, 0);
            if (info == null || !context.getPackageName().equals(info.activityInfo.packageName)) return null;
            name = info.activityInfo.name;
        }
        return (Class<? extends Activity>) Class.forName(name);
    }

    /** Runs the main looper, giving background work (network, disk) time to post its results. */
    private static void run(long millis) throws InterruptedException {
        for (long t = 0; t < millis; t += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        // Unlike StandInTests.run, ends with idle(), which runs tasks already due at the current
        // looper time, so results posted during the last sleep are handled too.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the first shown view with this id name (R.id.clickTarget: "clickTarget"), as a reader's tap does. */
    private static boolean click(View root, String idName) {
        // An unknown name yields 0, and then only a view whose id is 0 could match.
        int id = root.getResources().getIdentifier(idName, "id", root.getContext().getPackageName());
        for (View view : StandInTests.shown(root, View.class)) {
            // performClick is true only if the view had a click listener to call.
            if (view.getId() == id) return view.performClick();
        }
        return false;
    }

    /**
     * Pre-order over shown views: a TextView prints its non-empty text, any other leaf view its
     * content description in brackets; a group's own description is never printed, and a hidden
     * view ends the walk of its subtree.
     */
    private static void printText(View view) {
        if (!view.isShown()) return;
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0) System.out.println(text);
        } else if (view.getContentDescription() != null && !(view instanceof ViewGroup)) {
            System.out.println("[" + view.getContentDescription() + "]");
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) printText(group.getChildAt(i));
        }
    }

    private static void writePng(View root, File out) throws Exception {
        // A view never laid out has no size, and createBitmap rejects zero dimensions, so nothing
        // is drawn.
        if (root.getWidth() <= 0 || root.getHeight() <= 0) return;
        Bitmap bmp = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bmp));
        // The absolute path has a parent even for a bare name such as start.png, so the directory
        // is made from the working directory.
        File dir = out.getAbsoluteFile().getParentFile();
        if (dir != null) dir.mkdirs();
        try (OutputStream os = new FileOutputStream(out)) {
            // PNG is lossless, so the quality argument has no effect.
            bmp.compress(Bitmap.CompressFormat.PNG, 100, os);
        }
        System.out.println("== png " + out);
    }
}
