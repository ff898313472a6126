package ih

/** AdItemView2's name for the Open Measurement session of an MRAID ad. */
typealias WebViewImpressionTracker = ads.WebViewAdSession
