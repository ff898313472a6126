package flipboard.app

import android.app.Application
import android.os.Handler
import android.os.Looper
import app.bridge.AppDelegateComponent
import app.bridge.DaggerAppComponent
import app.feed.Logger
import com.flipboard.branch.BranchRepository
import dagger.hilt.android.internal.managers.ApplicationComponentManager
import dagger.hilt.android.internal.modules.ApplicationContextModule
import dagger.hilt.internal.GeneratedComponentManager
import flipboard.service.FlipboardManager

/**
 * The manifest's application: constructs the one [FlipboardManager] and holds the app component
 * ([DaggerAppComponent]) that activities, fragments and entry points reach through it.
 */
class FlipboardApplication : Application(), GeneratedComponentManager<Any> {
    private val componentManager = ApplicationComponentManager {
        DaggerAppComponent.builder().appModule(ApplicationContextModule(this)).build()
    }

    lateinit var flipboardManager: FlipboardManager
        private set

    /** Filled by the component (AppFieldsInjector). */
    lateinit var branchRepository: BranchRepository

    /** Filled by the component (AppFieldsInjector); run once the application is created. */
    lateinit var networkSetup: (Application) -> Unit

    override fun generatedComponent(): Any = componentManager.generatedComponent()

    override fun onCreate() {
        // Loggers read their stored switches, so this runs before anything logs.
        Logger.init(this)
        // The manager comes first: the component provides it, and building the Branch repository
        // already reads it.
        flipboardManager = FlipboardManager(this, Handler(Looper.getMainLooper()), Thread.currentThread())
        (generatedComponent() as AppDelegateComponent).injectApplication(this)
        super.onCreate()
        networkSetup(this)
    }
}
