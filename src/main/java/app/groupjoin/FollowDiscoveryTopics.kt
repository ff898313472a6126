/*
 * Holds the shared logger for follow discovery topics, looked up by name.
 */
package app.groupjoin

import app.feed.Logger

object FollowDiscoveryTopics {
val followDiscoveryTopic = Logger.getOrCreate("follow_discovery_topic")
}
