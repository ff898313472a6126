/*
 * Declaration order sets the ordinals, so compareTo follows the lifecycle order.
 */
package events

/** The steps of a fragment's lifecycle, in the order a fragment goes through them. */
enum class FragmentLifecycleEvent {
    ATTACH,
    CREATE,
    CREATE_VIEW,
    START,
    STOP,
    DESTROY_VIEW,
    DESTROY,
    DETACH
}
