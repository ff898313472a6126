/*
 * The component role that LoginUi casts to when it fills its fragment.
 */
package app.settings2;

/**
 * Injects the dependencies of {@link PushNotificationsFragment}.
 */
public interface PushNotificationsInjector {
    void injectPushNotificationsFragment(PushNotificationsFragment instance);
}
