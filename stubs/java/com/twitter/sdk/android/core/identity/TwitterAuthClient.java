// Stand-in for the Twitter Kit SDK (com.twitter.sdk.android:twitter-core), which no Maven registry serves:
// only the members the app calls. Twitter's login cannot be reached here, so authorize() reports failure at once
// and no activity is started.
package com.twitter.sdk.android.core.identity;

import android.app.Activity;
import android.content.Intent;
import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;

public class TwitterAuthClient {
    /** The request code of the SDK's login activity. */
    public int getRequestCode() {
        return 140;
    }

    public void authorize(Activity activity, Callback<TwitterSession> callback) {
        callback.failure(new TwitterException("Twitter login is not available"));
    }

    /**
     * This does nothing here, while Twitter Kit finishes a pending login from the activity result.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
