/*
 * Merges experiment groups from several sources into one comma-separated list of "id_group"
 * entries. The sources are client assignments stored in preferences, the cached server and flea
 * strings, client test groups, and every remote config value whose key starts with
 * "flab_experiment_". saveServerExperiments stores the server map as JSON and rebuilds the cached
 * strings. loadExperiments rebuilds both cached strings from stored JSON, so server and flea
 * groups appear only after one of these has run. Parsing server data also sets the
 * SearchMoreTopicsOverride flags for client test experiment "739".
 */
package app.experiments

import android.content.SharedPreferences
import androidx.core.content.edit
import app.bridge.LocaleManager
import app.feed.recordException
import app.util.getBoolean
import app.util.getMap
import app.util.getString
import app.util.getStringOrNull
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import flipboard.service.FlipboardSettings
import flipboard.service.AppPreferences
import flipboard.service.FlipboardManager as AppManager
import com.google.gson.reflect.TypeToken
import json.JsonMapper

/**
 * Collects the experiment groups set by the client, sent by the server, sent by flea and
 * found in remote config, and exposes them as one comma-separated list.
 *
 * Client test groups are applied by other classes (see `SearchMoreTopicsOverride`).
 */
object ExperimentsManager {
    /**
     * Adds or replaces one experiment's group in the stored client list. For example, stored
     * "12_a,7_b" with (7, c) becomes "12_a,7_c", and with (9, d) it becomes "12_a,7_b,9_d".
     * require throws IllegalArgumentException when either argument is blank.
     */
    @JvmStatic
    fun setClientExperiment(experimentId: String, groupId: String) {
        require(!(experimentId.isBlank() || groupId.isBlank())) { "Experiment Id:" + experimentId + " or group id:" + groupId + " is null or empty" }
        val prefKey = "experiments_from_client"
        var clientExperiments = AppPreferences.sharedPreferences.getStringOrNull(prefKey)
        val experimentString: String
        if (clientExperiments.isNullOrBlank()) {
            experimentString = "${experimentId}_$groupId"
        } else {
            // LinkedHashMap keeps an existing key in its original position when its value is
            // replaced, so earlier order survives and new ids go last; a repeated id in the stored
            // string keeps only its last group.
            val experimentIds = LinkedHashMap<String, String>()
            val existingExps = clientExperiments.split(',')
            existingExps.forEach {
                // Each stored entry must contain '_'. Only the text before the first underscore
                // and the text between the first and second underscores are kept, so "5_a_b"
                // becomes 5 -> a.
                val expIdAndGroup = it.split('_')
                experimentIds[expIdAndGroup[0]] = expIdAndGroup[1]
            }
            if (experimentIds[experimentId] != groupId) {
                experimentIds[experimentId] = groupId
            }
            experimentString = experimentIds.entries.joinToString(",") {
                "${it.key}_${it.value}"
            }
        }
        AppManager.instance.preferences.edit { putString(prefKey, experimentString) }
    }

    /**
     * The result is ordered as client, server, flea (only when logged in), client test groups,
     * then remote config values. Null and blank pieces are dropped but duplicates are not; for
     * example, client "12_a", no server groups, flea "5_b" and one remote value r give
     * "12_a,5_b,r". The result can be an empty string.
     */
    @JvmStatic
    fun getAllExperimentGroups(): String {
        val prefs = AppManager.instance.preferences
        val prefKey = "experiments_from_client"
        val clientExperiments = prefs.getString(prefKey, null)
        val remoteConfig = FirebaseRemoteConfig.getInstance()
        // Each remote config value is added as one element, so a value that itself contains commas
        // becomes several entries after a caller splits the list.
        val remoteConfigExperiments = remoteConfig.getKeysByPrefix("flab_experiment_").map {
            remoteConfig.getString(it)
        }
        return listOf(
            clientExperiments,
            serverExperiments,
            getFleaGroupsIfEnabled(),
            clientTestGroups.toString()
        )
            .plus(remoteConfigExperiments)
            .filterNot {
                it.isNullOrBlank()
            }
            .joinToString(",")
    }

    /** The running experiment groups, one id_group an element (as [getExperimentGroupList]). */
    @JvmStatic
    fun getRunningExperimentsList(): List<String> = getExperimentGroupList()

    /**
     * When no source has data the joined string is empty, and splitting it returns a list holding
     * one empty string rather than an empty list.
     */
    @JvmStatic
    fun getExperimentGroupList(): List<String> {
        return getAllExperimentGroups().split(",")
    }

    /**
     * Returns the flea experiment groups if the current user is logged in
     */
    private fun getFleaGroupsIfEnabled(): String? {
        // don't include when signed out
        return fleaExperiments?.takeIf { AppManager.instance.currentUser.isLoggedIn }
    }

    @Synchronized
    private fun updateFleaExperiments(experiments: Map<String, Any?>) {
        val builder = StringBuilder()
        for (key in experiments.keys) {
            val experiment = experiments.getMap(key)
            val clientTest = experiment.getBoolean("client_test", false)
            val group = experiment.getString("group", null)
            // don't include client test groups
            if (!clientTest && !group.isNullOrBlank()) {
                if (builder.isNotEmpty()) {
                    builder.append(",")
                }
                builder.append(key)
                builder.append("_")
                builder.append(group)
            }
        }
        fleaExperiments = if (builder.isEmpty()) {
            // null out flea experiments if there are none
            null
        } else {
            builder.toString()
        }
    }

    /**
     * Blank groups are skipped. Client test entries are used only for key "739", and only when
     * applyExperimentGroup accepts the group; other client test keys appear in neither string. For
     * example, {"3": {group: "a"}, "739": {group: "4", client_test: true}} on an eligible device
     * gives server "3_a" and client tests "739_4".
     */
    @Synchronized
    private fun updateServerExperiments(experiments: Map<String, Any?>) {
        val builder = StringBuilder()
        // Reset on each call, so client test groups from an earlier server map never linger.
        clientTestGroups = StringBuilder()
        for (key in experiments.keys) {
            val experiment = experiments.getMap(key)
            val clientTest = experiment.getBoolean("client_test", false)
            val group = experiment.getString("group", null)
            // Checked before the client_test flag, so a client test entry with a blank group never
            // reaches applyExperimentGroup and leaves the SearchMoreTopicsOverride flags as they
            // were.
            if (group.isNullOrBlank()) {
                continue
            }
            if (clientTest) {
                // handle client test groups, filter by testId
                when (key) {
                    "739" ->
                        // search more topics experiment
                        if (applyExperimentGroup(group)) {
                            if (clientTestGroups.isNotEmpty()) {
                                clientTestGroups.append(',')
                            }
                            clientTestGroups.append(key)
                            clientTestGroups.append('_')
                            clientTestGroups.append(group)
                        }
                }
            } else {
                // handle normal server test groups
                if (builder.isNotEmpty()) {
                    builder.append(",")
                }
                builder.append(key)
                builder.append("_")
                builder.append(group)
            }
        }
        serverExperiments = if (builder.isEmpty()) {
            // null out server experiments if there are none
            null
        } else {
            builder.toString()
        }
    }

    /**
     * Eligibility requires isBoxer and isTablet both false, an English device, and a numeric uid
     * above the configured minimum; toLong throws NumberFormatException for a non-numeric uid.
     * Group "3" turns on the main flag, "4" the alt flag, "5" both, and "1" or "2" neither. Only
     * these five groups on an eligible device return true, and true is what adds the group to
     * clientTestGroups.
     */
    private fun applyExperimentGroup(group: String): Boolean {
        val experimentFlag =
            !AppManager.instance.isBoxer && !AppManager.instance.isTablet &&
                    LocaleManager.isDeviceEnglish() && AppManager.instance.currentUser.uid.toLong() > FlipboardSettings.config.getNoDynamicHomeMinimumUidV2()

        if (experimentFlag) {
            when (group) {
                "1", "2" -> {
                    SearchMoreTopicsOverride.setMoreTopicsFlag(false)
                    SearchMoreTopicsOverride.setMoreTopicsAltFlag(false)
                    return true
                }
                "3" -> {
                    SearchMoreTopicsOverride.setMoreTopicsFlag(true)
                    SearchMoreTopicsOverride.setMoreTopicsAltFlag(false)
                    return true
                }
                "4" -> {
                    SearchMoreTopicsOverride.setMoreTopicsFlag(false)
                    SearchMoreTopicsOverride.setMoreTopicsAltFlag(true)
                    return true
                }
                "5" -> {
                    SearchMoreTopicsOverride.setMoreTopicsFlag(true)
                    SearchMoreTopicsOverride.setMoreTopicsAltFlag(true)
                    return true
                }
                else -> {
                    SearchMoreTopicsOverride.setMoreTopicsFlag(false)
                    SearchMoreTopicsOverride.setMoreTopicsAltFlag(false)
                    return false
                }
            }
        } else {
            SearchMoreTopicsOverride.setMoreTopicsFlag(false)
            SearchMoreTopicsOverride.setMoreTopicsAltFlag(false)
            return false
        }
    }

    /**
     * Null when the last server map had no usable non-client-test groups.
     */
    private var serverExperiments: String? = null
    private var fleaExperiments: String? = null
    private var clientTestGroups = StringBuilder()

    /**
     * A null map is ignored, leaving both the stored JSON and the cached strings unchanged. The
     * JSON is stored before parsing so loadExperiments can restore the same state later.
     */
    @JvmStatic
    fun saveServerExperiments(experiments: Map<String, Any?>?) {
        if (experiments != null) {
            AppManager.instance.preferences.edit { putString("experiments_from_server", JsonMapper.toJson(experiments)) }
            updateServerExperiments(experiments)
        }
    }

    /**
     * Reads from the given preferences, not from AppManager's. A missing key is skipped quietly;
     * JSON that parses to null is reported through recordException together with the raw text.
     */
    fun loadExperiments(prefs: SharedPreferences) {
        var experimentsJson = prefs.getString("experiments_from_server", null)
        if (experimentsJson != null) {
            JsonMapper.fromJson<Map<String, Any?>>(experimentsJson, MapTypeToken())?.let {
                updateServerExperiments(it)
            } ?: run {
                recordException(
                    RuntimeException("Experiments was null, but json was not"),
                    experimentsJson
                )
            }
        }

        experimentsJson = prefs.getString("experiments_from_flea", null)
        if (experimentsJson != null) {
            JsonMapper.fromJson<Map<String, Any?>>(experimentsJson, FleaMapTypeToken())?.let {
                updateFleaExperiments(it)
            } ?: run {
                recordException(
                    RuntimeException("Experiments from flea was null, but json was not"),
                    experimentsJson
                )
            }
        }
    }
    /**
     * Subclassing TypeToken captures the generic Map<String, Any?> type so the JSON parser knows
     * what to build.
     */
    private class MapTypeToken : TypeToken<Map<String, Any?>>() {}
    private class FleaMapTypeToken : TypeToken<Map<String, Any?>>() {}
}
