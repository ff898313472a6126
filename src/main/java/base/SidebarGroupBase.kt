package base

/**
 * Common base of the JSON models the backend sends (sidebar groups, section meta and the small
 * flap responses); Gson fills the subclasses' fields.
 */
open class SidebarGroupBase
