package flipboard.gui.section

/**
 * Separate Compose state for each of the four core actions.
 */
class CoreActionStates(
    val likeState: CoreActionsData = CoreActionsData(),
    val commentState: CoreActionsData = CoreActionsData(),
    val flipState: CoreActionsData = CoreActionsData(),
    val shareState: CoreActionsData = CoreActionsData()
)
