/*
 * Groups the like, comment, flip and share state holders; each defaults to a fresh instance, and
 * each State getter returns the same object as its property.
 */
package flipboard.gui.section

class CoreActionStates(
    val like: CoreActionsData = CoreActionsData(),
    val comment: CoreActionsData = CoreActionsData(),
    val flip: CoreActionsData = CoreActionsData(),
    val share: CoreActionsData = CoreActionsData()
) {
    val likeState: CoreActionsData get() = like
    val commentState: CoreActionsData get() = comment
    val flipState: CoreActionsData get() = flip
    val shareState: CoreActionsData get() = share
}
