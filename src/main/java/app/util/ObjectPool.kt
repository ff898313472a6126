package app.util

/**
 * Reusable objects kept per key: [obtain] hands out a released object of the key (or null when
 * none is free), [release] gives one back; at most [maxSize] are kept per key.
 */
class ObjectPool<K>(private val initialSize: Int, private val maxSize: Int) {

    private val pools = HashMap<K, ArrayList<Any>>()

    @Synchronized
    fun <T> obtain(key: K, type: Class<T>): T? {
        val pool = pools[key] ?: return null
        return if (pool.isEmpty()) null else type.cast(pool.removeAt(pool.size - 1))
    }

    @Synchronized
    fun release(key: K, reusable: Any) {
        val pool = pools.getOrPut(key) { ArrayList(initialSize) }
        if (pool.size < maxSize) {
            pool.add(reusable)
        }
    }

    /** The same as [release], under the name the pagers use. */
    fun recycle(key: K, reusable: Any) = release(key, reusable)
}
