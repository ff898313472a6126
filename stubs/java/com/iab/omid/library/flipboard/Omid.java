// Stand-in for the IAB Open Measurement SDK (partner build com.iab.omid.library.flipboard), which no
// registry serves: only the members the app calls, with no measurement behind them.
package com.iab.omid.library.flipboard;

import android.content.Context;

public final class Omid {
    private static boolean active;

    private Omid() {}

    public static void activate(Context context) { active = context != null; }

    public static boolean isActive() { return active; }
}
