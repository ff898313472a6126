/*
 * Sealed root type for the events FcmManager emits on pendingEvents.
 */
package app.push

sealed class PushEvent
