/*
 * Dagger factory for a String. get() and the static getLabel() both return
 * CarouselLabelModule.provideLabel() and throw if it returns null.
 */
package flipboard.gui.board;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class CarouselLabels implements Factory<String> {
    public static String getLabel() {
        return Preconditions.checkNotNullFromProvides(CarouselLabelModule.provideLabel());
    }

    @Override
    public String get() {
        return getLabel();
    }
}
