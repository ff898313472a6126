package app.feed

/**
 * Formats a [Map.Entry] as `key=value`.
 */
internal object MapEntryToString : Function1<Map.Entry<String, *>, CharSequence> {
    /**
     * A null value prints as "null", so an entry k to null gives "k=null".
     */
    override fun invoke(it: Map.Entry<String, *>) = it.key + "=" + it.value
}
