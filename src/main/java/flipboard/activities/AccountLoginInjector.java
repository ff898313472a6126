package flipboard.activities;

/**
 * Injects the dependencies of {@link AccountLoginActivity}.
 */
public interface AccountLoginInjector {
    /**
     * Fills the injected fields of the given activity.
     */
    void injectAccountLogin(AccountLoginActivity activity);
}
