/*
 * Shows a text field and a submit button for a value checked with FlipboardManager.matchesPin. A
 * button click or the Enter key calls submit; on a match it stores the value, shows a success
 * notice, finishes the host and starts activityClass in a new task, otherwise it shows an error.
 * If the fragment is destroyed without a successful submit, onDestroy sends the quit broadcast.
 */
package flipboard.gui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import androidx.fragment.app.Fragment;

import app.util.DimensionUtils;

import flipboard.activities.BaseFragment;
import flipboard.activities.FlipboardActivity;
import flipboard.activities.LaunchActivity;
import flipboard.service.FlipboardManager;

import app.R;

/**
 * Fragment for entering a username.
 */
public class UsernameEntryFragment extends BaseFragment {
    /**
     * Activity opened after a match; public and static, so it can be replaced before submit runs.
     */
    public static Class<? extends Activity> activityClass = LaunchActivity.class;
    private FLEditText inputField;
    private boolean submitted;

    public static Fragment newInstance() {
        return new UsernameEntryFragment();
    }

    public void submit() {
        String username = String.valueOf(inputField.getText());
        FlipboardActivity activity = getHostActivity();
        // Without a host activity the input is dropped and nothing is shown.
        if(activity != null) {
            if (FlipboardManager.getInstance().matchesPin(username)) {
                // The accepted value is saved under "last_used"; apply writes it asynchronously.
                FlipboardManager.getInstance().getPreferences().edit().putString("last_used", username).apply();
                DialogHelper.showSuccess(activity, "Nicely done");
                // Set before finish so the later onDestroy sees the success and skips the quit
                // broadcast.
                submitted = true;
                activity.finish();
                activity.startActivity(new Intent(activity, activityClass).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                DimensionUtils.overrideTransition(activity);
            } else {
                DialogHelper.showError(activity, "That's not valid");
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Shows the keyboard when the screen opens and resizes the window so the field stays
        // visible above it.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.username_entry, container, false);
        inputField = (FLEditText) rootView.findViewById(R.id.username_input);

        // Button input
        rootView.findViewById(R.id.username_submit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                submit();
            }
        });

        // Enter input
        inputField.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
                // Acting on ACTION_DOWN only keeps the matching key-up from submitting a second
                // time; other keys return false and reach the field.
                if (keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
                    if (keyCode == KeyEvent.KEYCODE_ENTER) {
                        submit();
                        return true;
                    }
                }
                return false;
            }
        });

        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (!submitted) {
            FlipboardManager.getInstance().sendQuitBroadcast();
        }
    }
}
