/*
 * Puts the repository straight into the fragment's field, so that field must be reachable from
 * this package.
 */
package app.settings2;

import app.magazine.MagazineRepository;

/**
 * Sets the injected fields of {@link MagazineSubscriptionFragment}.
 */
public final class MagazineSubscriptionFragmentInjector {
    public static void injectMagazineRepository(MagazineSubscriptionFragment instance, MagazineRepository magazineRepository) {
        instance.magazineRepository = magazineRepository;
    }
}
