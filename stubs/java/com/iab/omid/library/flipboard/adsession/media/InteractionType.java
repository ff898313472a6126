// Stand-in for the IAB Open Measurement SDK (partner build com.iab.omid.library.flipboard), which no
// registry serves: only the members the app calls, with no measurement behind them.
package com.iab.omid.library.flipboard.adsession.media;

public enum InteractionType {
    CLICK,
    INVITATION_ACCEPTED
}
