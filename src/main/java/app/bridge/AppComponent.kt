package app.bridge

import app.magazine.MagazineRepository
import com.flipboard.branch.BranchRepository
import dagger.hilt.android.flags.FragmentGetContextFix
import dagger.hilt.android.internal.managers.HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedComponentBuilderEntryPoint
import dagger.hilt.components.SingletonComponent
import dagger.hilt.internal.GeneratedComponent
import okhttp3.Interceptor

/**
 * The app-wide component: the entry points the code reads from the application, and what Hilt's
 * managers ask of the root component.
 */
interface AppComponent : AppDelegateComponent,
    FragmentGetContextFix.FragmentGetContextFixEntryPoint,
    HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedComponentBuilderEntryPoint,
    SingletonComponent,
    GeneratedComponent {
    val analyticsClient: MagazineRepository
    val branch: BranchRepository
    fun networkInterceptors(): List<Interceptor>
}
