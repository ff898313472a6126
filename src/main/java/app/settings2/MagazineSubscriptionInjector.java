/*
 * The component role that BasePreferenceFragment casts to when it fills a
 * MagazineSubscriptionFragment.
 */
package app.settings2;

/**
 * Injects the dependencies of {@link MagazineSubscriptionFragment}.
 */
public interface MagazineSubscriptionInjector {
    void injectMagazineSubscriptionFragment(MagazineSubscriptionFragment instance);
}
