package zenvevik.dialogs

import androidx.fragment.app.n0_2
import androidx.lifecycle.HasDefaultViewModelProviderFactory
import androidx.lifecycle.ViewModelStoreOwner
import androidx.lifecycle.viewmodel.CreationExtras

class DefaultViewModelCreationExtras(
    private val extrasProducer: (() -> CreationExtras)?,
    private val lazyOwner: Lazy<ViewModelStoreOwner>
) : Function0<CreationExtras> {
    override fun invoke(): CreationExtras {
        // An explicit extras producer always wins. Otherwise the owner's default extras are used,
        // and CreationExtras.Empty when the owner has no default factory.
        return extrasProducer?.invoke() ?: n0_2.a(
            lazyOwner
        ).let { (it as? HasDefaultViewModelProviderFactory)?.getDefaultViewModelCreationExtras() } ?: CreationExtras.Empty
    }
}
