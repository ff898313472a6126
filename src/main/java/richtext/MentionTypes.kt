package richtext

import app.feed.item.Mention
import app.feed.item.MentionEditor

/** A text with its mentioned users, as the comment views build it. */
typealias MentionText = MentionEditor

/** What a tap on a mention in a text hands back: the mention. */
typealias ImageSource = Mention
