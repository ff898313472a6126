package flipboard.model

/**
 * The config's push notification settings by group: each group title key (for example
 * "PUSH_NOTIFICATION_SETTINGS_GROUP_TITLE_CONTENT") maps to the settings listed under it.
 */
class PushNotificationSettingsGrouped : HashMap<String, List<String>>() {
    /** The settings of the group [groupTitle]; null when the config has no such group. */
    fun getSettingsForGroup(groupTitle: String): List<String>? = get(groupTitle)
}
