package viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.CreationExtras

/**
 * A [ViewModelProvider.Factory] that can construct [ViewModel] instances using the
 * given initializers.
 *
 * @param[initializers] the initializers that this factory applies
 */
public class ViewModelInitializerFactory
internal constructor(private vararg val initializers: ViewModelInitializer<*>) : ViewModelProvider.Factory {
    /**
     * Creates a new instance of the given `Class`.
     *
     * The initializer is looked up by the requested `Class`.
     *
     * @param[modelClass] a `Class` whose instance is requested
     * @param[extras] an additional information for this creation request
     * @param[T] The type parameter for the ViewModel.
     * @return a newly created ViewModel
     *
     * @throws IllegalArgumentException if there is no initializer provided for a given class
     */
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>, extras: CreationExtras): T {
        var viewModel: T? = null
        // every matching initializer is run; the last one decides the result
        for (viewModelInitializer in initializers) {
            // Only an exact class match counts; an initializer registered for a superclass or
            // subclass of modelClass is skipped.
            if (viewModelInitializer.clazz == modelClass) {
                viewModel = viewModelInitializer.initializer.invoke(extras) as? T
            }
        }

        // Throws if no initializer's class equals modelClass; with no initializers at all, every
        // call throws.
        return viewModel ?: throw IllegalArgumentException(
            "No initializer set for given class ${modelClass.name}"
        )
    }
}
