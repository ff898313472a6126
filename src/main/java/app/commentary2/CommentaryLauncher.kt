/*
 * Routes a request to view an item's comments to one of two UIs based on a config flag. With the
 * flag on, the compose bottom sheet is shown, fed by a model that CommentaryMapper builds. With it
 * off, the full comments activity is started by intent.
 */
package app.commentary2

import app.commentary.CommentaryComposeBottomSheet
import flipboard.activities.BaseActivity
import flipboard.activities.CommentsActivity
import flipboard.model.FeedItem
import flipboard.service.FlipboardSettings
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent

/**
 * Opens either the comments screen or the Venetia comment bottom sheet.
 */
object CommentaryLauncher {
    fun openComments(
        baseActivity: BaseActivity,
        section: Section,
        item: FeedItem,
        navFrom: String,
        showKeyboardOnStart: Boolean,
        filter: UsageEvent.Filter?
    ) {
        // On this branch navFrom, showKeyboardOnStart and filter go unused, and the sheet always
        // reports its navigation context as social_card.
        if (FlipboardSettings.config.enableVenetia) {
            // Venetia compose comment bottom sheet
            val afterBuildComment = CommentaryMapper.buildCommentaryModel(
                context = baseActivity,
                item = item,
                section = section
            )
            // If the mapper returns null (the item lacks an id, social activity id or service) or
            // the activity is not visible, nothing is shown and the call silently does nothing.
            if (afterBuildComment != null && baseActivity.isVisible()) {
                val venetiaCommentBox: CommentaryComposeBottomSheet =
                    CommentaryComposeBottomSheet.newInstance(
                        commentItem = afterBuildComment,
                        navContext = "social_card"
                    )
                venetiaCommentBox.show(baseActivity.getSupportFragmentManager(), "commentaryBottomSheet")
            }
        } else {
            // Traditional Commentary Activity
            baseActivity.startActivity(
                CommentsActivity.createIntent(baseActivity, section, item, navFrom, showKeyboardOnStart, filter)
            )
            // Passing zero for both animations suppresses the enter and exit transitions.
            baseActivity.overridePendingTransition(0, 0)
        }
    }
}
