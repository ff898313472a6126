package flipboard.activities;

/**
 * Injects the dependencies of {@link FlipboardLocalTvActivity}.
 */
public interface FlipboardLocalTvInjector {
    /**
     * Fills the injected fields of the given activity.
     */
    void injectFlipboardLocalTv(FlipboardLocalTvActivity flipboardLocalTvActivity);
}
