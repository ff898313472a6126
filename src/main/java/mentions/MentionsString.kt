package mentions

/** The name the comment code uses for the text being written with its @mentions. */
typealias MentionsString = app.feed.item.MentionEditor
