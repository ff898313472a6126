package zenvevik.dialogs

import model.Mention

/**
 * Returns the identifying key of a mention item.
 */
internal object ItemKeySelector : (Mention) -> Any {
    /**
     * The id is used as the lazy list key, so ids must be unique within the list.
     */
    override fun invoke(p1: Mention): Any = p1.id
}
