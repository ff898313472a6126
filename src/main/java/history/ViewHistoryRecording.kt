package history

import analytics.ViewHistoryHelper
import flipboard.model.FeedItem

/** Records [item] in the view history (see [ViewHistoryHelper.createAndInsertViewHistoryItem]). */
fun createAndInsertViewHistoryItem(item: FeedItem) = ViewHistoryHelper.createAndInsertViewHistoryItem(item)
