/*
 * Lets code in package jj name tracking.UsageTracker simply as UsageTracker.
 */
package jj

typealias UsageTracker = tracking.UsageTracker
