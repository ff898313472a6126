/*
 * Read-only app and device facts, such as versions, debug flag and SDK level, that the display and
 * user agent classes read.
 */
package app.config

interface AppConfigProvider {

    val appIdentifier: String

    val isDebug: Boolean

    val androidSdkInt: Int

    val isFlipster: Boolean

    val deviceManufacturer: String

    val deviceModel: String

    val appVersionCode: Int

    val appVersionName: String

    val versionTag: String
}
