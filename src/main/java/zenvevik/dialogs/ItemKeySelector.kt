package zenvevik.dialogs

import mentionmodel.MentionItem

/**
 * Returns the identifying key of a mention item.
 */
internal object ItemKeySelector : (MentionItem) -> Any {
    /**
     * The id is used as the lazy list key, so ids must be unique within the list.
     */
    override fun invoke(p1: MentionItem): Any = p1.id
}
