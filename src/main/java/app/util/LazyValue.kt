/*
 * A read-write delegate that computes its value on the first read unless a value was set before.
 * Both accessors lock this delegate, so concurrent first reads run the initializer only once.
 */
package app.util

import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

class LazyValue<T : Any>(private val initializer: () -> T) : ReadWriteProperty<Any, T> {

    private var initialized: Boolean = false

    lateinit var value: T

    @Synchronized
    override fun getValue(thisRef: Any, property: KProperty<*>): T {
        if (!initialized) {
            setValue(thisRef, property, initializer.invoke())
        }

        return value
    }

    @Synchronized
    override fun setValue(thisRef: Any, property: KProperty<*>, value: T) {
        this.value = value
        initialized = true
    }
}
