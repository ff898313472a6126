/*
 * Sends the user into the account login flow and finishes when that flow reports back, passing the
 * login result code on as this activity's result. The fourth startLogin argument is always false
 * here.
 */
package flipboard.activities;

import android.content.Intent;
import android.os.Bundle;

import app.onboarding.LoginResult;

@Deprecated
public class CreateAccountActivity extends FlipboardActivity {

    @Override
    public String getScreenName() {
        return "create_account";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        final boolean initializedFromBriefing = intent.getBooleanExtra("extra_initialized_from_briefing", false);
        // A launch from the briefing replaces any nav-from extra with "briefing".
        String fromNav = initializedFromBriefing ? "briefing" : intent.getStringExtra("extra_nav_from");

        AccountLoginActivity.startLogin(this, fromNav, null, false, false, initializedFromBriefing, false, false, 9946, (LoginResult loginResult) -> {
            setResult(loginResult.getResultCode());
            finish();
            return null;
        });
    }
}
