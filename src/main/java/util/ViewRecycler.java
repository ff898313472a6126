/*
 * Keeps a stack of spare objects for each key. recycle pushes onto the key's stack until it holds
 * maxPerKey objects. obtain pops the most recently recycled object and casts it to the caller's
 * type.
 */
package util;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Map;

/**
 * A pool of recycled views (or any objects) kept per key, so adapters can reuse a page instead of
 * inflating a new one.
 */
public class ViewRecycler<K> {
    /**
     * A stack is created on the first recycle of its key and stays in the map even after it
     * empties.
     */
    private final Map<K, ArrayDeque<Object>> pools;
    private final int maxPerKey;

    /** keyCount: how many keys are expected; maxPerKey: how many objects each key keeps at most. */
    public ViewRecycler(int keyCount, int maxPerKey) {
        // Math.max keeps the initial capacity at 1 or more, because HashMap rejects a negative
        // capacity.
        this.pools = new HashMap<>(Math.max(keyCount, 1));
        this.maxPerKey = maxPerKey;
    }

    /** Keeps the object for a later obtain with the same key, unless that key's pool is full. */
    public void recycle(K key, Object object) {
        if (object == null) {
            return;
        }
        ArrayDeque<Object> pool = pools.get(key);
        if (pool == null) {
            pool = new ArrayDeque<>();
            pools.put(key, pool);
        }
        // With maxPerKey 2, a third recycle of the same key drops the object. A maxPerKey of 0 or
        // less pools nothing.
        if (pool.size() < maxPerKey) {
            pool.push(object);
        }
    }

    /** A recycled object of the key as the given type, or null when none is pooled. */
    public <T> T obtain(K key, Class<T> type) {
        ArrayDeque<Object> pool = pools.get(key);
        if (pool == null || pool.isEmpty()) {
            return null;
        }
        // If the pooled object is not of that type, the cast throws after the object has already
        // left the pool.
        return type.cast(pool.pop());
    }
}
