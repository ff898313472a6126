package flipboard.gui

/** The video ad view of the feed's VAST rows: the floating ad view, inflated from a layout. */
typealias PersistentVideoAdView = AdFloaterView
