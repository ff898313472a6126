package app.network

/**
 * Declares an empty singleton object with no members or state.
 */
object ObjectHolder
