// Stand-in for the IAB Open Measurement SDK (partner build com.iab.omid.library.flipboard), which no
// registry serves: only the members the app calls, with no measurement behind them.
package com.iab.omid.library.flipboard.adsession;

import android.view.View;

public class AdSession {
    protected AdSession() {}

    public static AdSession createAdSession(AdSessionConfiguration configuration, AdSessionContext context) {
        return new AdSession();
    }

    public void start() {}

    public void registerAdView(View adView) {}

    public void finish() {}
}
