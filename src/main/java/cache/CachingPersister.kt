/*
 * Puts an in-memory LRU cache of up to maxSize entries in front of another Persister. Reads check
 * the cache first, and on a miss they store whatever the wrapped persister returns. Saves update
 * the cache at once and write through on a background AsyncTask. Each pending write is tracked in
 * pendingSaves, so remove and clear can cancel writes that have not yet run.
 */
package cache

import android.os.AsyncTask
import android.util.LruCache

import java.lang.reflect.Type

class CachingPersister(val persister: Persister, maxSize: Int = 10) : Persister {
    private val cache = LruCache<String, Any>(maxSize)
    private val pendingSaves = HashMap<String, Any>()

    override fun save(key: String, obj: Any) {
        cache.put(key, obj)
        synchronized(pendingSaves) { pendingSaves[key] = obj }
        object : AsyncTask<Void, Void, Void>() {
            override fun doInBackground(vararg params: Void): Void? {
                synchronized(pendingSaves) {
                    // Identity check: if a newer save of the same key, or a remove or clear,
                    // happens before this task runs, the task finds a different or missing entry
                    // and skips its write.
                    if (pendingSaves[key] === obj) {
                        pendingSaves.remove(key)
                        persister.save(key, obj)
                    }
                }
                return null
            }
        }.execute()
    }

    override fun <T> read(key: String, type: Class<T>): T? {
        val persisted = cache.get(key) ?: persister.read(key, type)
        persisted?.let { cache.put(key, it) }
        return persisted as T?
    }

    override fun <T> readWithType(key: String, type: Type): T? {
        val persisted = cache.get(key) ?: persister.readWithType<Any>(key, type)
        persisted?.let { cache.put(key, it) }
        return persisted as T?
    }

    override fun remove(key: String) {
        synchronized(pendingSaves) { pendingSaves.remove(key) }
        cache.remove(key)
        persister.remove(key)
    }

    override fun clear() {
        synchronized(pendingSaves) { pendingSaves.clear() }
        cache.evictAll()
        persister.clear()
    }

    override fun getDump(): Map<String, Any> = persister.getDump()
}
