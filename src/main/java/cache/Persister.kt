/*
 * Declares object storage by string key; readWithType takes a reflective Type so generic types can
 * be read back.
 */
package cache

import java.lang.reflect.Type

/** A key-value store of objects (e.g. on disk). */
interface Persister {
    fun save(key: String, obj: Any)

    fun <T> read(key: String, type: Class<T>): T?

    fun <T> readWithType(key: String, type: Type): T?

    fun remove(key: String)

    fun clear()

    /** Everything stored, by key. */
    fun getDump(): Map<String, Any>
}
