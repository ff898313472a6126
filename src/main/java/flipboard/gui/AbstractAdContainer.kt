package flipboard.gui

/** The ad views' name for the margin-aware view group base. */
typealias AbstractAdContainer = MarginViewGroup
