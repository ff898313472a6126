package flipboard.activities;

/**
 * Injects the dependencies of {@link LaunchActivity}.
 */
public interface LaunchInjector {
    /**
     * Fills the injected fields of the given activity.
     */
    void injectLaunch(LaunchActivity activity);
}
