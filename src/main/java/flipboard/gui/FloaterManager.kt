package flipboard.gui

/** The feed's name for the coordinator of floating views over a RecyclerView. */
typealias FloaterManager = FloatingViewCoordinator
