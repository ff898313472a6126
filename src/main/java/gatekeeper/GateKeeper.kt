/*
 * Pairs a named gate with its on or off boolean setting.
 */
package gatekeeper

data class GateKeeper(
    val name: String,
    val value: Boolean
)
