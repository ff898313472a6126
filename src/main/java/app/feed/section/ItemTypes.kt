package app.feed.section

/** The TV list's item types under the short name the items use. */
typealias ItemType = TvContentAdapter.ItemTypes.ItemType
