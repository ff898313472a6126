/*
 * A subclass of BasePreferenceFragment that only changes the injector: it fills the fields of a
 * PushNotificationsFragment through PushNotificationsInjector.
 */
package app.settings2;

import dagger.hilt.internal.UnsafeCasts;

/**
 * Hilt base of {@link PushNotificationsFragment}: the preference-screen base whose fields the fragment component
 * fills when it attaches, with this fragment's injector.
 */
public abstract class LoginUi extends BasePreferenceFragment {
    @Override
    protected void injectFields() {
        ((PushNotificationsInjector) generatedComponent()).injectPushNotificationsFragment((PushNotificationsFragment) UnsafeCasts.unsafeCast(this));
    }
}
