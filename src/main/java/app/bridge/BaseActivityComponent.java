/*
 * Activity-level component type that joins every activity injector interface with the Hilt
 * activity entry points. One object can then serve an activity's field injection, its view model
 * factory lookup and the creation of its fragment components.
 */
package app.bridge;

import com.flipboard.branch.BranchLaunchInjector;

import dagger.hilt.android.components.ActivityComponent;
import dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories;
import dagger.hilt.android.internal.managers.FragmentComponentManager;
import dagger.hilt.internal.GeneratedComponent;

import flipboard.activities.AccountLoginInjector;
import flipboard.activities.BaseActivityInjector;
import flipboard.activities.FirstLaunchCoverInjector;
import flipboard.activities.FlipboardLocalTvInjector;
import flipboard.activities.LaunchInjector;
import flipboard.activities.RecommendedFollowInjector;
import flipboard.activities.SectionActivityInjector;
import flipboard.activities.TopicPickerInjector;
import flipboard.gui.board.HomeCarouselInjector;

/**
 * Abstract with no body, so a concrete subclass must implement all inherited interface methods;
 * ActivityComponentImpl does this, some of them with empty bodies.
 */
public abstract class BaseActivityComponent implements BranchLaunchInjector,
    ActivityComponent,
    DefaultViewModelFactories.ActivityEntryPoint,
    FragmentComponentManager.FragmentComponentBuilderEntryPoint,
    GeneratedComponent,
    AccountLoginInjector,
    FirstLaunchCoverInjector,
    BaseActivityInjector,
    FlipboardLocalTvInjector,
    LaunchInjector,
    RecommendedFollowInjector,
    SectionActivityInjector,
    TopicPickerInjector,
    HomeCarouselInjector {
}
