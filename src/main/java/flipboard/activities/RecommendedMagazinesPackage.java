/*
 * Returns a constant class-name string, not the name of this class.
 */
package flipboard.activities;

public final class RecommendedMagazinesPackage {
    /**
     * Fully qualified class name used as the view model's map key.
     */
    public static String getName() {
        return "flipboard.activities.RecommendedFollowViewModel";
    }
}
