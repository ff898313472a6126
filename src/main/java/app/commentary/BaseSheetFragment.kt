/*
 * Gives bottom sheets a Compose body and Hilt injection without Hilt's generated base class. On
 * attach, the lazily built fragment component injects the sheet once. Because that injection casts
 * the sheet to CommentaryComposeBottomSheet, only instances of that class can attach. The view is
 * a ComposeView that runs the subclass's content inside a Column.
 */
package app.commentary

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.lifecycle.ViewModelProvider
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories
import dagger.hilt.android.internal.managers.FragmentComponentManager
import dagger.hilt.internal.GeneratedComponentManager

/**
 * A bottom sheet whose body is the Compose [content], laid out in a column; the Hilt base of [CommentaryComposeBottomSheet]:
 * the fragment component builds its view models and fills its fields when it attaches.
 */
abstract class BaseSheetFragment : BottomSheetDialogFragment(), GeneratedComponentManager<Any> {

    abstract val content: @Composable ColumnScope.() -> Unit

    private val componentManager by lazy { FragmentComponentManager(this) }
    /**
     * Set after the first attach, so a fragment that attaches again is not injected twice and
     * keeps its first field values.
     */
    private var injected = false

    override fun generatedComponent(): Any = componentManager.generatedComponent()

    /**
     * Hilt's fragment factory wraps the default factory, so view models whose constructors Hilt
     * injects can still be built for this fragment.
     */
    override val defaultViewModelProviderFactory: ViewModelProvider.Factory
        get() = DefaultViewModelFactories.getFragmentFactory(this, super.defaultViewModelProviderFactory)

    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (!injected) (generatedComponent() as CommentaryComposeInjector).injectCommentaryComposeBottomSheet(this as CommentaryComposeBottomSheet)
        injected = true
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Read once here, outside the composition, so the lambda captured by setContent stays
        // fixed for the life of this view.
        val sheetContent = content
        return ComposeView(inflater.context).apply {
            // Disposes the composition when the fragment's view lifecycle is destroyed, so a
            // recreated view starts a fresh composition.
            setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed)
            setContent { Column { sheetContent() } }
        }
    }
}
