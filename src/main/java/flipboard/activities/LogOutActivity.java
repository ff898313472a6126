package flipboard.activities;

import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import app.util.StringFormatter;

import flipboard.service.FlipboardManager;

import res.StringRes;

import dialog.AlertDialogFragment;
import dialog.DialogCallbacks;

/**
 * Confirms logout in a dialog. The result stays RESULT_CANCELED unless the user confirms.
 */
public class LogOutActivity extends BaseActivity {
    @Override
    public String getScreenName() {
        return "logout";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setResult(RESULT_CANCELED);

        AlertDialogFragment dialogFragment = new AlertDialogFragment();
        dialogFragment.setMessage(StringFormatter.format(getString(StringRes.settings_log_out_confirmation_message),
                "Newsreader"));
        dialogFragment.setPositiveButton(StringRes.log_out);
        dialogFragment.setNegativeButton(StringRes.cancel);
        dialogFragment.setTitle(StringRes.settings_section_sign_out);
        dialogFragment.setCallbacks(new DialogCallbacks() {
            @Override
            public void onPositiveClick(DialogFragment which) {
                // The result is set before logout starts, so the caller sees OK even if the logout
                // work continues later.
                setResult(RESULT_OK);
                which.dismiss();
                FlipboardManager.getInstance().logoutUser(LogOutActivity.this);
            }

            @Override
            public void onDismiss(DialogFragment dialogFragment) {
                // Every way the dialog closes, including confirm, finishes this activity.
                super.onDismiss(dialogFragment);
                finish();
            }
        });
        dialogFragment.show(getSupportFragmentManager(), "sign_out");

    }
}
