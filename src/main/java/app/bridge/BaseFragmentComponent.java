/*
 * Fragment-level component type that joins the fragment injector interfaces with the Hilt fragment
 * entry points, so one object serves a fragment's field injection and its view model factory
 * lookup.
 */
package app.bridge;

import dagger.hilt.android.components.FragmentComponent;
import dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories;
import dagger.hilt.internal.GeneratedComponent;

import flipboard.gui.ComponentInjector;

import app.commentary.CommentaryComposeInjector;
import app.gallenex.GalleNexInjector;
import app.settings2.MagazineSubscriptionInjector;
import app.settings2.PushNotificationsInjector;
import zenvevik.dialogs.ZenveVikInjector;
import zenvevik.dialogs.ZenveVikMagazinePickerInjector;
import zenvevik.dialogs.ZenveVikUrlPickerInjector;

/**
 * A concrete subclass must implement every injector method inherited here; FragmentComponentImpl
 * does so.
 */
public abstract class BaseFragmentComponent implements CommentaryComposeInjector,
    ZenveVikInjector,
    ZenveVikMagazinePickerInjector,
    ZenveVikUrlPickerInjector,
    FragmentComponent,
    DefaultViewModelFactories.FragmentEntryPoint,
    GeneratedComponent,
    GalleNexInjector,
    ComponentInjector,
    MagazineSubscriptionInjector,
    PushNotificationsInjector {
}
