package flipboard.activities;

/**
 * Injects the dependencies of {@link BaseActivity}.
 */
public interface BaseActivityInjector {

    /**
     * Fills the injected fields of the given activity.
     */
    void injectBaseActivity(BaseActivity baseActivity);
}
