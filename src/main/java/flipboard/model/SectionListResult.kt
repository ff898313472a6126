/*
 * Holds one drawer page and its next-page key, exposing the privately parsed rows as drawer items.
 */
package flipboard.model

import com.google.gson.annotations.SerializedName

/** A page of a service's sections for the content drawer, with the key of the next page. */
class SectionListResult : FlapObjectResult<Any>() {
    /** The rows as the JSON gives them: sections and folders, which the drawer reads back as [SectionListItem]. */
    @SerializedName("items")
    private var sectionListItems: List<SectionListItem>? = null

    /**
     * Kotlin's read-only List is covariant, so the parsed list is returned as it is.
     */
    val items: List<ContentDrawerListItem>?
        get() = sectionListItems

    @JvmField
    var pageKey: String? = null
}
