/*
 * Shows a sign-out confirmation dialog and finishes once the dialog goes away. The activity result
 * stays RESULT_CANCELED unless the positive button is pressed, which sets RESULT_OK, dismisses the
 * dialog and calls the manager's logout.
 */
package flipboard.activities;

import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import app.util.StringFormatter;

import flipboard.service.FlipboardManager;

import app.R;

import dialogs.AlertDialogFragment;
import dialogs.DialogCallbacks;

public class LogOutActivity extends FlipboardActivity {
    @Override
    public String getScreenName() {
        return "logout";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set first so that any dismissal other than the positive button reports cancellation.
        setResult(RESULT_CANCELED);

        AlertDialogFragment dialogFragment = new AlertDialogFragment();
        dialogFragment.setMessage(StringFormatter.format(getString(R.string.settings_log_out_confirmation_message),
                "Newsreader"));
        dialogFragment.setPositiveButton(R.string.log_out);
        dialogFragment.setNegativeButton(R.string.cancel);
        dialogFragment.setTitle(R.string.settings_section_sign_out);
        dialogFragment.setCallbacks(new DialogCallbacks() {
            @Override
            public void onPositiveClick(DialogFragment which) {
                setResult(RESULT_OK);
                which.dismiss();
                FlipboardManager.getInstance().logout(LogOutActivity.this);
            }

            @Override
            public void onDismiss(DialogFragment dialogFragment) {
                super.onDismiss(dialogFragment);
                // Runs however the dialog closes, including after the positive button, so the
                // activity always finishes once the dialog is gone.
                finish();
            }
        });
        dialogFragment.show(getSupportFragmentManager(), "sign_out");

    }
}
