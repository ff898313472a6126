package viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.CreationExtras
import kotlin.reflect.KClass

/**
 * A helper to create a [ViewModelProvider.Factory] that can construct [ViewModel]s
 * using initializer blocks.
 */
public class ViewModelFactoryBuilder {
    private val initializers = mutableListOf<ViewModelInitializer<*>>()

    /**
     * Add initializers for constructing [ViewModel]s associated with the given subclass.
     *
     * @param T the type parameter for the ViewModel.
     * @param initializer the block of code that will be invoked to construct a view model of this
     *   type.
     */
    public fun <T : ViewModel> addInitializer(clazz: KClass<T>, initializer: CreationExtras.() -> T) {
        // Duplicates for the same class are kept. The factory runs each of them on every create
        // and returns the result of the last one added.
        initializers.add(ViewModelInitializer(clazz.java, initializer))
    }

    /**
     * Creates an instance of [ViewModelProvider.Factory] with defined initializers.
     *
     * @return A new instance of ViewModelProviderFactory.
     */
    public fun build(): ViewModelProvider.Factory {
        // The list is copied here, so initializers added after build() do not reach an already
        // built factory.
        return ViewModelInitializerFactory(*initializers.toTypedArray())
    }
}
