/*
 * Looks up a Hilt entry point of the requested type from any Context by resolving through its
 * application, so code outside injected classes can reach application bindings.
 */
package app.injection

import android.content.Context
import dagger.hilt.android.internal.Contexts as ApplicationContexts
import dagger.hilt.EntryPoints as EntryPointLookup

object EntryPoints {

    @JvmStatic
    fun <T> getEntryPoint(
        context: Context,
        entryPoint: Class<T>,
    ): T {
        val appContext = context.applicationContext
        val hiltEntryPoint = ApplicationContexts.getApplication(appContext)
        return EntryPointLookup.get(hiltEntryPoint, entryPoint)
    }
}
