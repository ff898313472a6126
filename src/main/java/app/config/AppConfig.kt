/*
 * Holds the app and device facts passed in at construction and exposes them through
 * AppConfigProvider.
 */
package app.config

class AppConfig(
    override val appIdentifier: String,
    override val appVersionName: String,
    override val appVersionCode: Int,
    private val androidVersion: String,
    override val androidSdkInt: Int,
    override val deviceManufacturer: String,
    override val deviceModel: String,
    override val isDebug: Boolean,
    override val isFlipster: Boolean
) : AppConfigProvider {

    override val versionTag: String = buildString {
        append(
            appVersionName.substringBefore(' ')
        )
        append('.')
        append(appVersionCode)
        if (isDebug) {
            append('d')
        }
    }
}
