/*
 * The capitalised property names are the JSON keys, so renaming one changes the key it is read
 * from.
 */
package flipboard.model

/** The sections of firstLaunchSections.json: added on first launch, and the topic picker's defaults. */
class ConfigFirstLaunch {
    val DefaultSections: List<FirstRunSection>? = null
    val TopicPickerDefaultSections: List<FirstRunSection>? = null
}
