/*
 * Shows the profile screen in a toolbar layout with a white, divided toolbar and the profile
 * title. On first creation it adds a SimpleContentGuideFragment with the intent's extras as
 * arguments.
 */
package flipboard.activities;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;

import flipboard.gui.actionbar.FLToolbar;

import app.R;

public class ProfileActivity extends FlipboardActivity {

    @Override
    public String getScreenName() {
        return "profile";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setBottomSheetEnabled(true);
        setContentView(R.layout.section_fragment);

        final FLToolbar toolbar = (FLToolbar) findViewById(R.id.toolbar);
        setupToolbar(toolbar);
        toolbar.setTitle(R.string.settings_section_profile);
        toolbar.setBackgroundColor(Color.WHITE);
        toolbar.setDividerEnabled(true);

        final View contentContainer = findViewById(R.id.content_container);

        // On recreation the fragment manager restores the earlier fragment, so adding one again
        // would stack a second copy. The toolbar setup above still runs because the views are
        // inflated again.
        if (savedInstanceState != null) {
            return;
        }
        Fragment fragment;
        fragment = new SimpleContentGuideFragment();
        // The launch extras are passed to the fragment unchanged.
        fragment.setArguments(getIntent().getExtras());
        getSupportFragmentManager().beginTransaction().add(contentContainer.getId(), fragment, "PROFILE").commit();
    }

}
