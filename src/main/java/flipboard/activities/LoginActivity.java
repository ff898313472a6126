/*
 * Forwards straight to AccountLoginActivity.startLogin and passes its result back as this
 * activity's result, finishing once the callback runs.
 */
package flipboard.activities;

import android.content.Intent;
import android.os.Bundle;

import app.onboarding.LoginResult;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

@Deprecated
public class LoginActivity extends FlipboardActivity {

    @Override
    public String getScreenName() {
        return "login";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // When launched from the briefing, the navigation source is forced to "briefing" and the
        // same flag is passed to startLogin's promoteFacebook argument.
        boolean promoteFacebook = intent.getBooleanExtra("extra_initialized_from_briefing", false);
        String navFrom;
        if (promoteFacebook) {
            navFrom = "briefing";
        } else {
            navFrom = intent.getStringExtra("extra_nav_from");
        }

        AccountLoginActivity.startLogin(this, navFrom, null, true, false, promoteFacebook, false, false, 9946, new Function1<LoginResult, Unit>() {
            @Override
            public Unit invoke(LoginResult loginResult) {
                // The login result's code becomes this activity's result code before it finishes;
                // returning null satisfies the Unit return type.
                setResult(loginResult.getResultCode());
                finish();
                return null;
            }
        });
    }
}
