/*
 * Exposes the experiment-groups string from ExperimentsManager through one call, unchanged.
 */
package diagnostics

import app.experiments.ExperimentsManager

/** The experiment groups the app sends with every request (the abTests header), for bug reports. */
object GlobalHeaders {
    fun get(): String = ExperimentsManager.getAllExperimentGroups()
}
