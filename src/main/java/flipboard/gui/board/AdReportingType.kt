/*
 * Keep the lowercase constant names as they are, since renaming one changes the value that is
 * reported.
 */
package flipboard.gui.board

/** The reasons a user can give when reporting an ad; the name is sent as the report's type. */
enum class AdReportingType {
    deceptive, broken, irrelevant, inappropriate, fake
}
