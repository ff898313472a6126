package app.commentary

/**
 * An item in a list with a display name; [IdentifiedListItem] also carries an id.
 */
sealed class ListItem(val name: String) {

    /**
     * Carries only a display name.
     */
    class SimpleListItem(
        name: String
    ) : ListItem(name)

    /**
     * Adds an id next to the display name.
     */
    class IdentifiedListItem(
        val id: String,
        name: String
    ) : ListItem(name)
}
