// Stand-in for the IAB Open Measurement SDK (partner build com.iab.omid.library.flipboard), which no
// registry serves: only the members the app calls, with no measurement behind them.
package com.iab.omid.library.flipboard.adsession;

public final class AdEvents {
    private AdEvents() {}

    public static AdEvents createAdEvents(AdSession adSession) { return new AdEvents(); }

    public void impressionOccurred() {}

    public void loaded() {}
}
