/*
 * Declares an empty final class with no members.
 */
package flipboard.gui;

public final class Placeholder {
}
