/*
 * Base for dialog fragments whose whole view is Compose content. The fragment is also its own Hilt
 * component holder. It builds the component manager on first use, uses that component for the Hilt
 * view-model factory, and injects fields once on attach. onCreateView wraps the subclass's content
 * in a ComposeView.
 */
package zenvevik.dialogs

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.ViewModelProvider
import dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories
import dagger.hilt.android.internal.managers.FragmentComponentManager
import dagger.hilt.internal.GeneratedComponentManager

/**
 * A dialog fragment whose whole view is the Compose content [dialogContent]; its Hilt base: the fragment component builds
 * its view models and fills [ZenveVikDialog]'s fields when it attaches.
 */
abstract class ComposeDialogFragment : DialogFragment(), GeneratedComponentManager<Any> {
    abstract val dialogContent: @Composable () -> Unit

    /**
     * Created lazily on the first call that needs the component.
     */
    private val componentManager by lazy { FragmentComponentManager(this) }
    private var injected = false

    override fun generatedComponent(): Any = componentManager.generatedComponent()

    override val defaultViewModelProviderFactory: ViewModelProvider.Factory
        get() = DefaultViewModelFactories.getFragmentFactory(this, super.defaultViewModelProviderFactory)

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The flag limits injection to the first attach, even if the fragment is detached and
        // attached again. Subclasses other than ZenveVikDialog get no field injection here.
        if (!injected && this is ZenveVikDialog) (generatedComponent() as ZenveVikInjector).injectZenveVik(this)
        injected = true
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        ComposeView(requireContext()).apply {
            // Tears the composition down when the view tree's lifecycle is destroyed. For a
            // fragment, that lifecycle follows its view rather than the fragment itself.
            setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed)
            setContent { dialogContent() }
        }
}
