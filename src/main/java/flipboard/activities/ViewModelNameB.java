package flipboard.activities;

public final class ViewModelNameB {
    /**
     * Fully qualified class name used as the view model's map key.
     */
    public static String getName() {
        return "flipboard.activities.LaunchViewModel";
    }
}
