/*
 * Holds one ad unit's fields; each stays null until something sets it.
 */
package flipboard.model

/** One ad unit: its network type ("dfp"…), id and targeting key-values. */
class AdUnit {
    var type: String? = null
    var unit_id: String? = null
    var kvs: Map<String, Any>? = null
}
