package flipboard.gui.board;

/**
 * Implemented by a generated component to inject dependencies into {@link
 * HomeCarouselActivity}.
 */
public interface HomeCarouselInjector {
    /**
     * Fills the injectable fields of the given activity.
     */
    void injectInto(HomeCarouselActivity injectee);
}
