/*
 * Declares an engagement type that adds nothing to BaseEngagement.
 */
package app.feed

class DefaultEngagement : BaseEngagement()
