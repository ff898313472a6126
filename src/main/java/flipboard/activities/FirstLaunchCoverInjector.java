package flipboard.activities;

/**
 * Injects the dependencies of {@link FirstLaunchCoverActivity}.
 */
public interface FirstLaunchCoverInjector {
    /**
     * Fills the injected fields of the given activity.
     */
    void injectFirstLaunchCover(FirstLaunchCoverActivity firstLaunchCoverActivity);
}
