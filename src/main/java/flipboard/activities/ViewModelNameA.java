package flipboard.activities;

public final class ViewModelNameA {
    /**
     * Fully qualified class name used as the view model's map key.
     */
    public static String getName() {
        return "flipboard.activities.AccountLoginActivity$AccountLoginViewModel";
    }
}
