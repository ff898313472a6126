package viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewmodel.CreationExtras

/**
 * Creates an initializer for [ViewModel] factories.
 *
 * Initializers are containers of [initializer] blocks that construct ViewModels from the
 * given [CreationExtras].
 *
 * @param[clazz] Class object for [T]
 * @param[initializer] lambda used to create the [ViewModel]
 * @param[T] the class of the [ViewModel] to construct
 */
class ViewModelInitializer<T : ViewModel>(
    val clazz: Class<T>,
    val initializer: CreationExtras.() -> T
)
