package flipboard.activities;

/**
 * Injects the dependencies of {@link FlipboardActivity}.
 */
public interface BaseActivityInjector {

    /**
     * Fills the injected fields of the given activity.
     */
    void injectBaseActivity(FlipboardActivity baseActivity);
}
