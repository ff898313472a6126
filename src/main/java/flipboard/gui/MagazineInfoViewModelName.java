/*
 * Returns one fixed, fully qualified class-name string.
 */
package flipboard.gui;

public final class MagazineInfoViewModelName {
    public static String getViewModelName() {
        return "flipboard.gui.MagazineInfoViewModel";
    }
}
