/*
 * Builds and wires the app's dependency graph as a chain of nested components: one application
 * component made through the builder, then activity-retained, activity, fragment and
 * per-view-model components. Each child keeps references to its parents and reads the application
 * component's provider fields directly, so every screen shares the app-level objects those fields
 * cache. App-level objects are made lazily by integer-keyed switching providers wrapped in caching
 * holders, while view models come from uncached switching providers. Activities and fragments
 * reach the graph through injector methods, and view models through a class-keyed provider map.
 */
package app.bridge;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.SavedStateHandle;
import androidx.lifecycle.ViewModel;

import com.flipboard.branch.BranchHelper;
import com.flipboard.branch.BranchLaunchActivity;
import com.flipboard.branch.BranchFactory;
import com.flipboard.branch.BranchRepository;
import com.flipboard.branch.BranchViewModel;
import com.flipboard.branch.BranchViewModelKey;
import com.flipboard.commentary.CommentaryViewModel;
import com.flipboard.data.models.BranchProperties;
import com.flipboard.flip_compose.viewmodels.ZenveVikMagazinePickerViewModel;
import com.flipboard.flip_compose.viewmodels.ZenveVikViewModel;
import com.flipboard.mentions.MentionsViewModel;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import dagger.hilt.android.ActivityRetainedLifecycle;
import dagger.hilt.android.ViewModelLifecycle;
import dagger.hilt.android.internal.builders.ActivityComponentBuilder;
import dagger.hilt.android.internal.builders.ActivityRetainedComponentBuilder;
import dagger.hilt.android.internal.builders.FragmentComponentBuilder;
import dagger.hilt.android.internal.builders.ViewModelComponentBuilder;
import dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories;
import dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories_InternalFactoryFactory_Factory;
import dagger.hilt.android.internal.managers.ActivityRetainedComponentManager_LifecycleModule_ProvideActivityRetainedLifecycleFactory;
import dagger.hilt.android.internal.managers.SavedStateHandleHolder;
import dagger.hilt.android.internal.modules.ApplicationContextModule;
import dagger.hilt.android.internal.modules.ApplicationContextModule_ProvideContextFactory;
import dagger.internal.DoubleCheck;
import dagger.internal.LazyClassKeyMap;
import dagger.internal.Preconditions;

import flipboard.activities.AccountLoginActivity;
import flipboard.activities.AccountLoginViewModelFactory;
import flipboard.activities.FlipboardActivity;
import flipboard.activities.FirstLaunchCoverActivity;
import flipboard.activities.FirstLaunchCoverViewModel;
import flipboard.activities.FirstLaunchCoverViewModelKey;
import flipboard.activities.FlipboardLocalTvActivity;
import flipboard.activities.LaunchActivity;
import flipboard.activities.LaunchViewModel;
import flipboard.activities.RecommendedFollowActivity;
import flipboard.activities.RecommendedFollowViewModel;
import flipboard.activities.RecommendedTopicsPackage;
import flipboard.activities.SectionActivity;
import flipboard.activities.SectionFeedViewModel;
import flipboard.activities.SectionFeedViewModelKey;
import flipboard.activities.TopicPickerActivity;
import flipboard.activities.TopicPickerViewModelFactory;
import flipboard.activities.ViewModelKeyA;
import flipboard.activities.ViewModelKeyB;
import flipboard.activities.ViewModelKeyC;
import flipboard.app.FlipboardApplication;
import flipboard.galleNex.GalleNexViewModel;
import flipboard.gui.MagazineInfoDialog;
import flipboard.gui.MagazineInfoViewModel;
import flipboard.gui.MagazineInfoViewModelKey;
import flipboard.gui.board.CarouselLabels;
import flipboard.gui.board.HomeCarouselActivity;
import flipboard.gui.section.FeedActionsViewModel;
import flipboard.gui.section.SectionTitleProvider;
import flipboard.service.FlipboardManager;

import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.inject.Provider;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;

import retrofit2.Converter;

import app.commentary.CommentaryComposeBottomSheet;
import app.commentary.CommentaryComposeBottomSheet_MembersInjector;
import app.commentary.FlapFactory;
import app.commentary.CommentaryRepository;
import app.commentary.CommentaryViewModelKey;
import app.config.AppModule;
import app.config.AppConfigProvider;
import app.config.DisplayInfo;
import app.config.DisplayRepository;
import app.config.LocaleInfo;
import app.config.LocaleRepository;
import app.config.ServerConfigProvider;
import app.config.UserAgent;
import app.gallenex.GalleNexDialog;
import app.gallenex.GalleNexViewModelKey;
import app.time.SettingsAccessor;
import coil.ImageLoader;
import app.magazine.MagazineRepository;
import app.magazine.MagazineRepositoryFactory;
import mentions.MentionsRepository;
import mentions.MentionsRepositoryFactory;
import app.mentions.MentionsViewModelKey;
import app.network.AppInitializers;
import app.network.NetworkModule;
import app.prefs.SettingsPrefsModule;
import app.prefs.UserPrefsModule;
import app.prefs.UserSettingsPrefsModule;
import almevex.FlapService;
import almevex.FlapServiceFactory;
import app.settings.PrefsSettingsProvider;
import app.settings.Settings;
import app.settings.SettingsProvider;
import app.settings.UserInfoProvider;
import app.settings2.MagazineSubscriptionFragment;
import app.settings2.MagazineSubscriptionFragmentInjector;
import app.settings2.PushNotificationsFragment;
import app.settings2.PushNotificationsFragmentInjector;
import zenvevik.dialogs.ZenveVikDialog;
import zenvevik.dialogs.ZenveVikDialog_MembersInjector;
import zenvevik.dialogs.ZenveVikMagazinePickerDialog;
import zenvevik.dialogs.ZenveVikUrlPickerDialog;
import zenvevik.keys.ZenveVikMagazinePickerViewModelKey;
import zenvevik.keys.ZenveVikViewModelKey;

/**
 * Only entry to the graph: call builder(), pass the application context module, then call build().
 * The nested implementation classes are private, so callers see them only through the AppComponent
 * and base component types.
 */
@SuppressWarnings("unchecked")
public final class DaggerAppComponent {
  /**
   * Each call returns a separate, empty Builder; nothing is shared between builders until build()
   * creates a component.
   */
  public static Builder builder() {
    return new Builder();
  }

  /**
   * Collects the three modules the application component holds. Only the context module has a
   * setter, so the other two fields stay null until build() fills them with default instances.
   */
  public static final class Builder {
    private ApplicationContextModule appModule;

    private FlapServiceFactory serviceModule;

    private MagazineRepositoryFactory magazineRepositoryFactory;

    private Builder() {
    }

    /**
     * Required before build(). A null argument throws NullPointerException here, and calling this
     * twice keeps the last module. Returns this for chaining.
     */
    public Builder appModule(ApplicationContextModule appModule) {
      this.appModule = Preconditions.checkNotNull(appModule);
      return this;
    }

    /**
     * Fails with IllegalStateException if appModule was never set, then default-constructs the two
     * factories and hands all three modules to a new application component. Each build() call
     * yields an independent graph: calling it twice gives two sets of cached objects, and objects
     * cached in one graph are not seen by the other.
     */
    public AppComponent build() {
      Preconditions.checkBuilderRequirement(appModule, ApplicationContextModule.class);
      if (serviceModule == null) {
        this.serviceModule = new FlapServiceFactory();
      }
      if (magazineRepositoryFactory == null) {
        this.magazineRepositoryFactory = new MagazineRepositoryFactory();
      }
      return new AppComponentImpl(appModule, serviceModule, magazineRepositoryFactory);
    }
  }

  /**
   * Creates retained components for the application component it was made from. Each build()
   * returns a new retained component with its own lifecycle cache, while the app-level providers
   * stay shared.
   */
  private static final class ActivityRetainedComponentBuilderImpl implements ActivityRetainedComponentBuilder {
    private final AppComponentImpl appComponentImpl;

    private ActivityRetainedComponentBuilderImpl(AppComponentImpl appComponentImpl) {
      this.appComponentImpl = appComponentImpl;
    }

    @Override
    public ActivityRetainedComponentBuilderImpl savedStateHandleHolder(SavedStateHandleHolder holder) {
      Preconditions.checkNotNull(holder);
      return this;
    }

    @Override
    public BaseActivityRetainedComponent build() {
      return new ActivityRetainedComponentImpl(appComponentImpl);
    }
  }

  /**
   * Builds one activity component per activity instance; build() throws IllegalStateException
   * unless activity(...) was first called with a non-null activity.
   */
  private static final class ActivityComponentBuilderImpl implements ActivityComponentBuilder {
    private final AppComponentImpl appComponentImpl;

    private final ActivityRetainedComponentImpl activityRetainedComponentImpl;

    private Activity activity;

    private ActivityComponentBuilderImpl(AppComponentImpl appComponentImpl,
        ActivityRetainedComponentImpl activityRetainedComponentImpl) {
      this.appComponentImpl = appComponentImpl;
      this.activityRetainedComponentImpl = activityRetainedComponentImpl;
    }

    @Override
    public ActivityComponentBuilderImpl activity(Activity activity) {
      this.activity = Preconditions.checkNotNull(activity);
      return this;
    }

    @Override
    public BaseActivityComponent build() {
      Preconditions.checkBuilderRequirement(activity, Activity.class);
      return new ActivityComponentImpl(appComponentImpl, activityRetainedComponentImpl, activity);
    }
  }

  /**
   * Same pattern one level down: a fragment must be supplied before build(), and the resulting
   * component keeps the app, retained and activity components it was created under.
   */
  private static final class FragmentComponentBuilderImpl implements FragmentComponentBuilder {
    private final AppComponentImpl appComponentImpl;

    private final ActivityRetainedComponentImpl activityRetainedComponentImpl;

    private final ActivityComponentImpl activityComponentImpl;

    private Fragment fragment;

    private FragmentComponentBuilderImpl(AppComponentImpl appComponentImpl,
        ActivityRetainedComponentImpl activityRetainedComponentImpl,
        ActivityComponentImpl activityComponentImpl) {
      this.appComponentImpl = appComponentImpl;
      this.activityRetainedComponentImpl = activityRetainedComponentImpl;
      this.activityComponentImpl = activityComponentImpl;
    }

    @Override
    public FragmentComponentBuilderImpl fragment(Fragment fragment) {
      this.fragment = Preconditions.checkNotNull(fragment);
      return this;
    }

    @Override
    public BaseFragmentComponent build() {
      Preconditions.checkBuilderRequirement(fragment, Fragment.class);
      return new FragmentComponentImpl(appComponentImpl, activityRetainedComponentImpl, activityComponentImpl, fragment);
    }
  }

  /**
   * Handed to the view model factory lookup created by the activity component. A SavedStateHandle
   * is required, and build() throws IllegalStateException without it. The component it builds
   * holds only the app and retained components, not the activity component.
   */
  private static final class ViewModelComponentBuilderImpl implements ViewModelComponentBuilder {
    private final AppComponentImpl appComponentImpl;

    private final ActivityRetainedComponentImpl activityRetainedComponentImpl;

    private SavedStateHandle savedStateHandle;

    private ViewModelComponentBuilderImpl(AppComponentImpl appComponentImpl,
        ActivityRetainedComponentImpl activityRetainedComponentImpl) {
      this.appComponentImpl = appComponentImpl;
      this.activityRetainedComponentImpl = activityRetainedComponentImpl;
    }

    @Override
    public ViewModelComponentBuilderImpl savedStateHandle(SavedStateHandle handle) {
      this.savedStateHandle = Preconditions.checkNotNull(handle);
      return this;
    }

    @Override
    public ViewModelComponentBuilderImpl viewModelLifecycle(ViewModelLifecycle lifecycle) {
      Preconditions.checkNotNull(lifecycle);
      return this;
    }

    @Override
    public BaseViewModelComponent build() {
      Preconditions.checkBuilderRequirement(savedStateHandle, SavedStateHandle.class);
      return new ViewModelComponentImpl(appComponentImpl, activityRetainedComponentImpl, savedStateHandle);
    }
  }

  /**
   * Root component that holds the three modules and 23 cached provider fields, one for each switch
   * id from 0 to 22. Providers are created in the constructor but produce nothing until their
   * first get(), so creating this component constructs no app objects. Child components read these
   * fields directly, which is how every screen gets the same client, settings and repositories.
   */
  private static final class AppComponentImpl implements AppComponent {
    /**
     * Self-reference passed to switching providers and child builders so they can reach this
     * component's private fields and helper methods.
     */
    private final AppComponentImpl appComponentImpl = this;

    private final ApplicationContextModule appModule;

    private final FlapServiceFactory serviceModule;

    private final MagazineRepositoryFactory magazineRepositoryFactory;

    /**
     * Each Provider field below is wrapped by DoubleCheck in initialize(), so its first get() runs
     * the matching switch case once and later calls return the cached object. Fields of the same
     * type (three SharedPreferences, two interceptor lists, two MagazineRepository) are separate
     * bindings, so choose the field by its switch case, not by its type.
     */
    private Provider<FlipboardManager> flipboardManagerProvider;

    private Provider<BranchRepository> branchRepositoryProvider;

    private Provider<List<Interceptor>> interceptorsProvider;

    private Provider<List<Interceptor>> networkInterceptorsProvider;

    private Provider<OkHttpClient> okHttpClientProvider;

    private Provider<SharedPreferences> settingsPrefsProvider;

    private Provider<ServerConfigProvider> serverConfigProvider;

    private Provider<AppConfigProvider> appConfigProvider;

    private Provider<SharedPreferences> userSettingsPrefsProvider;

    private Provider<DisplayRepository> displayRepositoryProvider;

    private Provider<DisplayInfo> displayInfoProvider;

    private Provider<LocaleRepository> localeRepositoryProvider;

    private Provider<LocaleInfo> localeInfoProvider;

    private Provider<SharedPreferences> userPrefsProvider;

    private Provider<Settings> settings2Provider;

    private Provider<UserInfoProvider> settingsStoreProvider;

    private Provider<UserAgent> userAgentProvider;

    private Provider<MagazineRepository> magazineRepositoryProvider;

    private Provider<ImageLoader> imageLoaderProvider;

    private Provider<BranchHelper> branchHelperProvider;

    private Provider<CommentaryRepository> commentaryRepositoryProvider;

    private Provider<MagazineRepository> coreMagazineRepositoryProvider;

    private Provider<MentionsRepository> mentionsRepositoryProvider;

    /**
     * Stores the modules before initialize(), because switching providers reach them only through
     * this object when get() runs. All provider fields are set before the constructor returns, so
     * a child component never sees a null provider.
     */
    private AppComponentImpl(ApplicationContextModule appModuleParam, FlapServiceFactory serviceModuleParam,
        MagazineRepositoryFactory magazineRepositoryFactoryParam) {
      this.appModule = appModuleParam;
      this.magazineRepositoryFactory = magazineRepositoryFactoryParam;
      this.serviceModule = serviceModuleParam;
      initialize(appModuleParam, serviceModuleParam, magazineRepositoryFactoryParam);

    }

    /**
     * Builds the service object from the cached client (case 3) and server config (case 6), plus
     * two interceptors and the converter factories. This method caches nothing, so those three
     * extra values are requested again on every call. Cases 2, 20 and 22 call it once each thanks
     * to their caches, while view model cases 6 and 7 call it on every construction. Example:
     * creating two case 7 view models calls this twice and runs provideServiceInterceptor twice,
     * but both reuse the same client.
     */
    private FlapService buildServiceComponent() {
      return serviceModule.createFlapService(okHttpClientProvider.get(), serverConfigProvider.get(), provideServiceInterceptor(), provideConfigInterceptor(), provideInterceptors());
    }

    /**
     * Wraps each switching provider in DoubleCheck so its object is created at most once per
     * component. The order of these assignments does not matter, because a switching provider
     * reads other provider fields only when get() runs, and by then all 23 are set. A new binding
     * needs both a field here with an unused id and a matching case in SwitchingProvider.get(); a
     * missing case throws AssertionError on first use.
     */
    @SuppressWarnings("unchecked")
    private void initialize(final ApplicationContextModule appModuleParam,
        final FlapServiceFactory serviceModuleParam,
        final MagazineRepositoryFactory magazineRepositoryFactoryParam) {
      this.flipboardManagerProvider = DoubleCheck.provider(new SwitchingProvider<FlipboardManager>(appComponentImpl, 1));
      this.branchRepositoryProvider = DoubleCheck.provider(new SwitchingProvider<BranchRepository>(appComponentImpl, 0));
      this.interceptorsProvider = DoubleCheck.provider(new SwitchingProvider<List<Interceptor>>(appComponentImpl, 4));
      this.networkInterceptorsProvider = DoubleCheck.provider(new SwitchingProvider<List<Interceptor>>(appComponentImpl, 5));
      // Example: the first okHttpClientProvider.get() runs case 3, which pulls the case 4 and case
      // 5 interceptor lists and builds the client. Every later get() returns that client without
      // running case 3 again.
      this.okHttpClientProvider = DoubleCheck.provider(new SwitchingProvider<OkHttpClient>(appComponentImpl, 3));
      this.settingsPrefsProvider = DoubleCheck.provider(new SwitchingProvider<SharedPreferences>(appComponentImpl, 7));
      this.serverConfigProvider = DoubleCheck.provider(new SwitchingProvider<ServerConfigProvider>(appComponentImpl, 6));
      this.appConfigProvider = DoubleCheck.provider(new SwitchingProvider<AppConfigProvider>(appComponentImpl, 8));
      this.userSettingsPrefsProvider = DoubleCheck.provider(new SwitchingProvider<SharedPreferences>(appComponentImpl, 11));
      this.displayRepositoryProvider = DoubleCheck.provider(new SwitchingProvider<DisplayRepository>(appComponentImpl, 10));
      this.displayInfoProvider = DoubleCheck.provider(new SwitchingProvider<DisplayInfo>(appComponentImpl, 9));
      this.localeRepositoryProvider = DoubleCheck.provider(new SwitchingProvider<LocaleRepository>(appComponentImpl, 13));
      this.localeInfoProvider = DoubleCheck.provider(new SwitchingProvider<LocaleInfo>(appComponentImpl, 12));
      this.userPrefsProvider = DoubleCheck.provider(new SwitchingProvider<SharedPreferences>(appComponentImpl, 16));
      this.settings2Provider = DoubleCheck.provider(new SwitchingProvider<Settings>(appComponentImpl, 15));
      this.settingsStoreProvider = DoubleCheck.provider(new SwitchingProvider<UserInfoProvider>(appComponentImpl, 14));
      this.userAgentProvider = DoubleCheck.provider(new SwitchingProvider<UserAgent>(appComponentImpl, 17));
      this.magazineRepositoryProvider = DoubleCheck.provider(new SwitchingProvider<MagazineRepository>(appComponentImpl, 2));
      this.imageLoaderProvider = DoubleCheck.provider(new SwitchingProvider<ImageLoader>(appComponentImpl, 18));
      this.branchHelperProvider = DoubleCheck.provider(new SwitchingProvider<BranchHelper>(appComponentImpl, 19));
      this.commentaryRepositoryProvider = DoubleCheck.provider(new SwitchingProvider<CommentaryRepository>(appComponentImpl, 20));
      this.coreMagazineRepositoryProvider = DoubleCheck.provider(new SwitchingProvider<MagazineRepository>(appComponentImpl, 21));
      this.mentionsRepositoryProvider = DoubleCheck.provider(new SwitchingProvider<MentionsRepository>(appComponentImpl, 22));
    }

    /**
     * Sets the application's fields; the first call triggers creation of the case 0 repository and
     * everything it depends on.
     */
    @Override
    public void injectApplication(FlipboardApplication flipboardApplication) {
      injectFlipboardApplication(flipboardApplication);
    }

    /**
     * Returns the shared case 0 repository and creates it on the first call.
     */
    @Override
    public BranchRepository getBranch() {
      return branchRepositoryProvider.get();
    }

    /**
     * Returns an empty immutable set on each call; nothing is contributed to this set.
     */
    @Override
    public Set<Boolean> getDisableFragmentGetContextFix() {
      return ImmutableSet.<Boolean>of();
    }

    @Override
    public List<Interceptor> networkInterceptors() {
      return networkInterceptorsProvider.get();
    }

    /**
     * Despite its name, this returns the case 2 magazine repository, the same instance given to
     * the subscription and notification fragments and to MagazineInfoViewModel.
     */
    @Override
    public MagazineRepository getAnalyticsClient() {
      return magazineRepositoryProvider.get();
    }

    /**
     * Each call makes a fresh builder bound to this component; the retained components it builds
     * share this component's cached objects.
     */
    @Override
    public ActivityRetainedComponentBuilder retainedComponentBuilder() {
      return new ActivityRetainedComponentBuilderImpl(appComponentImpl);
    }

    /**
     * The first line may build the case 0 repository, which in turn creates the case 1 manager
     * through isDebugBuild(). The network setup value comes from a static initializer holder
     * rather than from a provider field, so this component does not cache it.
     */
    private FlipboardApplication injectFlipboardApplication(FlipboardApplication instance) {
      AppFieldsInjector.injectBranchRepository(instance, branchRepositoryProvider.get());
      AppFieldsInjector.injectNetworkSetup(instance, AppInitializers.INSTANCE.getApplicationInitializer());
      return instance;
    }

    /**
     * Answers from the cached case 1 manager and is used only while building the case 0
     * repository.
     */
    private boolean isDebugBuild() {
      return AppBindings.INSTANCE.isInternalBuild(flipboardManagerProvider.get());
    }

    /**
     * This method caches nothing, so view model cases 2, 3 and 7 call it again on every
     * construction.
     */
    private Function0<String> provideUserAgent() {
      return UserAgentBridge.create(ApplicationContextModule_ProvideContextFactory.provideContext(appModule));
    }

    /**
     * This helper and the three after it follow the same pattern: each call asks a static factory
     * for a function built from the application context (or, for this error logger, from a link
     * handler) and caches nothing. ContextLinkFactory and LinkPropertiesFactory, used by the next
     * two, throw NullPointerException on a null result.
     */
    private Function1<String, Unit> provideBranchListener() {
      return BranchFactory.INSTANCE.createErrorLogger(LinkHandlerFactory.create());
    }

    private Function1<String, Unit> provideSearchLinks() {
      return ContextLinkFactory.createContextLink(ApplicationContextModule_ProvideContextFactory.provideContext(appModule));
    }

    private Function2<String, BranchProperties, Intent> provideLinkParams() {
      return LinkPropertiesFactory.createLinkProperties(ApplicationContextModule_ProvideContextFactory.provideContext(appModule));
    }

    private Function2<String, Integer, Drawable> provideIconResolver() {
      return IconResolverFactory.create(ApplicationContextModule_ProvideContextFactory.provideContext(appModule));
    }

    /**
     * Combines the cached app config, display, locale, server config and user info into a request
     * interceptor. The interceptor itself is requested again on every call, as is the common
     * interceptor below.
     */
    private Interceptor provideServiceInterceptor() {
      return serviceModule.createRequestInterceptor(appConfigProvider.get(), displayInfoProvider.get(), localeInfoProvider.get(), serverConfigProvider.get(), settingsStoreProvider.get());
    }

    private Interceptor provideConfigInterceptor() {
      return NetworkModule.INSTANCE.createCommonInterceptor(appConfigProvider.get(), localeInfoProvider.get(), displayInfoProvider.get(), userAgentProvider.get(), settingsStoreProvider.get());
    }

    /**
     * The set holds the one converter factory from the network module and is requested again on
     * each call.
     */
    private Set<Converter.Factory> provideInterceptors() {
      return ImmutableSet.of(NetworkModule.INSTANCE.createRetrofitBuilder());
    }

    /**
     * Maps an integer id to the code that builds one app-level object, so one class serves all 23
     * bindings. It holds the component rather than the objects, and it reads dependencies through
     * the component's cached providers when get() runs.
     */
    private static final class SwitchingProvider<T> implements Provider<T> {
      private final AppComponentImpl appComponentImpl;

      private final int id;

      SwitchingProvider(AppComponentImpl appComponentImpl, int id) {
        this.appComponentImpl = appComponentImpl;
        this.id = id;
      }

      @Override
      @SuppressWarnings("unchecked")
      public T get() {
        // The id passed in initialize(), not the field order, decides what a provider returns.
        // Several cases call other providers and form chains. Example: the first
        // displayInfoProvider.get() runs case 9, which gets case 10, which gets cases 8, 7 and 11.
        // Each of these is cached, so a later localeInfoProvider.get() (case 12, then 13) reuses
        // the case 7 preferences.
        switch (id) {
          // Builds the repository from the application context, the debug flag from case 1, an
          // error-logger function and the link-properties function. Because this provider is
          // cached, those helpers run only on its first get().
          case 0: // com.flipboard.branch.BranchRepository 
          return (T) BranchFactory.INSTANCE.createRepository(ApplicationContextModule_ProvideContextFactory.provideContext(appComponentImpl.appModule), appComponentImpl.isDebugBuild(), appComponentImpl.provideBranchListener(), appComponentImpl.provideLinkParams());

          case 1: // flipboard.service.FlipboardManager 
          return (T) Navigator.create();

          // Builds the repository around a service object from buildServiceComponent(). On a first
          // call this also creates the case 3 client and its case 4 and 5 interceptor lists if
          // they are not yet cached.
          case 2: // app.magazine.MagazineRepository 
          return (T) appComponentImpl.magazineRepositoryFactory.create(appComponentImpl.buildServiceComponent());

          case 3: // OkHttpClient 
          return (T) NetworkModule.INSTANCE.createOkHttpClient(appComponentImpl.interceptorsProvider.get(), appComponentImpl.networkInterceptorsProvider.get());

          case 4: // java.util.List<Interceptor> 
          return (T) AppInitializers.INSTANCE.getInterceptors();

          case 5: // java.util.List<Interceptor> 
          return (T) AppInitializers.INSTANCE.getNetworkInterceptors();

          case 6: // app.config.ServerConfigProvider 
          return (T) ServerConfigModule.create(appComponentImpl.settingsPrefsProvider.get());

          case 7: // android.content.SharedPreferences 
          return (T) SettingsPrefsModule.create(ApplicationContextModule_ProvideContextFactory.provideContext(appComponentImpl.appModule));

          case 8: // app.config.AppConfigProvider 
          return (T) ClockModule.create();

          case 9: // app.config.DisplayInfo 
          return (T) AppModule.INSTANCE.provideDisplayInfo(appComponentImpl.displayRepositoryProvider.get());

          case 10: // app.config.DisplayRepository 
          return (T) AppModule.INSTANCE.provideDisplayRepository(ApplicationContextModule_ProvideContextFactory.provideContext(appComponentImpl.appModule), appComponentImpl.appConfigProvider.get(), appComponentImpl.settingsPrefsProvider.get(), appComponentImpl.userSettingsPrefsProvider.get());

          case 11: // android.content.SharedPreferences 
          return (T) UserSettingsPrefsModule.create(ApplicationContextModule_ProvideContextFactory.provideContext(appComponentImpl.appModule));

          case 12: // app.config.LocaleInfo 
          return (T) AppModule.INSTANCE.provideLocaleInfo(appComponentImpl.localeRepositoryProvider.get());

          case 13: // app.config.LocaleRepository 
          return (T) AppModule.INSTANCE.provideLocaleRepository(appComponentImpl.settingsPrefsProvider.get());

          // User info comes from the case 15 settings, which in turn read the case 16 preferences;
          // both are cached, so later calls reuse them.
          case 14: // app.settings.UserInfoProvider 
          return (T) SettingsProvider.provide(appComponentImpl.settings2Provider.get());

          case 15: // app.settings.Settings 
          return (T) PrefsSettingsProvider.provide(ApplicationContextModule_ProvideContextFactory.provideContext(appComponentImpl.appModule), appComponentImpl.userPrefsProvider.get());

          case 16: // android.content.SharedPreferences 
          return (T) UserPrefsModule.create(ApplicationContextModule_ProvideContextFactory.provideContext(appComponentImpl.appModule));

          case 17: // app.config.UserAgent 
          return (T) AppModule.INSTANCE.provideUserAgent(ApplicationContextModule_ProvideContextFactory.provideContext(appComponentImpl.appModule), appComponentImpl.appConfigProvider.get());

          // Built from the application context and cached, so the bottom sheet and dialog injected
          // below share one instance.
          case 18: // app.imageloader.ImageLoader 
          return (T) SettingsAccessor.INSTANCE.getSettings(ApplicationContextModule_ProvideContextFactory.provideContext(appComponentImpl.appModule));

          case 19: // com.flipboard.branch.BranchHelper 
          return (T) BranchHelperModule.create();

          // Gets its service object from a separate buildServiceComponent() call than case 2's
          // repository, plus the muted-authors list function from StringListFactory.
          case 20: // app.commentary.CommentaryRepository 
          return (T) FlapFactory.INSTANCE.createStore(appComponentImpl.buildServiceComponent(), StringListFactory.createStringList());

          // Returns the object cached by the case 2 provider, so both MagazineRepository fields
          // hand out one instance. Running this first also fills the case 2 cache.
          case 21: // app.magazine.MagazineRepository (the magazine screen's bell notifications)
          return (T) appComponentImpl.magazineRepositoryProvider.get();

          case 22: // mentions.MentionsRepository 
          return (T) MentionsRepositoryFactory.INSTANCE.createRepository(appComponentImpl.buildServiceComponent());

          // Reached only for an id with no case; the error carries that id.
          default: throw new AssertionError(id);
        }
      }
    }
  }

  /**
   * Activity-retained component: holds the app component and a cached lifecycle provider, and
   * creates activity components that share both.
   */
  private static final class ActivityRetainedComponentImpl extends BaseActivityRetainedComponent {
    private final AppComponentImpl appComponentImpl;

    private final ActivityRetainedComponentImpl activityRetainedComponentImpl = this;

    private Provider<Object> activityRetainedLifecycleProvider;

    private ActivityRetainedComponentImpl(AppComponentImpl appComponentImpl) {
      this.appComponentImpl = appComponentImpl;

      initializeComponents();

    }

    @SuppressWarnings("unchecked")
    private void initializeComponents() {
      // Wrapped in DoubleCheck, so each retained component has exactly one lifecycle object, and
      // different retained components get their own.
      this.activityRetainedLifecycleProvider = DoubleCheck.provider(new SwitchingProvider<Object>(appComponentImpl, activityRetainedComponentImpl, 0));
    }

    @Override
    public ActivityRetainedLifecycle getActivityRetainedLifecycle() {
      // Casts back from Object; the provider's only case returns the lifecycle, so the cast holds.
      return (ActivityRetainedLifecycle) activityRetainedLifecycleProvider.get();
    }

    @Override
    public ActivityComponentBuilder activityComponentBuilder() {
      return new ActivityComponentBuilderImpl(appComponentImpl, activityRetainedComponentImpl);
    }

    private static final class SwitchingProvider<T> implements Provider<T> {
      private final AppComponentImpl appComponentImpl;

      private final ActivityRetainedComponentImpl activityRetainedComponentImpl;

      private final int id;

      SwitchingProvider(AppComponentImpl appComponentImpl,
          ActivityRetainedComponentImpl activityRetainedComponentImpl, int id) {
        this.appComponentImpl = appComponentImpl;
        this.activityRetainedComponentImpl = activityRetainedComponentImpl;
        this.id = id;
      }

      @Override
      @SuppressWarnings("unchecked")
      public T get() {
        // Only id 0 exists at this level; any other id throws AssertionError.
        if (id == 0) { // dagger.hilt.android.ActivityRetainedLifecycle 
          return (T) ActivityRetainedComponentManager_LifecycleModule_ProvideActivityRetainedLifecycleFactory.provideActivityRetainedLifecycle();
        }
        throw new AssertionError(id);
      }
    }
  }

  /**
   * Per-activity component: implements every activity injector interface and builds both fragment
   * components and the view model factory lookup. It keeps no provider fields of its own, so
   * anything it hands out comes from the app component.
   */
  private static final class ActivityComponentImpl extends BaseActivityComponent {
    private final AppComponentImpl appComponentImpl;

    private final ActivityRetainedComponentImpl activityRetainedComponentImpl;

    private final ActivityComponentImpl activityComponentImpl = this;

    private ActivityComponentImpl(AppComponentImpl appComponentImpl,
        ActivityRetainedComponentImpl activityRetainedComponentImpl, Activity activityParam) {
      this.appComponentImpl = appComponentImpl;
      this.activityRetainedComponentImpl = activityRetainedComponentImpl;


    }

    /**
     * This and the other activity inject methods have empty bodies, so no fields are set on any of
     * these activities.
     */
    @Override
    public void injectBranchLaunch(BranchLaunchActivity branchLaunchActivity) {
    }

    @Override
    public void injectAccountLogin(AccountLoginActivity accountLoginActivity) {
    }

    @Override
    public void injectLaunch(LaunchActivity activity) {
    }

    @Override
    public void injectRecommendedFollow(RecommendedFollowActivity recommendedFollowActivity) {
    }

    @Override
    public void injectTopicPicker(TopicPickerActivity topicPickerActivity) {
    }

    @Override
    public void injectSection(SectionActivity sectionActivity) {
    }

    @Override
    public void injectFlipboardLocalTv(FlipboardLocalTvActivity flipboardLocalTvActivity) {
    }

    @Override
    public void injectFirstLaunchCover(FirstLaunchCoverActivity firstLaunchCoverActivity) {
    }

    @Override
    public void injectBaseActivity(FlipboardActivity baseActivity) {
    }

    @Override
    public void injectInto(HomeCarouselActivity homeCarouselActivity) {
    }

    /**
     * Each call returns a new builder tied to this activity component and its parents.
     */
    @Override
    public FragmentComponentBuilder fragmentComponentBuilder() {
      return new FragmentComponentBuilderImpl(appComponentImpl, activityRetainedComponentImpl, activityComponentImpl);
    }

    /**
     * Combines the view model key map with a new view model component builder bound to the app and
     * retained components. The key map lists which view model classes this graph can build. A
     * request for one of them goes through the builder, which needs a SavedStateHandle, and then
     * through getHiltViewModelMap(). Both the map and the builder are created again on every call.
     */
    @Override
    public DefaultViewModelFactories.InternalFactoryFactory getHiltInternalFactoryFactory() {
      return DefaultViewModelFactories_InternalFactoryFactory_Factory.newInstance(getViewModelKeys(), new ViewModelComponentBuilderImpl(appComponentImpl, activityRetainedComponentImpl));
    }

    /**
     * Collects the 15 key strings into an ImmutableSet first, which drops duplicates, and marks
     * each with true; without that step, ImmutableMap.Builder would throw IllegalArgumentException
     * on a repeated key. Example: if two getters returned the same string, the set would hold 14
     * and the map would get 14 entries. The 15 passed to the builder is only a capacity hint.
     * LazyClassKeyMap exposes the string keys as Class keys.
     */
    public Map<Class<?>, Boolean> getViewModelKeys() {
      ImmutableMap.Builder<String, Boolean> keys = ImmutableMap.builderWithExpectedSize(15);
      for (String key : ImmutableSet.<String>of(ViewModelKeyA.getKey(), BranchViewModelKey.create(), CommentaryViewModelKey.create(), GalleNexViewModelKey.create(), SectionTitleProvider.getSectionTitle(), FirstLaunchCoverViewModelKey.getKey(), ZenveVikMagazinePickerViewModelKey.create(), ZenveVikViewModelKey.create(), CarouselLabels.getLabel(), ViewModelKeyB.getKey(), MagazineInfoViewModelKey.getViewModelKey(), MentionsViewModelKey.create(), RecommendedTopicsPackage.getKey(), SectionFeedViewModelKey.getKey(), ViewModelKeyC.getKey())) {
        keys.put(key, true);
      }
      return LazyClassKeyMap.of(keys.build());
    }
  }

  /**
   * Per-fragment component: sets fields on four fragment types from app-level cached providers and
   * leaves the other fragment types unchanged.
   */
  private static final class FragmentComponentImpl extends BaseFragmentComponent {
    private final AppComponentImpl appComponentImpl;

    private final ActivityRetainedComponentImpl activityRetainedComponentImpl;

    private final ActivityComponentImpl activityComponentImpl;

    private final FragmentComponentImpl fragmentComponentImpl = this;

    private FragmentComponentImpl(AppComponentImpl appComponentImpl,
        ActivityRetainedComponentImpl activityRetainedComponentImpl,
        ActivityComponentImpl activityComponentImpl, Fragment fragmentParam) {
      this.appComponentImpl = appComponentImpl;
      this.activityRetainedComponentImpl = activityRetainedComponentImpl;
      this.activityComponentImpl = activityComponentImpl;


    }

    @Override
    public DefaultViewModelFactories.InternalFactoryFactory getHiltInternalFactoryFactory() {
      // Delegates to the activity component, so a fragment sees the same view model keys and
      // builder setup as its activity.
      return activityComponentImpl.getHiltInternalFactoryFactory();
    }

    @Override
    public void inject(MagazineInfoDialog magazineInfoDialog) {
    }

    @Override
    public void injectGalleNexDialog(GalleNexDialog galleNexDialog) {
    }

    /**
     * The public injector methods only forward to private helpers that set fields and return the
     * instance; the return value is ignored here.
     */
    @Override
    public void injectMagazineSubscriptionFragment(MagazineSubscriptionFragment magazineSubscriptionFragment) {
      injectMagazineSubscription(magazineSubscriptionFragment);
    }

    @Override
    public void injectCommentaryComposeBottomSheet(CommentaryComposeBottomSheet commentaryComposeBottomSheet) {
      injectCommentaryCompose(commentaryComposeBottomSheet);
    }

    @Override
    public void injectZenveVikMagazinePickerDialog(ZenveVikMagazinePickerDialog zenveVikMagazinePickerDialog) {
    }

    @Override
    public void injectPushNotificationsFragment(PushNotificationsFragment pushNotificationsFragment) {
      injectPushNotifications(pushNotificationsFragment);
    }

    @Override
    public void injectZenveVik(ZenveVikDialog zenveVikDialog) {
      injectZenveVikDialog(zenveVikDialog);
    }

    @Override
    public void injectZenveVikUrlPickerDialog(ZenveVikUrlPickerDialog zenveVikUrlPickerDialog) {
    }

    /**
     * Sets the image loader (case 18) and server config (case 6). Both are app-wide cached
     * objects, so every bottom sheet gets the same two instances.
     */
    private CommentaryComposeBottomSheet injectCommentaryCompose(
        CommentaryComposeBottomSheet instance) {
      CommentaryComposeBottomSheet_MembersInjector.injectImageLoader(instance, appComponentImpl.imageLoaderProvider.get());
      CommentaryComposeBottomSheet_MembersInjector.injectServerConfig(instance, appComponentImpl.serverConfigProvider.get());
      return instance;
    }

    private ZenveVikDialog injectZenveVikDialog(ZenveVikDialog instance) {
      ZenveVikDialog_MembersInjector.injectImageLoader(instance, appComponentImpl.imageLoaderProvider.get());
      return instance;
    }

    private MagazineSubscriptionFragment injectMagazineSubscription(
        MagazineSubscriptionFragment instance) {
      // The subscription and notification fragments both receive the case 2 magazine repository,
      // the same one getAnalyticsClient() returns.
      MagazineSubscriptionFragmentInjector.injectMagazineRepository(instance, appComponentImpl.magazineRepositoryProvider.get());
      return instance;
    }

    private PushNotificationsFragment injectPushNotifications(PushNotificationsFragment instance) {
      PushNotificationsFragmentInjector.injectMagazineRepository(instance, appComponentImpl.magazineRepositoryProvider.get());
      return instance;
    }
  }

  /**
   * Per-view-model component built with a SavedStateHandle. It holds 15 uncached switching
   * providers, so each get() constructs a new view model; Android's ViewModel store, not this
   * class, keeps one instance per owner. It reaches app-level objects through the app component.
   */
  private static final class ViewModelComponentImpl extends BaseViewModelComponent {
    private final AppComponentImpl appComponentImpl;

    private final ActivityRetainedComponentImpl activityRetainedComponentImpl;

    private final ViewModelComponentImpl viewModelComponentImpl = this;

    private Provider accountLoginViewModelProvider;

    private Provider<BranchViewModel> branchViewModelProvider;

    private Provider<CommentaryViewModel> commentaryViewModelProvider;

    private Provider<GalleNexViewModel> galleNexViewModelProvider;

    private Provider<FeedActionsViewModel> feedActionsViewModelProvider;

    private Provider<FirstLaunchCoverViewModel> firstLaunchCoverViewModelProvider;

    private Provider<ZenveVikMagazinePickerViewModel> zenveVikMagazinePickerViewModelProvider;

    private Provider<ZenveVikViewModel> zenveVikViewModelProvider;

    private Provider<HomeCarouselActivity.HomeViewModel> homeViewModelProvider;

    private Provider<LaunchViewModel> launchViewModelProvider;

    private Provider<MagazineInfoViewModel> magazineInfoViewModelProvider;

    private Provider<MentionsViewModel> mentionsViewModelProvider;

    private Provider<RecommendedFollowViewModel> recommendedFollowViewModelProvider;

    private Provider<SectionFeedViewModel> sectionFeedViewModelProvider;

    private Provider topicPickerViewModelProvider;

    private ViewModelComponentImpl(AppComponentImpl appComponentImpl,
        ActivityRetainedComponentImpl activityRetainedComponentImpl,
        SavedStateHandle savedStateHandleParam) {
      this.appComponentImpl = appComponentImpl;
      this.activityRetainedComponentImpl = activityRetainedComponentImpl;

      initializeViewModels(savedStateHandleParam);

    }

    /**
     * Unlike the app component, this does not wrap any provider in DoubleCheck. Ids 0 to 14 match
     * the switch below and the order of the keys in getHiltViewModelMap().
     */
    @SuppressWarnings("unchecked")
    private void initializeViewModels(SavedStateHandle savedStateHandleParam) {
      this.accountLoginViewModelProvider = new SwitchingProvider<>(appComponentImpl, activityRetainedComponentImpl, viewModelComponentImpl, 0);
      this.branchViewModelProvider = new SwitchingProvider<BranchViewModel>(appComponentImpl, activityRetainedComponentImpl, viewModelComponentImpl, 1);
      this.commentaryViewModelProvider = new SwitchingProvider<CommentaryViewModel>(appComponentImpl, activityRetainedComponentImpl, viewModelComponentImpl, 2);
      this.galleNexViewModelProvider = new SwitchingProvider<GalleNexViewModel>(appComponentImpl, activityRetainedComponentImpl, viewModelComponentImpl, 3);
      this.feedActionsViewModelProvider = new SwitchingProvider<FeedActionsViewModel>(appComponentImpl, activityRetainedComponentImpl, viewModelComponentImpl, 4);
      this.firstLaunchCoverViewModelProvider = new SwitchingProvider<FirstLaunchCoverViewModel>(appComponentImpl, activityRetainedComponentImpl, viewModelComponentImpl, 5);
      this.zenveVikMagazinePickerViewModelProvider = new SwitchingProvider<ZenveVikMagazinePickerViewModel>(appComponentImpl, activityRetainedComponentImpl, viewModelComponentImpl, 6);
      this.zenveVikViewModelProvider = new SwitchingProvider<ZenveVikViewModel>(appComponentImpl, activityRetainedComponentImpl, viewModelComponentImpl, 7);
      this.homeViewModelProvider = new SwitchingProvider<HomeCarouselActivity.HomeViewModel>(appComponentImpl, activityRetainedComponentImpl, viewModelComponentImpl, 8);
      this.launchViewModelProvider = new SwitchingProvider<LaunchViewModel>(appComponentImpl, activityRetainedComponentImpl, viewModelComponentImpl, 9);
      this.magazineInfoViewModelProvider = new SwitchingProvider<MagazineInfoViewModel>(appComponentImpl, activityRetainedComponentImpl, viewModelComponentImpl, 10);
      this.mentionsViewModelProvider = new SwitchingProvider<MentionsViewModel>(appComponentImpl, activityRetainedComponentImpl, viewModelComponentImpl, 11);
      this.recommendedFollowViewModelProvider = new SwitchingProvider<RecommendedFollowViewModel>(appComponentImpl, activityRetainedComponentImpl, viewModelComponentImpl, 12);
      this.sectionFeedViewModelProvider = new SwitchingProvider<SectionFeedViewModel>(appComponentImpl, activityRetainedComponentImpl, viewModelComponentImpl, 13);
      this.topicPickerViewModelProvider = new SwitchingProvider<>(appComponentImpl, activityRetainedComponentImpl, viewModelComponentImpl, 14);
    }

    @Override
    public Map<Class<?>, Object> getHiltViewModelAssistedMap() {
      return ImmutableMap.of();
    }

    /**
     * Maps each view model's binary class name to its provider; nested classes use '$', as in the
     * AccountLoginActivity$AccountLoginViewModel key, because LazyClassKeyMap matches against
     * Class.getName(). Renaming or moving a view model class means updating both its string here
     * and its key in getViewModelKeys(), or the lookup misses it. Raw casts let providers of
     * different types share Provider<ViewModel>. A repeated key string would make build() throw
     * IllegalArgumentException.
     */
    @Override
    public Map<Class<?>, Provider<ViewModel>> getHiltViewModelMap() {
      return LazyClassKeyMap.of(ImmutableMap.<String, Provider<ViewModel>>builderWithExpectedSize(15).put("flipboard.activities.AccountLoginActivity$AccountLoginViewModel", (Provider) accountLoginViewModelProvider).put("com.flipboard.branch.BranchViewModel", (Provider) branchViewModelProvider).put("com.flipboard.commentary.CommentaryViewModel", (Provider) commentaryViewModelProvider).put("flipboard.galleNex.GalleNexViewModel", (Provider) galleNexViewModelProvider).put("flipboard.gui.section.FeedActionsViewModel", (Provider) feedActionsViewModelProvider).put("flipboard.activities.FirstLaunchCoverViewModel", (Provider) firstLaunchCoverViewModelProvider).put("com.flipboard.flip_compose.viewmodels.ZenveVikMagazinePickerViewModel", (Provider) zenveVikMagazinePickerViewModelProvider).put("com.flipboard.flip_compose.viewmodels.ZenveVikViewModel", (Provider) zenveVikViewModelProvider).put("flipboard.gui.board.HomeCarouselActivity$HomeViewModel", (Provider) homeViewModelProvider).put("flipboard.activities.LaunchViewModel", (Provider) launchViewModelProvider).put("flipboard.gui.MagazineInfoViewModel", (Provider) magazineInfoViewModelProvider).put("com.flipboard.mentions.MentionsViewModel", (Provider) mentionsViewModelProvider).put("flipboard.activities.RecommendedFollowViewModel", (Provider) recommendedFollowViewModelProvider).put("flipboard.activities.SectionFeedViewModel", (Provider) sectionFeedViewModelProvider).put("flipboard.activities.TopicPickerActivity$TopicPickerViewModel", (Provider) topicPickerViewModelProvider).build());
    }

    private static final class SwitchingProvider<T> implements Provider<T> {
      private final AppComponentImpl appComponentImpl;

      private final ActivityRetainedComponentImpl activityRetainedComponentImpl;

      private final ViewModelComponentImpl viewModelComponentImpl;

      private final int id;

      SwitchingProvider(AppComponentImpl appComponentImpl,
          ActivityRetainedComponentImpl activityRetainedComponentImpl,
          ViewModelComponentImpl viewModelComponentImpl, int id) {
        this.appComponentImpl = appComponentImpl;
        this.activityRetainedComponentImpl = activityRetainedComponentImpl;
        this.viewModelComponentImpl = viewModelComponentImpl;
        this.id = id;
      }

      @Override
      @SuppressWarnings("unchecked")
      public T get() {
        // Each case builds a new view model from cached app-level objects plus helpers that are
        // called again on every construction. Example: two LaunchViewModel instances (case 9)
        // receive the same case 0 repository and the same case 19 helper.
        switch (id) {
          case 0: // flipboard.activities.AccountLoginActivity.AccountLoginViewModel 
          return (T) AccountLoginViewModelFactory.create(appComponentImpl.branchRepositoryProvider.get());

          // Gets the shared case 0 repository and case 19 helper, a launch function made afresh by
          // provideSearchLinks(), and a two-string function from StringPairFactory.
          case 1: // com.flipboard.branch.BranchViewModel 
          return (T) new BranchViewModel(appComponentImpl.branchRepositoryProvider.get(), appComponentImpl.branchHelperProvider.get(), appComponentImpl.provideSearchLinks(), StringPairFactory.createStringPair());

          // Combines the cached case 20 repository and case 15 settings with a user-agent function
          // and seven static create results, all of which are requested again for each instance.
          case 2: // com.flipboard.commentary.CommentaryViewModel 
          return (T) new CommentaryViewModel(appComponentImpl.commentaryRepositoryProvider.get(), appComponentImpl.settings2Provider.get(), ParsedUrl.create(), appComponentImpl.provideUserAgent(), CommentaryArgs.create(), NavigationModule.create(), CommentaryActionsModule.create(), CommentaryFormatModule.create(), CommentaryUsageModule.create(), StringQuadFactory.createStringQuad());

          case 3: // flipboard.galleNex.GalleNexViewModel 
          return (T) new GalleNexViewModel(appComponentImpl.provideUserAgent(), ParsedUrl.create(), appComponentImpl.provideIconResolver());

          case 4: // flipboard.gui.section.FeedActionsViewModel 
          return (T) new FeedActionsViewModel();

          case 5: // flipboard.activities.FirstLaunchCoverViewModel 
          return (T) new FirstLaunchCoverViewModel(appComponentImpl.branchRepositoryProvider.get());

          // Each instance calls buildServiceComponent() itself instead of using a cached service,
          // so it gets freshly requested interceptors around the shared client; case 7 does the
          // same.
          case 6: // com.flipboard.flip_compose.viewmodels.ZenveVikMagazinePickerViewModel 
          return (T) new ZenveVikMagazinePickerViewModel(appComponentImpl.buildServiceComponent(), MagazinePickerBridge.create(), MagazinePickerLabels.create(), appComponentImpl.settingsStoreProvider.get());

          case 7: // com.flipboard.flip_compose.viewmodels.ZenveVikViewModel 
          return (T) new ZenveVikViewModel(appComponentImpl.buildServiceComponent(), appComponentImpl.provideUserAgent(), ParsedUrl.create());

          case 8: // flipboard.gui.board.HomeCarouselActivity.HomeViewModel 
          return (T) new HomeCarouselActivity.HomeViewModel(appComponentImpl.branchRepositoryProvider.get());

          case 9: // flipboard.activities.LaunchViewModel 
          return (T) new LaunchViewModel(appComponentImpl.branchRepositoryProvider.get(), appComponentImpl.branchHelperProvider.get());

          // Both repository arguments resolve to one object, because case 21 returns what case 2
          // cached.
          case 10: // flipboard.gui.MagazineInfoViewModel 
          return (T) new MagazineInfoViewModel(appComponentImpl.magazineRepositoryProvider.get(), appComponentImpl.coreMagazineRepositoryProvider.get(), NavigationModule.create());

          case 11: // com.flipboard.mentions.MentionsViewModel 
          return (T) new MentionsViewModel(appComponentImpl.mentionsRepositoryProvider.get());

          case 12: // flipboard.activities.RecommendedFollowViewModel 
          return (T) new RecommendedFollowViewModel(appComponentImpl.branchRepositoryProvider.get());

          // Arguments are evaluated left to right, so on a first call getting the case 0
          // repository already creates the case 1 manager, and the second argument then returns it
          // from the cache.
          case 13: // flipboard.activities.SectionFeedViewModel 
          return (T) new SectionFeedViewModel(appComponentImpl.branchRepositoryProvider.get(), appComponentImpl.flipboardManagerProvider.get());

          case 14: // flipboard.activities.TopicPickerActivity.TopicPickerViewModel 
          return (T) TopicPickerViewModelFactory.create(appComponentImpl.branchRepositoryProvider.get());

          // An id outside 0 to 14 throws AssertionError carrying that id.
          default: throw new AssertionError(id);
        }
      }
    }
  }
}
