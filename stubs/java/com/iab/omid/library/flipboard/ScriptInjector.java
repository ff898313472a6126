// Stand-in for the IAB Open Measurement SDK (partner build com.iab.omid.library.flipboard), which no
// registry serves: only the members the app calls, with no measurement behind them.
package com.iab.omid.library.flipboard;

public final class ScriptInjector {
    private ScriptInjector() {}

    /** Puts the script in a script tag at the start of the html. */
    public static String injectScriptContentIntoHtml(String scriptContent, String html) {
        return "<script type=\"text/javascript\">" + scriptContent + "</script>" + html;
    }
}
