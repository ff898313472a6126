/*
 * Builds one analytics event, made of a category, an action, a timestamp and a key-value data map,
 * and hands it to UsageManager. Events are pooled. create takes a pooled instance or makes a new
 * one, and recycle wipes events and returns up to 50 of them to the pool. A submitted event may
 * therefore be reused, so a caller must not touch it after submit. The nested enums supply the
 * category, action and data names, whose constant names are what gets recorded.
 */
package flipboard.toolbox.usage

import java.io.Serializable

/**
 * One usage event: a category, an action and its data, handed to the [UsageManager] by [submit].
 */
class UsageEvent private constructor() {
    var event_category: EventCategory? = null
    var event_action: EventAction? = null
    /**
     * The map keeps insertion order, so toString and any consumer see keys in the order they were
     * set.
     */
    var event_data: MutableMap<String, Any?> = LinkedHashMap()
    /**
     * Epoch milliseconds stamped by create; recycle leaves it as it is until the next create
     * overwrites it.
     */
    var time: Long = 0

    /**
     * Lets Kotlin code write event[CommonEventData.url] = value; the enum's name becomes the key,
     * and this returns the event for chaining.
     */
    operator fun set(key: CommonEventData, value: Any?): UsageEvent = set(key.name, value)

    fun set(key: String, value: Any?): UsageEvent {
        // Enum values are stored by name, so ProductType.app is stored as the string "app".
        // Setting the same key twice keeps the last value.
        event_data[key] = if (value is Enum<*>) value.name else value
        return this
    }

    @JvmOverloads
    fun submit(toFirebase: Boolean = false) {
        val manager = UsageManager.instance
        // With no manager the event is not sent; it goes straight back to the pool and its data is
        // lost.
        if (manager != null) manager.submit(this, toFirebase) else recycle(listOf(this))
    }

    override fun toString(): String = "$event_category/$event_action $event_data"

    /**
     * The constant names are the data keys that end up in the event, so renaming one changes the
     * recorded key.
     */
    enum class CommonEventData {
        accept, ad_campaign, ad_group, ad_id, ad_type, display_style, filter, item_id, item_partner_id, item_type, item_why, magazine_category, magazine_id, magazine_name, magazine_settings, magazine_type, method, nav_from, num_items, number_items, page_num, partner_id, promoted, refer_url, referring_section_id, search_term, section_id, server_properties, source, success, tap_count, target_id, time_spent, top_result_offered, top_result_selected, tracker_token, type, url, view_count
    }

    enum class DisplayStyle {
        snackbar
    }

    enum class EventAction {
        accept_contributor_invite, activated, associate_board, block, click, comment, connect_find_friends, create, create_invite_link, display, display_error, display_item, edit, edit_home, end_of_feed, enter, enter_bar, exit, flip, follow, install_attribution, interact, join_group, leave_group, like, link_webenter, link_webview, login, mute, navigate, open_flipboard, open_helpshift_chat, pagebox_display, pagebox_tap, playback, receive, receive_contributor_invite, reload, report, save_image, share, share_image_data, show_find_friends, show_hidden_comment, show_less, social_card_view, subscribe, swipe, system_notification, tap_action, tap_adds, tap_create, tap_edit, tap_fast_section_switcher, tap_followers, tap_item_overflow, tap_likes, tap_magazines, tap_report, tap_show_less, tap_storyboards, tap_view_on_web, toggle_off, toggle_on, unlike, unsubscribe, use_preloaded_data, viewed, vote_comment
    }

    enum class EventCategory {
        alert, app, branch_firstlaunch, email, firstlaunch, general, item, magazine, personalize_for_you, profile, push_message, search, section, social, toc, user_comm
    }

    enum class EventDataMethod {
        with_caption, without_caption
    }

    enum class EventDataType {
        add_to_home, adjust_deep_link, branch_deep_link, category_selector, change_cover, clear_view_history, clear_view_history_confirmed, connect, create_account, delete, dialog, direct_response, dynamic_home_feed_hidden_section_viewed, dynamic_home_feed_hide_forever_alert, dynamic_home_feed_hide_forever_confirm, dynamic_home_feed_sheet, dynamic_home_feed_unhide, edit_privacy, edit_sources, edit_title_description, empty_token, following, home_tab, more_to_follow, ngl_opt_in_settings, no_network, notification_clear, notification_content, notification_recent, notification_settings, notification_social, paywall_indicator, personalize, pin_widget_to_home, private_mag, public_mag, reader_mode, recommended_follow, remove_from_home, report_ad, reset_data_and_settings, settings, tooltip, user_cancelled, user_cancelled_smartlock
    }

    enum class Filter : Serializable {
        search_history
    }

    enum class ItemType {
        history_profile_tab_tooltip, history_tooltip
    }

    enum class MethodEventData {
        anonymous_user, cover, existing_user, favorites_full, group_magazine_invite_accept, home_carousel, magazine_view, mute_profile, new_user, overflow_menu, personalize, unknown
    }

    enum class PlaybackStartMethodData {
        auto_next_countdown, auto_next_manual, item, manual_next, manual_previous
    }

    enum class PrerollReason {
        ad_load_error, dont_show_ad, duration_threshold, failed_to_create_tag, first_video, frequency_cap, incompatible_app_version, invalid_feed_item, pre_roll_fetch_in_progress, show_ad
    }

    enum class ProductType {
        app, notification
    }

    enum class TargetId {
        briefing, email, flipboard, play_store, pull_down
    }

    companion object {
        /**
         * The shared free list; every read and write of it happens inside synchronized(pool).
         */
        private val pool = ArrayList<UsageEvent>()

        @JvmStatic
        @JvmOverloads
        fun create(action: EventAction, category: EventCategory, productType: ProductType? = null): UsageEvent {
            // Takes the most recently recycled event if there is one, otherwise allocates a new
            // event; the pool lock is held only for the removal.
            val event = synchronized(pool) { pool.removeLastOrNull() } ?: UsageEvent()
            event.event_action = action
            event.event_category = category
            event.time = System.currentTimeMillis()
            // With a product type, "prod_type" is set to its name, such as "notification";
            // otherwise the key is absent.
            productType?.let { event.set("prod_type", it) }
            return event
        }

        /** Returns the events to the pool once they were sent or cached. */
        @JvmStatic
        fun recycle(events: List<UsageEvent>) {
            // Each event is wiped whether or not it fits back into the pool.
            synchronized(pool) {
                for (event in events) {
                    event.event_category = null
                    event.event_action = null
                    // A new map replaces the old one, so anyone still holding the old map keeps
                    // its contents.
                    event.event_data = LinkedHashMap()
                    // The pool grows to at most 50 events; any further event is dropped for
                    // garbage collection.
                    if (pool.size < 50) pool.add(event)
                }
            }
        }
    }
}
