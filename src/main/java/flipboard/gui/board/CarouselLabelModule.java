/*
 * This string must match the view model's class name by hand, because nothing derives it.
 */
package flipboard.gui.board;

/**
 * The map key of the home carousel's view model: its fully qualified class name.
 */
public final class CarouselLabelModule {
    public static String provideLabel() {
        return "flipboard.gui.board.HomeCarouselActivity$HomeViewModel";
    }
}
