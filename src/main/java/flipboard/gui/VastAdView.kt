package flipboard.gui

/** The floating VAST video ad of the scrolling feed and the briefing. */
typealias VastAdView = AdFloaterView
