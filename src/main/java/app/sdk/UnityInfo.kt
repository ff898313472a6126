package app.sdk

/**
 * Package class to extract unity version
 *
 * @property unityVersion Unity version
 */
object UnityInfo {
    /**
     * Volatile, so a read on any thread sees the latest write.
     */
    @Volatile
    private var unityVersion: String? = null

    @JvmStatic
    fun getUnityVersion(): String? = unityVersion

    /**
     * This is false when the version is null or lacks the "Unity." prefix.
     */
    @JvmStatic
    val isUnityApp: Boolean
        get() = unityVersion?.startsWith("Unity.") ?: false
}
