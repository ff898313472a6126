package app.model

/** The video content item under the name the video package item uses. */
typealias ContentItem2<T> = app.feed.item.VideoItem<T>
