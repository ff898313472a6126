// Stand-in for the IAB Open Measurement SDK (partner build com.iab.omid.library.flipboard), which no
// registry serves: only the members the app calls, with no measurement behind them.
package com.iab.omid.library.flipboard.adsession;

public final class AdSessionConfiguration {
    private AdSessionConfiguration() {}

    public static AdSessionConfiguration createAdSessionConfiguration(CreativeType creativeType, ImpressionType impressionType,
            Owner impressionOwner, Owner mediaEventsOwner, boolean isolateVerificationScripts) {
        return new AdSessionConfiguration();
    }
}
