package flipboard.gui.board;

import fh.b_2;

import uk.a_2;

/**
 * Exposes the module-provided carousel label through a static accessor.
 */
public final class CarouselLabels implements a_2 {
    public static String getLabel() {
        return b_2.d(CarouselLabelModule.provideLabel());
    }
}
