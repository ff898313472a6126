package flipboard.activities;

/**
 * Injects the dependencies of {@link RecommendedFollowActivity}.
 */
public interface RecommendedFollowInjector {
    /**
     * Fills the injected fields of the given activity.
     */
    void injectRecommendedFollow(RecommendedFollowActivity activity);
}
