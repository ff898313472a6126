package app.feed

/**
 * Formats a [Map.Entry] of a Map<String, List<String>> as `key=[values]`.
 */
internal object MapListEntryFormatter : Function1<Map.Entry<String, List<String>>, CharSequence> {
    /**
     * The list prints in List.toString form, so "a" to ["x","y"] gives "a=[x, y]".
     */
    override fun invoke(it: Map.Entry<String, List<String>>) = it.key + "=" + it.value.toString()
}
