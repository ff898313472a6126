/*
 * Holds a mutable copy of creation extras that starts from the given extras' entries and lets
 * callers add or replace values by key.
 */
package viewmodel

class MutableViewModelExtras(initialExtras: CreationExtras = CreationExtras.Empty) :
    CreationExtras() {

    init {
        values.putAll(initialExtras.values)
    }

    @Suppress("UNCHECKED_CAST")
    override fun <T> get(key: ExtraKey<T>): T? {
        return values[key] as? T
    }

    public fun <T> setValue(key: ExtraKey<T>, t: T) {
        values[key] = t
    }
}
