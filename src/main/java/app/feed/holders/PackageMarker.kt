/*
 * Declares an empty marker interface with no members.
 */
package app.feed.holders

interface PackageMarker
