/*
 * Models in-app messages read by Gson. The enums' SerializedName values map the wire strings, and
 * an unknown string leaves the field null, so the item fails isValid. UserCommsItem has a
 * no-argument constructor for parsing and a secondary one for items built in code, which maps its
 * argument names onto the wire-shaped fields. Pages feed education screens, and UserCommsAction
 * describes the accept button's effect.
 */
package flipboard.model

import com.google.gson.annotations.SerializedName
import flipboard.gui.PopoverWindow

/** One message the server wants shown to the user (tooltip, dialog, education screen…). */
class UserCommsItem() {
    /** The form the built-in catalog (app.feed.UserCommsCatalog) writes its items in. */
    constructor(
        id: String, type: UserCommsType?, title: String?, text: String?, displayType: UserCommsDisplayType?,
        primaryButtonText: String?, primaryAction: UserCommsAction?, secondaryButtonText: String?, pages: List<UserCommsPage>?,
        orientation: PopoverWindow.Orientation = PopoverWindow.Orientation.VERTICAL, durationMillis: Int = 0
    ) : this() {
        // Argument names differ from the fields: text goes to description, displayType to
        // displayStyleType, and the primary and secondary buttons to accept and close.
        this.id = id
        this.type = type
        this.title = title
        this.description = text
        this.displayStyleType = displayType
        this.acceptButtonTitle = primaryButtonText
        this.acceptButtonAction = primaryAction
        this.closeButtonTitle = secondaryButtonText
        this.pages = pages
        this.orientation = orientation
        // The parameter is durationMillis, so items built here hold milliseconds in duration; the
        // default is 0.
        this.duration = durationMillis
    }

    /**
     * Starts empty rather than null, so isValid can test it with isNotEmpty and an item built
     * without an id stays invalid.
     */
    var id: String = ""
    var type: UserCommsType? = null
    var displayStyleType: UserCommsDisplayType? = null
    var title: String? = null
    var description: String? = null
    var acceptButtonTitle: String? = null
    var closeButtonTitle: String? = null
    var acceptButtonAction: UserCommsAction? = null
    var pages: List<UserCommsPage>? = null
    /**
     * A PopoverWindow orientation; VERTICAL unless set.
     */
    var orientation: PopoverWindow.Orientation = PopoverWindow.Orientation.VERTICAL
    var duration: Int = 0

    /** An item the app can show: it has an id, a type and a display style it knows. */
    fun isValid(): Boolean = id.isNotEmpty() && type != null && displayStyleType != null
}

/** One page of an education screen. */
class UserCommsPage {
    var title: String? = null
    var text: String? = null
    var image: String? = null
    var darkImage: String? = null
}

/** What the accept button does: open a URL, run a sequence or a custom action. */
class UserCommsAction() {
    /**
     * Both may be null, and nothing here checks that value fits type.
     */
    constructor(type: UserCommsActionType?, value: String?) : this() {
        this.type = type
        this.value = value
    }

    var type: UserCommsActionType? = null
    var value: String? = null
}

/**
 * results defaults to an empty list, so a reply without items can still be iterated; JvmField
 * exposes it to Java as a plain field.
 */
class UserCommsResponse : FlapObjectResult<Any>() {
    @JvmField
    var results: List<UserCommsItem> = emptyList()
}

/**
 * An unmatched wire value parses to null, which isValid rejects; the same holds for
 * UserCommsDisplayType.
 */
enum class UserCommsType {
    @SerializedName("tooltip") TOOLTIP,
    @SerializedName("dialog") DIALOG,
    @SerializedName("edu") EDU,
    @SerializedName("direct_response") DIRECT_RESPONSE,
}

enum class UserCommsDisplayType {
    @SerializedName("hint") HINT,
    @SerializedName("toast") TOAST,
    @SerializedName("snackbar") SNACKBAR,
    @SerializedName("full_screen") FULL_SCREEN,
    @SerializedName("slide_up_sheet") SLIDE_UP_SHEET,
}

enum class UserCommsActionType {
    @SerializedName("url") URL,
    @SerializedName("sequence") SEQUENCE,
    @SerializedName("custom") CUSTOM,
}
