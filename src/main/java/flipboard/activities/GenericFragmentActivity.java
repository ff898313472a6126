/*
 * Hosts one of several fragments, chosen by an integer type in the launch intent, inside a layout
 * that either has a toolbar or does not. createIntent and createIntentWithToolbarStyle pack the
 * title, type, navigation source and toolbar style as extras. onCreate reads those extras back,
 * builds the matching fragment, picks a layout and commits the fragment into the content
 * container. The stored type also decides the analytics screen name and the close animation in
 * finish. Types listed in fullScreenTypes get no toolbar, so their title extra is never shown.
 */
package flipboard.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import app.util.MathUtils;

import flipboard.gui.UsernameEntryFragment;
import flipboard.gui.actionbar.FLToolbar;
import flipboard.gui.section.FindFriendsFragment;
import flipboard.gui.section.FindFriendsFragment2;
import flipboard.gui.section.SectionLayoutFragment;
import flipboard.gui.section.SectionMagazinesFragment;

import app.drawer.ServicesFragment;

import discover.DiscoverGenericFragment;

import java.util.List;

import app.R;

import comments.CommentItem;

public class GenericFragmentActivity extends FlipboardActivity {

    /**
     * Created in onCreate and kept so onDestroy can clear its visibility hint; it stays null when
     * the type matches no case in the switch.
     */
    private Fragment fragment;
    /**
     * Read from the "generic_fragment_type" extra and 0 when that extra is absent; it also stays 0
     * when onCreate finishes early for lack of extras, so getScreenName then returns
     * "unnamed_generic".
     */
    private int fragmentType;

    // fragment types shown in a layout without a toolbar
    private static final List<Integer> fullScreenTypes = MathUtils.asList(new Integer[]{16, 26});

    /**
     * Toolbar style 0 makes onCreate pick the plain R.layout.section_fragment layout.
     */
    public static Intent createIntent(Context context, String title, int type, String navFrom) {
        return createIntentWithToolbarStyle(context, title, type, navFrom, 0);
    }

    /**
     * The extra keys written here must match the keys onCreate reads; any nonzero toolbarStyle
     * selects the sticky layout, and the exact value is not read anywhere else.
     */
    public static Intent createIntentWithToolbarStyle(Context context, String title, int type, String navFrom, int toolbarStyle) {
        Intent intent = new Intent(context, GenericFragmentActivity.class);
        intent.putExtra("fragment_title", title);
        intent.putExtra("generic_fragment_type", type);
        intent.putExtra("extra_nav_from", navFrom);
        intent.putExtra("extra_toolbar_style", toolbarStyle);
        return intent;
    }

    @Override
    public String getScreenName() {
        // Type 0 and any number without a case fall through to "unnamed_generic".
        switch (fragmentType) {
            case 2:
                return "accounts";
            case 3:
                return "request_log";
            case 4:
                return "user_list";
            case 5:
                return "suggested_users";
            case 10:
                return "magazine_grid";
            case 12:
                return "magazine_empty";
            case 18:
                return "pin_validator";
            case 27:
                return "generic_webview";
            case 15:
                return "licenses";
            case 26:
                return "discover_generic";
            case 16:
                return "magazine_contributors";
            default:
                return "unnamed_generic";
        }
    }

    @Override
    public void finish() {
        super.finish();
        // The close transition is overridden only for type 26, after super.finish, with the
        // slide-up animations; every other type keeps the default transition.
        if (fragmentType == 26) {
            overridePendingTransition(R.anim.slide_in_up, R.anim.slide_out_up);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Bundle extras = getIntent().getExtras();
        // Without extras there is no fragment type, so the activity closes right after
        // super.onCreate and sets nothing else up.
        if (extras == null) {
            super.onCreate(savedInstanceState);
            finish();
            return;
        }
        super.onCreate(savedInstanceState);
        // A missing key gives 0, which matches no case below and so leaves fragment null.
        fragmentType = extras.getInt("generic_fragment_type", 0);

        // May be null; it is passed unchanged to the fragments whose factories take a navigation
        // source.
        String navFrom = extras.getString("extra_nav_from");
        // A type with no case, such as 0, leaves fragment null, so the layout is still inflated
        // but nothing is added to the container.
        switch (fragmentType) {
            case 2:
                fragment = ServicesFragment.newInstance(false);
                break;

            case 3:
                fragment = new CommentItem();
                break;

            case 4:
                fragment = new FindFriendsFragment2();
                ((FindFriendsFragment2) fragment).setArguments(extras);
                break;

            case 15:
                fragment = LicensesFragment.newInstance();
                break;

            case 12:
                fragment = new SectionLayoutFragment();
                break;

            case 18:
                fragment = UsernameEntryFragment.newInstance();
                break;

            case 27:
                fragment = FLWebViewFragment.newInstance(extras.getString("extra_url"), navFrom);
                break;

            case 26:
                fragment = new DiscoverGenericFragment();
                // Types 26 and 5 clear orientationAllowed, a flag inherited from the parent
                // activity.
                orientationAllowed = false;
                break;

            case 10:
                fragment = SectionMagazinesFragment.newInstance(extras.getString("extra_section_id"), navFrom);
                break;

            case 16:
                String magazine_section_id = extras.getString("extra_section_id");
                fragment = MagazineContributorsFragment.newInstance(magazine_section_id);
                break;
            case 5:
                fragment = FindFriendsFragment.newInstance(extras.getString("extra_user_id"), navFrom);
                orientationAllowed = false;
                break;

        }

        String title = extras.getString("fragment_title");

        FLToolbar toolbar = null;
        // Types 16 and 26 use the full-screen layout and leave toolbar null, which makes the title
        // check below skip setTitle.
        if (fullScreenTypes.contains(fragmentType)) {
            setContentView(R.layout.fullscreen);
        } else {
            // Example: createIntent stores 0, so section_fragment is used;
            // createIntentWithToolbarStyle with 1 selects section_fragment_sticky.
            int toolbarStyle = extras.getInt("extra_toolbar_style", 0);
            if (toolbarStyle == 0) {
                setContentView(R.layout.section_fragment);
            } else {
                setContentView(R.layout.section_fragment_sticky);
            }
            toolbar = (FLToolbar) findViewById(R.id.toolbar);
            setupToolbar(toolbar);
            // Type 12 is the only type that turns on the toolbar divider.
            if (fragmentType == 12) {
                toolbar.setDividerEnabled(true);
            }
        }
        if (title != null && toolbar != null) {
            toolbar.setTitle(title);
        }

        if (fragment != null) {
            // replace swaps out whatever fragment R.id.content_container already holds, and the
            // fragment is registered under the tag string; commit is asynchronous, so the
            // visibility hint below is set on the instance directly.
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.content_container, fragment, "generic_fragment_type").commit();
            fragment.setUserVisibleHint(true);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (fragment != null) {
            // Reverses the visible hint set after the commit in onCreate.
            fragment.setUserVisibleHint(false);
        }
    }
}
