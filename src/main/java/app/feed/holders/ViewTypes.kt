package app.feed.holders

/** The feed's view types under the short name the package items use. */
typealias ViewType = FeedAdapter.ViewTypes.ViewType
