/*
 * Puts the repository straight into the fragment's field, so that field must be reachable from
 * this package.
 */
package app.settings2;

import app.magazine.MagazineRepository;

/**
 * Sets the injected fields of {@link PushNotificationsFragment}.
 */
public final class PushNotificationsFragmentInjector {
    public static void injectMagazineRepository(PushNotificationsFragment instance, MagazineRepository magazineRepository) {
        instance.magazineRepository = magazineRepository;
    }
}
