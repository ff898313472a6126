/*
 * Assembles a fixed catalog of user communication items keyed by id, and maps the two onboarding
 * sheet ids to their drawable resources. Each item's text is looked up through the given Context
 * when createItems runs, so the map follows that Context's resources and is built anew on every
 * call. Items refer to one another only by id: a SEQUENCE action carries the id of the next item,
 * which must be looked up in the same map.
 */
package app.feed

import android.content.Context
import flipboard.gui.PopoverWindow
import flipboard.model.UserCommsAction
import flipboard.model.UserCommsActionType
import flipboard.model.UserCommsDisplayType
import flipboard.model.UserCommsItem
import flipboard.model.UserCommsPage
import flipboard.model.UserCommsType
import app.R.drawable as DrawableRes
import app.R.string as StringRes

/**
 * Holds no state; both functions match on literal ids, so the ids here must stay in step with the
 * keys in createItems and the targets of its SEQUENCE actions.
 */
internal object UserCommsCatalog {
    /**
     * Returns nine entries, and in each one the key equals the item's own id, so looking up an
     * action's target id yields the item with that id. Only the snackbar item sets a duration; the
     * dialog and full-screen items leave orientation at its default.
     */
    fun createItems(context: Context): Map<String, UserCommsItem> {
        // The SEQUENCE actions form one chain: add_magazine_to_home leads to
        // topic_added_to_home_check_it_out, then topic_added_to_home_tip, then
        // topic_added_personalize_tip, whose null primary action ends it. Renaming one of these
        // keys without changing the matching action string leaves the previous step pointing at no
        // entry, and mapOf keeps only the last value for a repeated key, so reusing an id drops
        // the earlier item.
        return mapOf(
            "add_magazine_to_home" to UserCommsItem(
                id = "add_magazine_to_home",
                type = UserCommsType.DIALOG,
                title = context.getString(StringRes.add_magazine_to_home_title),
                text = context.getString(StringRes.add_magazine_to_home_message),
                displayType = UserCommsDisplayType.SLIDE_UP_SHEET,
                primaryButtonText = context.getString(StringRes.add_magazine_to_home_primary_button),
                primaryAction = UserCommsAction(UserCommsActionType.SEQUENCE, "topic_added_to_home_check_it_out"),
                secondaryButtonText = context.getString(StringRes.add_magazine_to_home_secondary_button),
                pages = null
            ),
            "follow_tab_tip_id" to UserCommsItem(
                id = "follow_tab_tip_id",
                type = UserCommsType.TOOLTIP,
                title = context.getString(StringRes.follow_tab_tip_title),
                text = null,
                displayType = UserCommsDisplayType.HINT,
                primaryButtonText = null,
                secondaryButtonText = null,
                primaryAction = null,
                pages = null,
                orientation = PopoverWindow.Orientation.VERTICAL
            ),
            "onboarding_share_interests_sheet" to UserCommsItem(
                id = "onboarding_share_interests_sheet",
                type = UserCommsType.EDU,
                title = context.getString(StringRes.onboarding_share_interests_title),
                text = context.getString(StringRes.onboarding_share_interests_message),
                displayType = UserCommsDisplayType.FULL_SCREEN,
                primaryButtonText = context.getString(StringRes.onboarding_sheet_button),
                primaryAction = UserCommsAction(UserCommsActionType.CUSTOM, ""),
                secondaryButtonText = null,
                pages = listOf(
                    UserCommsPage().apply {
                        // The single page copies the item's own title and message resources, so
                        // changing either string resource changes both the item and its page.
                        title = context.getString(StringRes.onboarding_share_interests_title)
                        text = context.getString(StringRes.onboarding_share_interests_message)
                    }
                )
            ),
            "onboarding_tune_personalization_sheet" to UserCommsItem(
                id = "onboarding_tune_personalization_sheet",
                type = UserCommsType.EDU,
                title = context.getString(StringRes.onboarding_tune_personalization_title),
                text = context.getString(StringRes.onboarding_tune_personalization_message),
                displayType = UserCommsDisplayType.FULL_SCREEN,
                primaryButtonText = context.getString(StringRes.onboarding_sheet_button),
                primaryAction = UserCommsAction(UserCommsActionType.CUSTOM, ""),
                secondaryButtonText = null,
                pages = listOf(
                    UserCommsPage().apply {
                        // Same pattern as the share-interests sheet: one page that mirrors the
                        // item's title and message.
                        title = context.getString(StringRes.onboarding_tune_personalization_title)
                        text = context.getString(StringRes.onboarding_tune_personalization_message)
                    }
                )
            ),
            "personalize_for_you" to UserCommsItem(
                id = "personalize_for_you",
                type = UserCommsType.TOOLTIP,
                title = context.getString(StringRes.personalize_for_you_title),
                text = null,
                displayType = UserCommsDisplayType.HINT,
                primaryButtonText = context.getString(StringRes.tooltip_button_text),
                primaryAction = UserCommsAction(UserCommsActionType.CUSTOM, "todo"),
                secondaryButtonText = context.getString(StringRes.tooltip_button_text),
                pages = null,
                orientation = PopoverWindow.Orientation.VERTICAL
            ),
            "search_more_topics_tooltip" to UserCommsItem(
                id = "search_more_topics_tooltip",
                type = UserCommsType.TOOLTIP,
                title = context.getString(StringRes.search_more_topics_title),
                text = null,
                displayType = UserCommsDisplayType.HINT,
                primaryButtonText = null,
                secondaryButtonText = context.getString(StringRes.tooltip_button_text),
                primaryAction = null,
                pages = null,
                orientation = PopoverWindow.Orientation.VERTICAL
            ),
            "topic_added_to_home_check_it_out" to UserCommsItem(
                id = "topic_added_to_home_check_it_out",
                type = UserCommsType.DIRECT_RESPONSE,
                title = context.getString(StringRes.topic_added_to_home_title),
                text = null,
                displayType = UserCommsDisplayType.SNACKBAR,
                primaryButtonText = context.getString(StringRes.topic_added_to_home_button),
                secondaryButtonText = null,
                primaryAction = UserCommsAction(UserCommsActionType.SEQUENCE, "topic_added_to_home_tip"),
                pages = null,
                durationMillis = 5000,
                orientation = PopoverWindow.Orientation.VERTICAL
            ),
            "topic_added_to_home_tip" to UserCommsItem(
                id = "topic_added_to_home_tip",
                type = UserCommsType.TOOLTIP,
                title = context.getString(StringRes.topic_added_to_home_tip_title),
                text = null,
                displayType = UserCommsDisplayType.HINT,
                primaryButtonText = context.getString(StringRes.tooltip_button_text),
                primaryAction = UserCommsAction(UserCommsActionType.SEQUENCE, "topic_added_personalize_tip"),
                secondaryButtonText = context.getString(StringRes.tooltip_button_text),
                pages = null,
                orientation = PopoverWindow.Orientation.VERTICAL
            ),
            "topic_added_personalize_tip" to UserCommsItem(
                id = "topic_added_personalize_tip",
                type = UserCommsType.TOOLTIP,
                title = context.getString(StringRes.topic_added_personalize_tip_title),
                text = null,
                displayType = UserCommsDisplayType.HINT,
                primaryButtonText = null,
                secondaryButtonText = context.getString(StringRes.tooltip_button_text),
                primaryAction = null,
                pages = null,
                orientation = PopoverWindow.Orientation.VERTICAL
            )
        )
    }

    /**
     * Returns a drawable resource id rather than a position: the image for either onboarding
     * sheet, or -1 for any other id, including the other seven catalog keys; matching is exact and
     * case-sensitive.
     */
    fun getTabIndex(userCommId: String): Int {
        return if (userCommId == "onboarding_share_interests_sheet") {
            // Example: getTabIndex("onboarding_share_interests_sheet") returns this drawable id,
            // while getTabIndex("follow_tab_tip_id") falls through to -1.
            DrawableRes.onboarding_share_interests_image
        } else if (userCommId == "onboarding_tune_personalization_sheet") {
            DrawableRes.onboarding_tune_personalization_image
        } else {
            -1
        }
    }
}
