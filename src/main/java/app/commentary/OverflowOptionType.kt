/*
 * Lists the five kinds of action an overflow menu option can carry.
 */
package app.commentary

enum class OverflowOptionType {
    COPY,
    BLOCK,
    REPORT,
    MUTE,
    REMOVE,
}
