package app.util

class ObjectPool(private val maxSize: Int) {

    val items = ArrayList<Any>(maxSize + 1)

    @Synchronized
    fun add(reusable: Any) {
        items.add(reusable)
        // The oldest item is dropped once size exceeds maxSize. Capacity maxSize + 1 covers the
        // momentary overflow.
        if (items.size > maxSize) {
            items.removeAt(0)
        }
    }
}
