/*
 * Sealed base for topics that carry a type code and name.
 */
package flipboard.activities

sealed class TypedTopic(val type: Int, val topicName: String)
