/*
 * Sends the user straight into the account login flow and closes when that flow reports back.
 * onCreate reads the launch extras and calls AccountLoginActivity.startLogin, and the callback
 * copies the login result code into this activity's result before finishing.
 */
package flipboard.activities;

import android.content.Intent;
import android.os.Bundle;

import app.onboarding.LoginResult;

@Deprecated
public class AccountSelectionActivity extends FlipboardActivity {

    @Override
    public String getScreenName() {
        return "account_selection";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        // Defaults to true, so the login is login-only unless the caller passes false.
        final boolean loginOnly = intent.getBooleanExtra("extra_login_only", true);
        final boolean initializedFromBriefing = intent.getBooleanExtra("extra_initialized_from_briefing", false);
        String fromNav = initializedFromBriefing ? "briefing" : intent.getStringExtra("extra_nav_from");

        AccountLoginActivity.startLogin(this, fromNav, null, loginOnly, false, initializedFromBriefing, false, false, 9946, (LoginResult loginResult) -> {
            setResult(loginResult.getResultCode());
            finish();
            return null;
        });
    }
}
