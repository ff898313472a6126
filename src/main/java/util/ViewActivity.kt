package util

import android.view.View
import app.feed.getActivity
import flipboard.activities.FlipboardActivity
import flipboard.model.FeedItem
import flipboard.model.toValidItem

/** The activity [this] view is shown in (the callers' name for [getActivity]). */
fun View.findActivity(): FlipboardActivity = getActivity()

/** The items the feed can show: those that convert to a displayable item. */
fun List<FeedItem>.filterDisplayable(): List<FeedItem> = filter { it.toValidItem() != null }
