package flipboard.gui.section

/**
 * Separate Compose state for each of the four core actions.
 */
class CoreActionStates(
    val like: CoreActionsData = CoreActionsData(),
    val comment: CoreActionsData = CoreActionsData(),
    val flip: CoreActionsData = CoreActionsData(),
    val share: CoreActionsData = CoreActionsData()
)
