package app.commentary

// The comment sheet's names for fields CommentItem holds under other names.

/** Whether the user may comment on the item. */
val CommentItem.canComment: Boolean
    get() = allowCommenting

/** The item the comments are about. */
val CommentItem.item: CommentContextItem
    get() = contextItem
