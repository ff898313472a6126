package flipboard.activities;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;

import flipboard.gui.actionbar.FLToolbar;

import res.IdRes;
import res.LayoutRes;
import res.StringRes;

/**
 * Shows the profile with a white toolbar and hosts SimpleContentGuideFragment in the content
 * container.
 */
public class ProfileActivity extends BaseActivity {

    @Override
    public String getScreenName() {
        return "profile";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setBottomSheetEnabled(true);
        setContentView(LayoutRes.section_fragment);

        final FLToolbar toolbar = (FLToolbar) findViewById(IdRes.toolbar);
        setupToolbar(toolbar);
        toolbar.setTitle(StringRes.settings_section_profile);
        toolbar.setBackgroundColor(Color.WHITE);
        toolbar.setDividerEnabled(true);

        final View contentContainer = findViewById(IdRes.content_container);

        Fragment fragment;
        fragment = new SimpleContentGuideFragment();
        // The fragment gets all intent extras as its arguments.
        fragment.setArguments(getIntent().getExtras());
        getSupportFragmentManager().q().c(contentContainer.getId(), fragment, "PROFILE").i();
    }

}
