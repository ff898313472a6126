package flipboard.activities;

/**
 * Injects the dependencies of {@link SectionActivity}.
 */
public interface SectionActivityInjector {
    /**
     * Fills the injected fields of the given activity.
     */
    void injectSection(SectionActivity sectionActivity);
}
