package flipboard.gui

/**
 * An item that reports its view type.
 */
interface ViewTyped {

    /**
     * Implementations return a stable code that adapters use to pick a layout.
     */
    val viewType: Int
}
