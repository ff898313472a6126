package viewmodel

/**
 * Container for information passed to `ViewModelProvider.Factory.create`
 * when creating a ViewModel
 */
abstract class CreationExtras internal constructor() {
    /**
     * Empty's get ignores this map and always returns null. MutableViewModelExtras copies the
     * entries from the extras it is built from.
     */
    internal val values: MutableMap<ExtraKey<*>, Any?> = mutableMapOf()

    /** Key for the elements of [CreationExtras]. */
    interface ExtraKey<T>
    /**
     * Value of a given key stored in this [CreationExtras] or `null`
     */
    abstract operator fun <T> get(key: ExtraKey<T>): T?

    /**
     * Empty [CreationExtras] that doesn't contain any additional information.
     */
    object Empty : CreationExtras() {
        // Returns null for every key, even if entries were put into the shared map.
        override fun <T> get(key: ExtraKey<T>): T? {
            return null
        }
    }
}
